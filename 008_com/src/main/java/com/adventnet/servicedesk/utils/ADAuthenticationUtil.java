package com.adventnet.servicedesk.utils;

/**
 * Whether users sign in with their directory (Active Directory) password instead of the one kept
 * here: the global setting ADAuthentication of category Authentication (ADUtil turns it on when a
 * domain is set up for it, and back to the default sign-in when the last one goes).
 */
public class ADAuthenticationUtil {

	private static final String PARAMETER = "ADAuthentication";//No I18N
	private static final String CATEGORY = "Authentication";//No I18N
	private static final ADAuthenticationUtil INSTANCE = new ADAuthenticationUtil();

	public static ADAuthenticationUtil getInstance() {
		return INSTANCE;
	}

	public boolean isADAuthenticationEnabled() throws Exception {
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(PARAMETER, CATEGORY, "false"));
	}

	/** Whether users sign in with their LDAP directory's password (LDAPUtil's LDAP login module). */
	public boolean isLDAPAuthenticationEnabled() throws Exception {
		return com.adventnet.servicedesk.setup.util.LDAPUtil.getInstance().isLDAPAuthenticationEnabled();
	}

	public void enableADAuthentication() throws Exception {
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(PARAMETER, CATEGORY, "true");//No I18N
	}

	public void enableDefaultAuthentication() throws Exception {
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(PARAMETER, CATEGORY, "false");//No I18N
	}

	/** Offers the domain for the directory's sign-in: it becomes one of the public domains (DomainInfo.ISPUBLIC) that the sign-in lists. */
	public void saveDomainForADAuthentication(Long domainId) throws Exception {
		com.adventnet.ds.query.UpdateQuery update = new com.adventnet.ds.query.UpdateQueryImpl("DomainInfo");
		update.setUpdateColumn("ISPUBLIC", Boolean.TRUE);
		update.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("DomainInfo", "DOMAINID"), domainId, 0));
		com.adventnet.persistence.PersistenceImpl.getInstance().update(update);
	}

	/** The directory's sign-in: "Domain", the first of the public domains by name (saveDomainForADAuthentication); none when there is none. */
	public java.util.Properties getADInfo() throws Exception {
		java.util.Properties info = new java.util.Properties();
		com.adventnet.ds.query.SelectQuery query = com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getAllDomainForLoginSQL(Boolean.TRUE);
		query.addSortColumn(new com.adventnet.ds.query.SortColumn(com.adventnet.ds.query.Column.getColumn("DomainInfo", "DOMAINNAME"), true));
		com.adventnet.persistence.DataObject domains = DBUtilities.getInstance().getRows(query);
		if (domains.containsTable("DomainInfo")) {
			info.setProperty("Domain", (String) domains.getFirstValue("DomainInfo", "DOMAINNAME"));
		}
		return info;
	}

	/**
	 * Users sign in with the password kept here again: the LDAP login module leaves the sign-in's modules (SDPamConf),
	 * and the modules that enabling LDAP took away (remember-me, and the relational one unless the directory's
	 * sign-in is on) come back.
	 */
	public void disableLDAPAuthentication() throws Exception {
		com.calvodex.sdpod.v3api.utils.DataAccessUtil access = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance();
		com.adventnet.persistence.DataObject modules = access.get("AaaPamModule", (com.adventnet.ds.query.Criteria) null);
		java.util.List<String> back = new java.util.ArrayList<>(java.util.Arrays.asList("RememberMeLoginModule"));
		if (!isADAuthenticationEnabled()) {
			back.add("SDRelationalLoginModule");
		}
		for (java.util.Iterator<?> it = modules.getRows("AaaPamModule"); it.hasNext();) {
			com.adventnet.persistence.Row module = (com.adventnet.persistence.Row) it.next();
			com.adventnet.ds.query.Criteria conf = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("SDPamConf", "PAMMODULE_ID"), module.get("PAMMODULE_ID"), 0);
			if ("LDAPLoginModule".equals(module.get("NAME"))) {
				access.delete(conf);
			} else if (back.contains(module.get("NAME")) && access.get("SDPamConf", conf).isEmpty()) {
				com.adventnet.persistence.Row row = new com.adventnet.persistence.Row("SDPamConf");
				row.set("PAMMODULE_ID", module.get("PAMMODULE_ID"));
				row.set("EXECORDER", back.indexOf(module.get("NAME")) + 2);
				com.adventnet.persistence.DataObject added = new com.adventnet.persistence.WritableDataObject();
				added.addRow(row);
				access.add(added);
			}
		}
		ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "LDAP", "LDAP Authentication disabled", "", 2, 2);
	}
}
