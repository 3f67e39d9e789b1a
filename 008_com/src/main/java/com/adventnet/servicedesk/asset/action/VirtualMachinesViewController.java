/*
 * Builds the query behind a virtual machine list view and narrows it to one VM host or VM server
 * type. fetchAndCacheSelectQuery stores the workstation CI type ID in the view state. It then has
 * getSelectQuery build a SystemInfo-rooted query over resources, CIs, memory and OS data, and
 * hands that query to setCriteria. When the base query from AssetSelectQueryUtil includes
 * SystemInfo, the VM reservation and limit columns and the host's name are added, and the sort is
 * reset to CI name. setCriteria reads its filters from request attributes first and view state
 * second, and writes the chosen values back into the view state.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VirtualMachinesViewController extends SDTableRetrieverAction
{
    private static Logger logger = Logger.getLogger(VirtualMachinesViewController.class.getName());
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
    {
        // The CI type ID is looked up from the edited form of the "Workstation" type and stored as
        // a string, so a null ID is stored as the text "null".
        Long ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation"));
        viewCtx.setStateParameter("ciTypeId",""+ciTypeId);
        SelectQuery sq = getSelectQuery();
        // setCriteria changes this same query object, so the filters it adds are part of the query
        // returned here.
        this.setCriteria(viewCtx, sq);
        return  sq;
    }

    public String getTitle(ViewContext vc){
        // The title is always the product name; the view context is not consulted.
        return SDDataManager.getInstance().getProductName();
    }

    private SelectQuery getSelectQuery() throws Exception{
        String tableName = "SystemInfo";
        SelectQuery sqImpl = new SelectQueryImpl(Table.getTable(tableName));
        String resId[] = {"RESOURCEID"};
        String wsId[] = {"WORKSTATIONID"};
        // SystemInfo.WORKSTATIONID is matched to Resources.RESOURCEID, and MemoryInfo and OsInfo
        // are later joined from Resources on the same pair of ID columns.
        Join resJoin = new Join("SystemInfo","Resources",wsId,resId, 1);
        sqImpl.addJoin(resJoin);

        String resBase_join[] = {"CIID"};
        Join join_Resource=new Join("Resources","CI",resBase_join,resBase_join, 2);
        sqImpl.addJoin(join_Resource);

        String ciTypeIdCol1[] = {"CITYPEID"};
        String ciTypeIdCol2[] = {"TYPEID"};
        Join join_ciType = new Join("CI","CIType",ciTypeIdCol1,ciTypeIdCol2,1);
        sqImpl.addJoin(join_ciType);

        Join join_MI = new Join("Resources", "MemoryInfo",
                resId, wsId, 1);                          //No I18N
        sqImpl.addJoin(join_MI);
        Join join_OS = new Join("Resources", "OsInfo",
                resId, wsId, 1);                          //No I18N
        sqImpl.addJoin(join_OS);

        sqImpl.setRange(new Range(0, 25));

        // CI.CIID is selected several times here and below under different aliases, such as
        // CI_CIID, VIEWRELATIONSHIPS and CPUNAME, so each alias gives its own result column
        // holding the same CI ID.
        Column ciidcol = Column.getColumn("CI", "CIID", "CI_CIID");
        sqImpl.addSelectColumn(ciidcol);
        Column cirelcol = Column.getColumn("CI", "CIID", "VIEWRELATIONSHIPS");
        sqImpl.addSelectColumn(cirelcol);

        Column cicol = Column.getColumn("CI", "CINAME");
        sqImpl.addSelectColumn(cicol);
        sqImpl.addSelectColumn(Column.getColumn("CIType", "TYPENAME"));
        sqImpl.addSelectColumn(Column.getColumn("MemoryInfo", "TOTALMEMORY"));
        sqImpl.addSelectColumn(Column.getColumn("OsInfo", "OSNAME"));
        sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "SERVICETAG"));
        sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "MODEL"));
        sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "MANUFACTURER"));  
        sqImpl.addSelectColumn(Column.getColumn("Resources", "SERIALNO"));  
        sqImpl.addSelectColumn(Column.getColumn("Resources", "IPADDRESSES"));  
        sqImpl.addSelectColumn(Column.getColumn("CI", "CIID", "CPUNAME"));  
        sqImpl.addSelectColumn(Column.getColumn("CI", "CIID", "SPEED"));  
        sqImpl.addSelectColumn(Column.getColumn("CI", "CIID", "PROCESSORCOUNT"));  
        sqImpl.addSelectColumn(Column.getColumn("CI", "CIID", "CAPACITY"));  
        sqImpl.addSelectColumn(Column.getColumn("CI", "CIID", "MACADDRESS"));  
        sqImpl.addSelectColumn(Column.getColumn("CI", "CIID", "IPNETMASK"));  
        // From here on the query returned by getWSBaseQuery is the one that is extended and
        // returned, not sqImpl.
        SelectQuery sq = AssetSelectQueryUtil.getInstance().getWSBaseQuery(sqImpl);
        AssetSelectQueryUtil.getInstance().addSelectColumnList(sq);

        // add the joins and select columns needed for a vm servers host view here

        if(sq.getTableList().contains(Table.getTable("SystemInfo"))){
            String wsIdCol[] = {"WORKSTATIONID"};
            String hostIdCol[] = {"HOSTID"};
            Join siJoinVI = new Join("SystemInfo","VMInfo",wsIdCol,wsIdCol, 2); 
            sq.addJoin(siJoinVI);

            Join viJoinhost = new Join("VMInfo","VMHosts",hostIdCol,wsIdCol, 1);
            sq.addJoin(viJoinhost);

            // SystemInfo is joined a second time under the alias HostNames, keyed by the host's
            // WORKSTATIONID, so the host's own WORKSTATIONNAME can be selected as the Host column
            // on the VM's row.
            Join hostJoinSI = new Join("VMHosts","SystemInfo",wsIdCol, wsIdCol, "VMHosts", "HostNames",  1); 
            sq.addJoin(hostJoinSI);

            sq.addSelectColumn(Column.getColumn("HostNames", "WORKSTATIONNAME","Host"));
            sq.addSelectColumn(Column.getColumn("VMInfo", "CPURESERVATION"));
            sq.addSelectColumn(Column.getColumn("VMInfo", "CPULIMIT"));
            sq.addSelectColumn(Column.getColumn("VMInfo", "CPURESERVATIONINPERCENTAGE"));
            sq.addSelectColumn(Column.getColumn("VMInfo", "CPULIMITINPERCENTAGE"));
            sq.addSelectColumn(Column.getColumn("VMInfo", "MEMORYRESERVATION"));
            sq.addSelectColumn(Column.getColumn("VMInfo", "MEMORYLIMIT"));

            // Every sort column set by the base query is removed so that the CI name sort added
            // below is the only one.
            List sortCOlList = sq.getSortColumns();
            Iterator sortColItr = sortCOlList.iterator();
            while(sortColItr.hasNext()){
                SortColumn sortCol = (SortColumn)sortColItr.next();
                sq.removeSortColumn(sortCol);
            }

            Column cc = Column.getColumn("CI", "CINAME");
            String dbServer = ConnectionUtil.getActiveDBServer();
            // On mssql and postgres the sort column becomes a maximum() aggregate of CINAME, and
            // its alias, name and table alias are reset to CI and CINAME so the sort still refers
            // to that name; other servers sort on the plain column.
            if(dbServer.equals("mssql") || dbServer.equals("postgres")) {
                cc = cc.maximum();
                cc.setColumnAlias("CINAME");
                cc.setColumnName("CINAME");
                cc.setTableAlias("CI");
            }
            sq.addSortColumn(new SortColumn(cc, true));

            logger.log(Level.INFO,"Query for VMHostView\n{0}",RelationalAPI.getInstance().getSelectSQL(sq));
        }
        return  sq;
    }

    private void setCriteria(ViewContext viewCtx,SelectQuery sq) throws Exception {
        SelectQuery qry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sq);

        if (ServiceDeskUtil.getInstance().isRestrictedAccess())
        {
            ServiceDeskUtil.getInstance().addSiteCriteria(qry, null, ServiceDeskUtil.getInstance().getUserId());
        }
        // Each filter is read from the request attribute first and falls back to the view state
        // parameter, so a value chosen on an earlier request keeps applying until a new one
        // arrives.
        String vmServerType = (String) (viewCtx.getRequest().getAttribute("SelectedVMServerType"));
        if(vmServerType==null){
            vmServerType= (String)viewCtx.getStateParameter("SelectedVMServerType");
        }
        logger.log(Level.INFO,"DEBUG : vmServerType - {0}",vmServerType);
        String vmHostId = (String) (viewCtx.getRequest().getAttribute("SelectedHostId"));
        if(vmHostId==null){
            vmHostId= (String)viewCtx.getStateParameter("SelectedHostId");
        }
        logger.log(Level.INFO,"DEBUG : vmHostId - {0}",vmHostId);

        Criteria c=null;

        // A missing value or "0" means no filter. Any other value must parse as a long, or
        // Long.parseLong throws NumberFormatException out of this method. An accepted value is
        // saved to the view state for later requests.
        if(vmHostId!=null && !"0".equals(vmHostId)){
            viewCtx.setStateParameter("SelectedHostId", vmHostId);
            logger.log(Level.INFO,"DEBUG : setting vmhost criteria");
            c = new Criteria(Column.getColumn("VMInfo", "HOSTID"), Long.parseLong(vmHostId), 0);
        }

        if(vmServerType!=null && !"0".equals(vmServerType)){
            viewCtx.setStateParameter("SelectedVMServerType", vmServerType);
            logger.log(Level.INFO,"DEBUG : setting vmservertype criteria");
            // When both filters are set they are ANDed. For example, host "12" with type "3" gives
            // a HOSTID criterion on 12 ANDed with a SERVERTYPEID criterion on 3, while host "0"
            // with type "3" gives only the server type criterion.
            if(c==null){
                c = new Criteria(Column.getColumn("VMHosts", "SERVERTYPEID"), Long.parseLong(vmServerType), 0);
            }
            else{
                c=c.and(new Criteria(Column.getColumn("VMHosts", "SERVERTYPEID"), Long.parseLong(vmServerType), 0));
            }
        }

        // Criteria already on the query are kept and ANDed with the new filters; with neither, the
        // query's criteria stay unset.
        Criteria siteCriteria = sq.getCriteria();
        if(siteCriteria != null){
            if(c != null)
                siteCriteria = siteCriteria.and(c);
            sq.setCriteria(siteCriteria);
        }else if(siteCriteria == null && c != null)
            sq.setCriteria(c);
    }
}
