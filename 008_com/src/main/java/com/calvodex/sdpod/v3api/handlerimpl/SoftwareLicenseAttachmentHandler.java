/*
 * Builds the criteria that tie software license attachments to the entity they are read through.
 * With no referring field, the relationship field between this entity and the referring one
 * supplies the column to filter on. With a standalone CRUD referring field, the query is joined
 * through ResourceAttachment to SoftwareLicenses when needed. It is then filtered by
 * ResourceAttachment.RESOURCEID.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoftwareLicenseAttachmentHandler extends AttachmentHandler{

    protected static final Logger LOGGER = Logger.getLogger(SoftwareLicenseAttachmentHandler.class.getName());

    public SoftwareLicenseAttachmentHandler(Entity entity){
        super(entity);
    }

	@Override
	public Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) throws SDPAPIException {

		// Without a referring id, null is returned and the query is left unchanged.
		if(referringEntityId == null)
			return null;
	
		Criteria crit=null;
	
		try{
			if(referringField == null)
			{
				Field relationshipField = EntityFields.getRelationshipField(entity,referringEntity);
				Column col = Column.getColumn(relationshipField.getTableName(),relationshipField.getColumnName());
				crit = new Criteria(col,referringEntityId, referringEntityId != null ? 0 : 1);
			}
			else if(referringField != null && referringField.isStandaloneCRUD()) 
			{
				List selTableList =sq.getTableList();
				// The joins are added only when the referring field's table is not yet in the
				// query, so a repeated call does not add them twice.
				if(!selTableList.contains(Table.getTable(referringField.getTableName()))){
					Field identifierField = EntityFields.getIdentifierField(entity);
					Join join = new Join(identifierField.getTableName(),referringField.getTableName(),new String[]{identifierField.getColumnName()},new String[]{referringField.getColumnName()},2);
					sq.addJoin(join);
					Join join2 = new Join("ResourceAttachment", "SoftwareLicenses", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 2);
					sq.addJoin(join2);
				}
				if(referringEntityId!=null){
					crit = new Criteria(Column.getColumn("ResourceAttachment","RESOURCEID"),referringEntityId, 0);
				}
			}
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE,ex.getMessage(),ex);
			// Any failure is logged at SEVERE and surfaces as SDPAPIException 4004.
			throw new SDPAPIException(4004);
		}
		// A referring field that is not standalone CRUD leaves crit null.
		return crit;
	}

}
