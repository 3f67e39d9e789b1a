/*
 * Renders one Java bean source file per loaded entity through StringTemplate. generate wraps every
 * Entity in a self-registering JavaEntity, then writes each registered descriptor into the
 * entitybean path under the output directory. If that directory exists and a changed entity file
 * was given, only that entity, the entities listed under it in the hierarchy map, and its users
 * are rewritten, with a shared visited set skipping ones already handled.
 */
package com.calvodex.sdpod.apitools.codegeneration.java;

import com.calvodex.sdpod.apitools.codegeneration.CodeGenerator;
import com.calvodex.sdpod.apitools.codegeneration.EntityDescriptor;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.STGroupFile;
import org.stringtemplate.v4.StringRenderer;

public class JavaCodeGenerator extends CodeGenerator
{
	/**
	 * Built when the class is initialised, from the template path JavaFileGenerator.main stores,
	 * so that path must be set before this class is first used; main sets it before constructing
	 * the generator.
	 */
	public static final STGroup STGROUP = new STGroupFile(JavaFileGenerator.getTemplateFileName());
	
	@Override
	public void generate() throws Exception 
	{
		Map<String, Entity> entityMap = Entity.getEntityMap();
		Set<Map.Entry<String, Entity>> entrySet = entityMap.entrySet();
		
		for ( Map.Entry<String, Entity> entry: entrySet )
		{
			// The new object is kept only through the registration its constructor performs, which
			// the loops below read back.
			new JavaEntity(entry.getValue());
		}

		// Lets templates apply StringRenderer format options, such as upper or cap, to String
		// attributes.
		STGROUP.registerRenderer(String.class, new StringRenderer());
		
		File parentDir = new File(JavaFileGenerator.getOutputDir()+File.separator+"com/calvodex/sdpod/v3api/entitybean");
		// A directory that has to be created means nothing was generated before, so every bean is
		// written; the incremental path runs only when the directory exists and a changed file
		// path was supplied.
		if ( !parentDir.exists() )
		{
			parentDir.mkdirs();
		}
		else if( !"".equals(JavaFileGenerator.getModifiedFilePath()))
		{
			generateClassesForModifiedFile(parentDir);
			return ;
		}

		File file = null;
		for ( EntityDescriptor javaEntityDescriptor : EntityDescriptor.getDescriptors() )
		{
			file = new File(parentDir,javaEntityDescriptor.getEntityClassName()+".java");
			generateClassForEntity(javaEntityDescriptor, parentDir);
		}
	}
	
	/**
	 * The JSON file must carry an entity_name key naming a registered entity; that entity is
	 * written first, then its hierarchy descendants, then its users.
	 */
	public void generateClassesForModifiedFile( File parentDir ) throws Exception
	{
		Set<Entity> visitedEntities = new HashSet<>();
		JSONObject entityJSON = APIFrameworkUtil.getJSONObjectFromFile( new File(JavaFileGenerator.getModifiedFilePath())); 
		String entityName = entityJSON.optString("entity_name");
		EntityDescriptor entityDescriptor = EntityDescriptor.getDescriptor(entityName);
		generateClassForEntity(entityDescriptor, parentDir);
		// Marking the root visited stops both later passes from writing it again.
		visitedEntities.add(entityDescriptor.getEntity());

		generateClassesForExtendedEntites(parentDir, entityName, visitedEntities);
		reGenerateClassesForEntitiesUsingMe(parentDir, entityName,visitedEntities);
	}

	/**
	 * Depth-first walk over the names listed under entityName in the hierarchy map; a name without
	 * an entry ends the branch, and each unvisited entity is written with its own listed entities
	 * handled before the next sibling.
	 */
	public void generateClassesForExtendedEntites(File parentDir, String entityName, Set<Entity> visitedEntities )
			throws Exception {
		if (!EntityMetaDataHolder.getHierarchyMap().containsKey(entityName)) {
			return;
		}

		List<Entity> entitiesList = EntityMetaDataHolder.getHierarchyMap().get(entityName).stream().map(name -> Entity.getByName(name)).collect(Collectors.toList());
		for (Entity entity : entitiesList) {
			if(!visitedEntities.contains(entity))
			{
				generateClassForEntity((EntityDescriptor.getDescriptor(entity.getName())),parentDir);
				generateClassesForExtendedEntites(parentDir, entity.getName(), visitedEntities);
			}
			visitedEntities.add(entity);
		}
	}

	/**
	 * Rewrites only the direct users returned by getEntitiesThatUseMe, without recursing into
	 * their users; a null list means nothing to do.
	 */
	public void reGenerateClassesForEntitiesUsingMe(File parentDir, String entityName, Set<Entity> visitedEntities) throws Exception {
		Entity entity = Entity.getByName(entityName);

		List<Entity> entitiesUsingMe = entity.getEntitiesThatUseMe();

		if (entitiesUsingMe == null) {
			return;
		}

		for (Entity temp : entitiesUsingMe) {
		    if(!visitedEntities.contains(temp))
			{
				generateClassForEntity(EntityDescriptor.getDescriptor(temp.getName()), parentDir);
			}
			visitedEntities.add(temp);
		}
	}

	/**
	 * Fills the bean template from package, class and import sub-templates and writes it as
	 * ClassName.java in parentDir; the descriptor must be a JavaEntity, since every step casts to
	 * it, and fields and methods are generated first to feed the class template.
	 */
	public void generateClassForEntity( EntityDescriptor javaEntityDescriptor, File parentDir ) throws Exception
	{
		ST beanTemplate = STGROUP.getInstanceOf("bean");
		ST packageTemplate = STGROUP.getInstanceOf("package");
		packageTemplate.add("name", javaEntityDescriptor.packageName);

		beanTemplate.add("package",packageTemplate);
		
		MemberFieldGenerator<JavaEntity>  fieldsGenerator = new MemberFieldGenerator<JavaEntity> ( (JavaEntity)javaEntityDescriptor );
		MemberMethodGenerator<JavaEntity>  methodsGenerator = new MemberMethodGenerator<JavaEntity> ( (JavaEntity)javaEntityDescriptor );
		
		fieldsGenerator.generate();
		methodsGenerator.generate();
		
		ST classTemplate = STGROUP.getInstanceOf("class");
		classTemplate.add("className", javaEntityDescriptor.getEntityClassName());
		classTemplate.add("entityName", javaEntityDescriptor.getEntity().getName());		
		// The transient key map is null when the entity has no transient keys, and is passed on as
		// null.
		classTemplate.add("fieldNameMap", fieldsGenerator.getEnumFieldNameMap());
		classTemplate.add("transientKeyNameMap", fieldsGenerator.getEnumTransientKeyMap());
		classTemplate.add("methods", methodsGenerator.getMethodTemplates());
		// getExtendedClassName may add the parent bean's import as a side effect, so it has to run
		// before the import list is built below.
		classTemplate.add("extendedClassName", ((JavaEntity)javaEntityDescriptor).getExtendedClassName());
		classTemplate.add("isCrudOperationsRequired", JavaFileGenerator.isCRUDOperationsRequired());
		classTemplate.add("isTemplateEntity", javaEntityDescriptor.getEntity().isTemplate());
		classTemplate.add("hasUDFHolder", !EntityFields.getUDFHolderFields(((JavaEntity) javaEntityDescriptor).getEntity()).isEmpty());

		((JavaEntity)javaEntityDescriptor).addImportStatement("org.json.JSONObject");
		((JavaEntity)javaEntityDescriptor).addImportStatement("org.json.JSONArray");
		((JavaEntity)javaEntityDescriptor).addImportStatement("java.util.logging.Logger");
		((JavaEntity)javaEntityDescriptor).addImportStatement("java.util.List");
		((JavaEntity)javaEntityDescriptor).addImportStatement("java.util.ArrayList");
		((JavaEntity)javaEntityDescriptor).addImportStatement("java.util.Arrays");
		((JavaEntity)javaEntityDescriptor).addImportStatement("com.calvodex.sdpod.v3api.bean.EntityBeanObject");
		((JavaEntity)javaEntityDescriptor).addImportStatement("com.calvodex.sdpod.v3api.entity.Entity");
		((JavaEntity)javaEntityDescriptor).addImportStatement("com.calvodex.sdpod.v3api.entity.EntityFields");
		((JavaEntity)javaEntityDescriptor).addImportStatement("com.calvodex.sdpod.v3api.handler.NavigationInfo");
		((JavaEntity)javaEntityDescriptor).addImportStatement("com.calvodex.sdpod.v3api.ListInfo");
		((JavaEntity)javaEntityDescriptor).addImportStatement("com.calvodex.sdpod.v3api.entity.Field");
		((JavaEntity)javaEntityDescriptor).addImportStatement("com.calvodex.sdpod.v3api.entity.DynamicField");	
		
		// The TreeSet returns imports sorted and without duplicates, so the fixed imports above
		// and any parent import appear once each.
		ST importTemplate = STGROUP.getInstanceOf("importlist");
		for ( String importStatement : ((JavaEntity)javaEntityDescriptor).getImportStatements() )
		{
			importTemplate.add("imports", importStatement);
		}
		
		beanTemplate.add("class", classTemplate);
		beanTemplate.add("imports", importTemplate);
		beanTemplate.add("time", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(Calendar.getInstance().getTime()));	
		
		File file = new File(parentDir,javaEntityDescriptor.getEntityClassName()+".java");
		beanTemplate.write(file, null);
		
		
	}
}
