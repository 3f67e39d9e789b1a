/*
 * Runs asset loans through the v3 API entity handlers. It builds JSON payloads for the asset_loan
 * and loaned_asset entities, wraps them in an APIRequest and hands them to the matching handler,
 * and reads loans back through SDPAPIUtil list and get calls. handleLoanChange is the entry point
 * for an asset edit: it finds each asset's active loan record with getLoanResourcesJSON and routes
 * the asset to extendAssetsLoan, returnLoanedAssets or addLoan. Each write path first checks the
 * current JTA transaction so that the handler can join one that is already active. Other helpers
 * write LoanFrequency and LoanHistory rows directly through ResourcesUtil or turn date strings
 * into epoch milliseconds.
 */
package com.calvodex.servicedesk.asset.loan.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.AssetLoanBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handlerimpl.AssetLoanEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.LoanResourceEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import javax.transaction.Status;
import javax.transaction.Transaction;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lazily created singleton whose only fields are the shared instance and the logger, so each
 * method's result depends only on its arguments and the services it calls.
 */
public class AssetLoanUtil {

    /**
     * Holds the single shared instance, which is created on the first getInstance call and reused
     * after that.
     */
    public static AssetLoanUtil util = null;
    /**
     * Set by the constructor, so it stays null until getInstance has built the instance once.
     */
    public static Logger logger;

    /**
     * Protected so that outside callers go through getInstance rather than building more
     * instances.
     */
    protected AssetLoanUtil() throws Exception {
        logger = Logger.getLogger(AssetLoanUtil.class.getName());
    }

    /**
     * Synchronized so that two threads making the first call at the same time cannot each build
     * and store their own instance.
     */
    public static synchronized AssetLoanUtil getInstance() throws Exception {
        if (AssetLoanUtil.util == null) {
            AssetLoanUtil.util = new AssetLoanUtil();
        }
        return util;
    }

    /**
     * Creates one loan covering every asset id in assets, from start_date to end_date (epoch
     * millis), lent to the user loaned_to. The asset_loan handler does the work, and the request
     * is returned so the caller can read its result and messages.
     */
    public APIRequest addLoan(JSONArray assets, Long stateId, Long start_date, Long end_date, Long loaned_to, Long siteId, String comments) throws Exception {
        String entityPath = "asset_loan";
        Entity e = Entity.getByName(entityPath);
        AssetLoanEntityHandler reqhandler = (AssetLoanEntityHandler) EntityLocator.getEntityHandler(e);

        JSONObject loanJSON = new JSONObject();
        JSONArray loanedAssets = new JSONArray();
        // Each element is read as a plain number, and JSONArray.optLong gives 0 for an element
        // that is not numeric. Each id becomes a nested {"asset":{"id":...}} entry in
        // loaned_assets.
        for (int i = 0; i < assets.length(); i++) {
            loanedAssets.put(new JSONObject().put("asset",new JSONObject().put("id",assets.optLong(i))));
        }
        loanJSON.put("loaned_assets", loanedAssets);
        loanJSON.put("start_time", new JSONObject().put("value",start_date));
        loanJSON.put("end_time", new JSONObject().put("value",end_date));
        loanJSON.put("loaned_to", new JSONObject().put("id",loaned_to));
        // A null siteId is written as an explicit JSON null rather than left out, so the site key
        // is present in the payload in both cases.
        if(siteId == null) {
            loanJSON.put("site", JSONObject.NULL);
        } else {
            loanJSON.put("site", new JSONObject().put("id",siteId));
        }
        loanJSON.put("comments",comments);

        InputData data = new InputData(loanJSON, e, null);
        APIRequest apirequest = APIRequest.getInstance(data, null,false,EntityOperation.ADD);
        // These transient values go to the handler beside the payload rather than inside it. The
        // two flags ask it to skip its validation and site validation, and loaned_on_state carries
        // the state id given by the caller.
        apirequest.setTransientValue("ignore_validation",true);
        apirequest.setTransientValue("ignore_site_validation", true);
        apirequest.setTransientValue("loaned_on_state", stateId);

        // If the caller already has an active JTA transaction, beginNewTxn is cleared so that the
        // handler call runs inside it instead of starting its own. The same check comes before
        // every handler call in this class.
        Transaction txn = DataAccess.getTransactionManager().getTransaction();
        if(txn != null && txn.getStatus() == Status.STATUS_ACTIVE) {
            apirequest.beginNewTxn = false;
        }
        reqhandler.handleAPICall(apirequest);
        return apirequest;
    }

    /**
     * Updates an existing loan, found by loanId, so that it is extended to end_date. Each
     * extension also sends is_escalated as false, which clears an earlier escalation flag on the
     * loan.
     */
    public APIRequest extendLoan(Long loanId, Long end_date, String comments) throws Exception {
        String entityPath = "asset_loan";
        Entity e = Entity.getByName(entityPath);
        AssetLoanEntityHandler reqhandler = (AssetLoanEntityHandler) EntityLocator.getEntityHandler(e);

        JSONObject loanJSON = new JSONObject();
        loanJSON.put("extended_to",new JSONObject().put("value",end_date));
        loanJSON.put("is_escalated",false);
        loanJSON.put("comments",comments);

        InputData data = new InputData(loanJSON, e, loanId);
        APIRequest apirequest = APIRequest.getInstance(data, null,false,EntityOperation.UPDATE);
        Transaction txn = DataAccess.getTransactionManager().getTransaction();
        if(txn != null && txn.getStatus() == Status.STATUS_ACTIVE) {
            apirequest.beginNewTxn = false;
        }
        reqhandler.handleAPICall(apirequest);
        return apirequest;
    }

    /**
     * Extends the active loan record of each given asset to end_date and collects one list of
     * messages. Per-asset failures are added first, in input order, and the handler's messages
     * follow. When no asset has an active record, no request is made and only the failure messages
     * come back.
     */
    public List<EntityMessages> extendAssetsLoan(JSONArray assets, Long end_date, String comments) throws Exception {
        APIRequest apirequest = null;

        JSONArray resDetails = new JSONArray();
        List<EntityMessages> resultMessages = new ArrayList<>();
        JSONArray loanRes = new JSONArray();
        for (int i = 0; i < assets.length(); i++) {
            Long asset = null;
            // Accepts either an object carrying an "id" key or a bare number at each position, so
            // callers can pass asset JSON or plain ids.
            if(assets.optJSONObject(i) != null && assets.optJSONObject(i).has("id")) {
                asset = assets.optJSONObject(i).optLong("id");
            }
            else {
                asset = assets.optLong(i);
            }
            // A failed isAsset check skips this entry with a component-failure message, and its
            // name is looked up for the message text.
            if(!AssetUtil.getInstance().isAsset(asset)) {
                Object[] id = {AssetUtil.getInstance().getAssetName(asset)};
                EntityMessages em = new EntityMessages();
                em.addLocalizedMesasge(MessageType.FAILED, "sdp.asset.loan.extend.component.failure", id);
                resultMessages.add(em);
            }
            else{
                // getLoanResourcesJSON gives back the single unreturned loaned_asset record for
                // the asset, or null. Null is reported as "not loaned".
                JSONObject assetLoanJSON = getLoanResourcesJSON(asset);
                if (assetLoanJSON != null) {
                    Long loanResId = assetLoanJSON.optLong("id");
                    if(loanResId != null) {
                        loanRes.put(loanResId);
                        JSONObject extendLoanJSON = new JSONObject();
                        JSONObject assetJSON  = new JSONObject().put("id",asset);
                        extendLoanJSON.put("asset",assetJSON);
                        extendLoanJSON.put("end_time",new JSONObject().put("value",end_date));
                        extendLoanJSON.put("is_escalated",false);
                        extendLoanJSON.put("comments",comments);
                        resDetails.put(extendLoanJSON);
                    }
                }
                else{
                    Object[] id = {AssetUtil.getInstance().getAssetName(asset)};
                    EntityMessages em = new EntityMessages();
                    em.addLocalizedMesasge(MessageType.FAILED, "sdp.asset.loan.validate.assetId.notloaned", id);
                    resultMessages.add(em);
                }
            }
        }

        // The collected record ids are copied into a Long[] because the bulk InputData takes the
        // ids as an array. resDetails lists the changes in the same order, so position i of each
        // describes the same record.
        Long[] loanResIds = new Long[loanRes.length()];
        for (int i = 0; i < loanRes.length(); i++) {
            loanResIds[i] = loanRes.optLong(i);
        }
        if(loanResIds.length > 0) {
            String entityPath = "loaned_asset";
            Entity e = Entity.getByName(entityPath);
            LoanResourceEntityHandler reqhandler = (LoanResourceEntityHandler) EntityLocator.getEntityHandler(e);
            InputData data = new InputData(resDetails, e, loanResIds, false);
            apirequest = APIRequest.getInstance(data, null, false, EntityOperation.UPDATE);
            Transaction txn = DataAccess.getTransactionManager().getTransaction();
            if (txn != null && txn.getStatus() == Status.STATUS_ACTIVE) {
                apirequest.beginNewTxn = false;
            }
            // With more than one record the handler's per-record notifications are suppressed and
            // one combined notification is sent after the update. For example, three assets give
            // one notifyAssetLoanExtendInfo call holding three loaned_asset JSON objects, while a
            // single asset relies on the handler's own notification.
            Boolean isBulkNotification = loanResIds.length > 1;
            if (isBulkNotification) {
                apirequest.setTransientValue("skipNotification", true);
            }
            reqhandler.handleAPICall(apirequest);

            if (isBulkNotification) {
                JSONArray assetLoanArray = new JSONArray();
                for (int i = 0; i < loanResIds.length; i++) {
                    // Each record is read back after handleAPICall, so the notification shows the
                    // updated end time.
                    assetLoanArray.put(getLoanedAssetJSON(loanResIds[i]));
                }
                AssetNotificationUtil.getInstance().notifyAssetLoanExtendInfo(assetLoanArray);
            }
            resultMessages.addAll(apirequest.er.getMessages());
        }
        return resultMessages;
    }

    /**
     * Returns loaned assets and sets each one's state: the state given in that entry, otherwise
     * resourceStateId, otherwise "In Store". returned_by defaults to the current user. Assets with
     * an active loaned_asset record are updated together through the loaned_asset handler. Assets
     * without one are checked against the asset's own loan fields and may be returned one by one.
     */
    public List<EntityMessages> returnLoanedAssets(JSONArray assets, Long resourceStateId, Long end_date,
                                          Long returned_by, String comments) throws Exception {
        List<EntityMessages> resultMessages = new ArrayList<>();
        // Looked up once before the loop and used as the default whenever no usable state is
        // given.
        Long inStoreState = CommonAssetUtil.getInstance().getAssetStateId("In Store");
        if(returned_by == null) {
            returned_by = ServiceDeskUtil.getInstance().getUserId();
        }
        // An inactive returning user stops the whole call: the list then holds one failure message
        // and no asset is touched.
        if(!UserAdminUtil.getInstance().isActiveUser(returned_by)){
            EntityMessages em = new EntityMessages();
            em.addLocalizedMesasge(MessageType.FAILED, "sdp.asset.loan.return.user.failure");
            resultMessages.add(em);
        }
        else {
            JSONArray resDetails = new JSONArray();
            JSONArray assetIds = new JSONArray();
            for (int i = 0; i < assets.length(); i++) {
                Long asset = null;
                if (assets.optJSONObject(i) != null && assets.optJSONObject(i).has("id")) {
                    asset = assets.optJSONObject(i).optLong("id");
                } else {
                    asset = assets.optLong(i);
                }

                // A null argument falls back to the "In Store" state before the entry's own state,
                // if any, is looked at.
                if (resourceStateId == null) {
                    resourceStateId = inStoreState;
                }

                // An entry may carry its own state. Its id is used when it is non-zero. Otherwise
                // the state is looked up by its name, and "In Store" is used if that lookup gives
                // null.
                if (assets.optJSONObject(i) != null && assets.optJSONObject(i).has("state")) {
                    resourceStateId = assets.optJSONObject(i).optJSONObject("state").optLong("id");
                    if (resourceStateId == 0 || resourceStateId == null) {
                        resourceStateId = inStoreState;
                        String resourceState = assets.optJSONObject(i).optJSONObject("state").optString("name");
                        if (resourceState != null) {
                            Long stateId = CommonAssetUtil.getInstance().getAssetStateId(resourceState);
                            if (stateId != null) {
                                resourceStateId = stateId;
                            }
                        }
                    }
                }

                if (!AssetUtil.getInstance().isAsset(asset)) {
                    Object[] id = {AssetUtil.getInstance().getAssetName(asset)};
                    EntityMessages em = new EntityMessages();
                    em.addLocalizedMesasge(MessageType.FAILED, "sdp.asset.loan.validate.assetId.notloaned", id);
                    resultMessages.add(em);
                } else {
                    JSONObject assetLoanJSON = getLoanResourcesJSON(asset);
                    if (assetLoanJSON != null) {
                        Long loanResId = assetLoanJSON.optLong("id");
                        // Each returned record gets the asset's id and target state, the return
                        // time in end_time, is_returned true and the returning user, in the same
                        // order as the ids in assetIds.
                        if (loanResId != null) {
                            assetIds.put(loanResId);
                            JSONObject returnLoanJSON = new JSONObject();
                            JSONObject assetJSON = new JSONObject().put("id", asset);
                            JSONObject resourceStateJSON = new JSONObject().put("id", resourceStateId);
                            assetJSON.put("state", resourceStateJSON);
                            returnLoanJSON.put("asset", assetJSON);
                            returnLoanJSON.put("end_time", new JSONObject().put("value", end_date));
                            returnLoanJSON.put("comments", comments);
                            returnLoanJSON.put("is_returned", true);
                            returnLoanJSON.put("returned_by", new JSONObject().put("id", returned_by));
                            resDetails.put(returnLoanJSON);
                        }
                    } else {
                        // With no loaned_asset record the asset itself is read. It counts as
                        // loaned when loan_start, loan_end and user are set and used_by_asset is
                        // not. In that case handleState moves it to the target state directly and
                        // a success message is added.
                        JSONObject assetJSON = SDPAPIUtil.getJSONObjectForEntity("asset", asset, EntityOperation.GET, null, null, true, null);
                        if (assetJSON != null && assetJSON.optJSONObject("loan_start") != null && assetJSON.optJSONObject("loan_end") != null
                                && assetJSON.optJSONObject("used_by_asset") == null && assetJSON.optJSONObject("user") != null) {
                            AssetUtil.getInstance().handleState(asset, resourceStateId, returned_by, true);
                            Object[] id = {assetJSON.optString("name")};
                            EntityMessages em = new EntityMessages();
                            em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.asset.loan.return.success", id);
                            resultMessages.add(em);
                        } else {
                            Object[] id = {assetJSON.optString("name")};
                            EntityMessages em = new EntityMessages();
                            em.addLocalizedMesasge(MessageType.FAILED, "sdp.asset.loan.validate.assetId.notloaned", id);
                            resultMessages.add(em);
                        }
                    }
                }
            }
            // Runs only when at least one asset had an active record. Like extendAssetsLoan, the
            // handler's notifications are suppressed for more than one record and one
            // notifyReturnAssets call is sent afterwards with the re-read records.
            if (assetIds.length() > 0) {
                Long[] loanResIds = new Long[assetIds.length()];
                for (int i = 0; i < assetIds.length(); i++) {
                    loanResIds[i] = assetIds.optLong(i);
                }
                String entityPath = "loaned_asset";
                Entity e = Entity.getByName(entityPath);
                LoanResourceEntityHandler reqhandler = (LoanResourceEntityHandler) EntityLocator.getEntityHandler(e);
                InputData data = new InputData(resDetails, e, loanResIds, false);
                APIRequest apirequest = APIRequest.getInstance(data, null, true, EntityOperation.UPDATE);
                Transaction txn = DataAccess.getTransactionManager().getTransaction();
                if (txn != null && txn.getStatus() == Status.STATUS_ACTIVE) {
                    apirequest.beginNewTxn = false;
                }
                Boolean isBulkNotification = loanResIds.length > 1;
                if (isBulkNotification) {
                    apirequest.setTransientValue("skipNotification", true);
                }
                reqhandler.handleAPICall(apirequest);

                if (isBulkNotification) {
                    JSONArray assetLoanArray = new JSONArray();
                    for (int i = 0; i < loanResIds.length; i++) {
                        assetLoanArray.put(getLoanedAssetJSON(loanResIds[i]));
                    }
                    AssetNotificationUtil.getInstance().notifyReturnAssets(assetLoanArray);
                }
                resultMessages.addAll(apirequest.er.getMessages());
            }
        }
        return resultMessages;
    }

    /**
     * Single-asset form of returnLoanedAssets. It gives back the first message of the list, which
     * is the inactive-user failure, the asset's own failure or success message, or the first
     * handler message.
     */
    public EntityMessages returnLoanedAsset(Long asset, Long resourceStateId, Long end_date,
                                          Long returned_by, String comments) throws Exception {
        JSONArray assets = new JSONArray().put(asset);
        return returnLoanedAssets(assets,resourceStateId,end_date,returned_by,comments).get(0);
    }

    /**
     * Adds one loan to the LoanFrequency row of a resource and adds loanedDays to its total,
     * creating the row with a count of 1 the first time. A null resourceId does nothing.
     */
    public void addLoanFrequency(Long resourceId,int loanedDays) throws Exception {
        if(resourceId != null) {
            Criteria cri = new Criteria(Column.getColumn("LoanFrequency", "RESOURCEID"), resourceId, 0);
            DataObject loanFreqDO = ResourcesUtil.getInstance().get("LoanFrequency", cri);
            // Starts at 1 for the loan being counted. The stored count is added only when it is
            // positive.
            long frequency = 1;
            if (!loanFreqDO.isEmpty()) {
                Row row = loanFreqDO.getRow("LoanFrequency");
                Long loanFrequency = (Long) row.get("LOANFREQUENCY");
                Long daysLoaned = (Long) row.get("DAYSLOANED");
                // Example: a stored row of LOANFREQUENCY 3 and DAYSLOANED 10, called with
                // loanedDays 5, becomes 4 and 15. With loanedDays 0 or less, the days stay at 10
                // while the count still goes to 4.
                if (loanFrequency > 0) {
                    frequency += loanFrequency;
                }
                if (loanedDays > 0) {
                    daysLoaned += loanedDays;
                }
                row.set("LOANFREQUENCY", frequency);
                row.set("DAYSLOANED", daysLoaned);
                loanFreqDO.updateRow(row);
                ResourcesUtil.getInstance().update(loanFreqDO);
            } else {
                loanFreqDO = ResourcesUtil.getInstance().constructDataObject();
                Row row = new Row("LoanFrequency");
                row.set("RESOURCEID", resourceId);
                row.set("LOANFREQUENCY", frequency);
                row.set("DAYSLOANED", (long) loanedDays);
                loanFreqDO.addRow(row);
                ResourcesUtil.getInstance().add(loanFreqDO);
            }
        }
    }

    /**
     * Closes the loan, sets status "Closed" and stamps returned_on with the current time, but only
     * when none of its loaned assets is still out. An empty loaned_assets array leaves closeLoan
     * true, so such a loan is closed too.
     */
    public void checkAndCloseLoan(Long loanId) throws Exception {
        Boolean closeLoan = true;
        String entityPath = "asset_loan";
        Entity e = Entity.getByName(entityPath);
        AssetLoanEntityHandler reqhandler = (AssetLoanEntityHandler) EntityLocator.getEntityHandler(e);
        AssetLoanBean bean = (AssetLoanBean)reqhandler.get(loanId);
        JSONArray loaned_assets = bean.getLoanedAssets();
        // Stops at the first entry whose is_returned is false or missing (optBoolean gives false),
        // because one unreturned asset is enough to keep the loan open. Null entries are skipped.
        for(int i=0;i<loaned_assets.length();i++){
            JSONObject loaned_asset = loaned_assets.optJSONObject(i);
            if(loaned_asset != null){
                Boolean is_returned = loaned_asset.optBoolean("is_returned");
                if(!is_returned){
                    closeLoan = false;
                    break;
                }
            }
        }

        if(closeLoan){
            JSONObject closeLoanJSON = new JSONObject();
            closeLoanJSON.put("status","Closed");
            closeLoanJSON.put("returned_on",System.currentTimeMillis());
            InputData data = new InputData(closeLoanJSON, e, loanId);
            APIRequest apirequest = APIRequest.getInstance(data, null,true,EntityOperation.UPDATE);
            Transaction txn = DataAccess.getTransactionManager().getTransaction();
            if(txn != null && txn.getStatus() == Status.STATUS_ACTIVE) {
                apirequest.beginNewTxn = false;
            }
            reqhandler.handleAPICall(apirequest);
        }
    }

    /**
     * Records that a notification was sent for a loan. It writes one LoanHistory row with
     * operation "Notification" and LoanHistoryDiff rows for the notification id, title, escalation
     * flag and each loan resource id, then, if escalated, marks the loan and those resources as
     * escalated.
     */
    public void updateNotificationHistory(String notificationName,Long loanId,JSONArray resIds,Boolean isEscalated,Long notificationId) throws Exception{
        DataObject assetLoanDO = ResourcesUtil.getInstance().constructDataObject();
        // Falls back to the system user when no user id is available, so OPERATIONOWNERID is
        // always filled with one of the two.
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if(userId == null) {
            userId = ServiceDeskUtil.getInstance().getSystemUser();
        }

        Row loanHistoryRow = new Row("LoanHistory");
        loanHistoryRow.set("LOANID",loanId);
        loanHistoryRow.set("OPERATION","Notification");
        loanHistoryRow.set("OPERATIONOWNERID",userId);
        loanHistoryRow.set("OPERATIONTIME", System.currentTimeMillis());
        assetLoanDO.addRow(loanHistoryRow);

        Row historyDetailRow = new Row("LoanHistoryDiff");
        // Every diff row copies HISTORYID from the history row, and all rows go into one
        // DataObject, so a single add call stores the history and its details together.
        historyDetailRow.set("HISTORYID",loanHistoryRow.get("HISTORYID"));
        historyDetailRow.set("COLUMNNAME","NOTIFICATIONID");
        historyDetailRow.set("CURRENT_VALUE",notificationId);
        assetLoanDO.addRow(historyDetailRow);

        historyDetailRow = new Row("LoanHistoryDiff");
        historyDetailRow.set("HISTORYID",loanHistoryRow.get("HISTORYID"));
        historyDetailRow.set("COLUMNNAME","NOTIFICATIONTITLE");
        historyDetailRow.set("CURRENT_VALUE",notificationName);
        assetLoanDO.addRow(historyDetailRow);

        historyDetailRow = new Row("LoanHistoryDiff");
        historyDetailRow.set("HISTORYID",loanHistoryRow.get("HISTORYID"));
        historyDetailRow.set("COLUMNNAME","ISESCALATED");
        historyDetailRow.set("CURRENT_VALUE",isEscalated);
        assetLoanDO.addRow(historyDetailRow);

        // One LOANRESOURCEID diff row is written per id, so three resource ids give three extra
        // rows under the same history entry.
        if(resIds != null && resIds.length() > 0) {
            for (int i = 0; i < resIds.length(); i++) {
                historyDetailRow = new Row("LoanHistoryDiff");
                historyDetailRow.set("HISTORYID", loanHistoryRow.get("HISTORYID"));
                historyDetailRow.set("COLUMNNAME", "LOANRESOURCEID");
                historyDetailRow.set("CURRENT_VALUE", resIds.optLong(i));
                assetLoanDO.addRow(historyDetailRow);
            }
        }
        ResourcesUtil.getInstance().add(assetLoanDO);

        // The escalation flag is written in two places: ISESCALATED on the Loan row, and
        // ISESCALATED on each listed LoanResources row when ids are given.
        if(isEscalated){
            UpdateQuery uQuery = new UpdateQueryImpl("Loan");
            uQuery.setCriteria(new Criteria(Column.getColumn("Loan", "LOANID"), loanId, 0));
            uQuery.setUpdateColumn("ISESCALATED", true);
            ResourcesUtil.getInstance().update(uQuery);

            if(resIds != null && resIds.length()>0) {
                Long[] assets = new Long[resIds.length()];
                for (int j = 0; j < resIds.length(); j++) {
                    assets[j] = resIds.optLong(j);
                }
                uQuery = new UpdateQueryImpl("LoanResources");
                uQuery.setCriteria(new Criteria(Column.getColumn("LoanResources", "LOANRESOURCEID"), assets, 8));
                uQuery.setUpdateColumn("ISESCALATED", isEscalated);
                ResourcesUtil.getInstance().update(uQuery);
            }
        }
    }

    /**
     * Lists asset_loan records that match search_cri. The criteria are stored into the caller's
     * list_info, so that object is changed by the call. The list result is returned as the GET
     * result JSON.
     */
    public JSONObject getAssetLoans(JSONObject search_cri, JSONObject list_info) throws  Exception
    {
        list_info.put("search_criteria", search_cri);
        APIRequest assets = SDPAPIUtil.invokeListAPICall("asset_loan", list_info, null, null, true, false);
        return assets.result.getResultJSON(EntityOperation.GET);
    }

    /**
     * Reads one loaned_asset record by id. The bulk notification paths use it to gather records
     * after an update.
     */
    private JSONObject getLoanedAssetJSON(Long loaned_asset) throws Exception {
        JSONObject assetJSON = SDPAPIUtil.getJSONObjectForEntity("loaned_asset", loaned_asset, EntityOperation.GET, null, null, true, null);
        return assetJSON;
    }

    /**
     * Same as getAssetLoans but for loaned_asset records, and it also writes search_cri into the
     * caller's list_info.
     */
    public JSONObject getLoanedAssets(JSONObject search_cri, JSONObject list_info) throws  Exception
    {
        list_info.put("search_criteria", search_cri);
        APIRequest assets = SDPAPIUtil.invokeListAPICall("loaned_asset", list_info, null, null, true, false);
        return assets.result.getResultJSON(EntityOperation.GET);
    }

    /**
     * Finds the loan record still open for an asset: a loaned_asset whose asset.id equals
     * resourceId and whose is_returned is false.
     */
    public JSONObject getLoanResourcesJSON(Long resourceId) throws Exception  {

        JSONObject loanedAssetJSON = null;
        JSONArray children = new JSONArray().put(new JSONObject().put("field", "is_returned").put("condition", "=").put("value",false).put("logical_operator","AND"));
        JSONObject search_criteria = new JSONObject().put("field","asset.id").put("condition","=").put("value",resourceId);
        search_criteria.put("children",children);
        JSONObject list_info = new JSONObject();
        list_info.put("search_criteria",search_criteria);
        JSONArray assets = SDPAPIUtil.getJSONArrayForEntity("loaned_asset", list_info, null, true, true);
        // Only an exact single match is returned. Zero matches, or more than one, give null, which
        // every caller treats as "not currently loaned".
        if(assets.length() == 1){
            loanedAssetJSON = assets.optJSONObject(0);
        }
        return loanedAssetJSON;
    }

    /**
     * Gives the id of the loan that the asset's open record belongs to, or null when there is no
     * single open record or it has no asset_loan key.
     */
    public Long getActiveLoanId(Long resourceId) throws Exception  {

        Long assetLoanId = null;
        JSONObject loanJSON = getLoanResourcesJSON(resourceId);
        if(loanJSON != null && loanJSON.has("asset_loan")){
            assetLoanId = loanJSON.optJSONObject("asset_loan").optLong("id");
        }
        return assetLoanId;
    }

    /**
     * True only for an asset that has no loan_start, loan_end, used_by_asset, user or department,
     * and whose state name is neither "Expired" nor "Disposed". A null id, or an asset that cannot
     * be read, gives false.
     */
    public Boolean isAssetLoanable(Long resourceId) throws Exception {

        Boolean isAssetLoanable = false;
        if(resourceId != null) {
            JSONObject assetJSON = SDPAPIUtil.getJSONObjectForEntity("asset", resourceId, EntityOperation.GET, null, null, true, null);
            if (assetJSON != null && assetJSON.optJSONObject("loan_start") == null && assetJSON.optJSONObject("loan_end") == null && assetJSON.optJSONObject("used_by_asset") == null && assetJSON.optJSONObject("user") == null && assetJSON.optJSONObject("department") == null) {
                ArrayList<String> states = new ArrayList<String>();
                states.add("Expired");
                states.add("Disposed");
                String resourceState = assetJSON.optJSONObject("state").optString("name");
                if (!states.contains(resourceState)) {
                    isAssetLoanable = true;
                }
            }
        }
        return isAssetLoanable;
    }

    /**
     * Applies an asset edit to its loans. For each resource it chooses between returning,
     * extending and starting a loan by comparing the new owner, start time and state with the open
     * loan record, then runs each kind as one batch. user, dept and site arrive as strings where
     * null, "" and "-1" all mean "not set".
     */
    public void handleLoanChange(Long[] resourceIds, Long stateId, String user, String dept, String site,Boolean isLeased,Long startTime,
                                  Long endTime, Long taskUserId, String comments,Long time,Boolean isNotifyUser) throws Exception {

        Long ownerDeptId = null;
        Long ownerUserId = null;
        Long siteId = null;

        if (dept != null && !dept.equals("-1") && !dept.equals("")) {
            ownerDeptId = new Long(dept);
        }
        if (user != null && !user.equals("-1") && !user.equals("")) {
            ownerUserId = new Long(user);
        }
        if (site != null && !site.equals("-1") && !site.equals("")) {
            siteId = new Long(site);
        }
        JSONArray createLoanAssets = new JSONArray();
        JSONArray returnLoanAssets = new JSONArray();
        JSONArray extendAssets = new JSONArray();

        // Each resource gets its own flags, and the open loan record is fetched again for each
        // one.
        for (int i = 0; i < resourceIds.length; i++) {
            Long resourceId = resourceIds[i];
            Boolean isExtended = false;
            Boolean createNewLoan = false;
            Boolean isReturnAsset = false;
            Long loanId = null;
            JSONObject loanJSON = getLoanResourcesJSON(resourceId);
            if (loanJSON != null) {
                Date startTime1 = new Date(loanJSON.optJSONObject("start_time").optLong("value"));
                Date startTime2 = new Date(startTime);
                Date endTime1 = new Date(loanJSON.optJSONObject("end_time").optLong("value"));
                Date endTime2 = new Date(endTime);
                Long prevState = loanJSON.optJSONObject("asset").optJSONObject("state").optLong("id");
                JSONObject assetLoanJSON = loanJSON.optJSONObject("asset_loan");
                Long oldUserId = assetLoanJSON.optJSONObject("loaned_to").optLong("id");
                Long oldDeptId = assetLoanJSON.has("department") && assetLoanJSON.optJSONObject("department") != null ? assetLoanJSON.optJSONObject("department").optLong("id") : null;
                loanId = assetLoanJSON.optLong("id");
                // A time is treated as unchanged only when printDiff returns 0 for the stored and
                // the new value.
                int startTimeDiff = AssetUtil.getInstance().printDiff(startTime1, startTime2, null, null);
                int endTimeDiff = AssetUtil.getInstance().printDiff(endTime1, endTime2, null, null);

                //owner, start time or state changed: return the asset and, if the new state has ownership, start a new loan
                if ((ownerUserId != null && !ownerUserId.equals(oldUserId)) || (ownerDeptId != null && !ownerDeptId.equals(oldDeptId)) || startTimeDiff != 0 || !prevState.equals(stateId)) {
                    if (loanId != null) {
                        isReturnAsset = true;
                    }
                    // After a return, a new loan is started only if the target state has ownership
                    // enabled.
                    if(ResourceStateInfoUtil.getInstance().isOwnershipEnabled(stateId)) {
                        createNewLoan = true;
                    }
                }
                else{
                    // With owner, start time and state all unchanged, only a different end time
                    // leads to an extension.
                    if (endTimeDiff != 0) {
                        isExtended = true;
                    }
                }
            }
            else{
                // An asset with no open loan record is always marked for a new loan.
                createNewLoan = true;
            }

            //use separate functions to handle return, extend, create assets
            if (isReturnAsset) {
                returnLoanAssets.put(resourceId);
            }
            else if (isExtended && loanId != null) {
               extendAssets.put(resourceId);
            }


            if (createNewLoan) {
                createLoanAssets.put(resourceId);
            }
        }

        // The batches run in this order: extend first, then return, then create.
        if(extendAssets.length() > 0){
            extendAssetsLoan(extendAssets,endTime,comments);
        }

        if(returnLoanAssets.length() > 0){
            // Returned assets go to stateId unless it is null or has ownership enabled, in which
            // case they go to "In Store". For example, moving an asset to an ownership-enabled
            // state returns its old loan into "In Store" before the new loan puts it in stateId.
            Long resState = stateId;
            if(resState == null || ResourceStateInfoUtil.getInstance().isOwnershipEnabled(resState)){
                resState = CommonAssetUtil.getInstance().getAssetStateId("In Store");
            }
            returnLoanedAssets(returnLoanAssets, resState, endTime, taskUserId, comments);
        }

        // addLoan runs only when every resource in the call was marked for a new loan, and then
        // all of them share one new loan. If even one resource was only extended or left
        // unchanged, no loan is created in this call.
        if(resourceIds.length == createLoanAssets.length()){
            addLoan(createLoanAssets, stateId, startTime,endTime,ownerUserId,siteId,comments);
        }
    }


    /**
     * Lists assets for a picker, returning only their id and name. It always excludes Expired and
     * Disposed states, assets used by another asset and types other than "Asset", and adds filters
     * for site, an ignored id, a name search, already-selected ids and loan status.
     */
    public JSONArray getLoanableAssetListToSelect(Object[] siteId, Long ignoreAssetId, Integer noOfAssetsToFetch, int pagesToSkip, String searchText,String selectedElementIds,Boolean isLoanable) throws Exception{
        JSONObject search_criteria = new JSONObject();
        search_criteria.put("field","state.name");
        search_criteria.put("condition","!=");
        search_criteria.put("values",new JSONArray().put("Expired").put("Disposed"));

        JSONArray children_criteria = new JSONArray();
        children_criteria.put(new JSONObject().put("field","used_by_asset").put("condition","=").put("value",JSONObject.NULL).put("logical_operator","AND"));
        children_criteria.put(new JSONObject().put("field","type.name").put("condition","=").put("value","Asset").put("logical_operator","AND"));
        // The site ids are matched as a set, and an empty array adds no site filter.
        if(siteId != null && siteId.length > 0) {
            children_criteria.put(new JSONObject().put("field", "site.id").put("condition", "contains").put("values", siteId).put("logical_operator", "AND"));
        }
        if(ignoreAssetId != null) {
            children_criteria.put(new JSONObject().put("field","id").put("condition","!=").put("value",ignoreAssetId).put("logical_operator","AND"));
        }
        if(searchText != null && !"".equals(searchText.trim())) {
            children_criteria.put(new JSONObject().put("field","name").put("condition","like").put("value",searchText).put("logical_operator","AND"));
        }
        if(selectedElementIds!=null && !"".equals(selectedElementIds)) {
            // selectedElementIds is a comma-separated list of ids that are split and excluded, so
            // items already chosen are not offered again.
            children_criteria.put(new JSONObject().put("field", "id").put("condition", "is not").put("values", selectedElementIds.split(",")).put("logical_operator", "AND"));
        }
        // Loanable means no user, no department and no loan_end. Otherwise the list shows assets
        // that do have a user and a loan_end, which matches the assets currently out on loan.
        if(isLoanable) {
            children_criteria.put(new JSONObject().put("field","user").put("condition","=").put("value",JSONObject.NULL).put("logical_operator","AND"));
            children_criteria.put(new JSONObject().put("field","department").put("condition","=").put("value",JSONObject.NULL).put("logical_operator","AND"));
            children_criteria.put(new JSONObject().put("field","loan_end").put("condition","=").put("value",JSONObject.NULL).put("logical_operator","AND"));
        }
        else
        {
            children_criteria.put(new JSONObject().put("field","user").put("condition","!=").put("value",JSONObject.NULL).put("logical_operator","AND"));
            children_criteria.put(new JSONObject().put("field","loan_end").put("condition","!=").put("value",JSONObject.NULL).put("logical_operator","AND"));
        }
        search_criteria.put("children",children_criteria);
        JSONArray fieldsReq  = new JSONArray();
        fieldsReq.put("id");
        fieldsReq.put("name");
        JSONObject list_info = new JSONObject().put("row_count", noOfAssetsToFetch);
        // start_index is 1-based. With 20 rows and pagesToSkip 2 it becomes 20*2+1 = 41, and with
        // pagesToSkip 0 it is left out so the list starts at the beginning.
        if(pagesToSkip > 0){
            list_info.put("start_index", noOfAssetsToFetch * pagesToSkip + 1);
        }
        list_info.put("search_criteria",search_criteria);
        list_info.put("fields_required",fieldsReq);
        JSONArray assets = SDPAPIUtil.getJSONArrayForEntity("asset", list_info, null, true, true);
        return assets;
    }

    /**
     * Moves the loan's extended_to to the earliest end time among its unreturned assets, so the
     * loan's end follows whichever asset is due back first.
     */
    public void checkAndExtendLoan(Long loanId) throws Exception {
        String entityPath = "asset_loan";
        Entity e = Entity.getByName(entityPath);
        AssetLoanEntityHandler reqhandler = (AssetLoanEntityHandler) EntityLocator.getEntityHandler(e);
        AssetLoanBean bean = (AssetLoanBean)reqhandler.get(loanId);
        JSONObject extendToJSON = bean.getExtendedTo();
        Long endTime = extendToJSON.optLong("value");
        Long minLoanEnd = 0L;
        JSONArray loaned_assets = bean.getLoanedAssets();
        // 0 marks "no end time seen yet". Example: unreturned assets ending at 100, 50 and 80 give
        // minLoanEnd 50, while returned assets are not counted.
        for(int i=0;i<loaned_assets.length();i++){
            JSONObject loaned_asset = loaned_assets.optJSONObject(i);
            if(loaned_asset != null){
                Boolean is_returned = loaned_asset.optBoolean("is_returned");
                if(!is_returned) {
                    Long asset_loan_end = loaned_asset.optJSONObject("end_time").optLong("value");
                    if (minLoanEnd == 0 || minLoanEnd > asset_loan_end) {
                        minLoanEnd = asset_loan_end;
                    }
                }
            }
        }

        // The update is made only when an unreturned asset exists and the minimum differs from the
        // stored extended_to. Suppressing notifications and child updates keeps the change on the
        // loan record itself.
        if(minLoanEnd != 0 && !minLoanEnd.equals(endTime)){
            JSONObject loanJSON = new JSONObject();
            loanJSON.put("extended_to",new JSONObject().put("value", minLoanEnd));
            loanJSON.put("is_escalated",false);
            InputData data = new InputData(loanJSON, e, loanId);
            APIRequest apirequest = APIRequest.getInstance(data, null,false,EntityOperation.UPDATE);
            apirequest.setTransientValue("skipNotification",true);
            apirequest.setTransientValue("skipChildUpdate",true);
            apirequest.setTransientValue("subRequest","extend");
            Transaction txn = DataAccess.getTransactionManager().getTransaction();
            if(txn != null && txn.getStatus() == Status.STATUS_ACTIVE) {
                apirequest.beginNewTxn = false;
            }
            reqhandler.handleAPICall(apirequest);
        }
    }

    /**
     * Fills in a missing epoch "value" for each listed date field from its "display_value", read
     * as yyyy-MM-dd. start_time and created_on are set to the start of that day, and every other
     * field to the end of the day. The bean's nested objects are changed in place.
     */
    public void updateDateTime(JSONObject bean,JSONArray dateColumns) throws Exception {
        ArrayList<String> starttimes =  new ArrayList<String>();
        starttimes.add("start_time");
        starttimes.add("created_on");
        String dateFormat = "yyyy-MM-dd";
        for(int i=0;i<dateColumns.length();i++){
            String fieldName = dateColumns.optString(i);
            JSONObject dateTimeObj = bean.optJSONObject(fieldName);
            // A field that is absent or not a JSON object is skipped.
            if(dateTimeObj != JSONObject.NULL && dateTimeObj != null){
                Long time = dateTimeObj.optLong("value");
                // optLong gives 0 when "value" is missing or not numeric, so only such fields are
                // rebuilt, and a value already present is kept.
                if(time  == 0) {
                    String display_value = dateTimeObj.optString("display_value");
                    if (display_value != null) {
                        Long value = constructDateTime(display_value, dateFormat, !starttimes.contains(fieldName));
                        dateTimeObj.put("value", value);
                    }
                }
            }
        }
    }

    /**
     * Parses dateStr with dateformat, then moves the time within the day to 23:59:59 when
     * isEndOfTheDay is true, or to 00:00:00 otherwise, using the JVM's default time zone.
     * Milliseconds are not reset, so they keep whatever the parse produced.
     */
    public Long constructDateTime(String dateStr, String dateformat,Boolean isEndOfTheDay) {
        Long datetime = new Long(DateTime.dateInLong(dateStr, dateformat));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(datetime);
        if (isEndOfTheDay) {
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
        } else {
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
        }
        datetime = calendar.getTimeInMillis();
        return datetime;
    }
}
