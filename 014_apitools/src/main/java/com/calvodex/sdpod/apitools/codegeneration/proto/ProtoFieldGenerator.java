/*
 * Turns an entity's fields into "field" sub-templates of the proto template, giving each a type,
 * name and tag, and for full messages adds referenced types to the descriptor's import set.
 */
package com.calvodex.sdpod.apitools.codegeneration.proto;

import com.calvodex.sdpod.apitools.codegeneration.FieldGenerator;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.NameResolver;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.stringtemplate.v4.ST;

public class ProtoFieldGenerator<V extends ProtoEntityDescriptor> extends FieldGenerator<ProtoEntityDescriptor>
{	
	private ST protoTemplate = null;
	
	public ProtoFieldGenerator(V entityDescriptor)
	{
		super(entityDescriptor);
	}

	/**
	 * Only this constructor sets the template that generate(boolean) adds fields to.
	 */
	public ProtoFieldGenerator(ST template, V entityDescriptor)
	{
		this(entityDescriptor);
		this.protoTemplate = template;
	}

	@Override
	public void generate()
	{	
		generate(false);
	}
	
	public void generate(boolean partial)
	{	
		List<Field> fields = entityDescriptor.getFields();
		// Tags start at 1 and advance only for emitted fields: if field a is grouped and fields b
		// and c are not, b gets tag 1 and c gets tag 2.
		int index = 1;
		ST st = null;
		
		Set<String> importEntities = new TreeSet<String>();
		
		for (Field field : fields)
        {
            // Because && binds tighter than ||, a field is skipped if it is grouped; or if, in
            // partial mode, it is neither unique, a partial field nor an identifier; or if it is
            // standalone CRUD without add-ref enabled.
            if (field.getGroup() != null || partial && ! field.isUnique() && ! field.isPartialField() && ! field.isIdentifier() || field.isStandaloneCRUD() && ! field.isAddRefEntityEnabled())
            {
                continue;
            }
            
            String type = field.getFieldType().name();
            
            Entity refEntity = field.getRefEntity();
            
            if (refEntity != null)
            {
            	// Full messages embed the referenced entity's partial message and import it;
            	// partial messages carry the reference as LONG.
            	if(! partial)
            	{
            		type = NameResolver.toCamelCase(refEntity.getName()) + "PartialProto";
                                    
                    importEntities.add(type);
            	}
            	else
            	{
                    type = "LONG";
                }
            }
            
            String name = field.getName();
            st = ProtoCodeGenerator.STGROUP.getInstanceOf("field");
            st.add("type", type);
            st.add("name", NameResolver.toCamelCaseIgnoreFirstChar(name));
            st.add("tag", index);
            st.add("repeat", field.isCollection());
            protoTemplate.add("fields", st);
            index++;
        }
		
		if (! partial)
		{
			((ProtoEntityDescriptor) entityDescriptor).addEntitiesToImport(importEntities);
		}
	}
}
