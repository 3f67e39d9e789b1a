/*
 * Scheduled task that re-imports users for each LDAP adapter already marked as imported.
 * executeTask queries the LDAPAdapter table and sets a thread-scoped isSchedule flag. For each
 * matching row it hands a fresh ImportLdapUserForm to importLDAP, which drives LDAPUtil through
 * filling the form, opening a directory context and importing the users. Exceptions are logged and
 * not rethrown.
 */
package com.adventnet.servicedesk.setup.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.ImportLdapUserForm;
import com.adventnet.servicedesk.setup.util.LDAPUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapContext;

public class ADSyncronizationTask implements Task{

	Logger logger = Logger.getLogger(ADSyncronizationTask.class.getName());

	@Override
	public void executeTask(TaskContext context) {
		logger.log(Level.INFO,"Thread name is : {0}" , Thread.currentThread().getName());
		logger.log(Level.INFO,"Excecuting ADSyncronizationTask for LDAPFullUserSyncSchedule");
		try {
			LDAPUtil ldaputil = LDAPUtil.getInstance();
			SelectQueryImpl ldapsql = new SelectQueryImpl(Table.getTable("LDAPAdapter"));
			ldapsql.addSelectColumn(Column.getColumn("LDAPAdapter","*"));
			// Keeps only adapter rows whose ISIMPORTED column is compared against true, so
			// adapters that were never imported are skipped.
			Criteria isUsersImported = new Criteria(Column.getColumn("LDAPAdapter","ISIMPORTED"), true, 0);
			ldapsql.setCriteria(isUsersImported);
			DataObject ldapDO = (DataObject)DataAccessUtil.getInstance().get(ldapsql);
			Iterator ldapItr = ldapDO.getRows("LDAPAdapter");
			try {
				// The flag is set before the loop and removed in finally, so the thread does not
				// keep it after this run even if an import throws. Because the catch sits outside
				// the loop, one failing adapter also ends the run for every adapter after it.
				MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
				while(ldapItr.hasNext()){
					Row ldapRow = (Row)ldapItr.next();
					ImportLdapUserForm ldapUserForm = new ImportLdapUserForm();
					importLDAP(ldapRow, ldaputil, ldapUserForm);
				}
			}catch(Exception e){
				logger.log(Level.SEVERE,"Exception in ADSyncronizationTask-LDAP");
				e.printStackTrace();
			} finally {
				MDHThreadLocal.removeAdditionalInfo("isSchedule");
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception in while getting AD. ADSyncronizationTask",e);
			e.printStackTrace();
		}
	}

	/**
	 * Order matters: setLDAPFormValues fills the form from the row first, then getLdapEnumeration
	 * uses that form to open the context that importUsers reads from. A row with a null LDAP_ID
	 * throws at toString.
	 */
	protected void importLDAP(Row ldapRow, LDAPUtil ldaputil, ImportLdapUserForm ldapUserForm) throws Exception {
		Long ldapIdL = (Long)ldapRow.get("LDAP_ID");
		final String ldapId = ldapIdL.toString();
		logger.log(Level.INFO, "import started for ldap id::"+ldapId);
		ldaputil.setLDAPFormValues(ldapId,ldapUserForm, ldapRow);
		LdapContext ldapContext = (LdapContext)ldaputil.getLdapEnumeration(ldapId, ldapUserForm);
		TreeMap status = ldaputil.importUsers(ldapContext, ldapUserForm);
		logger.log(Level.INFO, "imported ldap id::"+ldapId+"::status info:::"+status);
	}	

	@Override
	public void stopTask() {
	}
}
