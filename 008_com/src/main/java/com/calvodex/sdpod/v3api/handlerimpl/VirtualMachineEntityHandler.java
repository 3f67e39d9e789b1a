/*
 * Adds a server type filter to the virtual machine list. When the list info's filter_by names
 * vm_server_type, a subquery picks the WORKSTATIONID of each VMHosts row with the given server
 * type id. VMInfo.HOSTID is then restricted to those values on top of the workstation criteria
 * from the parent.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import org.json.JSONObject;

public class VirtualMachineEntityHandler extends WorkstationEntityHandler {

    public VirtualMachineEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        Criteria cri = super.getFilterCriteria(sq, input, navigationInfo);
        JSONObject listInfoObj = input.getListInfo();
        // Any other filter name, or a missing filter_by, leaves the parent's criteria unchanged.
        if (listInfoObj !=null && !listInfoObj.isNull("filter_by") && !listInfoObj.getJSONObject("filter_by").isNull("name") && "vm_server_type".equals(listInfoObj.getJSONObject("filter_by").opt("name"))) { //No I18N
            // get vm host list based on servertype
            SelectQuery sql = new SelectQueryImpl(Table.getTable("VMHosts"));
            sql.addSelectColumn(Column.getColumn("VMHosts", "WORKSTATIONID"));
            sql.addJoin(new Join("VMHosts", "VMServerTypes", new String[]{"SERVERTYPEID"}, new String[]{"TYPEID"}, 2));

            // optLong gives 0 when filter_by has no id, so the subquery then selects hosts whose
            // SERVERTYPEID is 0.
            Long serverTypeId =listInfoObj.getJSONObject("filter_by").optLong("id"); //No I18N
            Criteria serverTypeCri = new Criteria(Column.getColumn("VMHosts", "SERVERTYPEID"),serverTypeId,0);
            sql.setCriteria(serverTypeCri);

            Column derCol = new DerivedColumn("WORKSTATIONID", sql);

            Criteria hostCriteria = new Criteria(Column.getColumn("VMInfo","HOSTID"),derCol,8);

            // If the parent produced no criteria, the host restriction stands alone instead of
            // being ANDed.
            cri = (cri == null) ? hostCriteria : cri.and(hostCriteria);

        }

        return cri;
    }
}
