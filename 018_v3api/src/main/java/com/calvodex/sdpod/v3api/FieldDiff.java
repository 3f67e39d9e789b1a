/*
 * Records one field's old and new values and builds, for a pair of beans of the same entity, a map
 * of changed fields keyed by field name. getDiff walks the entity's field definitions, picks how
 * to read each value and calls isValueDifferent. It reads the value stored in the DB for single
 * references, each dynamic field for UDF holders, and the plain bean value otherwise.
 * isValueDifferent compares collections by their id sets and, for add-ref-entity fields, recurses
 * into getDiff through isBeanDifferent.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FieldDiff  {

  private String fieldOrColName;
  /**
   * Name of the UDF holder field when this diff is for a dynamic field inside it; null otherwise.
   */
  private String udfHolder;
  private Object oldValue;
  private Object newValue;

  public FieldDiff(String fieldOrColName, Object oldValue, Object newValue) {
    this(fieldOrColName,null,oldValue, newValue);
  }

  public FieldDiff(String fieldOrColName,String udfHolderName, Object oldValue, Object newValue) 
  {
    this.fieldOrColName = fieldOrColName;
    this.oldValue = oldValue;
    this.newValue = newValue;
    this.udfHolder = udfHolderName;
  }

  public String getFieldOrColName() {
    return fieldOrColName;
  }

  public String getUDFHolder() {
    return udfHolder;
  }

  public Object getOldValue() {
    return oldValue;
  }

  public Object getNewValue() {
    return newValue;
  }

  /**
   * Returns null rather than an empty map when either bean is null or the beans belong to
   * different entities; isBeanDifferent reads that null as no difference.
   */
  public static Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
  {

    if(oldBean == null || newBean == null)
    {
      return null;
    }

    if(!oldBean.getEntityOrRelationName().equals(newBean.getEntityOrRelationName()))
    {
      return null;
    }

    Map<String, FieldDiff> diff = new HashMap<>();
    List<Field> fields = EntityFields.getFields(Entity.getByName(oldBean.getEntityOrRelationName()));
   
   
   
    for (Field field : fields)
    { 
    	// Skips group holders, and skips standalone-CRUD fields unless add-ref-entity is enabled
    	// for them.
    	if((!field.isStandaloneCRUD() || field.isAddRefEntityEnabled()) && !field.isGroupHolder())
    	{
    	  // Fields absent from the new bean count as unchanged.
    	  if (newBean.has(field)) {
	        Object oldVal = null;
	        Object newVal = null;
	
	  
	        // Single references without add-ref-entity are compared by their current DB value,
	        // read through EntityBeanUtil.
	        if (field.getRefEntity() != null && !field.isCollection() && !field.isAddRefEntityEnabled())
	        {
	          oldVal = EntityBeanUtil.getCurrentValueInDB(oldBean, field.getEntity(), field);
	          newVal = EntityBeanUtil.getCurrentValueInDB(newBean, field.getEntity(), field);
	          
	        }
	        else if(field.isUDFFieldHolder())
	        {
	       	 // Each dynamic field is compared separately and stored under its own name together
	       	 // with the holder's name; the continue skips the common check below.
	       	 Map<String, Field> dfs = UDFValueHandler.getDynamicFields(field);
	       	 for(Map.Entry<String, Field> fieldEntry : dfs.entrySet())
	       	 {
	       		 DynamicField df = (DynamicField) fieldEntry.getValue();
		         oldVal = EntityBeanUtil.getCurrentValueInDB(oldBean, df.getEntity(), df);
		         newVal = EntityBeanUtil.getCurrentValueInDB(newBean, df.getEntity(), df);
		         if(isValueDifferent(oldVal, newVal,field))
		         {
		        	 diff.put(df.getName(),new FieldDiff(df.getName(),field.getName(),oldVal,newVal));
		         }
	       	 }
	       	 continue;
	        }
	        else {
	          oldVal = oldBean.opt(field);
	          newVal = newBean.opt(field);
	          
	        } 
	        
	        if(isValueDifferent(oldVal, newVal ,field))
	        {
	        	diff.put(field.getName(), new FieldDiff(field.getName(), oldVal, newVal));
	        }
    	  }
      }
    	
    	
    }
    return diff;
    
  }
  
  
  

  private static boolean isValueDifferent(Object oldVal, Object newVal ,Field field) throws Exception
  {
	  
	    // For reference fields, values of relation entities are never compared.
	    if(field.getRefEntityName() != null)
        {
           Entity refEntity = field.getRefEntity();
           if(refEntity.isRelationEntity())
           {
        	   //relation entity values are not compared
        	   return false;
           }
           
      	  if(field.isCollection())
      	  {
              // Old ids {1,2} against new ids {2,3} differ, so the result is true; equal id sets
              // go on to the checks below.
              Map<Long,EntityBeanObject> newIdMap = getIdVsEboMap(newVal);
              Map<Long,EntityBeanObject> oldIdMap = getIdVsEboMap(oldVal);
              
              if(!newIdMap.keySet().equals(oldIdMap.keySet()))
	          {
	            return true;
	          }
              
              if(field.isAddRefEntityEnabled())
              {
            	 JSONArray array = null;
            	 if(newVal != null && newVal != JSONObject.NULL)
            	 {
            		 array = (JSONArray) newVal;
            		 // The map collapses duplicate ids, so a new array holding the same id twice
            		 // has a map size of 1 against a length of 2 and counts as changed.
            		 if(newIdMap.size() != array.length())
            		 {
            			 return true;
            		 }
            	 }
            	 
            	 // With the same ids, any referenced bean whose own fields changed counts as a
            	 // change.
            	 for(Long id : newIdMap.keySet())
            	 {
            		 if(isBeanDifferent(oldIdMap.get(id), newIdMap.get(id)))
            		 {
            			 return true;
            		 }
            	 }
              }
      	  }
      	  else 
      	  {
		      if(field.isAddRefEntityEnabled())
		      {
		    	  // An empty pair has null on both sides, so an absent value compares as a null id
		    	  // and a null bean.
		    	  Pair<Long,EntityBeanObject> pair = new MutablePair<>();
		    	  
		    	  if(newVal != null && newVal != JSONObject.NULL)
		    	  {
		    		  EntityBeanObject newEbo = (EntityBeanObject) newVal;
		    		  pair = new MutablePair<>(newEbo.getId(),newEbo);
		    	  }
		    	  Pair<Long,EntityBeanObject> pair1 = new MutablePair<>();
		    	  
		    	  if(oldVal != null && oldVal != JSONObject.NULL)
		    	  {
		    		  EntityBeanObject oldEbo = (EntityBeanObject) oldVal;
		    		  pair1 = new MutablePair<>(oldEbo.getId(),oldEbo);
		    	  }
		    	  
		    	  // A changed id is flagged only when the new value has one: new id 7 against old
		    	  // id 4 is true. A null new id falls through to the bean comparison.
		    	  if(pair.getLeft() != null && !pair.getLeft().equals(pair1.getLeft()))
		    	  {
		    		  return true;
		    	  }
		    	  
		    	  if(isBeanDifferent(pair1.getRight(),pair.getRight()))
		    	  {
		    		  return true;
		    	  }
      	      }
		      else if(APIFrameworkUtil.valueDiffers(oldVal, newVal,field))
		      {
		    	  return true;
		      }
      	   }
        }
        else 
        {
          // Non-reference scalar values are normalised through the field type before comparing;
          // collections are compared raw.
          if(!field.isCollection()) {
            oldVal = field.getFieldType().valueOf(field, oldVal);
            newVal = field.getFieldType().valueOf(field, newVal);
          }

          if (APIFrameworkUtil.valueDiffers(oldVal, newVal ,field)) {
            return true;
          }
        }
	    return false;
  }
  
  
  private static Map<Long,EntityBeanObject> getIdVsEboMap(Object  arrayObject)
  {
	  HashMap<Long,EntityBeanObject> idVsEboMap = new HashMap<Long,EntityBeanObject>();
	  
	  // A null or JSONObject.NULL value gives an empty map. NULL elements map to a null key, so
	  // several of them collapse into one entry.
	  if(arrayObject == null || arrayObject == JSONObject.NULL)
	  {
		  return idVsEboMap;
	  }
	  
	  JSONArray array = (JSONArray) arrayObject;
	  for(int i=0; i< array.length(); i++)
	  {
		  if(array.get(i) == JSONObject.NULL)
		  {
			  idVsEboMap.put(null,null);
		  }
		  else
		  {
			  EntityBeanObject ebo = (EntityBeanObject) array.get(i);
			  idVsEboMap.put(ebo.getId(),ebo);
		  }
		  
	  }
	  return idVsEboMap;
  }
  
  private static boolean isBeanDifferent(EntityBeanObject oldEbo,EntityBeanObject newEbo) throws Exception
  {
	 // Exactly one null bean means different; two null beans make getDiff return null, which
	 // counts as not different.
	 if((oldEbo == null && newEbo != null ) || (oldEbo != null && newEbo == null ))
	 {
		 return true;
	 }
	 
	 Map<String, FieldDiff> diff = getDiff(oldEbo, newEbo);
	  
	 if(diff == null || diff.isEmpty())
	 {
		 return false;
	 }
	  
	  return true;
  }

}
