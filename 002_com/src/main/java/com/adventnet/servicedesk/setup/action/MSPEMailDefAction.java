/*
 * Scopes the parent email-settings action's outgoing mail configuration (JavaMail SMTP, EWS and
 * Graph servers) to individual accounts. execute rejects an add or edit whose to-address is
 * already some account's support email, picks a default account when none is chosen, and handles
 * two modes of its own: resetting an account's outgoing mappings, and returning JSON of configured
 * accounts. Every other request goes to the parent execute. The overridden hooks read the account
 * id from the form: they add account mapping joins and criteria to queries, link the enabled
 * outgoing server to the account after a save, and scope port details, SMTP authentication, the
 * OAuth start URI and the Graph client to that account. Most hooks treat an account id of 0 like
 * no account.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.setup.form.MSPEMailDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.graph.GraphUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Each override casts the ActionForm to MSPEMailDefForm, so the Struts mapping must supply that
 * form type or the cast throws ClassCastException.
 */
public class MSPEMailDefAction extends EMailDefAction {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		MSPEMailDefForm mspEMailDefForm = (MSPEMailDefForm)form;
		
		// Runs only for add or edit submissions. A non-null ORG_NAME means another account already
		// uses the trimmed to-address as its SUPPORT_EMAIL. That name goes into the failure
		// message, and the request returns to the email page without saving.
		if( mspEMailDefForm.getAddEmailSetting() != null || mspEMailDefForm.getEditEmailSetting() != null){
			String toEmail = mspEMailDefForm.getToEmail().trim();
			
			String checkSupportAddress = (String)DBUtilities.getInstance().getResultObject("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "SUPPORT_EMAIL"), toEmail, QueryConstants.EQUAL,false),"ORG_NAME");
			if(checkSupportAddress !=null){
				ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.mailserver.supportAddressConflict"), new Object[]{checkSupportAddress}),false);
				// On edit, this flag makes the page reopen the edit form rather than the list.
				if(mspEMailDefForm.getEditEmailSetting()!=null){
					request.setAttribute("editEmailForm", "true");
				}
				return mapping.findForward("emailPage");
			}
		}
		
		// Must run before the mode dispatch and the parent call, so every later hook sees the
		// resolved account id.
		checkAndSetMSPAccount(form);
		
		String mode = request.getParameter("mode");

		// The accountId parameter must be numeric. parseLong sits outside the try, so a missing or
		// bad value propagates instead of being reported as failure.
		if ("resetOutgoingEmailConfig".equals(mode)) {
			String accountId = request.getParameter("accountId");
			Long accId = Long.parseLong(accountId);
			String status = "success";
			try{
				resetOutgoingEmailConfig(accId);
			}catch(Exception ex){
				status="failure";
			}
			// Switching to outgoing with account 0 makes the parent execute render the outgoing
			// view without any account scoping.
			mspEMailDefForm.setMailType("outgoing");
			mspEMailDefForm.setAccountId(0L);
			SDResourceBundle bnd = new SDResourceBundle(request);
			MailUtilities.setSuccessAlert(request, bnd.getString("sdp.admin.email.savemailsettings.success"));
		} else if ("getConfigAndNonConfigAccounts".equals(mode)) {
			JSONObject data = AccountUtil.getInstance().getOutgoingMailSeverAccountConfigJSON();
			response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			out.print(data.toString());
			out.close();
			return null;
		}
		return super.execute(mapping, form, request, response);
	}
	
	/**
	 * Removes the account's rows from all three mapping tables, unlinking it from JavaMail, EWS
	 * and Graph servers alike. A null or 0 id deletes nothing, and this code deletes no server
	 * rows.
	 */
	protected void resetOutgoingEmailConfig(Long accId) throws Exception {
		if (accId != null && !accId.equals(0L)) {
			Criteria deleteCri = new Criteria(Column.getColumn("OutgoingMailAccountMapping", "ACCOUNTID"), accId, QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(deleteCri);
			
			deleteCri = new Criteria(Column.getColumn("OutgoingEWSAccountMapping", "ACCOUNTID"), accId, QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(deleteCri);
			
			deleteCri = new Criteria(Column.getColumn("GraphMailServerAccountMapping", "ACCOUNTID"), accId, QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(deleteCri);
		}
	}
	
	/**
	 * The left join keeps aliases that have no mapping row. setCriteria then replaces any criteria
	 * the parent set. A null form or account 0 becomes a null ACCOUNTID, the value the left join
	 * leaves for unmapped servers.
	 */
	public SelectQuery getOutgoingQuery( ActionForm mailForm) throws Exception{
		SelectQuery sq = super.getOutgoingQuery(mailForm);
		
		Join accountMappingJoin =  new Join("OutgoingMailAliases","OutgoingMailAccountMapping",new String[]{"SERVERID"},new String[]{"SERVERID"},Join.LEFT_JOIN);
		sq.addJoin(accountMappingJoin);
		
		sq.addSelectColumn(Column.getColumn("OutgoingMailAccountMapping", "*"));
		
		Long accountId = null;
		if(mailForm != null){
			MSPEMailDefForm form = (MSPEMailDefForm)mailForm;
			accountId = form.getAccountId();
		}
		if(accountId != null && accountId.equals(0L)){
			accountId = null;
		}
		Criteria cri = new Criteria(new Column("OutgoingMailAccountMapping","ACCOUNTID"), accountId, QueryConstants.EQUAL);
		sq.setCriteria(cri);
		return sq;
	}
	
	/**
	 * Same scoping as getOutgoingQuery, joining EWS servers on ID to EWS_SERVER_ID. Unlike that
	 * method, it casts the form without a null check, so a form is required.
	 */
	protected SelectQuery getOutgoingEWSQuery( ActionForm mailForm) throws Exception{
		SelectQuery sq = super.getOutgoingEWSQuery(mailForm);
		
		Join accountMappingJoin = new Join("OutgoingEWSServer", "OutgoingEWSAccountMapping", new String[] { "ID" }, new String[] { "EWS_SERVER_ID" }, Join.LEFT_JOIN);
		sq.addJoin(accountMappingJoin);
		
		sq.addSelectColumn(Column.getColumn("OutgoingEWSAccountMapping", "*"));
		
		MSPEMailDefForm form = (MSPEMailDefForm)mailForm;
		Long accountId = form.getAccountId();
		
		if(accountId != null && accountId.equals(0L)){
			accountId = null;
		}
		Criteria cri = new Criteria(new Column("OutgoingEWSAccountMapping","ACCOUNTID"), accountId, QueryConstants.EQUAL);
		sq.setCriteria(cri);
		return sq;
	}
	
	/**
	 * After the parent has enabled one server and disabled the rest, this links the enabled
	 * outgoing server to a real account (not null, not 0). Incoming saves are left unchanged.
	 */
	protected void disableExcept(boolean isIncoming, String mailId, MailAuthType type, DataObject dob, ActionForm mailForm) throws Exception{
		super.disableExcept(isIncoming, mailId, type, dob, mailForm);
		Long accountId = ((MSPEMailDefForm)mailForm).getAccountId();
		if(!isIncoming && accountId != null && !accountId.equals(0L)){
			//Link the enabled outgoing server to the account
			//Add the corresponding row to the JavaMail/EWS/Graph account mapping table
			Row outgoingRow = getEnabledOutgoingRow(dob, type);
			// A mapping row is added only if the DataObject has none for this server, so repeated
			// saves do not duplicate the link.
			if(outgoingRow != null){
				if(outgoingRow.getTableName().equals("OutgoingMailServer")){
					Row accountRow = dob.getRow("OutgoingMailAccountMapping", outgoingRow);
					if(accountRow == null){
						Row row = new Row("OutgoingMailAccountMapping");
						row.set("SERVERID", outgoingRow.get("SERVERID"));
						row.set("ACCOUNTID", accountId);
						dob.addRow(row);
					}
					
					// An empty sender name is stored as null. The value is taken from the first
					// OutgoingMailAliases row in the DataObject.
					String senderName = (String)dob.getFirstValue("OutgoingMailAliases", "SENDERNAME");
					if("".equals(senderName)){
						senderName = null;
					}
					AccountUtil.getInstance().updateSenderName(accountId, senderName);
				}else if(outgoingRow.getTableName().equals("OutgoingEWSServer")){
					Row accountRow = dob.getRow("OutgoingEWSAccountMapping", outgoingRow);
					if(accountRow == null){
						Row row = new Row("OutgoingEWSAccountMapping");
						row.set("EWS_SERVER_ID", outgoingRow.get("ID"));
						row.set("ACCOUNTID", accountId);
						dob.addRow(row);
					}
					
					String senderName = (String)dob.getFirstValue("OutgoingEWSServer", "SENDERNAME");
					if("".equals(senderName)){
						senderName = null;
					}
					AccountUtil.getInstance().updateSenderName(accountId, senderName);
				}else{
					Row accountRow = dob.getRow("GraphMailServerAccountMapping", outgoingRow);
					if(accountRow == null){
						Row row = new Row("GraphMailServerAccountMapping");
						row.set("GRAPH_MAIL_SERVER_ID", outgoingRow.get("ID"));
						row.set("ACCOUNTID", accountId);
						dob.addRow(row);
					}
				}
			}
		}
	}

	/**
	 * Searches JavaMail, then EWS, then Graph, and returns the first enabled row found, or null if
	 * none matches. A non-null type also filters JavaMail and EWS by auth type. Graph rows are
	 * matched on ISENABLED alone.
	 */
	private Row getEnabledOutgoingRow(DataObject dob, MailAuthType type) throws Exception{
		Row row = null;
		if(dob.containsTable("OutgoingMailServer")){
			Criteria cri = new Criteria(new Column("OutgoingMailServer", "ISENABLED"), true , QueryConstants.EQUAL);
			if(type != null){
				cri = cri.and(new Criteria(new Column("OutgoingMailServer", "AUTHTYPEID"), MailAuthType.getId(type), QueryConstants.EQUAL));
			}
			row = dob.getRow("OutgoingMailServer", cri);
		}
		if(row != null){
			return row;
		}
		
		if(dob.containsTable("OutgoingEWSServer")){
			Criteria cri = new Criteria(new Column("OutgoingEWSServer", "ISENABLED"), true, QueryConstants.EQUAL);
			if(type != null){
				cri = cri.and(new Criteria(new Column("OutgoingEWSServer", "AUTHTYPEID"), MailAuthType.getId(type), QueryConstants.EQUAL));
			}
			row = dob.getRow("OutgoingEWSServer", cri);
		}
		if(row != null){
			return row;
		}
		
		if (dob.containsTable("GraphMailServer")) {
			Criteria cri = new Criteria(new Column("GraphMailServer", "ISENABLED"), true, QueryConstants.EQUAL);
			row = dob.getRow("GraphMailServer", cri);
		}
		return row;
	}
	
	/**
	 * Fills the form from an existing mapping of the enabled server. For example, an enabled EWS
	 * server mapped to account 5 sets the option to "ews" and the account id to 5. With no enabled
	 * server or no mapping, the form is left untouched.
	 */
	protected void setAccountForOutgoingConfig(DataObject outgoing, ActionForm mailForm) throws Exception {
		MSPEMailDefForm form = (MSPEMailDefForm) mailForm;
		Long accountId = 0L;
		Row row = getEnabledOutgoingRow(outgoing, null);
		if (row != null) {
			if (row.getTableName().equals("OutgoingMailServer")) {
				Row accountRow = outgoing.getRow("OutgoingMailAccountMapping", row);
				if (accountRow != null) {
					accountId = (Long) accountRow.getLong("ACCOUNTID");
					form.setOutgoingMailOption("javamail");
					form.setAccountId(accountId);
				}
			} else if (row.getTableName().equals("OutgoingEWSServer")){
				Row accountRow = outgoing.getRow("OutgoingEWSAccountMapping", row);
				if(accountRow != null){
					accountId = (Long) accountRow.getLong("ACCOUNTID");
					form.setOutgoingMailOption("ews");
					form.setAccountId(accountId);
				}
			}else if (row.getTableName().equals("GraphMailServer")){
				Row accountRow = outgoing.getRow("GraphMailServerAccountMapping", row);
				if(accountRow != null){
					accountId = (Long) accountRow.getLong("ACCOUNTID");
					form.setOutgoingMailOption("graph");
					form.setAccountId(accountId);
				}
			}
		}
	}
	
	/**
	 * For a real account and smtp or smtps, it first looks for a MailPortDetails row matching
	 * account, protocol and auth type. If none exists, it inserts one and returns the PORTID that
	 * the add call fills in. In every other case the parent's handling applies.
	 */
	protected Long applyPortDetails(String protocol,Long port,String tlsEnabled, MailAuthType type, ActionForm mailForm) throws Exception{
		MSPEMailDefForm mspForm = (MSPEMailDefForm)mailForm;
		Long accountId = mspForm.getAccountId();
		
		if(accountId != null && !accountId.equals(0L) && ("smtps".equals(protocol) || "smtp".equals(protocol))){
				DataObject dob = MailUtilities.getInstance().getMailPortDetails();
				Criteria cri = new Criteria(new Column("MailPortDetails", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
				cri = cri.and(new Criteria(Column.getColumn("MailPortDetails", "EMAILTYPE"), protocol, QueryConstants.EQUAL));
				cri = cri.and(new Criteria(Column.getColumn("MailPortDetails", "AUTHTYPEID"), MailAuthType.getId(type), QueryConstants.EQUAL));
				Iterator iter = dob.getRows("MailPortDetails", cri);
				if(!iter.hasNext()){
					DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
					Row row = new Row("MailPortDetails");
					row.set("PORT", port);
					row.set("EMAILTYPE", protocol);
					row.set("AUTHTYPEID", MailAuthType.getId(type));
					// Boolean.valueOf gives false for null or any text other than "true", ignoring
					// case.
					row.set("TLSENABLED", Boolean.valueOf(tlsEnabled));
					row.set("ACCOUNTID", ((MSPEMailDefForm) mailForm).getAccountId());
					dataObject.addRow(row);
					ResourcesUtil.getInstance().add(dataObject);
					return (Long)dataObject.getFirstValue("MailPortDetails","PORTID");
				}
		}
		return super.applyPortDetails(protocol, port, tlsEnabled, type, mailForm);
	}

	
	/**
	 * The account filter applies only to JavaMail smtp or smtps. EWS and Graph options keep the
	 * parent criteria unchanged. Account 0 becomes null, so the default port rows, which have no
	 * account, are matched.
	 */
	protected Criteria getCriteiraForPortDetails(String protocol, MailAuthType type, ActionForm mailForm) throws Exception{
		MSPEMailDefForm mspForm = (MSPEMailDefForm) mailForm;
		Long accountId = mspForm.getAccountId();
		if (accountId != null && accountId.equals(0L)) {
			accountId = null;
		}
		Criteria baseCri = super.getCriteiraForPortDetails(protocol, type, mailForm);
		if (!"ews".equals(mspForm.getOutgoingMailOption()) && !"graph".equals(mspForm.getOutgoingMailOption())) {
			if (("smtps".equals(protocol) || "smtp".equals(protocol))) {
				Criteria accontCriteria = new Criteria(new Column("MailPortDetails", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
				return baseCri.and(accontCriteria);
			}
		}
		return baseCri;
	}

	/**
	 * Starts from a copy of the defaults, rebuilt from their string form so defaultObj itself is
	 * not changed. Per-account smtp and smtps entries are then laid over the basic and oauth
	 * sections. For example, if the account has only basic.smtps, the result takes basic.smtps
	 * from the account and basic.smtp from the defaults. getJSONObject throws if the defaults lack
	 * an auth type that the account has.
	 */
	protected JSONObject getMailPortDetails(ActionForm mailForm) throws Exception {
		MSPEMailDefForm mspForm = (MSPEMailDefForm) mailForm;
		JSONObject defaultObj = super.getMailPortDetails(mailForm);
		JSONObject accountBasedObj = MailUtilities.getInstance().getMailPortDetailsJson(mspForm.getAccountId());
		JSONObject finalObj = new JSONObject(defaultObj.toString());
		String[] authTypeToCheck = { "basic", "oauth" };
		for (int i = 0; i < authTypeToCheck.length; i++) {
			if (accountBasedObj.has(authTypeToCheck[i])) {
				JSONObject basicObjForAcc = accountBasedObj.getJSONObject(authTypeToCheck[i]);
				JSONObject basicObjForDefault = finalObj.getJSONObject(authTypeToCheck[i]);
				if (basicObjForAcc.has("smtp")) {
					basicObjForDefault.put("smtp", basicObjForAcc.getJSONObject("smtp"));
				}
				
				if (basicObjForAcc.has("smtps")) {
					basicObjForDefault.put("smtps", basicObjForAcc.getJSONObject("smtps"));
				}
			}
		}
		return finalObj;
	}

	/**
	 * Acts only when the form carries no account id. If the number of AccountDefinition rows
	 * equals the combined size of the javamail, ews and graph lists, the organization account is
	 * chosen. For example, 4 accounts against 2 + 1 + 1 configured entries gives 4 = 4. When the
	 * map is not empty it must hold all three keys, since each list's size is read.
	 */
	private void checkAndSetMSPAccount(ActionForm form) throws Exception {
		MSPEMailDefForm mspForm = (MSPEMailDefForm) form;
		if(mspForm.getAccountId() == null){
			DataObject accountDO = AccountUtil.getInstance().getAccountDefinitionDO();
			HashMap<String, ArrayList<Long>> outgoingConfigAccounts = MSPDeskUtil.getInstance().getOutgoingMailCoinfiguredAccounts();
			if (outgoingConfigAccounts != null && !outgoingConfigAccounts.isEmpty()) {
				ArrayList<Long> emailConfiguredAccounts = outgoingConfigAccounts.get("javamail");
				ArrayList<Long> ewsConfiguredAccounts = outgoingConfigAccounts.get("ews");
				ArrayList<Long> graphConfiguredAccounts = outgoingConfigAccounts.get("graph");

				if (accountDO.size("AccountDefinition") == (emailConfiguredAccounts.size() + ewsConfiguredAccounts.size() + graphConfiguredAccounts.size())) {
					mspForm.setAccountId(AccountUtil.getInstance().getMSPOrganization());
				}
			}
		}
	}
	/**
	 * Adds the account id to the OAuth start URI, but only when the parent set one and the account
	 * is real. The "&" separator assumes the URI already carries a query string.
	 */
	protected void setAuthUriAndAlert(HttpServletRequest request, ActionForm form) throws Exception {
		super.setAuthUriAndAlert(request, form);
		MSPEMailDefForm mspForm = (MSPEMailDefForm) form;
		Long accountId = mspForm.getAccountId();
		if (accountId != null && !accountId.equals(0l)) {
			String url = (String) request.getAttribute("OauthInitUri");
			if (url != null) {
				url = url + "&accountId=" + accountId;
				request.setAttribute("OauthInitUri", url);
			}
		}
	}

	/**
	 * Passes the form's account id unchanged, including null or 0, so the SMTP authentication
	 * setting is stored for that account.
	 */
	protected void setSMTPAuthRequired(boolean isRequired, ActionForm form) throws Exception {
		MSPEMailDefForm mspForm = (MSPEMailDefForm) form;
		Long accountId = mspForm.getAccountId();
		MailUtilities.getInstance().setSMTPAuthentication(isRequired, accountId);
	}

	/**
	 * Reads the SMTP authentication flag for the form's account id, passed unchanged like the
	 * setter's.
	 */
	protected boolean isSMTPAuthRequired(ActionForm form) throws Exception {
		MSPEMailDefForm mspForm = (MSPEMailDefForm) form;
		Long accountId = mspForm.getAccountId();
		return MailUtilities.getInstance().isSMTPAuthRequired(accountId);
	}

	/**
	 * Rebuilds the Graph client for the form's account id, passed unchanged, in the given incoming
	 * or outgoing direction.
	 */
	protected void reinitializeGraphClient(boolean isIncoming, ActionForm form) throws Exception {
		MSPEMailDefForm mspForm = (MSPEMailDefForm) form;
		Long accountId = mspForm.getAccountId();
		GraphUtil.getInstance().reinitializeGraphClient(isIncoming, accountId);
	}

	/**
	 * Loads the outgoing Graph server for the form's account id, passed unchanged. The clone flag
	 * is handed straight to MailUtilities.
	 */
	protected DataObject getOutgoingGraphMailServer(boolean clone, ActionForm form) throws Exception {
		MSPEMailDefForm mspForm = (MSPEMailDefForm) form;
		Long accountId = mspForm.getAccountId();
		return MailUtilities.getOutgoingGraphMailServer(clone, accountId);
	}
}
