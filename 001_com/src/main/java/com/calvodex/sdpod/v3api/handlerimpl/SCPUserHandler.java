/*
 * Adjusts user queries for the setting where organization users may act as contacts, read from
 * SCPUserAPIUtil. Allowed roles for new users or portal requesters are limited to SDGuest. The
 * list query gains a left join to PortalTechnicians. The operation_type filter maps two suggestion
 * values onto SDUser type ids.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.MSPUserAPIUtil;
import com.calvodex.sdpod.v3api.utils.SCPUserAPIUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class SCPUserHandler extends MSPUserHandler {
    public SCPUserHandler(Entity entity) throws Exception {
        super(entity);
    }
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit , Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB , APIRequest apiRequest) throws Exception {
        baseCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntJSON, currentValueInDB, apiRequest);

        // Applies only to associated_roles on the user entity, and only when id is null or the
        // existing user is a portal requester.
        if ("associated_roles".equals(referringField.getName()) && "user".equals(entity.getName()) && (id == null || MDHUsers.getInstance().isPortalRequester(id))) {
            Criteria explicitAllowedValueCriteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDGuest", QueryConstants.EQUAL);
            // Keeps just the left operand of the parent's combined criteria and ANDs the SDGuest
            // role onto it, so the parent's right-hand part is replaced.
            baseCrit = baseCrit.getLeftCriteria().and(explicitAllowedValueCriteria);
        }
        return baseCrit;
    }

    @Override
    public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
        SelectQuery query = super.getSelectQueryWithoutSelectColumns();
        // The join is added at most once, and only when PortalUsers is already present, since it
        // is keyed on that table's ID.
        if(SCPUserAPIUtil.getInstance().isOrganizationUserAsContact() && !query.getTableList().contains(Table.getTable("PortalTechnicians")) && query.getTableList().contains(Table.getTable("PortalUsers")))
        {
            query.addJoin(new Join("PortalUsers","PortalTechnicians", new String[] {"ID"}, new String[] {"ID"} ,Join.LEFT_JOIN));
        }
        return query;
    }

    @Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        Criteria crit = null;
        // change_as_tech_suggestions yields organization users only and ignores the parent
        // criteria; when organization users are not contacts, the value falls to the last branch.
        if("operation_type".equals(field.getName()) && "change_as_tech_suggestions".equalsIgnoreCase(val.toString()) && SCPUserAPIUtil.getInstance().isOrganizationUserAsContact())
        {
            crit = new Criteria(Column.getColumn("SDUser", "TYPEID"), SCPUserAPIUtil.getInstance().getSDUserTypeID("OrganizationUser"),QueryConstants.EQUAL);
            return crit;
        } else if ("operation_type".equals(field.getName()) && "user_suggestions".equalsIgnoreCase(val.toString())) {
            crit = super.getCriteriaForField(field, val, comparator);
            Criteria contactCrit = new Criteria(Column.getColumn("SDUser", "TYPEID"), MSPUserAPIUtil.getInstance().getSDUserTypeID("Contact"),QueryConstants.EQUAL);
            Criteria orgUserCrit = new Criteria(Column.getColumn("SDUser", "TYPEID"), MSPUserAPIUtil.getInstance().getSDUserTypeID("OrganizationUser"),QueryConstants.EQUAL);
            // user_suggestions keeps the parent criteria, narrowed to contacts, plus organization
            // users when they count as contacts.
            if(SCPUserAPIUtil.getInstance().isOrganizationUserAsContact())
            {
                crit = crit.and(contactCrit.or(orgUserCrit));
            }
            else
            {
                crit = crit.and(contactCrit);
            }
            return crit;
        }
        else {
            return super.getCriteriaForField(field, val, comparator);
        }
    }
}
