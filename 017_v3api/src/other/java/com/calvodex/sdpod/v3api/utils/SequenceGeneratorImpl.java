/*
 * Adapts the persistence layer's SequenceGenerator contract to per-context counters. Every
 * sequence name is first mapped through ApiInterfaceUtil's context-specific naming and then handed
 * to Counter or the SeqGenState table. init stores the name that nextValue and getCurrentValue
 * later use. The static helpers read, advance, force-set or remove a sequence by name, so the
 * sequence can be moved past values already stored in a column.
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

public class SequenceGeneratorImpl implements SequenceGenerator
{

    /**
     * Raw sequence name from init; it is translated to its context-specific form on every call,
     * never stored that way.
     */
    protected String name;

    private static final Logger LOGGER = Logger.getLogger(SequenceGeneratorImpl.class.getName());

    @Override
    public void cleanup() throws PersistenceException
    {
    }

    @Override
    public void init(String name) throws PersistenceException
    {
        this.name = name;
    }

    @Override
    public Object nextValue()
    {
        // Resolved on each call, so the counter used depends on the context active at call time.
        String seqName = ApiInterfaceUtil.getApiInterfaceImpl().getContextSpecificSequenceName(name);
        try
        {
            return Counter.nextValue(seqName);
        }
        catch (DataAccessException e)
        {
            LOGGER.log(Level.SEVERE, "Exception in getting next value for sequence:" + seqName, e);
        }
        // Reached only after a DataAccessException has been logged; callers get null rather than
        // an exception.
        return null;
    }

    @Override
    public void remove() throws PersistenceException
    {
    }

    @Override
    public void renameTo(String newName) throws PersistenceException
    {
    }

    @Override
    public Object setValue(Object value) throws DataAccessException
    {
        return value;
    }

    @Override
    public String getName()
    {
        return null;
    }

    @Override
    public Object getCurrentValue()
    {
        try
        {
            // No initial value is given, so when no state row exists this falls through to
            // Counter.currentValue without a default; any failure is logged and null is returned.
            return getCurrentSequenceValue(name, null);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.INFO, "Exception in getting current value for field:" + name, ex);
        }
        return null;
    }

    @Override
    public Object getMaxValue()
    {
        return null;
    }

    @Override
    public Object getStartValue()
    {
        return null;
    }

    @Override
    public int getBatchSize()
    {
        return 0;
    }

    /**
     * Moves the sequence so the next value it issues is nextValue, unless the column's largest
     * stored value is already at or above nextValue; in that case the loop never runs and
     * SDPAPIException 4001 is thrown with that maximum as max_in_db.
     */
    protected static long updateSequenceValue(Field field, long nextValue) throws Exception
    {
        String jsonSeqName = field.getSequenceName();
        String seqName = ApiInterfaceUtil.getApiInterfaceImpl().getContextSpecificSequenceName(jsonSeqName);
        LOGGER.log(Level.INFO, "Updating the sequence value for " + seqName + " to : " + nextValue);
        boolean updated = false;
        SelectQuery query = new SelectQueryImpl(Table.getTable(field.getTableName()));
        query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName()).maximum());

        long fieldValue = DButilities.getInstance().executeAndGetCountFromDB(query, 1);

        LOGGER.log(Level.INFO, "Max value from DB (framework) : " + fieldValue);

        AbstractEntityHandler handler = ((AbstractEntityHandler) (field.getEntity().getHandlerInstance()));
        // Takes the larger of the framework's column maximum and the handler's own figure, so
        // values the handler knows of also block the move.
        fieldValue = Math.max(fieldValue, handler.getMaxSequenceValueInDB(field));

        LOGGER.log(Level.INFO, "Max value from DB (module) : " + fieldValue);

        // The batch end is set one below the target. Example: nextValue 100 sets CURRENTBATCHEND
        // to 99, so the following value drawn is 100.
        long valueToUpdate = nextValue - 1;
        // Retry a few times, since another node may move the sequence concurrently
        for (int i = 0; i < 5 && fieldValue < nextValue && !updated; i++)
        {
            // Passing valueToUpdate as the initial value means that, when no state row exists, the
            // Counter call is seeded with it; a result equal to valueToUpdate counts as success
            // with no update.
            long currentValue = getCurrentSequenceValue(jsonSeqName, valueToUpdate);
            LOGGER.log(Level.INFO, "Current sequence value obtained : " + currentValue);
            if (currentValue == valueToUpdate)
            {
                LOGGER.log(Level.INFO, "Sequence value set successfully by framework to : " + valueToUpdate);
                updated = true;
            }
            else
            {
                UpdateQuery updateQuery = new UpdateQueryImpl("SeqGenState");
                Criteria crit = new Criteria(Column.getColumn("SeqGenState", "SEQNAME"), (Object) seqName, 0);
                // The criteria also match the batch end just read, so the row is changed only if
                // no one moved it since that read.
                crit = crit.and(new Criteria(Column.getColumn("SeqGenState", "CURRENTBATCHEND"), (Object) currentValue, 0));
                updateQuery.setCriteria(crit);
                updateQuery.setUpdateColumn("CURRENTBATCHEND", (Object) valueToUpdate);
                int status = DataAccessUtil.getInstance().update(updateQuery);
                // Anything other than one changed row means the value moved underneath; the
                // maximum is read again, and the loop may stop early if it now reaches nextValue.
                if (status == 1)
                {
                    updated = true;
                    LOGGER.log(Level.INFO, "Sequence value set successfully to : " + valueToUpdate);
                }
                else
                {
                    LOGGER.log(Level.INFO, "Sequence not updated. Retrying..");
                    fieldValue = DButilities.getInstance().executeAndGetCountFromDB(query, 1);
                    fieldValue = Math.max(fieldValue, handler.getMaxSequenceValueInDB(field));
                    LOGGER.log(Level.INFO, "Going to retry with new value : " + fieldValue);
                }
            }
        }
        // Reached after five failed attempts, or when the stored maximum already blocks the
        // target.
        if (!updated)
        {
            LOGGER.log(Level.INFO, "Unable to update the sequence value to : " + nextValue);
            JSONObject msgObj = new JSONObject();
            msgObj.put("max_in_db", fieldValue);
            throw new SDPAPIException(4001, field.getName(), msgObj);
        }
        return nextValue;
    }

    protected static long getCurrentSequenceValue(String name, Long initValue) throws Exception
    {
        String seqName = ApiInterfaceUtil.getApiInterfaceImpl().getContextSpecificSequenceName(name);
        // The state table is read first, so a stored row takes precedence over Counter.
        DataObject seqDO = DataAccessUtil.getInstance().get("SeqGenState", new Criteria(Column.getColumn("SeqGenState", "SEQNAME"), (Object) seqName, 0));
        if (!seqDO.isEmpty())
        {
            // Reads the column at index 2 of the first SeqGenState row found for the name and
            // returns it as the current value.
            long currentValue = (Long) seqDO.getFirstValue("SeqGenState", 2);
            return currentValue;
        }
        // Only with no state row does the Counter API answer, seeded with initValue when one is
        // given.
        if (initValue != null)
        {
            return Counter.currentValue(seqName, initValue);
        }
        return Counter.currentValue(seqName);
    }

    /**
     * Advances the context-specific counter, seeding it with initValue when one is given.
     */
    protected static long getNextSequenceValue(String name, Long initValue) throws Exception
    {
        String seqName = ApiInterfaceUtil.getApiInterfaceImpl().getContextSpecificSequenceName(name);
        if (initValue != null)
        {
            return Counter.nextValue(seqName, initValue);
        }
        return Counter.nextValue(seqName);
    }

    protected static void removeSequenceGenerator(String name) throws Exception
    {
        String seqName = ApiInterfaceUtil.getApiInterfaceImpl().getContextSpecificSequenceName(name);
        // Drops the counter under its context-specific name, not under the raw name passed in.
        Counter.remove(seqName);
    }

}
