/*
 * Renders one JavaScript file per entity from the "entityjs" template. generate() first creates a
 * JSEntityDescriptor for every entity in Entity.getEntityMap(). It then renders each descriptor
 * returned by EntityDescriptor.getDescriptors(), taking field metadata from JSFieldGenerator. Both
 * the output directory and the template file come from JSFileGenerator's statics, so they must be
 * set before this class is loaded.
 */
package com.calvodex.sdpod.apitools.codegeneration.js;

import com.calvodex.sdpod.apitools.codegeneration.CodeGenerator;
import com.calvodex.sdpod.apitools.codegeneration.EntityDescriptor;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.NameResolver;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.STGroupFile;

public class JSCodeGenerator extends CodeGenerator {
    /**
     * Initialised when the class loads, so JSFileGenerator.getTemplateFileName() must already
     * return the path at that moment.
     */
    public static final STGroup STGROUP = new STGroupFile(JSFileGenerator.getTemplateFileName());

    @Override
    public void generate() throws Exception {
        Map<String, Entity> entityMap = Entity.getEntityMap();
        for (Map.Entry<String, Entity> entry : entityMap.entrySet()) {
            // The new descriptor is not kept here; the rendering loop below works from
            // EntityDescriptor.getDescriptors() instead.
            new JSEntityDescriptor(entry.getValue());
        }

        ST entitytemplate = null;
        String outputDir = JSFileGenerator.getOutputDir();

        Iterator<EntityDescriptor> entityDescriptors = EntityDescriptor.getDescriptors().iterator();
        EntityDescriptor entityDescriptor = null;
        while (entityDescriptors.hasNext()) {
            entityDescriptor = entityDescriptors.next();
            String entityName = entityDescriptor.getEntity().getName();

            // A fresh template per entity keeps one entity's attributes from accumulating into the
            // next file.
            entitytemplate = getNewEntityTemplate();
            JSFieldGenerator<JSEntityDescriptor> jsFieldGenerator = new JSFieldGenerator<>(entitytemplate, (JSEntityDescriptor) entityDescriptor);
            jsFieldGenerator.generate(entitytemplate);
            entitytemplate.add("entityname", NameResolver.toCamelCase(entityName));
            entitytemplate.add("param", "context");
            entitytemplate.add("pluralname", entityDescriptor.getEntity().getPluralName());
            entitytemplate.add("path", entityDescriptor.getEntity().getPath());
            // Stamps the render time as dd/MM/yyyy HH:mm:ss in the JVM's default time zone.
            entitytemplate.add("time",new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(Calendar.getInstance().getTime()));
            // The file name is the camel-cased entity name plus ".js", inside the configured
            // output directory.
            File entityFile = new File(outputDir + File.separator + NameResolver.toCamelCase(entityName) + ".js");
            entitytemplate.write(entityFile,null);
        }
    }


    private static ST getNewEntityTemplate() {
        return STGROUP.getInstanceOf("entityjs");
    }
}
