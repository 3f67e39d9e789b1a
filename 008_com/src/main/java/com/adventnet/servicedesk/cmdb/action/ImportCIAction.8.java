package com.adventnet.servicedesk.cmdb.action;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import javax.servlet.http.HttpServletRequest;
import org.apache.struts.action.Action;

public class ImportCIAction extends Action
{
    // Finds the vendor by name (case-insensitive) and creates it when it is missing.
    private Long getVendorId(String vendorName) throws Exception
    {
        Long vendorId = null;
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SDOrganization"));
        query.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        Join join = new Join("SDOrganization", "VendorDefinition", new String[]
        {
            "ORG_ID"
        }, new String[]
        {
            "VENDORID"
        }, 2);
        query.addJoin(join);
        Criteria criteria = new Criteria(Column.getColumn("SDOrganization", "NAME"), vendorName, 0, false);
        query.setCriteria(criteria);
        DataObject vendorDO = DataAccessUtil.getInstance().get(query);
        if (vendorDO.containsTable("SDOrganization"))
        {
            // If several organizations match the name, only the first row's ID is used.
            Row row = vendorDO.getRow("SDOrganization");
            vendorId = (Long) row.get("ORG_ID");
        }
        if (vendorId == null)
        {
            Row aaaOrgRow = new Row("SDOrganization");
            aaaOrgRow.set("NAME", vendorName);
            aaaOrgRow.set("CREATEDTIME", new Long(System.currentTimeMillis()));
            Row vendorDefinitionRow = new Row("VendorDefinition");
            // Takes ORG_ID from the unsaved organization row so that both rows, linked by this
            // value, go in with a single add call.
            vendorDefinitionRow.set("VENDORID", aaaOrgRow.get("ORG_ID"));
            // A newly created vendor always gets the base currency.
            vendorDefinitionRow.set("CURRENCYID", new CurrencyUtil().getBaseCurrencyID());
            DataObject vendorDO1 = ResourcesUtil.getInstance().constructDataObject();
            vendorDO1.addRow(aaaOrgRow);
            vendorDO1.addRow(vendorDefinitionRow);
            vendorDO1 = ResourcesUtil.getInstance().add(vendorDO1);
            if (vendorDO1.containsTable("VendorDefinition"))
            {
                // The ID is read from the VendorDefinition rows that the add call returns; if none
                // come back, this method returns null.
                vendorId = (Long) vendorDO1.getFirstValue("VendorDefinition", "VENDORID");
            }
        }
        return vendorId;
    }

    // Finds the domain by name; only administrators may create a missing one.
    private Long getDomainId(String domainName, HttpServletRequest req) throws Exception
    {
        Long domainId = (Long) DBUtilities.getInstance().getResultObject("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, 2, false), "DOMAINID");
        // For users without SDAdmin a missing domain is never created, so callers must handle a
        // null ID.
        if (domainId == null && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "SDAdmin"))
        {
            Row domainInfoRow = new Row("DomainInfo");
            domainInfoRow.set("DOMAINNAME", domainName);
            DataObject domainDO = ResourcesUtil.getInstance().constructDataObject();
            domainDO.addRow(domainInfoRow);
            domainDO = ResourcesUtil.getInstance().add(domainDO);
            if (domainDO.containsTable("DomainInfo"))
            {
                // Stays null if the add call returns no DomainInfo rows.
                domainId = (Long) domainDO.getFirstValue("DomainInfo", "DOMAINID");
            }
        }
        return domainId;
    }

}
