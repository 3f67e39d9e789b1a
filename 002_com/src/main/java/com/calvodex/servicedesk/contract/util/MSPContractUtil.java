/*
 * Specializes the base contract utility for account-scoped data: contract imports and updates are
 * tied to one account, parent-contract lookups and asset queries are narrowed to an account, and a
 * contract's account mapping can be read. Account context travels through the MSPThreadLocal map.
 * addOrUpdateContract puts the import's account under key "1" while the base import runs, and
 * updateContract compares a contract's stored mapping with that key. getMSPCriteria reads keys "1"
 * and "14" to build the asset filter that setMSPCriteria merges into the query from
 * getContractAssets.
 */
package com.calvodex.servicedesk.contract.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.contract.form.ContractDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.contract.form.ImportContractForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MSPContractUtil extends ContractUtil{
private static Logger logger = Logger.getLogger(MSPContractUtil.class.getName());
	protected MSPContractUtil() throws Exception{
	
	}
	/**
	 * Lazily creates the shared instance on first call; being synchronized, two concurrent first
	 * calls cannot both construct it.
	 */
	public static synchronized MSPContractUtil getInstance() throws Exception
	{
	if(util==null)
	{
		util=new MSPContractUtil();
	}
		return util;
	}
	/**
	 * Resolves the target account and checks that the current user may import into it, then runs
	 * the base import with that account as the thread-local account.
	 */
	public void addOrUpdateContract(HashMap csvData, ArrayList csvColumns,HttpServletRequest request,ImportContractForm f) throws Exception {
		SDResourceBundle bnd=new SDResourceBundle(request);
		Long accountId = null;
		String accountIdStr;
		// With "fromXLS", the request's "account" parameter names the CSV column holding the
		// account name; otherwise the account id comes from the "organization" parameter.
		if(request.getParameter("account_import").equals("fromXLS")){
			String accountName = (String)csvData.get(request.getParameter("account"));
			try{
					// An SDAdmin may import into any account, and a new name gets an account
					// created; other users must name an existing account that is among their own.
					if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
								accountId = AccountUtil.getInstance().getOrCreateAccount(accountName);
					}
					else{
							accountId = AccountUtil.getInstance().getMSPAccountId(accountName);
							ArrayList userAcc=AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId());
							// Example: the name resolves to account 12 but the user's accounts are
							// [3, 7], so a no-permission error is raised; an unknown name raises
							// the add-account permission error instead.
							if(accountId!=null && !userAcc.contains(accountId)){
									throw new Exception(bnd.getString("sdp.contract.import.noPermission"));
							}
							else if(accountId==null){
									throw new Exception(bnd.getString("sdp.contract.import.addAccount.permission"));
							}
					}
					accountIdStr = String.valueOf(accountId);
			}
			catch(Exception ex){
				// Only the message is kept, so callers see the localized text without the original
				// exception type or cause.
				throw new Exception(ex.getMessage());
			}
		}
		else{
			accountIdStr = request.getParameter("organization");
			// A missing organization skips this check, and null is stored as the account below.
			// Ids are compared as strings, so "7" matches a Long 7 in the user's list.
			if(accountIdStr!=null && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
				ArrayList userAcc=AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId());
				boolean accessible = false;
				if(userAcc!=null){
					for(Object acc : userAcc){
						if(accountIdStr.equals(String.valueOf(acc))){
							accessible = true;
							break;
						}
					}
				}
				if(!accessible){
					throw new Exception(bnd.getString("sdp.contract.import.noPermission"));
				}
			}
		}
		logger.log(Level.FINE,"Account Id in addOrUpdateContract:::: "+accountIdStr);
		// Saves the current value of key "1", points it at this import's account for the base
		// call, then puts the saved value back. updateContract in this class reads the same key,
		// so inside this window it compares against the import's account.
		HashMap prevMap=MSPThreadLocal.get();		
		String prevAccountId=(String)MSPThreadLocal.get().get("1");	
		prevMap.put("1", accountIdStr);
		MSPThreadLocal.set(prevMap);
		super.addOrUpdateContract(csvData, csvColumns, request,f);
		prevMap.put("1", prevAccountId);
		MSPThreadLocal.set(prevMap);
	}
	/**
	 * Reads MaintenanceContract rows joined to SubContract by child id and to
	 * ContractAccountMapping. The conditions on the child id against null, the Expired status id,
	 * the main-contract flag, the optional contract id and the account are all ANDed.
	 */
	public DataObject getParentContractForAcc(Long accountID,Long contractID) throws Exception{
		logger.log(Level.FINE," contractID "+contractID+"Acc ID"+accountID);
			SelectQueryImpl sq=new SelectQueryImpl(Table.getTable("MaintenanceContract"));
		String[] contractId = {"CONTRACTID"};
		String[] childId = {"CHILDCONTRACTID"};
		Long statusID = getStatusID("Expired");
		Join join_subContract =new Join("MaintenanceContract","SubContract",contractId,childId,1);
		sq.addJoin(join_subContract);
		String[] acc_contractId = {"CONTRACTID"};
		Join accJoin=new Join("MaintenanceContract","ContractAccountMapping",contractId,acc_contractId,2);
		sq.addJoin(accJoin);
		sq.addSelectColumn(Column.getColumn("MaintenanceContract", "*"));
		Criteria childCriteria = new Criteria(Column.getColumn("SubContract", "CHILDCONTRACTID"),null,0);
		Criteria expireCriteria = new Criteria(Column.getColumn("MaintenanceContract", "STATUSID"),statusID,1);
		Criteria mainCriteria = new Criteria(Column.getColumn("MaintenanceContract", "ISMAINCONTRACT"),true,0);
		Criteria criteria =childCriteria.and(expireCriteria);
		criteria=criteria.and(mainCriteria);
		if(contractID!=null)
		{
		Criteria sameCriteria = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"),contractID,1);
		criteria=criteria.and(sameCriteria);
		}
		Criteria accCrit=new Criteria(Column.getColumn("ContractAccountMapping", "ACCOUNTID"),accountID,0);
		criteria=criteria.and(accCrit);
		sq.setCriteria(criteria);
		logger.log(Level.FINE,"The query is:"+RelationalAPI.getInstance().getSelectSQL(sq));
		DataObject parentContractDO = DataAccessUtil.getInstance().get(sq);		
		return parentContractDO;
	}
	/**
	 * Stops an import from updating a contract that is already mapped to another account. Example:
	 * the contract maps to account 5, key "1" holds "7" and updateFrom is "Import", so
	 * alreadyAssociated is thrown; an unmapped contract, a matching account or any other
	 * updateFrom goes on to the base update.
	 */
	public String updateContract(ContractDefForm f,HttpServletRequest request,String updateFrom) throws Exception {
		SDResourceBundle bnd=new SDResourceBundle(request);
		String accountId= (String)MSPThreadLocal.get().get("1");
		Long contractID=new Long(f.getContractID());
		Long accId=(Long)DBUtilities.getInstance().getResultObject("ContractAccountMapping", new Criteria(Column.getColumn("ContractAccountMapping", "CONTRACTID"),contractID,0),"ACCOUNTID");
		logger.log(Level.FINE," Update Contract "+contractID+"Acc Id In Thread Local::::"+accountId);
		if(accId!=null && !(String.valueOf(accId).equals(accountId)) && updateFrom.equals("Import"))
		{
		throw new Exception(bnd.getString("sdp.contract.import.alreadyAssociated"));
		}
		return super.updateContract(f, request, updateFrom);
	}
	/**
	 * Adds the two account mapping tables to the base asset query so that the conditions from
	 * getMSPCriteria can refer to their ACCOUNTID columns.
	 */
	public SelectQuery getContractAssets(Long productType,Long product,String searchString, Long contractID,Long[] selectedAssets) throws Exception{
		SelectQuery sq=super.getContractAssets(productType,product,searchString,contractID,selectedAssets);
		sq.addJoin(new Join("Resources","AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},1));
		sq.addJoin(new Join("Resources","SWLicenseAccountMapping",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},1));
		setMSPCriteria(sq);
		logger.log(Level.FINE,"getMSPCriteria() mspCriteria or accountCriteria:::"+RelationalAPI.getInstance().getSelectSQL(sq));
		
		return sq;		
	}
	/**
	 * Builds the account and site restriction for asset queries, or returns null when none
	 * applies, which leaves the query unchanged.
	 */
	private Criteria getMSPCriteria() throws Exception{
		HashMap resources = MSPThreadLocal.get();			    
		boolean viewAll = true;
		String accountId = null;
		Criteria accountCriteria = null;
		if (resources != null && !resources.isEmpty()) {
			try {
				viewAll = (Boolean)resources.get("14");
				accountId = (String)resources.get("1");
				accountCriteria = new Criteria(Column.getColumn("AccountSiteMapping","ACCOUNTID"),accountId,0);
				accountCriteria = accountCriteria.or(new Criteria(Column.getColumn("SWLicenseAccountMapping","ACCOUNTID"),accountId,0));
			}
			catch (Exception ex) {
				String[] viewScope = {"ViewScopedReq", "ViewQueueReq","ViewAssociatedAccountData", "ViewAssociatedSiteData"};
				for(int i=0;i<viewScope.length;i++) {
					viewAll &= !(ServiceDeskUtil.getInstance().isUserContainsRole(viewScope[i],ServiceDeskUtil.getInstance().getUserId()));
				}
			}
		}
		// Users without view-all rights are limited to resources whose SITEID is among their
		// associated sites. The added null entry means the array is never empty. This restriction
		// is ANDed onto any account criteria.
		if(!viewAll){
			Vector techSites = ServiceDeskUtil.getInstance().getAssociatedSites(ServiceDeskUtil.getInstance().getUserId());
			techSites.add(null);
			Criteria techSitesCriteria = new Criteria(Column.getColumn("Resources", "SITEID"), techSites.toArray(), 8);
			if(accountCriteria != null) {
				accountCriteria = accountCriteria.and(techSitesCriteria);
			}
			else {
				accountCriteria = techSitesCriteria;
			}
		}
		logger.log(Level.FINE,"getMSPCriteria() mspCriteria or accountCriteria:::"+accountCriteria);
		return accountCriteria;
	}

	/**
	 * Puts the MSP conditions first and ANDs any existing criteria onto them, so the base query's
	 * filters are kept.
	 */
	private void setMSPCriteria(SelectQuery sq) throws Exception{
		Criteria oldCriteria = sq.getCriteria();
		Criteria mspCriteria = getMSPCriteria();
		if(mspCriteria != null){
			if(oldCriteria != null){
				mspCriteria = mspCriteria.and(oldCriteria);
			}
			sq.setCriteria(mspCriteria);
		}
	}
	/**
	 * Returns the first ACCOUNTID mapped to the contract, or null when no ContractAccountMapping
	 * row exists.
	 */
	public Long getContractAccountID(Long contractId) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ContractAccountMapping"));
		sql.addSelectColumn(new Column("ContractAccountMapping","*"));
		Criteria cri = new Criteria(Column.getColumn("ContractAccountMapping","CONTRACTID"), contractId, 0);
		sql.setCriteria(cri);
		DataObject accMappingDO = DataAccessUtil.getInstance().get(sql);		
		if(accMappingDO.containsTable("ContractAccountMapping")){		
			return (Long)accMappingDO.getFirstValue("ContractAccountMapping","ACCOUNTID");
		}
		return null;
	}
	private static MSPContractUtil util=null; 
}
