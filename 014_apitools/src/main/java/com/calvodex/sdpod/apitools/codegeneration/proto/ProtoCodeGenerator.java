/*
 * Renders two Protocol Buffers schema files for each entity from StringTemplate templates: one
 * full message and one partial message. generate wraps each loaded entity in a
 * ProtoEntityDescriptor. It then renders both variants of each descriptor through generateHelper
 * and writes them to the output directory stored in ProtoFileGenerator.
 */
package com.calvodex.sdpod.apitools.codegeneration.proto;

import com.calvodex.sdpod.apitools.codegeneration.CodeGenerator;
import com.calvodex.sdpod.apitools.codegeneration.EntityDescriptor;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.NameResolver;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;

import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.STGroupFile;

public class ProtoCodeGenerator extends CodeGenerator
{
    /**
     * Built when this class is first initialized, so ProtoFileGenerator.main must store the
     * template file name before this class is touched.
     */
    public static final STGroup STGROUP = new STGroupFile(ProtoFileGenerator.getTemplateFileName());
    public static final String PACKAGE = "proto";
    public static final String JAVA_PACKAGE = "com.calvodex.sdpod.v3api.proto";
    
    @Override
    public void generate() throws Exception
    {
        Map<String, Entity> entityMap = Entity.getEntityMap();
        Set<Map.Entry<String, Entity>> entrySet = entityMap.entrySet();
        for (Map.Entry<String, Entity> entry : entrySet)
        {
        	// The new descriptor is not kept here. generateHelper later casts every entry of
        	// EntityDescriptor.getDescriptors() to ProtoEntityDescriptor, so the descriptors read
        	// below must be of that type.
        	new ProtoEntityDescriptor(entry.getValue());
        }
        
        ST protoTemplate = null;
        File file;
        String outputDir = ProtoFileGenerator.getOutputDir();
        
        for (EntityDescriptor descriptor : EntityDescriptor.getDescriptors())
		{	
        	String entityName = descriptor.getEntity().getName();
        	
        	protoTemplate = generateHelper(false, descriptor, entityName);
    		file = new File(outputDir + File.separator + NameResolver.toCamelCase(entityName) + "Proto.proto");
			protoTemplate.write(file, null);
			                        
            // The partial message name is built from the entity name plus "_Partial", and it is
            // written to its own file ending in PartialProto.proto.
            protoTemplate = generateHelper(true, descriptor, entityName +"_Partial");
            file = new File(outputDir + File.separator + NameResolver.toCamelCase(entityName) + "PartialProto.proto");
        	protoTemplate.write(file, null);
		}
    }
    
    private ST generateHelper(boolean partial, EntityDescriptor descriptor, String entityName)
    {
    	// Each file needs a fresh template instance because ST.add appends to an attribute rather
    	// than replacing it, so reusing one instance would merge the fields of both variants.
    	ST protoTemplate = getNewProtoTemplate();
    	ProtoFieldGenerator<ProtoEntityDescriptor> fieldGenerator = new ProtoFieldGenerator<ProtoEntityDescriptor>(protoTemplate, (ProtoEntityDescriptor) descriptor);
    	fieldGenerator.generate(partial);
    	
		protoTemplate.add("package_name", PACKAGE);
        protoTemplate.add("java_package", JAVA_PACKAGE);
        protoTemplate.add("message_name", NameResolver.toCamelCase(entityName) + "Proto");
        
        Set<String> entitiesToImport = ((ProtoEntityDescriptor) descriptor).getEntitiesToImport();
        
        // The import set is read only after fieldGenerator.generate has filled it. Only the full
        // message lists imports, since partial messages carry references as LONG rather than as
        // message types.
        if (entitiesToImport != null && ! partial)
		{
        	for (String entity : ((ProtoEntityDescriptor) descriptor).getEntitiesToImport())
    		{
    			protoTemplate.add("imports", entity);
    		}
		}
        
        protoTemplate.add("time", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(Calendar.getInstance().getTime()));
        return protoTemplate;
    }
    
    private static ST getNewProtoTemplate()
    {
        return STGROUP.getInstanceOf("proto");
    }
}
