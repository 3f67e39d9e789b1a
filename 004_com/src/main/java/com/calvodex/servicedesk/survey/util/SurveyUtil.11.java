package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.ReminderConfigurationUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class SurveyUtil {

	private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());
	private HdServiceDeskUtil sdUtil;
	private int responseExpiry;
	private static Pattern wildCardPattern;

	public void sendSurveyReminder(JSONObject remConf)
			throws Exception {
		boolean isReminderEnabled = remConf.getBoolean("isEnabled");
		boolean isLimited = remConf.getBoolean("isNotificationLimitEnabled");
		Long reminderLimit = remConf.getLong("notificationLimit");

		if (isReminderEnabled) {
			Long notificationId = remConf.getLong("notificationId");
			Long configId = remConf.getLong("configId");

			DataObject dObj = NotificationFactory.getInstance().getNotificationDetails(notificationId);
			Row notificationRow = dObj.getFirstRow("NotificationContent");
			DataObject surveyDO = getSurveyDetails(configId);

			Long surveyID = (Long) surveyDO.getFirstValue("Survey_Main", "SURVEYID");
			Long typeId = (Long) surveyDO.getFirstValue("Survey_Main", "TYPEID");

			SelectQuery sql = new SelectQueryImpl(Table.getTable("Survey_Response_Main"));
			sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "SURVEYID"));
			sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "USERID"));
			sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "RESPONSETIME"));
			sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "RESPONSEID"));
			sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "SENDTIME"));
			sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "HELPDESKID"));
			sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "REMINDERCOUNT"));

			Criteria criteria = new Criteria(Column.getColumn("Survey_Response_Main", "SURVEYID"), surveyID, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("Survey_Response_Main", "SENDTIME"), null, 1));
			criteria = criteria.and(new Criteria(Column.getColumn("Survey_Response_Main", "RESPONSETIME"), null, 0));
			if (isLimited) {
				criteria = criteria.and(new Criteria(Column.getColumn("Survey_Response_Main", "REMINDERCOUNT"), reminderLimit, 7));
			}
			sql.setCriteria(criteria);

			if (typeId != 4) {
				Join join = new Join("Survey_Response_Main", "SurveyResponseRequestMapping", new String[] { "RESPONSEID" }, new String[] { "RESPONSEID" }, 1);
				Join join1 = new Join("SurveyResponseRequestMapping", "WorkOrder", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1);
				Join join2 = new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1);

				sql.addJoin(join);
				sql.addJoin(join1);
				sql.addJoin(join2);
				sql.addSelectColumn(Column.getColumn("SurveyResponseRequestMapping", "RESPONSEID"));
				sql.addSelectColumn(Column.getColumn("SurveyResponseRequestMapping", "WORKORDERID"));

				sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "OBOID"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "DESCRIPTION"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "CREATEDTIME"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "COMPLETEDTIME"));

				sql.addSelectColumn(new Column("WorkOrderStates", "WORKORDERID"));
				sql.addSelectColumn(new Column("WorkOrderStates", "CLOSURECODEID"));
			}

			surveyDO = DataAccessUtil.getInstance().get(sql);
			Iterator surveyIter = surveyDO.getRows("Survey_Response_Main");

			while (surveyIter.hasNext()) {
				Row sRow = (Row) surveyIter.next();
				Long respId = sRow.getLong("RESPONSEID");
				Long sendTime = sRow.getLong("SENDTIME");
				Long userId = sRow.getLong("USERID");
				Long surveyHelpdeskID = sRow.getLong("HELPDESKID");

				Long currentTime = System.currentTimeMillis();
				Long remindAfter = remConf.getLong("remind_after_days") * 24L * 60L * 60L * 1000L;
				int responseExpiry = getExpiryPeriod();

				String subject = notificationRow.getString("SUBJECT");
				String description = notificationRow.getString("CONTENT");
				Row srrmRow = null;
				Row wRow = null;
				Row wosRow = null;

				if (typeId != 4) {
					Criteria srrmCriteria = new Criteria(Column.getColumn("SurveyResponseRequestMapping", "RESPONSEID"), respId, 0);
					srrmRow = surveyDO.getRow("SurveyResponseRequestMapping", srrmCriteria);
					
					if(srrmRow == null) {
						logger.log(Level.WARNING, "SurveyUtil >> sendSurveyReminder >> Skipping survey response (responseId: " + respId + ") as survey-request mapping row is missing");
						continue;
					}
					
					Long mappedWorkOrderId = srrmRow.getLong("WORKORDERID");
					
					if(mappedWorkOrderId == null) {
						logger.log(Level.WARNING, "SurveyUtil >> sendSurveyReminder >> Skipping survey response (responseId: " + respId + ") as mapped workorder id is null");
						continue;
					}
					
					Criteria woCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), mappedWorkOrderId, 0);
					wRow = surveyDO.getRow("WorkOrder", woCriteria);
					
					if(wRow == null) {
						logger.log(Level.WARNING, "SurveyUtil >> sendSurveyReminder >> Skipping survey response (responseId: " + respId + ") as workorder row is missing for workorderId: " + mappedWorkOrderId);
						continue;
					}

					Criteria wosCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), mappedWorkOrderId, 0);
					wosRow = surveyDO.getRow("WorkOrderStates", wosCriteria);
					
					if(wosRow == null) {
						logger.log(Level.WARNING, "SurveyUtil >> sendSurveyReminder >> Workorder state row is missing for responseId: " + respId + ", workorderId: " + mappedWorkOrderId);
					}
				}

				if (sendTime + (responseExpiry*24L*60L*60L*1000L) >= currentTime && currentTime - sendTime >= remindAfter) {
					if (typeId != 4) {
						Long ticketID = srrmRow.getLong("WORKORDERID");
						Long requesterID = wRow.getLong("REQUESTERID");
						Long oboID = wRow.getLong("OBOID");

						String requesterName = ServiceDeskUtil.getInstance().getUserName(requesterID);
						String toAddress = ServiceDeskUtil.getInstance().getUserEMailID(requesterID);
						String woTitle = wRow.getString("TITLE");
						String woDesc = wRow.getString("DESCRIPTION");
						String locale = "";
						if (ResourcesUtil.getInstance().isLocalizationSupported()) {
							locale = ResourcesUtil.getInstance().getUserLocale(requesterID);
						}
						String ticketLink = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/WorkOrder.do?woMode=viewWO&woID=" + ticketID;
						ticketLink = "<a href=\"" + ticketLink + "\" rel=\"noopener noreferrer\"> Link To Request </a>";

						String closureCode = "-";
						DateFormat formatter = new SimpleDateFormat(SDUtil.getTimeFormatForUser(requesterID));
						String createdTime = formatter.format(new Date(wRow.getLong("CREATEDTIME").longValue()));
						String completedTime = formatter.format(new Date(wRow.getLong("COMPLETEDTIME").longValue()));

						Map<String, String> placeHolderMap = new HashMap<>();
						placeHolderMap.put("RequesterName", requesterName);
						placeHolderMap.put("TicketTitle", woTitle);
						placeHolderMap.put("TicketID", ticketID.toString());
						placeHolderMap.put("TicketDesc", woDesc);
						placeHolderMap.put("TicketLink", ticketLink);
						placeHolderMap.put("CreatedDate", createdTime);
						placeHolderMap.put("CompletedDate", completedTime);
						placeHolderMap.put("ClosureCode", closureCode);

						String title = findAndReplace(subject, wildCardPattern, placeHolderMap);
						title = StringUtils.replace(title, "\n", "");
						title = StringUtils.replace(title, "\r", "");

						boolean isMailSent = false;
						if (!"".equals(ServiceDeskUtil.getInstance().getUserEMailID(requesterID))) {
							if ((respId != null) && (respId.longValue() > 0L)) {
								if (wosRow != null) {
									Long closureId = (Long) wosRow.get("CLOSURECODEID");
									if (closureId != null) {
										closureCode = WorkOrderUtil.getInstance().getClosureCode(closureId);
										placeHolderMap.put("ClosureCode", IAMEncoder.encodeHTML(closureCode));
									}
								}

								Map surveyData = new HashMap();
								surveyData.put("responseID", respId.toString());
								surveyData.put("userID", requesterID.toString());
								surveyData.put("sID", String.valueOf(surveyID));
								surveyData.put("portalID", surveyHelpdeskID);
								String encryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(surveyData, -1, requesterID);
								String url = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/sd/SurveyDetails.sd?action=loadSurvey&surveyData="
										+ encryptedSurveyKey + "&locale=" + locale;
								String cancel = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/sd/SurveyDetails.sd?action=skipSurvey&surveyData="
										+ encryptedSurveyKey;

								placeHolderMap.put("SurveyLink", url);
								placeHolderMap.put("SkipSurvey", cancel);
								placeHolderMap.put("RequesterName", IAMEncoder.encodeHTML(requesterName));
								placeHolderMap.put("TicketTitle", IAMEncoder.encodeHTML(woTitle));

								String surveyDescription = findAndReplace(description, wildCardPattern, placeHolderMap);

								try {
									isMailSent = sendWOSurveyNotificationUsingAPI(title, surveyDescription, toAddress, requesterID, url, cancel, ticketID);
								} catch (Exception e) {
									SurveyUtil.logger.log(Level.SEVERE, "SurveyUtil >> SurveyReminder >> Exception occurred while sending the survey reminder for Requester", e);
								}
							}
							if ((oboID != null) && (!"".equals(ServiceDeskUtil.getInstance().getUserEMailID(oboID))) && (respId != null) && (respId.longValue() > 0L)) {
								Map<String, String> oboSurveyData = new HashMap<>();
								oboSurveyData.put("responseID", respId.toString());
								oboSurveyData.put("userID", oboID.toString());
								oboSurveyData.put("sID", String.valueOf(surveyID));
								oboSurveyData.put("portalID", MDHThreadLocal.getHelpdesk().toString());
								String oboEncryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(oboSurveyData, -1, oboID);
								String oboUrl = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/sd/SurveyDetails.sd?action=loadSurvey&surveyData="
										+ oboEncryptedSurveyKey + "&locale=" + locale;
								String oboCancelUrl = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/sd/SurveyDetails.sd?action=skipSurvey&surveyData="
										+ oboEncryptedSurveyKey;

								placeHolderMap.put("SurveyLink", oboUrl);
								placeHolderMap.put("SkipSurvey", oboCancelUrl);
								String oboName = ServiceDeskUtil.getInstance().getUserName(oboID);
								String oboAddress = ServiceDeskUtil.getInstance().getUserEMailID(oboID);
								placeHolderMap.put("RequesterName", IAMEncoder.encodeHTML(oboName));

								String oboSurveyDescription = findAndReplace(description, wildCardPattern, placeHolderMap);

								try {
									isMailSent = (sendWOSurveyNotificationUsingAPI(title, oboSurveyDescription, oboAddress, oboID, oboUrl, oboCancelUrl, ticketID)) && isMailSent;
								} catch (Exception e) {
									SurveyUtil.logger.log(Level.SEVERE, "SurveyUtil >> SurveyReminder >> Exception occurred while sending the survey reminder for OBO User", e);
								}
							}

							if (isMailSent) {
								ReminderConfigurationUtil.getInstance().updateReminderCount(respId, "Survey_Response_Main", "RESPONSEID", "REMINDERCOUNT");
							}
						}
					} else {
						Map<String, String> lookupTable = new HashMap<>();
						lookupTable.put("RequesterName", IAMEncoder.encodeHTML(HdServiceDeskUtil.getInstance().getUserName(userId)));
						String title = findAndReplace(subject, wildCardPattern, lookupTable);
						title = title.replaceAll("\n", "");
						title = title.replaceAll("\r", "");
						String toAddress = HdServiceDeskUtil.getInstance().getUserEMailID(userId);

						Map surveyData = new HashMap();
						surveyData.put("responseID", respId.toString());
						surveyData.put("userID", userId.toString());
						surveyData.put("sID", String.valueOf(surveyID));
						surveyData.put("portalID", surveyHelpdeskID);

						String encryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(surveyData, -1, userId);
						String locale = "";
						if (ResourcesUtil.getInstance().isLocalizationSupported()) {
							locale = ResourcesUtil.getInstance().getUserLocale(userId);
						}
						String url = sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl() + "/sd/SurveyDetails.sd?action=loadSurvey&surveyData=" + encryptedSurveyKey + "&locale=" + locale;

						String cancel = HdServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl() + "/sd/SurveyDetails.sd?action=skipSurvey&surveyData="
								+ encryptedSurveyKey;

						lookupTable.put("SurveyLink", url);
						lookupTable.put("SkipSurvey", cancel);

						String surveyDescription = findAndReplace(description, wildCardPattern, lookupTable);
						try {
							JSONObject surveyReminderObj = new JSONObject();
							surveyReminderObj.put("to_address", toAddress);
							surveyReminderObj.put("subject", title);
							surveyReminderObj.put("description", surveyDescription);
							surveyReminderObj.put("resp_id", respId);

							if (JobScheduler.isJobSchedulerRunning()) {
								SurveyUtil.logger.log(Level.INFO, "Sending survey reminder mail using job scheduler");
								JSONObject jobInputJson = new JSONObject();
								jobInputJson.put("ENTITY_NAME", "SURVEY_REMINDER");
								jobInputJson.put("ENTITY_ID", respId);
								jobInputJson.put("NOTIFY_TYPE", "MAIL");
								jobInputJson.put("NOTIFY_FROM", "SURVEY_REMINDER");
								jobInputJson.put("SURVEY_REMINDER_OBJ", surveyReminderObj);
								JobInput jobInput = new JobInput(jobInputJson);
								JobQueue.addOneTimeJobToQueue(jobInput, null, JobExecutorEnum.MAIL_NOTIFICATION_JOB);
							} else {
								SurveyUtil.logger.log(Level.INFO, "Sending survey reminder mail using notification factory");
								ReminderConfigurationUtil.getInstance().sendReminder(surveyReminderObj);
							}
						} catch (Exception e) {
							SurveyUtil.logger.log(Level.SEVERE, "SurveyUtil >> Periodic survey reminder exception ", e);
						}
					}
				}
			}
		}
	}

}
