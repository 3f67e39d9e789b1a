/*
 * Abstract base for this package's job executors; it adds loadEntityObjectStore on top of the base
 * executor. That method builds a JobInputObjectStore from the job input JSON only when the job has
 * none yet. Based on ENTITY_NAME and NOTIFY_FROM, it preloads conversation data, push notification
 * data, project, change or milestone forms, or a comment bean with its notification types. The
 * store is attached to the JobInfoObject only for the entity names it handles. Subclasses such as
 * the mail executor later read these keys, for example CONV_DO.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.changes.listener.ChangeApprovalListener;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SDPJobExecutorImpl extends BaseJobExecutorImpl{

	public SDPJobExecutorImpl(JobInfoObject jobinfoObject) {
		super(jobinfoObject);
	}
	private static Logger logger = Logger.getLogger(SDPJobExecutorImpl.class.getName());
	
    public void loadEntityObjectStore() throws Exception 
	{
		JSONObject jobInputJSONObject = jobInfoObject.getJobInput().toJSONObject();
		JobInputObjectStore jobInputObjectStore = jobInfoObject.getJobInputObjectStore();
		String entityName = jobInputJSONObject.optString("ENTITY_NAME");
		String notify_from = jobInputJSONObject.optString("NOTIFY_FROM");
		Long entityId = jobInputJSONObject.optLong("ENTITY_ID");
		logger.log(Level.INFO,"entityId:::{0}", entityId);
		// An existing store is never rebuilt or added to. For entity names not listed below, the
		// new store is dropped and the job keeps none.
		if (jobInputObjectStore == null) {
			logger.log(Level.INFO, "Going to construct jobInputObjectStore");
			jobInputObjectStore = new JobInputObjectStore();
			if ("WORKORDER".equals(entityName)) {
				logger.log(Level.INFO,"entityId:::{0}", entityId);
					logger.log(Level.FINE,"jobInputObjectStore:::{0}; jobInputJSONObject.optString(NOTIFY_FROM)): {1}" , new Object[]{jobInputObjectStore.isEmpty(),jobInputJSONObject.optString("NOTIFY_FROM")});
					// Queue-originated work order jobs skip the conversation lookup. A CONV_ID of
					// 0, which optLong also returns when the key is absent, means there is no
					// conversation to load.
					if(!("QUEUEUTIL").equals(jobInputJSONObject.optString("NOTIFY_FROM"))){
						long conversationId = jobInputJSONObject.optLong("CONV_ID");
						logger.log(Level.INFO,"conversationId:::{0}", conversationId);
						if(conversationId != 0){
							Criteria conversationCrit = new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), conversationId, 0);
							jobInputObjectStore.addObject("CONV_DO", ResourcesUtil.getInstance().getForPersonality("Conversation", conversationCrit));
						}
					}
				jobInfoObject.setJobInputObjectStore(jobInputObjectStore);
			} else if ("PUSHNOTIFICATION".equalsIgnoreCase(entityName)) {
				jobInputObjectStore.addObject("USER_DATA", NotificationActionInvoker.getInstance().getNotificationJSON(entityId));
				jobInfoObject.setJobInputObjectStore(jobInputObjectStore);
				logger.log(Level.INFO,"objectstore loaded for pushnotification");
			}else if ("Change".equalsIgnoreCase(entityName)) {
				// For a project-change association, ASSOC_ENTITY_ID is used as the project id and
				// ENTITY_ID as the change id, so both objects are loaded for the notice.
				if("ProjectChangeAssociationUtil".equalsIgnoreCase(notify_from)) {
					Long assoc_entity_id = jobInputJSONObject.optLong("ASSOC_ENTITY_ID");
					logger.log(Level.INFO,"assoc_entity_id:::{0}", assoc_entity_id);
					if(assoc_entity_id != null && entityId != null) {  
						ProjectForm projectForm  = ProjectUtil.getInstance().getProjectDetails(assoc_entity_id);
						DataObject changeDO = ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(entityId.toString());
						jobInputObjectStore.addObject("ProjectForm", projectForm);
						jobInputObjectStore.addObject("Change_DO", changeDO);
					}
				} 
				jobInfoObject.setJobInputObjectStore(jobInputObjectStore);
			} else if ("Project".equalsIgnoreCase(entityName)) {
				if("ProjectChangeAssociationUtil".equalsIgnoreCase(notify_from)) {
					Long assoc_entity_id = jobInputJSONObject.optLong("ASSOC_ENTITY_ID");
					logger.log(Level.INFO,"assoc_entity_id:::{0}", assoc_entity_id);
					if(assoc_entity_id != null && entityId != null) {  
						// In the Project case the ids swap roles: the project is loaded by
						// ENTITY_ID and the associated change id is written onto its form.
						ProjectForm projectForm  = ProjectUtil.getInstance().getProjectDetails(entityId);
						projectForm.setChangeid(assoc_entity_id);
						jobInputObjectStore.addObject("ProjectForm", projectForm);
					}
				} else if("ProjectUtil".equals(notify_from)) {
					ProjectForm projectForm  = ProjectUtil.getInstance().getProjectDetails(entityId);
					// ProjectUtil notices store the form under "PROJECTFORM", a different key from
					// the association path's "ProjectForm", so readers must use the key of their
					// source.
					jobInputObjectStore.addObject("PROJECTFORM", projectForm);
				}
				jobInfoObject.setJobInputObjectStore(jobInputObjectStore);
			} else if("Milestone".equals(entityName)) {
				// Milestone and its source names match case-sensitively, unlike Change and Project
				// above.
				if("MilestoneUtil".equals(notify_from)) {
					MileStoneForm milestoneForm  = MileStoneUtil.getInstance().getMileStoneDetails(entityId);
					jobInputObjectStore.addObject("MILESTONEFORM", milestoneForm);
				}
				jobInfoObject.setJobInputObjectStore(jobInputObjectStore);
			}
			else if("Comment".equalsIgnoreCase(entityName)){
				// Comment id 0, what optLong gives for a missing ENTITY_ID, skips the lookup but
				// still attaches the empty store.
				if(entityId != 0L){
					String path = jobInputJSONObject.optString("path");
					JSONArray mentions = jobInputJSONObject.optJSONArray("mentions");
					if(path != null) {
						NavigationInfo navigationInfo = APIFrameworkUtil.getNavigationInfo(path);
						// The comment is fetched through the API as the thread-local user, using
						// the job's navigation path.
						CommentBean commentBean = (CommentBean) SDPAPIUtil.invokeGetAPI("comment", entityId, path, MDHThreadLocal.getUserId(),true,true,false,null).er.getData();
						List<Long> mentionsList = new ArrayList<>();
						// a comment without mentions has no "mentions" array
						for(int i=0;mentions != null && i<mentions.length();i++){
							mentionsList.add(mentions.getLong(i));
						}
						// The mentions from the job input replace those on the fetched bean; with
						// no array the list stays empty.
						commentBean.setMentions(mentionsList);
						if(navigationInfo != null ) {
							String parentEntity = navigationInfo.getParentEntity().getName();
							commentBean.setParentEntity(parentEntity);
							commentBean.setParentEntityId(navigationInfo.getParentId());
						}
						ArrayList<String> notTypes = new ArrayList<>();
						notTypes.add("comment-mention");
						// The parent comment is fetched only for replies. "comment-reply" is added
						// only when the parent's owner is not among the mentions, so the owner is
						// not sent both types; otherwise only "comment-mention" is kept.
						if(commentBean.getParentID() != null) {
							CommentBean parentBean = (CommentBean) SDPAPIUtil.invokeGetAPI("comment", commentBean.getParentBean().getId(), path, MDHThreadLocal.getUserId(),true,true,false,null).er.getData();
							if(parentBean != null && !commentBean.getMentions().contains(parentBean.getCommentOwner())) {
								commentBean.setParentBean(parentBean);
								notTypes.add("comment-reply");
							}
						}
						// The bean and its notification types are stored together for the executor
						// that sends the comment notifications.
						jobInputObjectStore.addObject("commentBean", commentBean);
						jobInputObjectStore.addObject("notTypes", notTypes);
					}
				}
				jobInfoObject.setJobInputObjectStore(jobInputObjectStore);
			}
		}
	}
}
