/*
 * Adapts the persistence SequenceGenerator contract to named counters, each name first mapped to a
 * context-specific name by the API interface implementation. The instance methods only read the
 * current value or draw the next one, so init must set the name before either is used; the rest
 * are no-ops or return null. The static helpers read, draw, remove or force a sequence's position.
 * updateSequenceValue checks the stored data before it moves the counter.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Counter;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceException;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SequenceGeneratorImpl implements SequenceGenerator {
	protected String name;
	private static final Logger LOGGER = Logger.getLogger(SequenceGeneratorImpl.class.getName());
	
	@Override
	public void cleanup() throws PersistenceException {
		
	}

	@Override
	public int getBatchSize() {
		return 0;
	}

	@Override
	public Object getCurrentValue() {
		try{
			return getCurrentSequenceValue(name, null);
		}catch(Exception ex){
			LOGGER.log(Level.INFO, ex, ()->String.format("Exception in getting current value for field :%s",name));
		}
		return null;
	}

	@Override
	public Object getMaxValue() {
		return null;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public Object getStartValue() {
		return null;
	}

	@Override
	public void init(String name) throws PersistenceException {
		this.name = name;
		
	}

	@Override
	public Object nextValue() {
		String seqName = ApiInterfaceUtil.getApiInterfaceImpl().getContextSpecificSequenceName(name);
		try{
			return Counter.nextValue(seqName);
		}catch(DataAccessException ex){
			LOGGER.log(Level.SEVERE, ex,()->String.format("Exception in getting next value for sequence: %s",seqName));
		}
		return null;
	}

	@Override
	public void remove() throws PersistenceException {
		
	}

	@Override
	public void renameTo(String newName) throws PersistenceException {
		
	}

	@Override
	public Object setValue(Object value) throws DataAccessException {
		return value;
	}
	
	

	protected static long updateSequenceValue(Field field, long nextValue) throws Exception
	{
	
		String jsonSeqName = field.getSequenceName();
		String seqName = ApiInterfaceUtil.getApiInterfaceImpl().getContextSpecificSequenceName(jsonSeqName);
		LOGGER.log(Level.INFO, "Updating the sequence value for {0} to : {1}", new Object[] {seqName, nextValue});
		
		boolean updated = false;
		
		SelectQuery query = new SelectQueryImpl(Table.getTable(field.getTableName()));
		query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName()).maximum());
		
		long fieldValue = DButilities.getInstance().executeAndGetCountFromDB(query, 1);
		LOGGER.log(Level.INFO, "Max value from DB (framework) : {0}", fieldValue);
		
		AbstractEntityHandler handler = (AbstractEntityHandler) field.getEntity().getHandlerInstance();
		
		fieldValue = Math.max(fieldValue, handler.getMaxSequenceValueInDB(field));
		LOGGER.log(Level.INFO, "Max value from DB (module) : {0}", fieldValue);
		
		long valueToUpdate = nextValue-1;
		for(int i =0; i<5 && fieldValue < nextValue && !updated; i++)
		{
			// valueToUpdate is passed as the initial value in case no state row exists yet.
			long currentValue = getCurrentSequenceValue(jsonSeqName, valueToUpdate);
			LOGGER.log(Level.INFO, "Current sequence value obtained : {0}", currentValue);
			
			if(currentValue == valueToUpdate)
			{
				LOGGER.log(Level.INFO, "Sequence value set successfully by framework to : {0}", valueToUpdate);
				updated = true;
			}
			else
			{
				// The criteria pair the sequence name with the current value just read. Any status
				// other than 1 leads to re-reading the data maximum and retrying.
				UpdateQuery updateQuery = new UpdateQueryImpl("SeqGenState");
				Criteria crit = new Criteria(Column.getColumn("SeqGenState", "SEQNAME"),seqName,0);
				crit = crit.and(new Criteria(Column.getColumn("SeqGenState", "CURRENTBATCHEND"),currentValue,0));
				updateQuery.setCriteria(crit);
				updateQuery.setUpdateColumn("CURRENTBATCHEND",valueToUpdate); 
				int status = DataAccessUtil.getInstance().update(updateQuery);
				if(status == 1) //another thread not increased the current value
				{
					updated = true;
					LOGGER.log(Level.INFO, "Sequence value set successfully to : {0}", valueToUpdate);
				}
				else
				{
					LOGGER.log(Level.INFO, "Sequence not updated. Retrying..");
					// If the refreshed maximum has reached nextValue, the loop stops and the
					// method fails with 4001.
					fieldValue = DButilities.getInstance().executeAndGetCountFromDB(query, 1);
					fieldValue = Math.max(fieldValue, handler.getMaxSequenceValueInDB(field));
					LOGGER.log(Level.INFO, "Going to retry with new value : {0}", fieldValue);
				}
			}
		}
		
		if(!updated)
		{
			LOGGER.log(Level.INFO, "Unable to update the sequence value to : {0}", nextValue);
			JSONObject msgObj  = new JSONObject();
			msgObj.put("max_in_db", fieldValue);
			throw new SDPAPIException(4001, field.getName(), msgObj);
		}
		
		return nextValue;
		
	}

	protected static long getCurrentSequenceValue(String name, Long initValue) throws Exception
	{
		String seqName = ApiInterfaceUtil.getApiInterfaceImpl().getContextSpecificSequenceName(name);
		DataObject seqDO = DataAccessUtil.getInstance().get("SeqGenState", new Criteria(Column.getColumn("SeqGenState", "SEQNAME"),seqName,0));
		if(!seqDO.isEmpty()){
			long currentValue = (Long) seqDO.getFirstValue("SeqGenState", 2);
			return currentValue;
		}else if(initValue != null){ //Sequence not yet initialized
			return Counter.currentValue(seqName, initValue);
		}
		return Counter.currentValue(seqName);
	}
	
	protected static long getNextSequenceValue(String name, Long initValue) throws Exception
	{
		
		String seqName = ApiInterfaceUtil.getApiInterfaceImpl().getContextSpecificSequenceName(name);
		if(initValue != null)
		{
			return Counter.nextValue(seqName, initValue);
		}
		return Counter.nextValue(seqName);		 
	}
	
	protected static void removeSequenceGenerator(String name) throws Exception
	{
		String seqName = ApiInterfaceUtil.getApiInterfaceImpl().getContextSpecificSequenceName(name);
		Counter.remove(seqName);
	}
	
}
