/*
 * A background thread that decides whether the agent upgrade message is shown, by setting the
 * shared static AssetUtil.showAgentUpgradeMsg. It reads the AGENT / "UPGRADE NOTIFICATION" entry
 * in GlobalConfig. When that value is "true", it turns the message on and rebuilds the
 * ShowAgentUpgrade user table from all SDAdmin users. It then writes the value back as "false", so
 * later runs take the other branch. On those later runs the message stays on only while
 * ShowAgentUpgrade still holds at least one user. Exceptions are logged and swallowed.
 */
package com.adventnet.servicedesk.contract.internal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Package-private Thread, so the work runs off the caller's thread once start() is called.
 */
class ShowAgentUpgradeMsg extends Thread 
{

	Logger logger = Logger.getLogger(ShowAgentUpgradeMsg.class.getName());
	
	  public void run()
      {
          logger.log(Level.INFO,"Going to set the details to show agent upgrade in client.");
          try
          {
        	  Criteria agentUpgradeCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "AGENT", 0, false);
        	  agentUpgradeCriteria = agentUpgradeCriteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "UPGRADE NOTIFICATION", 0, false));
        	  DataObject agentUpgradeDO = DataAccessUtil.getInstance().get("GlobalConfig", agentUpgradeCriteria);
        	  String isNotify = null;
        	  // The flag is reset before the lookup, so it ends false when there is no config row
        	  // and no listed users.
        	  AssetUtil.showAgentUpgradeMsg = false;
        	  // When the table or row is missing, isNotify stays null and control goes to the else
        	  // branch.
        	  if(agentUpgradeDO != null && agentUpgradeDO.containsTable("GlobalConfig")) {
        		  isNotify = (String) agentUpgradeDO.getFirstValue("GlobalConfig", "PARAMVALUE");
        	  }
        	  // The check is case-insensitive, so "TRUE" also turns the notification on. The null
        	  // check is redundant, because equalsIgnoreCase already returns false for null.
        	  if(isNotify != null && "true".equalsIgnoreCase(isNotify))
        	  {
            	  logger.log(Level.INFO,"new version of agent is released in this build...");
               	  AssetUtil.showAgentUpgradeMsg = true;            		 
               	  
        		  //Clear the User List which can view the UpgradeMsg		 
        		  Criteria cr = new Criteria(Column.getColumn("ShowAgentUpgrade","USER_ID"),null,1);
        		  // The deletion runs before the inserts, so the SDAdmin users replace the earlier
        		  // list instead of adding duplicates to it.
        		  ResourcesUtil.getInstance().delete(cr);
        		  
        		  //Insert all SDAdmin to the ShowAgentUpgrade table
        		  ArrayList usersListWithSDAdmin = UserAdminUtil.getInstance().getUsersWithRole("SDAdmin");
        		  // With no SDAdmin users nothing is inserted, but the table was already cleared
        		  // and the config value is still set to false below.
        		  if(usersListWithSDAdmin != null && usersListWithSDAdmin.size() > 0){
        			  
            			  DataObject showAgentUpgradeDO = ResourcesUtil.getInstance().constructDataObject();
            			  for(int len = 0;len< usersListWithSDAdmin.size();len++){
            			 	  Row showAgentUpgradeRow = new Row("ShowAgentUpgrade");
            				  showAgentUpgradeRow.set("USER_ID",(usersListWithSDAdmin.get(len)));
            				  showAgentUpgradeDO.addRow(showAgentUpgradeRow);
            			  }
            			  // containsTable is true here because the loop added at least one row,
            			  // given that the size is greater than 0.
            			  if(showAgentUpgradeDO != null && showAgentUpgradeDO.containsTable("ShowAgentUpgrade")){
            				  ResourcesUtil.getInstance().add(showAgentUpgradeDO);
            			  }
            		  }
        		  
        		  //Update the GlobalConfig value to false, so the next run does not repeat this update
        		  Row agentUpgradeRow = agentUpgradeDO.getRow("GlobalConfig", agentUpgradeCriteria);
        		  // On this branch the row exists, because isNotify was read from the same
        		  // DataObject with the same criteria.
        		  agentUpgradeRow.set("PARAMVALUE", "false");
        		  agentUpgradeDO.updateRow(agentUpgradeRow);
        		  DataAccessUtil.getInstance().update(agentUpgradeDO);
        		  
              }else{
            	  
            	  //Verify whether any user record in ShowAgentUpgrade table..
            	  ArrayList showAgentUpgradeUserList = AssetUtil.getInstance().getShowAgentUpgradeUserList();
            	  // Shows the message whenever any user is still listed. With an empty list the
            	  // flag stays false from the reset above.
            	  if(showAgentUpgradeUserList!=null && showAgentUpgradeUserList.size()>0){
            		  AssetUtil.showAgentUpgradeMsg = true; 
            	  }  
          }
          }
          catch(Exception e)
          {
              // Logged at INFO and printed, not rethrown. If this happens after the flag was set
              // true, the flag stays true.
              logger.log(Level.INFO,"Exception while Setting details for showing the agent upgrade msg.",e);
              e.printStackTrace();
          }
      }

}
