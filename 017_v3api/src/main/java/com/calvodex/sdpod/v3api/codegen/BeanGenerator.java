/*
 * Writes one Java source file per configured entity that has a bean name; each generated class
 * extends org.json.JSONObject and has typed accessors that read and write the entity's fields as
 * JSON keys. main loads the entity definitions from a configuration directory and passes each such
 * entity to generateBeanClass. That method opens a writer under the destination directory, then
 * writes the class header, one getter/setter pair per field and the closing brace. The writer and
 * the destination directory are static fields that every helper shares, so beans are generated one
 * at a time, and each file is closed before the next one reopens pr.
 */
package com.calvodex.sdpod.v3api.codegen;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Generates bean classes from entity definition
 * 
 * @deprecated
 */
@Deprecated
public class BeanGenerator {
	
    private static final Logger LOGGER = Logger.getLogger(BeanGenerator.class.getName());
    
	/**
	 * Set from args[1] in main; it must be set before generateBeanClass builds a file path from
	 * it.
	 */
	private static String destDir;
	/**
	 * Replaced for each bean file, and every helper writes to whichever file is open at that
	 * moment.
	 */
	private static PrintWriter pr;
	
	/**
	 * Each template is a MessageFormat pattern: {0} is the capitalised name used in the method
	 * name and {1} is the JSON key. The braces are quoted as '{' and '}' so they come out as
	 * literal braces and are not read as placeholders. The generated getters return null when the
	 * key is absent, so a missing value stays distinct from zero or false.
	 */
	private static final String BOOLEAN_GETTER	=	"public Boolean is{0}() '{' if(has(\"{1}\")) '{' return optBoolean(\"{1}\"); '}' return null; '}'//NoI18N";
	private static final String LONG_GETTER		=	"public Long get{0}() '{' if(has(\"{1}\")) '{' return optLong(\"{1}\"); '}' return null; '}'//NoI18N";
	private static final String INT_GETTER		=	"public Integer get{0}() '{' if(has(\"{1}\")) '{' return optInt(\"{1}\"); '}' return null; '}'//NoI18N";
	private static final String DOUBLE_GETTER	=	"public Double get{0}() '{' if(has(\"{1}\")) '{' return optDouble(\"{1}\"); '}' return null; '}'//NoI18N";
	private static final String STRING_GETTER	=	"public String get{0}() '{' if(has(\"{1}\")) '{' return optString(\"{1}\");  '}' return null; '}'//NoI18N";
	
	/**
	 * The generated setters take a primitive and store String.valueOf of it, so a value like 5 is
	 * stored as the JSON string "5". The string setter stores its argument unchanged.
	 */
	private static final String BOOLEAN_SETTER	=	"public void set{0}(boolean b) '{' put(\"{1}\", String.valueOf(b)); '}'//NoI18N";
	private static final String LONG_SETTER		=	"public void set{0}(long l) '{' put(\"{1}\", String.valueOf(l)); '}'//NoI18N";
	private static final String INT_SETTER		=	"public void set{0}(int l) '{' put(\"{1}\", String.valueOf(l)); '}'//NoI18N";
	private static final String DOUBLE_SETTER   =  "public void set{0}(double d) '{' put(\"{1}\", String.valueOf(d)); '}'//NoI18N";
	private static final String STRING_SETTER	=	"public void set{0}(String str) '{' put(\"{1}\", str); '}'//NoI18N";
	
    /**
     * The two entity templates take their three arguments in different orders. The getter takes
     * {0} bean class, {1} method suffix and {2} key, while the setter takes {0} suffix, {1} bean
     * class and {2} key, so callers must pass arguments in the matching order.
     */
    private static final String ENTITY_GETTER    = "public {0} get{1}() '{' return ({0})optJSONObject(\"{2}\"); '}'//NoI18N";
    private static final String ENTITY_SETTER    = "public void set{0}({1} obj) '{' put(\"{2}\", obj); '}'//NoI18N";
    /**
     * Collection accessors expose the raw JSONArray, so the element type of the field does not
     * appear in the generated signature.
     */
    private static final String COLLECTION_SETTER    = "public void set{0}(org.json.JSONArray obj) '{' put(\"{1}\", obj); '}'";//NoI18N
    private static final String COLLECTION_GETTER    = "public org.json.JSONArray get{0}() '{' return optJSONArray(\"{1}\"); '}'";//NoI18N
	
	private static void addCollectionGetterSetter(final String fieldName, final String caseConvertedName) throws Exception {
	
        final String getter	= MessageFormat.format(COLLECTION_GETTER, caseConvertedName,fieldName);
        final String setter	= MessageFormat.format(COLLECTION_SETTER, caseConvertedName,fieldName);
        pr.println(getter);
        pr.println(setter);
        pr.flush();
	}
	private static void addEntityGetterSetter(final String fieldName, final String caseConvertedName,final String beanClassName) throws Exception {
	
        final String getter	= MessageFormat.format(ENTITY_GETTER, beanClassName, caseConvertedName,fieldName);
        // The argument order differs from the getter line above, to match ENTITY_SETTER's
        // placeholders.
        final String setter	= MessageFormat.format(ENTITY_SETTER, caseConvertedName,beanClassName,fieldName);
        pr.println(getter);
        pr.println(setter);
        pr.flush();
	}
	
	
	/**
	 * The type is matched exactly and case-sensitively against boolean, long, int and double; any
	 * other value, such as "String" or "Long", gets string accessors. Example: type "long" and key
	 * "status" produce: public Long getStatus() { if(has("status")) { return optLong("status"); }
	 * return null; }//NoI18N.
	 */
	private static void addGetterSetter(final String fieldName, final String caseConvertedName, final String type) throws Exception {
	
		String getter	=	"";
		String setter	=	"";
		
		// Generate GETTERS
		if(type.equals("boolean")) {
			getter	= MessageFormat.format(BOOLEAN_GETTER, caseConvertedName, fieldName);
		}
		else if(type.equals("long")) {
			getter	= MessageFormat.format(LONG_GETTER, caseConvertedName, fieldName);
		}
		else if(type.equals("int")) {
			getter	= MessageFormat.format(INT_GETTER, caseConvertedName, fieldName);
		}
		else if(type.equals("double")) {
			getter	= MessageFormat.format(DOUBLE_GETTER, caseConvertedName, fieldName);
		}
		else {
			getter	= MessageFormat.format(STRING_GETTER, caseConvertedName, fieldName);
		}
		
		// Generate SETTERS
		if(type.equals("boolean")) {
			setter	=	MessageFormat.format(BOOLEAN_SETTER, caseConvertedName, fieldName);
		}
		else if(type.equals("long")) {
			setter	=	MessageFormat.format(LONG_SETTER, caseConvertedName, fieldName);
		}
		else if(type.equals("int")) {
			setter	=	MessageFormat.format(INT_SETTER, caseConvertedName, fieldName);
		}
		else if(type.equals("double")) {
			setter	= MessageFormat.format(DOUBLE_SETTER, caseConvertedName, fieldName);
		}
		else {
			setter	=	MessageFormat.format(STRING_SETTER, caseConvertedName, fieldName);
		}
		
		// Write getters/setters to file
		pr.println(getter);
		pr.println(setter);
		pr.flush();
	}
	
	/**
	 * Method to generate bean class header
	 */
	private static void beginClass(final String beanName) throws Exception {
	
		// The package line is fixed, so every generated file declares the same bean package
		// whatever destDir is.
		pr.println("//$Id$");
        pr.println("package com.calvodex.sdpod.v3api.bean;");
		pr.println("public class "+beanName+" extends org.json.JSONObject {");
	}
	
	/**
	 * Method to generate bean class footer
	 */
	private static void endClass() {
	
		pr.println("}");
		pr.flush();
		// Closing ends the current file; pr stays closed until generateBeanClass opens the next
		// one.
		pr.close();
	}
	
	/***
	 * Returns case converted name
	 */
	private static String getCaseConvertedName(final String varName) {
	    
	    // The whole name is lower-cased and then only the first character is upper-cased;
	    // underscores are kept. For example, "FIRST_NAME" becomes "First_name", and an empty name
	    // yields "".
	    final StringBuffer buffer = new StringBuffer();
	    final char[] strChars = varName.toLowerCase().toCharArray();
	    
	    for( int i = 0, len = strChars.length; i < len; i++) {
	        
	        if(i == 0) {
	            buffer.append(Character.toUpperCase(strChars[i]));
	        }
	        else {
	            buffer.append(strChars[i]);
	        }
	    }
	    
	    return buffer.toString();
	}
	
	private static void generateBeanClass(final Entity entity) throws Exception {
	
		final String beanName = entity.getBeanName();
		
		final String file	= beanName+".java";
		LOGGER.info("Going to generate file : "+file);
		// FileWriter creates or overwrites destDir/<bean>.java; if the directory does not exist,
		// it throws an IOException that propagates to main.
		pr	=	new PrintWriter(new FileWriter(destDir + '/' + file));
		
		// Generate class header
		beginClass(beanName);
		
		final List<Field> fields = EntityFields.getFields(entity);
		
		for(final Field field : fields ) {
			
		    final String type = field.getType();
		    final String name = field.getName();
		    
			final String caseConvertedName	= getCaseConvertedName(name);
			
			// The collection check comes first, so a collection field gets JSONArray accessors
			// even when it also declares a type.
			if(field.isCollection()) {
			    
			    addCollectionGetterSetter(name, caseConvertedName);
			}
			else {
			
				// When there is no collection flag, the order is: an explicit type, then a
				// reference to another entity, then the string default.
				if(type != null) {
					addGetterSetter(name, caseConvertedName, type);
				}
				
				else {
					
					// Entity Relations with ref-entity as attribute
					if(field.getRefEntity() != null) {
					    
					    final Entity referencedEntity = field.getRefEntity();
						String beanClassName	=	referencedEntity.getBeanName();
						// A referenced entity without a bean name makes the generated accessors
						// use the simple class name JSONObject.
						if(beanClassName == null) {
							beanClassName	=	"JSONObject";
						}
						addEntityGetterSetter(name, caseConvertedName, beanClassName);
					}
					else {
						// A field with neither a type nor a referenced entity gets string
						// accessors.
						addGetterSetter(name, caseConvertedName, "String");
					}
				}
			}
		}
		
		// Generate class footer
		endClass();
	}

	public static void main(final String[] args) throws Exception {
	    
		// Expects the configuration directory in args[0] and the output directory in args[1]; with
		// fewer arguments this throws ArrayIndexOutOfBoundsException.
		final String confDir	=	args[0];
		destDir	=	args[1];
		
		// Initializing Entities
		Entity.initialize(confDir, false, true);
		final Map<String, Entity> entities	=	Entity.getEntityMap();
		final Iterator<String> iter = entities.keySet().iterator();
		
		while (iter.hasNext()) {
	        final String entityName = iter.next();
	        final Entity entity = entities.get(entityName);
	        // Entities without a bean name are skipped; files are generated in the map's key
	        // iteration order.
	        if(entity.getBeanName() != null) {
	            generateBeanClass(entity);
	        }
	    }
	}
}
