package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import org.json.JSONObject;

/**
 * The currencies of the help desk (Currency): the base currency, in which every cost is kept, and the others that
 * vendors are paid in, each with its rate to the base.
 */
public class CurrencyUtil {

    /** Whether any cost has been entered: a purchase order, whose amounts stand in the base currency. */
    public boolean isCostEntryExist() throws Exception {
        DataObject costs = DBUtilities.getInstance().getRows("PurchaseOrder", null, "PURCHASEORDERID", true, 1);
        return costs.containsTable("PurchaseOrder");
    }

    /** The base currency (the Currency row so marked) takes the symbol given, where it differs from its former one. */
    public void updateBaseCurrency(String currencySymbol, String oldBaseCurrencySymbol) throws Exception {
        if (currencySymbol == null || currencySymbol.isEmpty() || currencySymbol.equals(oldBaseCurrencySymbol)) {
            return;
        }
        UpdateQuery query = new UpdateQueryImpl("Currency");
        query.setCriteria(new Criteria(Column.getColumn("Currency", "ISBASECURRENCY"), Boolean.TRUE, 0));
        query.setUpdateColumn("CURRENCYSYMBOL", currencySymbol);
        DataAccessUtil.getInstance().update(query);
    }

    /** The base currency's row (the Currency row so marked), empty when none is marked. */
    public DataObject getBaseCurrencyDO() throws Exception {
        return DataAccessUtil.getInstance().get("Currency", new Criteria(Column.getColumn("Currency", "ISBASECURRENCY"), Boolean.TRUE, QueryConstants.EQUAL));
    }

    /** The base currency's id, null when none is marked. */
    public Long getBaseCurrencyID() throws Exception {
        DataObject base = getBaseCurrencyDO();
        return base.containsTable("Currency") ? (Long) base.getFirstValue("Currency", "CURRENCYID") : null;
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

    /** The symbol of the currency that the vendor is paid in (VendorDefinition.CURRENCYID), null when none is set. */
    public String getVendorCurrencySymbol(Long vendorId) throws Exception {
        Row vendor = DBUtilities.getInstance().getTheFirstRow("VendorDefinition", new Criteria(Column.getColumn("VendorDefinition", "VENDORID"), vendorId, QueryConstants.EQUAL));
        return vendor == null ? null : getSymbolForCurrency((Long) vendor.get("CURRENCYID"));
    }

    /** The Currency row of the currency that the vendor is paid in, else of the base currency. */
    public DataObject getVendorCurrencyDO(Long vendorId) throws Exception {
        Long currencyId = Long.valueOf(getVendorCurrencyInfo(vendorId).optString("currencyId", "-1"));
        return DBUtilities.getInstance().getRows("Currency", new Criteria(Column.getColumn("Currency", "CURRENCYID"), currencyId, QueryConstants.EQUAL));
    }

    /**
     * The currency that the vendor is paid in, else the base currency, as text: currencyId, currencyName,
     * frequentCurrencyCode (its code), currencySymbol and currencyExchangeRate (its rate to the base, 1 for the base).
     */
    public JSONObject getVendorCurrencyInfo(Long vendorId) throws Exception {
        Row vendor = DBUtilities.getInstance().getTheFirstRow("VendorDefinition", new Criteria(Column.getColumn("VendorDefinition", "VENDORID"), vendorId, QueryConstants.EQUAL));
        Row currency = vendor == null ? null : getCurrencyDetails((Long) vendor.get("CURRENCYID"));
        if (currency == null) {
            currency = getCurrencyDetails(getBaseCurrencyID());
        }
        JSONObject info = new JSONObject();
        if (currency != null) {
            Object rate = currency.get("EXCHANGERATE");
            info.put("currencyId", String.valueOf(currency.get("CURRENCYID")));
            info.put("currencyName", currency.get("CURRENCYNAME"));
            info.put("frequentCurrencyCode", currency.get("CURRENCYCODE"));
            info.put("currencySymbol", currency.get("CURRENCYSYMBOL"));
            info.put("currencyExchangeRate", String.valueOf(rate == null || Boolean.TRUE.equals(currency.get("ISBASECURRENCY")) ? 1.0d : ((Number) rate).doubleValue()));
        }
        return info;
    }

    /** The currencies marked as frequently used (FREQUENTCURRENCY), as rows. */
    public java.util.Iterator getAllFrequentCurrency() throws Exception {
        return DataAccessUtil.getInstance().get("Currency", new Criteria(Column.getColumn("Currency", "FREQUENTCURRENCY"), Boolean.TRUE, QueryConstants.EQUAL)).getRows("Currency");
    }

    /** All the currencies, as rows. */
    public java.util.Iterator getAllCurrencyItr() throws Exception {
        return DataAccessUtil.getInstance().get("Currency", (Criteria) null).getRows("Currency");
    }

    /**
     * The base currency as baseCurrencyId, baseCurrencyName, baseCurrencyCode and baseCurrencySymbol; empty when none is
     * marked.
     */
    public JSONObject getBaseCurrencyJson() throws Exception {
        JSONObject base = new JSONObject();
        Row row = getCurrencyDetails(getBaseCurrencyID());
        if (row != null) {
            base.put("baseCurrencyId", row.get("CURRENCYID"));
            base.put("baseCurrencyName", row.get("CURRENCYNAME"));
            base.put("baseCurrencyCode", row.get("CURRENCYCODE"));
            base.put("baseCurrencySymbol", row.get("CURRENCYSYMBOL"));
        }
        return base;
    }

    /** The currency becomes the base one (the former base no more), with the symbol given where there is one. */
    public void changeBaseCurrency(Long currencyId, String currencySymbol) throws Exception {
        if (getCurrencyDetails(currencyId) == null) {
            throw new IllegalArgumentException("No currency " + currencyId);
        }
        UpdateQuery former = new UpdateQueryImpl("Currency");
        former.setCriteria(new Criteria(Column.getColumn("Currency", "CURRENCYID"), currencyId, QueryConstants.NOT_EQUAL));
        former.setUpdateColumn("ISBASECURRENCY", Boolean.FALSE);
        DataAccessUtil.getInstance().update(former);
        UpdateQuery base = new UpdateQueryImpl("Currency");
        base.setCriteria(new Criteria(Column.getColumn("Currency", "CURRENCYID"), currencyId, QueryConstants.EQUAL));
        base.setUpdateColumn("ISBASECURRENCY", Boolean.TRUE);
        if (currencySymbol != null && !currencySymbol.trim().isEmpty()) {
            base.setUpdateColumn("CURRENCYSYMBOL", currencySymbol.trim());
        }
        DataAccessUtil.getInstance().update(base);
    }
    /** The exchange rate (to the base currency) of the currency of that code; null when no currency has the code. */
    public Double getAssociatedExchangeRate(String currencyCode) throws Exception {
        Row row = DBUtilities.getInstance().getTheFirstRow("Currency", new Criteria(Column.getColumn("Currency", "CURRENCYCODE"), currencyCode, QueryConstants.EQUAL));
        return row == null || row.get("EXCHANGERATE") == null ? null : ((Number) row.get("EXCHANGERATE")).doubleValue();
    }

    /** The currency becomes a frequently used one (FREQUENTCURRENCY), with the symbol (where given) and its exchange rate. */
    public void addNewFrequentCurrency(Long currencyId, String currencySymbol, Double exchangeRate) throws Exception {
        UpdateQuery frequent = new UpdateQueryImpl("Currency");
        frequent.setCriteria(new Criteria(Column.getColumn("Currency", "CURRENCYID"), currencyId, QueryConstants.EQUAL));
        frequent.setUpdateColumn("FREQUENTCURRENCY", Boolean.TRUE);
        frequent.setUpdateColumn("EXCHANGERATE", exchangeRate);
        if (currencySymbol != null && !currencySymbol.trim().isEmpty()) {
            frequent.setUpdateColumn("CURRENCYSYMBOL", currencySymbol.trim());
        }
        DataAccessUtil.getInstance().update(frequent);
    }
}
