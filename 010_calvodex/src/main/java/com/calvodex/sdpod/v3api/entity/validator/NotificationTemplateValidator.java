/*
 * Checks and prepares notification templates on add and update. validateAndPreProcess runs the
 * parent validation first. For qualifying requests it then requires a non-blank name, normalizes
 * known module names and builds the notification type of custom templates from the name and mode.
 * It also rejects a name clash within the same type and module, copies name to display name,
 * forbids attachments on SMS templates and, on add, enforces a per-module template limit from the
 * workflow config. Two private helpers query NotificationContent, one counting custom templates
 * per module and one looking for a name clash.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.HashMap;
import java.util.Optional;

import org.json.JSONObject;

public class NotificationTemplateValidator extends DefaultEntityValidator {

	public static final String CUSTOM_TEMPLATE = "custom_template";
	public static final String CUSTOM_APPROVAL_ACTION = "custom_approval_action";
	public static final String EMAIL = WorkFlowConfig.NotificationModeType.E_MAIL.getAliasName();
	public static final String SMS = WorkFlowConfig.NotificationModeType.SMS.getAliasName();

	public static final String NAME = "name";
	public static final String MODULE = "module";

	/**
	 * Maps lowercase module keys to the capitalized form stored on the bean; names not listed pass
	 * through unchanged.
	 */
	public static final HashMap<String, String> MODULENAMES = new HashMap<String, String>();
	static {
		MODULENAMES.put("request", "Request");
		MODULENAMES.put("release", "Release");
		MODULENAMES.put("problem", "Problem");
	}

	public NotificationTemplateValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		super.validateAndPreProcess(oldBean, newBean);
		NotificationTemplateBean notifBean = (NotificationTemplateBean) newBean;
		NotificationTemplateBean oldNotifBean = (NotificationTemplateBean) oldBean;
		// On update the stored type decides the branch, so a type change in the request cannot
		// change which checks apply.
		String notificationType = oldBean == null ? notifBean.getNotificationType()
				: oldNotifBean.getNotificationType();
		if ((apiRequest.operation == EntityOperation.ADD) || (apiRequest.operation == EntityOperation.UPDATE)
				&& (notificationType.startsWith(CUSTOM_TEMPLATE) || notificationType.equals(CUSTOM_APPROVAL_ACTION))) {

			String templateName = notifBean.getName();
			String oldTemplateName = oldNotifBean == null ? null : oldNotifBean.getName();

			if (templateName == null || templateName.trim().equals("")) {
				throw new SDPAPIException(4012, NAME);
			}
			
			if(MODULENAMES.containsKey(notifBean.getModuleName().toLowerCase())) {
				String moduleName = MODULENAMES.get(notifBean.getModuleName().toLowerCase());
				notifBean.setModuleName(moduleName);
			}
			
			// The mode defaults to email and switches to SMS only on a case-insensitive match.
			String mode = notifBean.getModeValue();
			String modeValue = EMAIL;
			if (mode != null && SMS.equalsIgnoreCase(mode)) {
				modeValue = SMS;
			}

			// Example: the name "Welcome" in SMS mode gives custom_template_Welcome_ followed by
			// the SMS alias. Types equal to custom_approval_action keep their value.
			if (notificationType == null || notificationType.startsWith(CUSTOM_TEMPLATE)) {
				String notifType = CUSTOM_TEMPLATE + "_" + notifBean.getName() + "_" + modeValue;
				notifBean.setNotificationType(notifType);
			}
			// The clash check runs only for a new or changed name, and it needs the notification
			// type set above because it filters on that type.
			if (oldTemplateName == null || (!oldTemplateName.equals(templateName))) {
				Boolean isNameAlreadyExists = checkTemplateNameAvailability(templateName, notifBean,
						apiRequest.operation, oldNotifBean);
				if (isNameAlreadyExists) {
					throw new SDPAPIException(4008, NAME);
				}
			}
			notifBean.setDisplayName(notifBean.getName()); // display name and name are same
			if (SMS.equals(modeValue) && notifBean.has("attachments") && !notifBean.getJSONArray("attachments").isEmpty()) {
				throw new SDPAPIException(4001, "attachments");
			}
			if (notifBean.getNotificationType().startsWith(CUSTOM_TEMPLATE)) {
				Optional<WorkFlowConfig> workFlowConfig = WorkFlowConfig.getEntityDefaultConf(notifBean.getModuleName());
				if (workFlowConfig.isPresent() && apiRequest.operation.equals(EntityOperation.ADD)) {
					JSONObject apiValidationJSON = workFlowConfig.get().getAPIValidationJSON();
					if (apiValidationJSON != null && apiValidationJSON.has("max_notification_template_count")) {
						// The existing count plus this new template must not exceed the limit.
						// With a limit of 10 and 10 stored templates, 11 > 10 throws.
						if(getTemplateCount(notifBean.getModuleName()) + 1 > apiValidationJSON.optInt("max_notification_template_count")) {
							throw new SDPAPIException("common.limit.message", apiValidationJSON.optInt("max_notification_template_count"), APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), entity.getName());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Reads a COUNT aggregate that is aliased back to NOTIFICATIONCONTENTID, so the single result
	 * row can be read by that column name; it returns 0 when the result holds no table.
	 */
	private int getTemplateCount(String moduleName) throws Exception{
		int templateCount = 0;
		SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationContent")); 
		Column col = Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID").count();
		col.setColumnName("NOTIFICATIONCONTENTID");
		col.setTableAlias("NotificationContent");
		query.addSelectColumn(col);
		
		Criteria moduleCriteria = new Criteria(Column.getColumn("NotificationContent", "MODULE"), moduleName, QueryConstants.EQUAL);
		Criteria typeCriteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "custom_template*", QueryConstants.LIKE);
		query.setCriteria(moduleCriteria.and(typeCriteria));
		DataObject obj = DataAccessUtil.getInstance().get(query);
		if (obj.containsTable("NotificationContent")) {
			templateCount = obj.getRow("NotificationContent").getInt("NOTIFICATIONCONTENTID");
		}
		return templateCount;
	}

	private boolean checkTemplateNameAvailability(String templateName, NotificationTemplateBean newNotifBean,
			EntityOperation operation, EntityBeanObject oldNotiBean) throws Exception {

		templateName = templateName.trim();

		Criteria nameCriteria = new Criteria(Column.getColumn("NotificationContent", "NAME"), templateName,
				QueryConstants.EQUAL, false);
		Criteria typeCriteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"),
				newNotifBean.getNotificationType(), QueryConstants.EQUAL, false);

		// On update the template's own row is excluded so that it does not clash with itself.
		if (oldNotiBean != null && operation == EntityOperation.UPDATE) {
			Criteria idCriteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"),
					oldNotiBean.getId(), QueryConstants.NOT_EQUAL);
			nameCriteria = nameCriteria.and(idCriteria);
		}
		nameCriteria = nameCriteria.and(typeCriteria).and(
				new Criteria(Column.getColumn("NotificationContent", "MODULE"), newNotifBean.getModuleName(), QueryConstants.EQUAL, false));
		DataObject notifTemplateDO = DataAccessUtil.getInstance().get("NotificationContent", nameCriteria);
		// A true result means a matching row exists, which the caller treats as the name being
		// taken.
		if (notifTemplateDO != null && notifTemplateDO.containsTable("NotificationContent")) {
				return true;
		}
		return false;
	}

}
