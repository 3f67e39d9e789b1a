/*
 * Lifecycle hooks for creating, updating and deleting a helpdesk instance, with pre, post, after
 * and exception hooks for each phase. Creation copies default assets into the new instance, sets
 * up Zia and approval prediction, then configures mail, security banner, canvas, entity categories
 * and CMDB, and refreshes load-balancer metadata and caches. Deletion removes per-instance files,
 * themes, AI and mail schedules, reporting configuration and truststores, and also clears ESM-wide
 * settings once the setup no longer reports MDH mode. The create and delete hooks share the
 * MDHThreadLocal and APIContext state, which afterInstanceCreate swaps temporarily and then
 * restores.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.adsf.authfactor.impl.MFAConfigurationUtil;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.utils.CanvasUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.calvodex.zrmeinteg.config.ZRConfigurator;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MDHListener {

	/**
	 * Shared by every hook, each of which logs its entry and the helpdesk ID at INFO.
	 */
	private static Logger out = Logger.getLogger(MDHListener.class.getName());

	protected void preInvokeForInstanceCreate(final Long helpdeskID) throws Exception {
		out.log(Level.INFO, ">>>>> MDHListener's preInvokeForInstanceCreate method invoked...");
		out.log(Level.INFO, "helpdeskID ::: " + helpdeskID);
	}

	protected void postInvokeForInstanceCreate(final Long helpdeskID, final Long ownedBy) throws Exception {
		out.log(Level.INFO, ">>>>> MDHListener's postInvokeForInstanceCreate method invoked...");
		out.log(Level.INFO, "helpdeskID ::: " + helpdeskID);
		out.log(Level.INFO, "ownedBy ::: " + ownedBy);
		
		// These four copy steps sit outside the try block, so a failure in any of them propagates
		// to the caller, unlike the Zia steps below.
		MDHUtil.getInstance().copyDefaultTemplateThumbnailsZC(helpdeskID);
		MDHUtil.getInstance().copyZiaDataFiles(helpdeskID);
		MDHUtil.getInstance().copyDefaultTheme(helpdeskID);
		MDHUtil.getInstance().addSecureAttachmentConfigEnries();
		try {
			MDHUtil.getInstance().addCRStatusNotificationRoles(helpdeskID);
			// The bridge is loaded reflectively by class name, so a missing class or a failed
			// instantiation lands in the catch below and instance creation goes on.
			AeSdpBridgeInterface aeSdpBridgeInterface   =   (AeSdpBridgeInterface) (Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl")).newInstance();
			aeSdpBridgeInterface.loadZiaBot(helpdeskID);
			aeSdpBridgeInterface.copyPlatformAIConfForPortal(helpdeskID);
			aeSdpBridgeInterface.checkAndSetOnnxJarEnabled(helpdeskID);
			aeSdpBridgeInterface.defaultTrainingForApprovalPrediction();
		} catch(Exception e) {
			out.log(Level.SEVERE, "Exception while Invoking Training for Zia Prediction", e);
		}
	}

	protected void afterInstanceCreate(final Long helpdeskID, final boolean isOldSetupMDH, Map<String, String> dynamicTableList) throws Exception {
		out.log(Level.INFO, ">>>>> MDHListener's afterInstanceCreate method invoked...");
		out.log(Level.INFO, "helpdeskID ::: " + helpdeskID);
		AQBManager.getInstance().processRelationshipConfig();
		MDHUtil.getInstance().updateApprovalRemainder(helpdeskID);
		MDHUtil.getInstance().updateTranslationColumns();
		// Mail migration and the TFA banner apply only to a new setup running in MDH mode, and the
		// banner is set only when the OPERATION_TFA access rule is enabled.
		if(!isOldSetupMDH && MDHSettings.getInstance().isMDHSetup()) {
			MailUtilities.getInstance().migrateDefaultOutgoingSettings();
			if(MFAConfigurationUtil.getAccessRuleStatus("OPERATION_TFA")) {
				GlobalConfigUtil.getInstance().updateGlobalConfigValue("TFA_BANNER_IN_ESM", "SECURITY_BANNER", "true");
			}
		}
		// The ESM canvas page is created for any new setup, whether or not MDH mode is on.
		if(!isOldSetupMDH) {
			MDHUtil.getInstance().createESMCanvasPage();
		}
		MDHUtil.getInstance().reinitializeEntities();

			// The caller's user, helpdesk, validation flag and portal are captured here so that
			// the finally block can put them back after the context is switched.
			Long userId = MDHThreadLocal.getUserId();
			Long oldHelpdeskId = MDHThreadLocal.getHelpdesk();
			boolean skipUserValidation = MDHThreadLocal.skipUserValidation();
			String portalContext = APIContext.getCurrentPortal();
			try {
				MDHThreadLocal.setHelpdeskId(helpdeskID);
				// The thread now acts in the new helpdesk as the system user, with user and
				// license validation skipped, so the entity-category entry and the CMDB module are
				// written inside that instance. getHelpdesk() on the next line returns helpdeskID.
				APIContext.storeCurrentPortal(helpdeskID.toString());
				MDHThreadLocal.setUserId(ServiceDeskUtil.getInstance().getSystemUser());
				MDHThreadLocal.setUserSkipValidation(true);
				MDHThreadLocal.setAdditionalInfo("SKIP_LICENSE_VALIDATION", true);
				MDHUtil.getInstance().addEntityCategoryConfigEntry(MDHThreadLocal.getHelpdesk());
				MDHUtil.getInstance().initializeCMDBModule("mdh_cmdb.json");
			} catch (Exception expection) {
				throw new RuntimeException(expection);
			} finally {
				MDHThreadLocal.setUserId(userId);
				MDHThreadLocal.setHelpdeskId(oldHelpdeskId);
				MDHThreadLocal.setUserSkipValidation(skipUserValidation);
				// The license-skip flag is removed rather than restored, so any value held under
				// that key before this call is gone afterwards.
				MDHThreadLocal.removeAdditionalInfo("SKIP_LICENSE_VALIDATION");
				APIContext.storeCurrentPortal(portalContext);
			}

		// "create" tells the load balancer which kind of change the dynamic tables belong to. The
		// cache reload and the file sync follow in that order, as in afterInstanceDelete.
		AELoadbalancerUtil.getInstance().reloadMetaDataForLB("create", dynamicTableList);
		AELoadbalancerUtil.getInstance().reloadCacheAfterInstanceCUD();
		AELoadbalancerUtil.getInstance().syncDynamicConfigFilesForLB();
	}

	protected void handleExceptionForInstanceCreate(final Long helpdeskID) throws Exception {
		out.log(Level.INFO, ">>>>> MDHListener's handleExceptionForInstanceCreate method invoked...");
		out.log(Level.INFO, "helpdeskID ::: " + helpdeskID);
		// Only the SSP folder and the default theme are removed here. The thumbnails, Zia data and
		// notification roles added in postInvokeForInstanceCreate are left in place.
		MDHUtil.getInstance().deleteSSPFolder(helpdeskID);
		MDHUtil.getInstance().deleteDefaultTheme(helpdeskID);
	}

	protected void preInvokeForInstanceUpdate(final Long helpdeskID) throws Exception {
		out.log(Level.INFO, ">>>>> MDHListener's preInvokeForInstanceUpdate method invoked...");
		out.log(Level.INFO, "helpdeskID ::: " + helpdeskID);
	}

	protected void postInvokeForInstanceUpdate(final Long helpdeskID) throws Exception {
		out.log(Level.INFO, ">>>>> MDHListener's postInvokeForInstanceUpdate method invoked...");
		out.log(Level.INFO, "helpdeskID ::: " + helpdeskID);
	}

	protected void afterInstanceUpdate(final Long helpdeskID) throws Exception {
		// The only work in both update hooks is this cache reload, which runs before the log
		// lines.
		AELoadbalancerUtil.getInstance().reloadCacheAfterInstanceCUD();
		out.log(Level.INFO, ">>>>> MDHListener's afterInstanceUpdate method invoked...");
		out.log(Level.INFO, "helpdeskID ::: " + helpdeskID);
	}

	protected void handleExceptionForInstanceUpdate(final Long helpdeskID) throws Exception {
		AELoadbalancerUtil.getInstance().reloadCacheAfterInstanceCUD();
		out.log(Level.INFO, ">>>>> MDHListener's handleExceptionForInstanceUpdate method invoked...");
		out.log(Level.INFO, "helpdeskID ::: " + helpdeskID);
	}

	protected void preInvokeForInstanceDelete(final Long helpdeskID) throws Exception {
		out.log(Level.INFO, ">>>>> MDHListener's preInvokeForInstanceDelete method invoked...");
		out.log(Level.INFO, "helpdeskID ::: " + helpdeskID);
		// Layouts are fetched while the instance still exists. The post-delete hook then calls
		// deleteInstanceLayouts without a helpdesk ID.
		CanvasUtil.fetchInstanceLayouts(helpdeskID);
		MDHUtil.getInstance().deleteIndexRecords(helpdeskID);
	}

	protected void postInvokeForInstanceDelete(final Long helpdeskID) throws Exception {
		out.log(Level.INFO, ">>>>> MDHListener's postInvokeForInstanceDelete method invoked...");
		out.log(Level.INFO, "helpdeskID ::: " + helpdeskID);
		MDHUtil.getInstance().deleteSSPFolder(helpdeskID);
		CanvasUtil.deleteInstanceLayouts();
		// The Lucene index is refreshed after preInvokeForInstanceDelete has removed this
		// instance's index records.
		LuceneIndexUtil.getInstance().updateIndexDocuments();
	}

	protected void afterInstanceDelete(final Long helpdeskID, HashMap<?,?> zrConfig, Map<String, String> dynamicTableList) throws Exception {
		out.log(Level.INFO, ">>>>> MDHListener's afterInstanceDelete method invoked...");
		out.log(Level.INFO, "helpdeskID ::: " + helpdeskID);
		out.log(Level.INFO, "zrConfig ::: " + zrConfig);
		MDHUtil.getInstance().deleteDefaultTheme(helpdeskID);
		MDHUtil.getInstance().deleteCustomFiles(helpdeskID);
		MDHUtil.getInstance().deleteTranslationFiles(helpdeskID);	
		MDHUtil.getInstance().deleteZiaCustomizedData(helpdeskID);
		MDHUtil.getInstance().deleteZiaBotJSON(helpdeskID);
		try{
			// Same reflective bridge as at creation. A failure is only logged, so the remaining
			// cleanup still runs.
			final AeSdpBridgeInterface aeSdpBridgeInterface   =   (AeSdpBridgeInterface) (Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl")).newInstance();
			aeSdpBridgeInterface.deletePlatformAIConfForPortal(helpdeskID);
		}
		catch (Exception ex){
			// The {0} placeholder is filled with helpdeskID, the first array element.
			out.log(Level.SEVERE,"Exception while deleting PlatformAI conf for portal: {0}",new Object[]{helpdeskID,ex});	
		}
		MDHUtil.getInstance().deleteMailFetchingSchedule(helpdeskID);
		// zrConfig must be non-null, and its ZRDatabaseName entry is cast to String.
		ZRConfigurator.getInstance().removeConfiguration((String)zrConfig.get("ZRDatabaseName"), zrConfig, helpdeskID, true);
		// Each instance has its own truststore directory named after its ID. The TFA rule key
		// follows the same scheme: for helpdesk 5 it is OPERATION_TFA_5.
		MDHUtil.getInstance().deleteAssociatedFiles(new File(PKIXPathUtil.CUSTOM_TRUSTSTORE_PATH + File.separator + helpdeskID));
		MFAConfigurationUtil.deleteAccessRuleAndAuthnFactorConfig("OPERATION_TFA_" + helpdeskID);

		MDHUtil.getInstance().deleteFailureLogFile(helpdeskID);

		// Checked after this instance is gone. If the setup no longer reports MDH mode, ESM-wide
		// artifacts are cleared as well: attachments and media for this ID, outgoing mail
		// settings, truststore rows matched by a null HELPDESKID criteria, and the esm_directory
		// truststore.
		if(!MDHSettings.getInstance().isMDHSetup()) {
			MDHUtil.getInstance().deleteAssociatedFiles(new File(ServiceDeskUtil.getInstance().getAttachmentPath()+File.separator+"fileAttachments"+File.separator+helpdeskID));
			MDHUtil.getInstance().deleteAssociatedFiles(new File(ServiceDeskUtil.getInstance().getAttachmentPath()+File.separator+"mediaFiles"+File.separator+helpdeskID));
			MailUtilities.getInstance().deleteESMOutgoingSettings();
			SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.delete(new Criteria(Column.getColumn("CustomTrustStore", "HELPDESKID"), null, 0));
			SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.delete(new Criteria(Column.getColumn("CustomTrustStoreHistory", "HELPDESKID"), null, 0));
			MDHUtil.getInstance().deleteAssociatedFiles(new File(PKIXPathUtil.CUSTOM_TRUSTSTORE_PATH + File.separator + "esm_directory"));
			// The default helpdesk's TFA rule is removed too, and the banner is turned off,
			// reversing what afterInstanceCreate set.
			MFAConfigurationUtil.deleteAccessRuleAndAuthnFactorConfig("OPERATION_TFA_" + MDHSettings.getInstance().getDefaultHelpdeskId());	
			GlobalConfigUtil.getInstance().updateGlobalConfigValue("TFA_BANNER_IN_ESM", "SECURITY_BANNER", "false");
			MDHUtil.getInstance().deleteESMCanvasPage();
		}
		// Mirrors the end of afterInstanceCreate, but passes "delete" to the load-balancer
		// metadata reload.
		MDHUtil.getInstance().reinitializeEntities();
		AELoadbalancerUtil.getInstance().reloadMetaDataForLB("delete", dynamicTableList);
		AELoadbalancerUtil.getInstance().reloadCacheAfterInstanceCUD();
		AELoadbalancerUtil.getInstance().syncDynamicConfigFilesForLB();
	}

	/**
	 * Only logs, so nothing done by the earlier delete hooks is rolled back.
	 */
	protected void handleExceptionForInstanceDelete(final Long helpdeskID) throws Exception {
		out.log(Level.INFO, ">>>>> MDHListener's handleExceptionForInstanceDelete method invoked...");
		out.log(Level.INFO, "helpdeskID ::: " + helpdeskID);
	}

}
