package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers that turn purchase order history rows into display text and map between requester names
 * and user IDs.
 */
public class POUtil {

   // Builds the HTML description of the POHistoryDiff rows belonging to the given history entry.
   public String getHistoryInfo(DataObject dObj, Long historyID, String changedBy, String operationTime,
           String comments, HttpServletRequest req) throws Exception {
      Iterator historyRows;
      SDResourceBundle bnd = new SDResourceBundle(req);
      String history = "";
      // Only diffs of the given history entry are read, so the same DataObject can hold diffs for
      // several entries.
      Criteria c = new Criteria(Column.getColumn("POHistoryDiff", "HISTORYID"),historyID, 0); 
      historyRows = dObj.getRows("POHistoryDiff",c);
      // The timestamp heading is added whenever the DataObject has the POHistoryDiff table, even
      // if no row matches this history ID.
      if(dObj.containsTable("POHistoryDiff")){
          history = history+"<strong> "+operationTime+" : </strong><BR>";
      }
      String changed_from=bnd.getString("sdp.purchase.history.changedfrom");
      String unassigned=bnd.getString("sdp.inventory.assetListViewAction.unAssignedFilter");
      String to=bnd.getString("sdp.purchase.history.to");
      String by=bnd.getString("sdp.purchase.history.by");
      // The editor's name is encoded once here and appended as is by every branch.
      changedBy =  XSSEncoder.getInstance().encodeHTML(changedBy);
      
      String styleStart = "<font color='#00AA00'>";
      String styleEnd = "</font>";
      while(historyRows.hasNext()){
      Row r = (Row)historyRows.next();
      String colName = (String)r.get("COLUMNNAME");
      // Both values are HTML-encoded once, as they are read, so most branches below append them
      // without encoding again. A null value stays null, and each branch decides what to show for
      // it.
      String prevValue = (r.get("PREV_VALUE")==null)? null : XSSEncoder.getInstance().encodeHTML((String)r.get("PREV_VALUE"));
      String currValue = (r.get("CURRENT_VALUE")==null)? null : XSSEncoder.getInstance().encodeHTML((String)r.get("CURRENT_VALUE"));
      String operation=(String)r.get("OPERATION");
       if("PURCHASEORDERID".equals(colName)){
              history = history+styleStart + bnd.getString("sdp.purchase.newpo.newpostatusmsg") + styleEnd + " " +bnd.getString("sdp.purchase.history.createdby")+" "+changedBy;

          }
          else if("APPROVALREMINDER".equals(colName)){
              // styleEnd is passed into the message so that the resource text decides where the
              // highlighted part closes.
              history = history+styleStart + bnd.getString("sdp.po.approval.reminder.history", new Object[]{styleEnd,currValue});
          }
          else if("GLCODE".equals(colName)){
              history = history +styleStart + bnd.getString("sdp.admin.addnew.glcodelabel") + styleEnd + " " + changed_from + " ";
              if(prevValue==null)
              prevValue=unassigned;
              history = history + "'"+XSSEncoder.getInstance().encodeHTML(prevValue)+"' " + to + " ";
              if(currValue==null)
              currValue=unassigned;
              history = history + "'"+XSSEncoder.getInstance().encodeHTML(currValue)+"' "+by+" "+changedBy;

          }
          else if("PRCANCELED".equals(colName)){
              // A cancellation is shown only when the value goes from null to set.
              if(prevValue == null && currValue != null)
          history = history + styleStart + bnd.getString("sdp.purchase.request.number") + styleEnd + " "+ currValue+" "+bnd.getString("sdp.purchase.requests.history.canceledby")+" "+changedBy;
          }
          else if("REQUESTID".equals(colName)){
              // Association is shown when a request number appears, and detachment when it
              // disappears. A change between two numbers adds nothing.
              if(prevValue == null && currValue != null)
          history = history + styleStart + bnd.getString("sdp.purchase.request.number") + styleEnd + " "+ currValue+" "+bnd.getString("sdp.purchase.requests.history.associatedby")+" "+changedBy;
              else if(prevValue != null && currValue == null)
          history = history + styleStart + bnd.getString("sdp.purchase.request.number") + styleEnd + " "+prevValue+" "+bnd.getString("sdp.purchase.requests.history.detachedby")+" "+changedBy;
          }
          else if("COSTCENTER".equals(colName)){
              history = history + styleStart + bnd.getString("sdp.admin.addnew.costcenterlabel") + styleEnd + " " +changed_from +" ";
             if(prevValue==null)
              prevValue=unassigned;
              history = history + "'"+XSSEncoder.getInstance().encodeHTML(prevValue)+"' "+to+" ";
             if(currValue==null)
              currValue=unassigned;
              history = history + "'"+XSSEncoder.getInstance().encodeHTML(currValue)+"' "+by+" "+changedBy;

          }
          else if("APPROVERID".equals(colName)){
              // Only an approver being added or removed is described. A row where both values are
              // set, or both are null, adds nothing but the trailing line break.
              if(prevValue == null && currValue != null)
                history = history + styleStart + bnd.getString("sdp.purchase.history.poapprover") + styleEnd + " '"+ getEncodedRequesterName(Long.valueOf(currValue)) +"' "+bnd.getString("sdp.purchase.history.addedby")+" "+changedBy;
              else if(prevValue != null && currValue == null)
                history = history + styleStart + bnd.getString("sdp.purchase.history.poapprover") + styleEnd + " '"+ getEncodedRequesterName(Long.valueOf(prevValue)) +"' "+bnd.getString("sdp.purchase.history.removedby")+" "+changedBy;
          }
          else if("POCUSTOMID".equals(colName)){
              history = history + styleStart + bnd.getString("sdp.purchase.history.custpoid")+ styleEnd + " " + changed_from + " '" + prevValue + "' " + to + " '" + currValue + "' " + by + " " + changedBy;
          }
          else if("PONAME".equals(colName)){
              history = history + styleStart + bnd.getString("sdp.purchase.listViewI.poName")+ styleEnd + " " + changed_from + " '" + prevValue + "' " + to + " '" + currValue + "' " + by + " " + changedBy;
          }
          else if("DATEREQUIRED".equals(colName)){
              // A side that is null is shown as "-".
              String preDate = "-";
              String currDate = "-";
              if(prevValue != null)
                preDate = new SimpleDateFormat("dd-MMM-yyyy").format(new Date(Long.valueOf(prevValue)));
              if(currValue != null)
                currDate = new SimpleDateFormat("dd-MMM-yyyy").format(new Date(Long.valueOf(currValue)));
              history = history + styleStart + bnd.getString("sdp.purchase.addNew.Pview.receivedBy") + styleEnd + " " + changed_from + " '" + preDate + "' " + to + " '" + currDate + "' " + by + " " + changedBy + " " +bnd.getString("sdp.purchase.history.on")+" " + operationTime + "";
          }
          else if("DATEORDERED".equals(colName)){
              String preDate = "-";
              String currDate = "-";
              if(prevValue != null)
                preDate = new SimpleDateFormat("dd-MMM-yyyy").format(new Date(Long.valueOf(prevValue)));
              if(currValue != null)
                currDate = new SimpleDateFormat("dd-MMM-yyyy").format(new Date(Long.valueOf(currValue)));
              history = history + styleStart +bnd.getString("sdp.purchase.common.po")+" "+  bnd.getString("sdp.purchase.addNew.Pview.CDate") + styleEnd + " " + changed_from + " '" + preDate + "' " + to + " '" + currDate + "' " + by + " " + changedBy + " "+bnd.getString("sdp.purchase.history.on")+" " + operationTime + "<br>";
          }
          else if("SHIPTO".equals(colName)){
              history = history + styleStart + bnd.getString("sdp.admin.purchasedefault.shippingaddress")+ styleEnd + " " + changed_from + " '" + prevValue + "' " + to + " '" + currValue + "' " + by + " " + changedBy;
          }
          else if("BILLTO".equals(colName)){
              history = history + styleStart + bnd.getString("sdp.admin.purchasedefault.billingaddress")+ styleEnd + " " + changed_from + " '" + prevValue + "' " + to + " '" + currValue + "' " + by + " " + changedBy;
          }
          else if("REMARKS".equals(colName)){
              if(prevValue == null)
                prevValue = "-";
              history = history + styleStart + bnd.getString("sdp.purchase.addNew.Pview.remark") + styleEnd + " " + changed_from + " '" + prevValue + "' " + to + " '" + currValue + "' " + by + " " + changedBy;
          }
          else if("TERMS".equals(colName)){
              if(prevValue == null)
                prevValue = "-";
              history = history + styleStart + bnd.getString("sdp.purchase.addNew.Pview.terms") + styleEnd + " " + changed_from + " '" + prevValue + "' " + to + " '" + currValue + "' " + by + " " + changedBy;
          }
          else if("STATUSID".equals(colName)){
             // Approved and Rejected get the short form "PO <status> by". Any other status is
             // shown as a change from the previous value to the current one.
             if(currValue.equals("Approved") || currValue.equals("Rejected")){
                 history = history + styleStart + bnd.getString("sdp.purchase.common.po") + styleEnd + " " + currValue +" "+ by+" "+changedBy;
             }else{
                 history = history + styleStart + bnd.getString("sdp.reportcols.mod4.postatus") + styleEnd + " " + changed_from + " '" + prevValue + "' " + to + " '" + currValue +"' "+by + " "+ changedBy;
             }
            if(comments != null && comments.trim().length() > 0 && !comments.equals("NULL")){
               // Comments are encoded first, and then only the encoded line-break tag is turned
               // back into a real "<br>". A line break is the one piece of markup the text can
               // carry.
               comments = XSSEncoder.getInstance().encodeHTML(comments);
               comments = comments.replaceAll("&lt;br&gt;", "<br>");
               history = history+ " "+bnd.getString("sdp.common.comments")+" :[ "+comments+" ]";
           }
            // The note for the "zia" operation is never added in the asset build.
            if(ServiceDeskUtil.getInstance().isAssetBuild() == false && "zia".equals(operation)){
                   history = history+" <br>"+bnd.getString("approvalemail.action.byemail")+"&nbsp;"+":"+"&nbsp;"+bnd.getString("admin.zia");
            }
          }
          else if("COMMENTS".equals(colName)){
              // A comment change is shown only when both the old and the new value contain
              // "pendingapproval", and it is then shown as an approval. Every other comment change
              // adds just the line break.
              if(prevValue.contains(("pendingapproval")) && currValue.contains(("pendingapproval"))){
              history = history + styleStart + bnd.getString("sdp.purchase.common.po") + styleEnd + " Approved " + by + " " + changedBy;
              if(comments != null && comments.trim().length() > 0 && !comments.equals("NULL")){
                  comments = XSSEncoder.getInstance().encodeHTML(comments);
                  comments = comments.replaceAll("&lt;br&gt;", "<br>");
                  history = history + " "+bnd.getString("sdp.common.comments")+" :[ " + comments +" ]";
              }
            }
          }else if ((!ServiceDeskUtil.getInstance().isAssetBuild()) && ("APPROVAL_VERIFIED".equals(operation))) {
                  // The "verified by" heading is written at most once per history string. The
                  // check searches all the text built so far for the localized label, so an
                  // earlier row that already produced that label also suppresses it.
                  if(!(history.contains(bnd.getString("zia.approval.verifiedby")))){
                   history = history+bnd.getString("zia.approval.verifiedby")+" "+bnd.getString("sdp.common.by")+" : "+"<b>"+changedBy+"</b>"+"<br>";
                  }
                   if("APPROVAL_MAIL_CONTENT".equals(colName)){
                   history = history+bnd.getString("zia.approval.mailcontent")+"&nbsp;"+":"+"&nbsp;"+"<b>"+currValue+"</b>";
                   }else if("ZIA_PREDICTED_AS".equalsIgnoreCase(colName)){
                   history = history+bnd.getString("zia.approval.predictedas")+"&nbsp;"+":"+"&nbsp;"+"<b>"+currValue+"</b>";
                   }else if("USER_VERIFIED_AS".equalsIgnoreCase(colName)){

                   history = history+bnd.getString("zia.approval.verifiedas")+"&nbsp;"+":"+"&nbsp;"+"<b>"+currValue+"</b>";
                }
         }
          else if("REQUESTERID".equals(colName)){
              history = history + styleStart + bnd.getString("sdp.purchase.history.porequester") + styleEnd + " " + changed_from + " ";
              // Requester columns hold user IDs. Each ID is resolved to a name that comes back
              // already encoded, and a null ID shows the localized unassigned label.
              if(prevValue!=null)
              prevValue = getEncodedRequesterName(Long.valueOf(prevValue));
              else
              prevValue = unassigned;
              history = history + "'"+prevValue+"' " +to+" ";
              if(currValue!=null)
              currValue = getEncodedRequesterName(Long.valueOf(currValue));
              else
              currValue = unassigned;
              history = history + "'"+currValue+"' "+by+" "+changedBy;
          }
          else if("SIGNAUTHORITY".equals(colName)){
              if(prevValue == null)
                prevValue = "-";
              history = history + styleStart + bnd.getString("sdp.purchase.addNew.Pview.signAuth") + styleEnd + " " + changed_from + " '" + prevValue + "' " + to + " '" + currValue + "' " + by + " "+ changedBy;
          }
          else if("PURCHASEORDERITEMID".equals(colName)){
              // This follows the same add-or-remove rule as approvers, keyed on the item value.
              if(prevValue == null && currValue != null)
          history = history + styleStart + bnd.getString("sdp.common.item") + " " + styleEnd + "'"+ currValue+"' "+bnd.getString("sdp.purchase.history.addedby")+" "+changedBy;
              else if(prevValue != null && currValue == null)
          history = history + styleStart + bnd.getString("sdp.common.item") + " " + styleEnd + "'"+ prevValue+"' "+bnd.getString("sdp.purchase.history.removedby")+" "+changedBy;
          }
          else if("SERIALNO".equals(colName)){
              String relativeCol = (String)r.get("RELATIVECOLUMN");
              String relativeColVal = (String)r.get("RELATIVECOLUMN_VALUE");
              // Item-level rows are written only when RELATIVECOLUMN is set. RELATIVECOLUMN_VALUE
              // names the item and is read without encoding, so it is encoded here.
              if(relativeCol!=null)
                  history = history + styleStart + bnd.getString("ae.cmdb.source.serialNo") + " " + bnd.getString("sdp.common.for")+" " + styleEnd + "'"+XSSEncoder.getInstance().encodeHTML(relativeColVal)+"' " + bnd.getString("sdp.purchase.history.changedfrom") + " '" + prevValue + "' "+to+" '"+currValue+"' "+by+" "+changedBy;
          }
          else if("DESCRIPTION".equals(colName)){
              String relativeCol = (String)r.get("RELATIVECOLUMN");
              String relativeColVal = (String)r.get("RELATIVECOLUMN_VALUE");
              if(prevValue == null)
              prevValue = "-";
              if(currValue == null)
              currValue = "-";
              // Item descriptions turn encoded line breaks back into real "<br>" tags, the same
              // way comments are shown.
              if(relativeCol!=null)
            history = history + styleStart + bnd.getString("ae.po.commom.itemdescription") + " " + bnd.getString("sdp.common.for")+" " + styleEnd + "'"+XSSEncoder.getInstance().encodeHTML(relativeColVal)+"' " + bnd.getString("sdp.purchase.history.changedfrom") + " '" + prevValue.replaceAll("&lt;br&gt;", "<br>") + "' "+to+" '"+currValue.replaceAll("&lt;br&gt;","<br>")+"' "+by+" "+changedBy;
          }
          else if("PARTNO".equals(colName)){
              String relativeCol = (String)r.get("RELATIVECOLUMN");
              String relativeColVal = (String)r.get("RELATIVECOLUMN_VALUE");
              if(prevValue == null)
                  prevValue = "-";
              if(currValue == null)
                  currValue = "-";
              if(relativeCol!=null)
                  history = history + styleStart + bnd.getString("ae.po.commom.itempartno") + " " + bnd.getString("sdp.common.for") + " " + styleEnd + "'"+XSSEncoder.getInstance().encodeHTML(relativeColVal)+"' " + bnd.getString("sdp.purchase.history.changedfrom") + " '" + prevValue + "' "+to+" '"+currValue+"' "+by+" "+changedBy;
          }
          else if("QUANTITYORDERED".equals(colName)){
              String relativeCol = (String)r.get("RELATIVECOLUMN");
              String relativeColVal = (String)r.get("RELATIVECOLUMN_VALUE");
              // Strips a trailing decimal point followed only by zeros. "5.0" and "5.00" become
              // "5", and "5." becomes "5", but "5.50" stays unchanged.
              currValue = currValue.replaceAll("\\.0*$", "");
              prevValue = prevValue.replaceAll("\\.0*$", "");
              if(relativeCol!=null)
                  history = history + styleStart + bnd.getString("sdp.common.item") + " " + styleEnd + "'"+XSSEncoder.getInstance().encodeHTML(relativeColVal)+"' " + bnd.getString("sdp.purchase.history.quanchangedfrom")+" " + prevValue + " "+to+" "+currValue+" "+by+" "+changedBy;
          }
          else if("PRICE".equals(colName)){
              String relativeCol = (String)r.get("RELATIVECOLUMN");
              String relativeColVal = (String)r.get("RELATIVECOLUMN_VALUE");
              if(relativeCol!=null)
                  history = history + styleStart + bnd.getString("sdp.purchase.addNew.item.itemCost") + " " + bnd.getString("sdp.common.for") + " " + styleEnd + "'"+XSSEncoder.getInstance().encodeHTML(relativeColVal)+"' " + bnd.getString("sdp.purchase.history.changedfrom") + " " + prevValue + " "+to+" "+currValue+" "+by+" "+changedBy;
          }
          else if("TAXRATE".equals(colName)){
              String relativeCol = (String)r.get("RELATIVECOLUMN");
              String relativeColVal = (String)r.get("RELATIVECOLUMN_VALUE");
              if(relativeCol!=null)
                  history = history + styleStart + bnd.getString("sdp.purchase.history.item.taxRate") + " " + bnd.getString("sdp.common.for") + " " + styleEnd + "'"+XSSEncoder.getInstance().encodeHTML(relativeColVal)+"' " + bnd.getString("sdp.purchase.history.changedfrom") + " " + prevValue + " "+to+" "+currValue+" "+by+" "+changedBy;
          }
          else if("QUANTITYRECEIVED".equals(colName)){
              String relativeCol = (String)r.get("RELATIVECOLUMN");
              String relativeColVal = (String)r.get("RELATIVECOLUMN_VALUE");
              currValue = currValue.replaceAll("\\.0*$", "");
              prevValue = prevValue.replaceAll("\\.0*$", "");
              // Unlike the other item branches, this one does not check RELATIVECOLUMN. The
              // previous value is shown as the total that the received quantity is counted out of.
              history = history + styleStart + bnd.getString("sdp.common.item") + " " + styleEnd + "'"+XSSEncoder.getInstance().encodeHTML(relativeColVal) + "' "+bnd.getString("sdp.purchase.history.received")+" "+currValue + " "+bnd.getString("sdp.purchase.history.of")+" "+ prevValue+" "+by+" "+changedBy;
          }
          else if("PRICEADJUST".equals(colName)){
              history = history + styleStart + bnd.getString("sdp.purchase.addNew.Pview.priceAdj") + styleEnd + " " + changed_from + " '" + prevValue + "' "+to+" '"+currValue+"' "+by+" "+changedBy;
          }
          else if("TOTALPRICE".equals(colName)){
              history = history + styleStart + bnd.getString("sdp.common.totalcost") + styleEnd + " " + changed_from + " '" + prevValue + "' "+to+" '"+currValue+"' "+by+" "+changedBy;
          }
          else if("SHIPPINGPRICE".equals(colName)){
              history = history + styleStart + bnd.getString("sdp.purchase.addNew.Pview.ship") + styleEnd + " " + changed_from + " '" + prevValue + "' "+to+" '"+currValue+"' "+by+" "+changedBy;
          }
          else if("SALESTAXPERCENT".equals(colName)){
              history = history + styleStart + bnd.getString("sdp.purchase.addNew.Pview.salesTax") + styleEnd + " " + changed_from + " '" + prevValue + "' " + to + " '" + currValue + "' " + by + " " + changedBy;
          }
          else if("ADDITIONALTAXPERCENT".equals(colName)){
              history = history + styleStart + bnd.getString("sdp.purchase.newpo.additionaqltax") + styleEnd + " " + changed_from + " '" + prevValue + "' " + to + " '" + currValue + "' " + by + " " + changedBy;
          }
          else if("EXCHANGERATE".equals(colName)){
              history = history + styleStart + bnd.getString("ae.exchangeRate") + styleEnd + " " + changed_from + " '" + prevValue + "' " + to + " '" + currValue + "' " + by + " " + changedBy;
          }
          else if("WOID".equals(colName)){
              // Only the six listed work-order operations produce text. Any other operation on
              // WOID adds just the line break.
              if("ASSOCIATE_WO".equals(operation)){
              history = history + bnd.getString("sdp.purchase.history.associated.frompo.text",new Object[]{currValue}) + " " + by + " " + changedBy;
              }else if("DETACH_WO".equals(operation)){
               history = history + bnd.getString("sdp.purchase.history.detached.frompo.text",new Object[]{currValue}) + " " + by + " " + changedBy;
              }else if("ASSOCIATED_TO_WO".equals(operation)){
               history = history + bnd.getString("sdp.purchase.history.associated.fromreq.text") + " " + currValue + " " + by + " " + changedBy;
              }else if("DETACHED_FROM_WO".equals(operation)){
               history = history + bnd.getString("sdp.purchase.history.detached.fromreq.text") + " " + currValue + " " + by + " " + changedBy;
              }else if("DELETE_WO".equals(operation)){
               history = history + bnd.getString("sdp.purchase.history.delete.fromreq.text",new Object[]{currValue}) + " " + by + " " + changedBy;
              }else if("RESTORE_WO".equals(operation)){
               history = history + bnd.getString("sdp.purchase.history.restore.fromreq.text",new Object[]{currValue}) + " " + by + " " + changedBy;
              }
          }
          // Every diff row ends with one line break, even when no branch matched, so the output
          // has one line per row of this history entry.
          history = history + "<br>";
      
      }
   return history;
   }
    /**
     * Maps a first name to its AaaUser USER_ID. getRequesterName does the reverse lookup.
     */
    public Long getRequesterID(String requester) throws Exception{
        return (Long)DBUtilities.getInstance().getResultObject("AaaUser",new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),requester,0),"USER_ID");
    }
    public String getRequesterName(Long requesterID) throws Exception{
        String reqName = (String)DBUtilities.getInstance().getResultObject("AaaUser",new Criteria(Column.getColumn("AaaUser","USER_ID"),requesterID,0),"FIRST_NAME");
        return reqName;
    }
    /**
     * Returns null when no name is found for the ID. Otherwise it returns the name HTML-encoded
     * for the history text.
     */
    private String getEncodedRequesterName(Long requesterID) throws Exception{
        String reqName = getRequesterName(requesterID);
        return (reqName == null) ? null : XSSEncoder.getInstance().encodeHTML(reqName);
    }

}
