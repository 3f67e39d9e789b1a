package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/**
 * The currencies that costs, vendors and purchase orders are kept in (table Currency: id, code, symbol,
 * exchange rate). The base currency is the one whose id the global setting BASECURRENCYID of category
 * Currency names.
 */
public class CurrencyUtil {

    /** The base currency's id, null when none is set. */
    public Long getBaseCurrencyID() throws Exception {
        String id = GlobalConfigUtil.getInstance().getGlobalConfigValue("BASECURRENCYID", "Currency");
        return id == null || id.trim().isEmpty() ? null : Long.valueOf(id.trim());
    }

    /** The base currency's row (table Currency), empty when none is set. */
    public DataObject getBaseCurrencyDO() throws Exception {
        Long id = getBaseCurrencyID();
        if (id == null) {
            return DataAccessUtil.getInstance().constructDataObject();
        }
        return DataAccessUtil.getInstance().get("Currency", new Criteria(Column.getColumn("Currency", "CURRENCYID"), id, QueryConstants.EQUAL));
    }

    /** The currency's row, null when there is none. */
    public Row getCurrencyDetails(Long currencyId) throws Exception {
        if (currencyId == null) {
            return null;
        }
        DataObject dobj = DataAccessUtil.getInstance().get("Currency", new Criteria(Column.getColumn("Currency", "CURRENCYID"), currencyId, QueryConstants.EQUAL));
        return dobj.containsTable("Currency") ? dobj.getFirstRow("Currency") : null;
    }

    /** The currency's symbol, null when there is no such currency. */
    public String getSymbolForCurrency(Long currencyId) throws Exception {
        Row row = getCurrencyDetails(currencyId);
        return row == null ? null : (String) row.get("CURRENCYSYMBOL");
    }
}
