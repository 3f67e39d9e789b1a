/*
 * Checks parts of a rule against an entity's fields. A variable is valid when its name resolves as
 * an XPath to a field of the entity, and an operator is valid when its symbol is allowed for the
 * operand's field type. Resolved fields are cached per instance, so repeated checks on one
 * variable skip the lookup. Only and/or may join nested operations, and every value is accepted.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

public class EntityRuleValidator implements RuleValidator {
    private static final Logger LOGGER = Logger.getLogger(EntityRuleValidator.class.getName());
    /**
     * This field is static, so all instances share it: the three-argument constructor replaces it
     * for every validator, and the two-argument constructor leaves whatever was set last.
     */
    private static String ruleContext = null;
    private Entity entity = null;    
    private EntityBeanObject beanObject = null;
    /**
     * Per-instance cache from XPath to resolved Field. A path that resolved to null is stored as
     * null, which get cannot tell apart from a missing key, so such a path is looked up again on
     * each call.
     */
    private HashMap<String, Field> xPathFields = new HashMap();
    
    public EntityRuleValidator(Entity entity, EntityBeanObject beanObject){
        this.entity = entity;
        this.beanObject = beanObject;
    }
    public EntityRuleValidator(Entity entity, EntityBeanObject beanObject, String ruleContext){
        this.entity = entity;
        this.beanObject = beanObject;
        EntityRuleValidator.ruleContext = ruleContext;
    }
    
    /**
     * @return the entity
     */
    @Override
    public Entity getEntity() {
        return entity;
    }

    /**
     * @return the beanObject
     */
    @Override
    public EntityBeanObject getBeanObject() {
        return beanObject;
    }
    
    /**
     * @return the ruleContext
     */
    public String getRuleContext() {
        return ruleContext;
    }

    @Override
    public boolean isVariableValid(Variable var) {
        String varName = var.getName();

        Field field = getFieldForXPath(varName);
        return field != null;
       
    }
    
    /**
     * Returns the cached field for varName, or resolves it through APIFrameworkUtil against this
     * validator's entity and caches the result.
     */
    protected Field getFieldForXPath(String varName) {
        Field prev = xPathFields.get(varName);
        if(prev != null) {
            return prev;
        }
        prev = APIFrameworkUtil.getFieldForXPath(entity, varName);
        xPathFields.put(varName, prev);
        return prev;
    }
    
    /**
     * Allowed operator symbols for each field type. contains matches exactly and is
     * case-sensitive, so "GT" is rejected where "gt" is accepted.
     */
    protected static final List<String> NUMERIC_SYMBOLS = Arrays.asList("=","!=",">","<","gt","lt","between","not between",">=","<=");

    protected static final List<String> DATE_SYMBOLS    = Arrays.asList("=","!=",">","<","between","not between",">=","<=","lt","gt");

    protected static final List<String> COLLECTION_SYMBOLS = Arrays.asList("=","!=");

    protected static final List<String> TEXT_SYMBOLS = Arrays.asList("=","!=","like","nl","sw","ew");

    protected static final List<String> BOOLEAN_SYMBOLS = Arrays.asList("=","!=");

    protected static final List<String> REFERENCE_SYMBOLS = Arrays.asList("=","!=");
    
    /**
     * For a variable, its field's type picks the list of allowed symbols, so a DATE field accepts
     * "between" but a BOOLEAN field only "=" and "!=". An unresolved variable is rejected, and
     * types not listed accept only "=". A nested Operation may only be joined by and/or, and any
     * other kind of operand is rejected.
     */
    @Override
    public boolean isOperatorValid(Expression exp, Operation operator) {
        if(exp instanceof Variable) {
            Field field = getFieldForXPath((((Variable)exp).getName()));
            if(field == null) {
                return false;
            }
            FieldType fieldType = field.getFieldType();
            String opSymbol = operator.getSymbol();
            switch (fieldType) {
                case INT:
                case FLOAT:
                case DOUBLE:
                case LONG:
                case SEQUENCE_NUMBER:
                    return NUMERIC_SYMBOLS.contains(opSymbol);
                case BOOLEAN:
                    return BOOLEAN_SYMBOLS.contains(opSymbol);
                case I18N_STRING:    
                case STRING:
                case MULTI_SELECT:
                case COLOR:
                case HTML:
                case PASSWORD:
                    return TEXT_SYMBOLS.contains(opSymbol);
                case DATE:
                case DATETIME:
                    return DATE_SYMBOLS.contains(opSymbol);
                case REFERED_FIELD:
                    return REFERENCE_SYMBOLS.contains(opSymbol);
                default:
                    return opSymbol.equals("=");
            }
        }
        else if(exp instanceof Operation) {
            String opSymbol = operator.getSymbol();
            return opSymbol.equals("and") || opSymbol.equals("or");
        }
        return false;
    }

    @Override
    public boolean isValueValid(Variable var, Object value) {
        // Accepts every value for every variable.
        return true;
    }
    
}
