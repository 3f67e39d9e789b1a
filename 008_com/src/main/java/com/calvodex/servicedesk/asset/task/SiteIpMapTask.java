/*
 * Reassigns assets to sites by matching their IP addresses against the site-to-IP mappings, run as
 * a scheduled task. executeTask does nothing on a remote asset build, and it stops early unless a
 * mapping to a non-deleted site exists. Otherwise it loads each IT portal into MDHThreadLocal in
 * turn and reads that portal's SITE_IP_MAP settings from GlobalConfig. Those settings choose
 * between getAllDevices and getModifiedDevices, and update receives the chosen rows. update builds
 * per-site lists of single addresses and ranges, then moves each matching resource through the
 * asset update API and records a CIHistory entry on success. After each portal, the settings are
 * rewritten so that later runs scan only changes made since this run started.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.IpUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SiteIpMapTask implements Task 
{
	private static Logger logger = Logger.getLogger(SiteIpMapTask.class.getName());
	/**
	 * Each portal's run sits in its own try/finally, so a failure is logged and the next portal
	 * still runs, and the thread-local helpdesk is always cleared.
	 */
	@SuppressWarnings("static-access")
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		// Captured before any scanning and stored later as LAST_SCAN_TIME, so changes made while
		// this run is scanning are not older than the stored time and fall inside the next partial
		// scan's window.
		Long nextScanDiffcheckTime=Calendar.getInstance().getTimeInMillis();
		Boolean scanType=null;
		Boolean includeDistributed=null;
		Long timeMilli=null;
		String hypen=null;
		try 
		{
			// Remote asset servers skip the whole schedule, because the mapping work is done only
			// on the central server.
			if(ServiceDeskUtil.getInstance().isAssetBuild()&&AssetUtil.isRemote)
			{
				logger.log(Level.INFO, "|----------------|\tSITE_IP_MAPPING_SCHEDULE only for central server  |----------------|");
			}
			else
			{
				//To check if site - ip mapping is configured
				DataObject dobCheck=null;
				// This existence check has no HELPDESKID criterion, so one active mapping in any
				// portal is enough to start the loop over all portals.
				SelectQuery sqlCheck = new SelectQueryImpl(Table.getTable("SiteIPMapping"));
				sqlCheck.addSelectColumn(Column.getColumn("SiteIPMapping", "ID"));
				sqlCheck.addSelectColumn(Column.getColumn("SiteIPMapping", "SITEID"));
				sqlCheck.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
				sqlCheck.addSelectColumn(Column.getColumn("SiteDefinition", "ISDELETED"));
				Join siteCheck= new Join("SiteIPMapping", "SiteDefinition", new String[] { "SITEID" }, new String[] {"SITEID"}, 2);					
				sqlCheck.addJoin(siteCheck);
				sqlCheck.setCriteria(new Criteria(Column.getColumn("SiteDefinition","ISDELETED"), false, 0));
				dobCheck=DataAccessUtil.getInstance().get(sqlCheck);
				// A DataObject without the SiteIPMapping table means no row matched, and then no
				// portal is processed at all.
				if(dobCheck!=null&&dobCheck.containsTable("SiteIPMapping"))
				{
					logger.log(Level.INFO, "|----------------|\tSITE_IP_MAPPING_SCHEDULE\t|----------------|");
					Map helpdeskDetails = MDHSettings.getInstance().getITPortals();
					for(Object keyObj: helpdeskDetails.keySet())
					{
						try 
						{
							// Loading the portal must come first, because the GlobalConfig reads,
							// getHelpdesk and the HELPDESKID filter in update all depend on the
							// thread-local helpdesk.
							MDHThreadLocal.loadHelpdeskDetails((Long) keyObj);
							logger.log(Level.INFO, "|----------------|\tRunning SITE_IP_MAPPING_SCHEDULE for HelpDesk ID: "+keyObj.toString()+"|----------------|");
							//Fetch scanning data from global config
							try 
							{
								SelectQuery sql = new SelectQueryImpl(Table.getTable("GlobalConfig"));
								sql.addSelectColumn(Column.getColumn("GlobalConfig","*"));
								// The three settings NEED_FULL_SCAN, LAST_SCAN_TIME and
								// INCLUDE_DISTRIBUTED_SCAN_ASSETS are all read from this single
								// result by PARAMETER.
								sql.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"SITE_IP_MAP",0));

								DataObject dDob = DataAccessUtil.getInstance().get(sql);
								if(dDob!= null && dDob.containsTable("GlobalConfig"))
								{
									Row r1=null;
									Row r2=null;
									Row r3=null;

									r1= dDob.getRow("GlobalConfig",new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"NEED_FULL_SCAN",0));
									if(r1!=null)
									{
										// Boolean.parseBoolean returns true only for "true" in any
										// letter case, so any other stored text selects the
										// partial scan.
										scanType=Boolean.parseBoolean(r1.get("PARAMVALUE").toString());
									}
									// LAST_SCAN_TIME is needed only for a partial scan, so it is
									// read only when NEED_FULL_SCAN parsed as false.
									if(scanType!=null&&!scanType)
									{
										r2= dDob.getRow("GlobalConfig",new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"LAST_SCAN_TIME",0));
										if(r2!=null)
										{
											hypen = r2.get("PARAMVALUE").toString();
											// The value "-" means no time has been recorded, and
											// timeMilli stays null. Non-numeric text makes
											// Long.parseLong throw, which the catch below logs.
											if(hypen!=null && !"-".equals(hypen))
											{
												timeMilli=Long.parseLong(hypen);//last scan time set in global config
											}
										}
									}
									r3= dDob.getRow("GlobalConfig",new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"INCLUDE_DISTRIBUTED_SCAN_ASSETS",0));
									if(r3!=null)
									{
										includeDistributed = Boolean.parseBoolean(r3.get("PARAMVALUE").toString());
									}
								}
							} 
							catch (Exception e) 
							{
								ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Auto site allocation", "Exception occured while fetching scan data for IT Helpdesk: "+MDHThreadLocal.getHelpdesk(), "Unknown exception",3,4);
								logger.log(Level.INFO, "|----------------|\tException while fetching configurations of the scan in HelpDesk ID: "+keyObj.toString()+"|----------------|");
								e.printStackTrace();
							}

							// A full scan needs INCLUDE_DISTRIBUTED_SCAN_ASSETS to have been read.
							// For example, NEED_FULL_SCAN "true" with the distributed setting
							// "false" calls getAllDevices(false).
							if(scanType!=null &&  scanType&&includeDistributed!=null)
							{
								//To scan all devices
								ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Auto site allocation", "Started Full scan for IT Helpdesk: "+MDHThreadLocal.getHelpdesk(), "LOG INFO",2,4);
								logger.log(Level.INFO, "|----------------|\tScanning all devices for HelpDesk ID: "+keyObj.toString()+"|----------------|");
								update(getAllDevices(includeDistributed));
								ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Auto site allocation", "Finished Full scan for IT Helpdesk: "+MDHThreadLocal.getHelpdesk(), "LOG INFO",2,4);
							}
							//To scan only modified devices
							else if(scanType!=null && (scanType==false)&&timeMilli!=null && includeDistributed!=null)
							{
								ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Auto site allocation", "Started Partial scan for IT Helpdesk: "+MDHThreadLocal.getHelpdesk(), "LOG INFO",2,4);
								logger.log(Level.INFO, "|----------------|\tScanning only modified devices for HelpDesk ID: "+keyObj.toString()+"|----------------|");
								update(getModifiedDevices(timeMilli,includeDistributed));
								ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Auto site allocation", "Finished Partial scan for IT Helpdesk: "+MDHThreadLocal.getHelpdesk(), "LOG INFO",2,4);
							}
							else
							{
								ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Auto site allocation", "Failed to start for IT Helpdesk: "+MDHThreadLocal.getHelpdesk(), "GlobalConfig variables have invalid conditions",3,4);
								logger.log(Level.INFO, "|----------------|\tFailed to start SITE_IP_MAPPING_SCHEDULE (Invalid conditions) for HelpDesk ID: "+keyObj.toString()+"|----------------|");
							}
							//update global config table to change to scan only modified devices
							try 
							{
								// The config rewrite runs after every branch, including the
								// invalid one. So a run with LAST_SCAN_TIME "-" still stores a
								// time, and the next run can take the partial branch.
								if(scanType!=null && scanType)	
								{
									/*Change NEED_FULL_SCAN to false*/
									UpdateQuery uq = new UpdateQueryImpl("GlobalConfig");
									// After one full scan, the flag is switched off so that later
									// runs do partial scans until NEED_FULL_SCAN is set again.
									uq.setUpdateColumn("PARAMVALUE","false");
									Criteria uqc = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"NEED_FULL_SCAN",0);
									uq.setCriteria(uqc.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"SITE_IP_MAP",0)));
									DataAccessUtil.getInstance().update(uq);
								}
								/*Change LAST_SCAN_TIME to current system time*/
								UpdateQuery uq2 = new UpdateQueryImpl("GlobalConfig");
								uq2.setUpdateColumn("PARAMVALUE",nextScanDiffcheckTime);
								Criteria uqc2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"LAST_SCAN_TIME",0);
								uq2.setCriteria(uqc2.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"SITE_IP_MAP",0)));
								DataAccessUtil.getInstance().update(uq2);
							} 
							catch (Exception e) 
							{
								ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Auto site allocation", "Exception occured while configuring next scan data for IT Helpdesk: "+MDHThreadLocal.getHelpdesk(), "Unknown exception",3,4);
								logger.log(Level.INFO, "|----------------|\tException while configuring next scan for HelpDesk ID: "+keyObj.toString()+"|----------------|");
								e.printStackTrace();
							}
						}
						catch (Exception e) 
						{
							ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Auto site allocation", "Exception occured during scan for IT Helpdesk: "+MDHThreadLocal.getHelpdesk(), "Unknown exception",3,4);
							logger.log(Level.INFO, "|----------------|\tStopped SITE_IP_MAPPING_SCHEDULE (Due to Ecxception) for HelpDesk ID: "+keyObj.toString()+"|----------------|");
							e.printStackTrace();
						}
						finally 
						{
							MDHThreadLocal.remove();
						}
					}
					logger.log(Level.INFO, "|----------------|\tCompleted SITE_IP_MAPPING_SCHEDULE for all HelpDesks	|----------------|");
				}
				else
				{
					logger.log(Level.INFO, "|----------------|\tSITE_IP_MAPPING_SCHEDULE not started since site_ip_mappings not configured	|----------------|");
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			logger.log(Level.SEVERE, "|----------------|\tFailed to initiate SITE_IP_MAPPING_SCHEDULE	|----------------|");
			logger.log(Level.INFO, e.getMessage()+"\n");
		}

	}

	/**
	 * The task keeps no running state of its own, so there is nothing here to interrupt.
	 */
	@Override
	public void stopTask() throws TaskExecutionException {

	}
	
	//Table join to fetch all resources
	public static DataObject getAllDevices(Boolean includeDistributed) throws Exception
	{
		// Only RESOURCEID and IPADDRESSES are selected, which are the two columns update reads
		// from each Resources row.
		SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));

		// The NetworkInfo join uses join type 2, and the audit and scan-type joins use type 1, so
		// resources without an audit still reach the criteria and their SCANTYPE reads null.
		Join networkinfo = new Join("Resources", "NetworkInfo", new String[] { "RESOURCEID" }, new String[] { "WORKSTATIONID" }, 2);
		sql.addJoin(networkinfo);
		
		Join state = new Join("Resources", "ResourceState", new String[] { "RESOURCESTATEID" }, new String[] { "RESOURCESTATEID" }, 1);
		sql.addJoin(state);
		
		Join lastscan = new Join("Resources", "LastAuditInfo", new String[] { "RESOURCEID" }, new String[] { "WORKSTATIONID" }, 1);
		sql.addJoin(lastscan);
		
		Join resor = new Join("LastAuditInfo", "AuditHistory", new String[] { "LAST_SUCCESS_AUDITID" }, new String[] { "AUDITID" }, 1);
		sql.addJoin(resor);
		
		Join scantype = new Join("AuditHistory", "DiscoveryTypeConstants", new String[] { "SCANTYPE" }, new String[] { "TYPEID" }, 1);
		sql.addJoin(scantype);
		
		// Only resources with scanning enabled are returned, whatever the distributed setting is.
		Criteria c1 = new Criteria(Column.getColumn("ResourceState", "ISSCANENABLED"), true, 0);
		// This keeps resources whose last successful audit has no scan type, or whose scan type is
		// not the distributed asset scan.
		Criteria c2 = new Criteria(Column.getColumn("AuditHistory", "SCANTYPE"), null, 0);
		c2 = c2.or(new Criteria(Column.getColumn("DiscoveryTypeConstants", "TYPENAME"), "Distributed asset Scan", 1));
		// includeDistributed is unboxed here, so it must not be null. executeTask calls this only
		// after checking that it is non-null.
		if(!includeDistributed)
		{
			c1 = c1.and(c2);
		}
		sql.setCriteria(c1);
		sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("Resources", "IPADDRESSES"));
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		logger.log(Level.INFO, "Site IP Address mapper -- Finished running Scan for all devices");
		return dob;
	}
	
	/**
	 * Uses the same base joins as getAllDevices and adds the component-type and CI-history joins.
	 * These let it keep only workstations and servers that changed after timeMilli, while other
	 * asset types are always kept.
	 */
	public static DataObject getModifiedDevices(Long timeMilli, Boolean includeDistributed)throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));

		Join networkinfo = new Join("Resources", "NetworkInfo", new String[] { "RESOURCEID" }, new String[] { "WORKSTATIONID" }, 2);
		sql.addJoin(networkinfo);
		
		Join state = new Join("Resources", "ResourceState", new String[] { "RESOURCESTATEID" }, new String[] { "RESOURCESTATEID" }, 1);
		sql.addJoin(state);
		
		Join lastscan = new Join("Resources", "LastAuditInfo", new String[] { "RESOURCEID" }, new String[] { "WORKSTATIONID" }, 1);
		sql.addJoin(lastscan);
		
		Join resor = new Join("LastAuditInfo", "AuditHistory", new String[] { "LAST_SUCCESS_AUDITID" }, new String[] { "AUDITID" }, 1);
		sql.addJoin(resor);
		
		Join lastScanType = new Join("AuditHistory", "DiscoveryTypeConstants", new String[] { "SCANTYPE" }, new String[] { "TYPEID" }, 1);
		sql.addJoin(lastScanType);
		
		Join comDef = new Join("Resources", "ComponentDefinition", new String[] { "COMPONENTID" }, new String[] { "COMPONENTID" }, 1);
		sql.addJoin(comDef);

		Join comType = new Join("ComponentDefinition", "ComponentType", new String[] { "COMPONENTTYPEID" }, new String[] { "COMPONENTTYPEID" }, 1);
		sql.addJoin(comType);
		
		Join internalComType = new Join("ComponentType", "InternalComponentType", new String[] { "COMPONENTTYPEID" }, new String[] { "COMPONENTTYPEID" }, 1);
		sql.addJoin(internalComType);
		
		Join cih = new Join("Resources", "CIHistory", new String[] { "CIID" }, new String[] { "CIID" }, 1);
		sql.addJoin(cih);
		
		Join cihis = new Join("CIHistory", "CIHistoryDetails", new String[] { "HISTORYID" }, new String[] { "HISTORYID" }, 1);
		sql.addJoin(cihis);
		
		Criteria resState = new Criteria(Column.getColumn("ResourceState", "ISSCANENABLED"), true, 0);
		Criteria disAsset = new Criteria(Column.getColumn("AuditHistory", "SCANTYPE"), null, 0);
		disAsset= disAsset.or(new Criteria(Column.getColumn("DiscoveryTypeConstants", "TYPENAME"), "Distributed asset Scan", 1));
		
		// c1 matches any asset whose internal component type is neither Workstation nor Server,
		// and such assets are selected without any time test.
		Criteria c1 = new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"), ("Workstation"),  1);
		c1 = c1.and(new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"), ("Server"),  1));
		// c2 limits the time-based selection to workstations and servers.
		Criteria c2 = new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"), ("Workstation"),  0);
		c2 = c2.or(new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"), ("Server"),  0));
		// Comparator 4 tests CIHistory.OPERATIONTIME against the last scan time. The history test
		// is later combined with the detail filters below, so it must hold together with one of
		// them.
		Criteria cHis= new Criteria(Column.getColumn("CIHistory", "OPERATIONTIME"), (timeMilli),  4);
		// A history detail counts as a change only when it records either an IPADDRESSES edit on
		// Resources or an "added" entry on CI.
		Criteria c21= new Criteria(Column.getColumn("CIHistoryDetails", "ATTRIBUTE"), ("IPADDRESSES"),  0);
		c21 = c21.and(new Criteria(Column.getColumn("CIHistoryDetails", "TABLENAME"), ("Resources"),  0));
		Criteria c22= new Criteria(Column.getColumn("CIHistoryDetails", "ATTRIBUTE"), ("added"),  0);
		c22 = c22.and(new Criteria(Column.getColumn("CIHistoryDetails", "TABLENAME"), ("CI"),  0));
		c21=c21.or(c22);
		cHis=c21.and(cHis);
		// A workstation or server is also selected when the AUDITTIME of its last successful audit
		// passes the same test against timeMilli, even if its CI history shows no change.
		Criteria cAudit= new Criteria(Column.getColumn("AuditHistory", "AUDITTIME"), (timeMilli),  4);
		// Example: a server whose IP address was edited after timeMilli passes through cHis, and a
		// server re-audited after timeMilli passes through cAudit. A server with neither is left
		// out.
		c2 = c2.and(cHis.or(cAudit));
		c1=c1.or(c2);
		// includeDistributed is unboxed here and must not be null, as in getAllDevices. The
		// distributed filter is added on top of both the c1 and c2 paths.
		if(!includeDistributed)
		{
			c1 = c1.and(disAsset);
		}
		// The scan-enabled test wraps the whole expression, so it applies to every path above.
		sql.setCriteria(resState.and(c1));
		sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
		sql.addSelectColumn(Column.getColumn("Resources", "IPADDRESSES"));
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		logger.log(Level.INFO, "Site IP Address mapper -- Finished running Scan only on modified devices");
		return dob;
	}
	
	//check ipaddresses to see if resource in on the correct site
	public static void update(DataObject resourceDob) throws Exception
	{
		logger.log(Level.INFO, "Started updating site info of assets based on IP Address-------------->");
		DataObject dob=null;
		// Both maps are keyed by SITEID. singleIp holds exact addresses, and rangeIp holds
		// validated "start-end" strings that are split again during matching.
		HashMap <Long,ArrayList<String>> singleIp= new HashMap<Long,ArrayList<String>> ();
		HashMap <Long,ArrayList<String>> rangeIp= new HashMap<Long,ArrayList<String>> ();
		{
			SelectQuery sql = new SelectQueryImpl(Table.getTable("SiteIPMapping"));
			sql.addSelectColumn(Column.getColumn("SiteIPMapping", "ID"));
			sql.addSelectColumn(Column.getColumn("SiteIPMapping", "SITEID"));
			sql.addSelectColumn(Column.getColumn("SiteIPMapping", "IPADDRESS"));
			sql.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
			sql.addSelectColumn(Column.getColumn("SiteDefinition", "ISDELETED"));
			Join siteCheck= new Join("SiteIPMapping", "SiteDefinition", new String[] { "SITEID" }, new String[] {"SITEID"}, 2);
			sql.addJoin(siteCheck);
			Criteria actSite= new Criteria(Column.getColumn("SiteDefinition","ISDELETED"), false, 0);
			// Only mappings of the current helpdesk whose site is not deleted are loaded, so a
			// resource is never moved to a deleted site.
			sql.setCriteria(actSite.and(new Criteria(Column.getColumn("SiteIPMapping","HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0)));
			dob=DataAccessUtil.getInstance().get(sql);
			if(dob!=null&&dob.containsTable("SiteIPMapping"))
			{
				Iterator iter =dob.getRows("SiteIPMapping");
				while(iter.hasNext())
				{	
					Row r=null;
					r= (Row) iter.next();
					if(r!=null)
					{	
						String alreadyAssignedIPs=(String) r.get("IPADDRESS");
						Long site=(Long) r.get("SITEID");
						// IPADDRESS holds comma-separated entries. An entry that splits on "-"
						// into exactly two tokens is treated as a range, and any other entry goes
						// to the single-address check.
						StringTokenizer csAlreadyAssignedip = new StringTokenizer(alreadyAssignedIPs,",");
						ArrayList<String> range = new ArrayList<String>();
						ArrayList<String> single = new ArrayList<String>();
						while(csAlreadyAssignedip.hasMoreElements())
						{
							String alreadyAssignedIP=((String)csAlreadyAssignedip.nextElement()).trim();
							StringTokenizer alreadyAssignedIPRange = new StringTokenizer(alreadyAssignedIP,"-");
							int count = alreadyAssignedIPRange.countTokens();
							if(count==2)
							{
								String alreadyAssignedIP1=(String)alreadyAssignedIPRange.nextElement();
								String alreadyAssignedIP2=(String)alreadyAssignedIPRange.nextElement();
								if(!AssetUtil.getInstance().isValidIp(alreadyAssignedIP1))
								{
									logger.log(Level.INFO, "Invalid IP(in DB)");
									// An invalid endpoint drops only this entry, and the other
									// entries of the same mapping row are still parsed.
									continue;
								}
								if(!AssetUtil.getInstance().isValidIp(alreadyAssignedIP2))
								{
									logger.log(Level.INFO, "Invalid IP(in DB)");
									continue;	
								}
								if(IpUtil.getAddrLong(alreadyAssignedIP1)<IpUtil.getAddrLong(alreadyAssignedIP2) )
								{
									range.add(alreadyAssignedIP1+"-"+alreadyAssignedIP2);
								}
								else
								{
									logger.log(Level.INFO, "Invalid IP range(in DB)");
								}
							}
							else
							{
								if(!AssetUtil.getInstance().isValidIp(alreadyAssignedIP))
								{
									logger.log(Level.INFO, "Invalid IP(in DB)");
								}
								else
								{	single.add(alreadyAssignedIP);
								}
							}
						}
						// If two mapping rows have the same SITEID, the later row's lists replace
						// the earlier ones in both maps.
						singleIp.put(site, single);
						rangeIp.put(site, range);	
					}
				}
			}
		}
		if(resourceDob!=null&&resourceDob.containsTable("Resources"))
		{
			Iterator it =resourceDob.getRows("Resources");
			while(it.hasNext())
			{
				// Each resource is processed in its own try, so an exception on one resource is
				// logged and the loop goes on to the next.
				try 
				{
					String ipAddress=null;
					Row rowObj =null;
					rowObj= (Row) it.next();
					//checking current devices
					if(rowObj!=null)
					{
						Long previousSite=null;
						Long ciId=null;
						Long resourceId=(Long) rowObj.get("RESOURCEID");
						String ipAddresses = (String) rowObj.get("IPADDRESSES");
						// previousSite is the asset's current site, and ciId links the history
						// entry written after a successful move.
						previousSite=CommonAssetUtil.getInstance().getAssetSiteId(new Long(resourceId));
						ciId= CMDBUtil.getInstance().getCIIDForResourceId(resourceId);
						logger.log(Level.INFO, "Checking Resource:");
						// A null IPADDRESSES value makes the StringTokenizer constructor throw,
						// which the per-resource catch handles.
						StringTokenizer regexcsIP = new StringTokenizer(ipAddresses,",");
						while(regexcsIP.hasMoreElements())
						{
							ipAddress=((String)regexcsIP.nextElement()).trim();
							// The resource's addresses are tried in order, and an address that
							// fails validation is skipped.
							if(AssetUtil.getInstance().isValidIp(ipAddress))//in the ip address obj
							{
								Long newSiteId=null;
								Boolean presentInSingle=false;
								//checking single IPs
								for (Map.Entry<Long, ArrayList<String>> ee : singleIp.entrySet()) 
								{
									Long key = ee.getKey();
						            ArrayList<String> values = ee.getValue();
									for(int i=0;i<values.size();i++)
									{
										if(ipAddress!=null&&ipAddress.equals(values.get(i).toString()))
										{
											newSiteId=key;
											presentInSingle=true;
											break;	
										}
									}
								}
								if(!presentInSingle)//if ip not present in single ip
								{
									//checking ip ranges
									for (Map.Entry<Long, ArrayList<String>> ee : rangeIp.entrySet()) 
									{
										Long key = ee.getKey();
							            ArrayList<String> values = ee.getValue();
										for(int i=0;i<values.size();i++)
										{
											String regexip = values.get(i).toString();
											// Range strings were joined with "-" when they were
											// stored, so splitting them again gives back the two
											// endpoints that were validated earlier.
											StringTokenizer regexipRange = new StringTokenizer(regexip,"-");
											int counts = regexipRange.countTokens();
											if(counts==2)
											{
												String regexip1= regexipRange.nextElement().toString().trim();
												String regexip2= regexipRange.nextElement().toString().trim();
												//checking if ip address is in the that range
												if(IpUtil.isAddressInRange(ipAddress,regexip1,regexip2))
												{
													newSiteId=key;
													break;											
												}
											}
										}
									}
								}
								//if new sites is same as previous site
								if(newSiteId!=null && previousSite!=null && (newSiteId.equals(previousSite)))
								{
									logger.log(Level.INFO, "Resource: already on correct site-------------->");
									break;
								}
								//if resource needs to be moved from that site
								if(newSiteId!=null)
								{
									try 
									{
										//make asset API call to change site
										JSONObject siteip= new JSONObject();
										// The request body has the form {"id": resourceId, "site":
										// {"id": newSiteId}}. accumulate on a key not yet present
										// simply sets it.
										siteip.put("id", resourceId);
										JSONObject site = new JSONObject();
										site.put("id", newSiteId);
										siteip.accumulate("site",site);
										APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("asset",resourceId, null, siteip, null, true, true, false, false, null, false);
										JSONObject response = apiRequest.er.getResultJSON(EntityOperation.UPDATE);
										// A move counts as done only when response_status.status
										// equals "success". Otherwise the resource's next address
										// is tried.
										if(response!=null&&response.has("response_status"))
										{
											JSONObject rs = response.optJSONObject("response_status");
											if(rs!=null&&rs.has("status")&&"success".equals(rs.optString("status")))
											{
												try 
												{
													//add to cihistory
													Long userId =  new Long(Long.parseLong("1"));
													DataObject dObjcih = ResourcesUtil.getInstance().constructDataObject();
													Row ciHistory = new Row("CIHistory");
													ciHistory.set("CIID", ciId);
													ciHistory.set("EDITMODE", "site.auto.allocation");
													ciHistory.set("OPERATIONTIME", System.currentTimeMillis());
													ciHistory.set("USERID", userId);
													ciHistory.set("USERNAME",userId != null ? ServiceDeskUtil.getInstance().getUserName(userId) : "-");
													dObjcih.addRow(ciHistory);
													
													Row ciHistoryD = new Row("CIHistoryDetails");
													// The HISTORYID is read from the CIHistory row in
													// the same DataObject, so the detail row refers to
													// the history row added just above.
													ciHistoryD.set("HISTORYID",dObjcih.getFirstValue("CIHistory", "HISTORYID"));
													ciHistoryD.set("TABLENAME","SDOrganization");
													ciHistoryD.set("ATTRIBUTE","Site");
													ciHistoryD.set("CONVERSIONTYPE","-");
													ciHistoryD.set("NEWVALUE",ServiceDeskUtil.getInstance().getSiteName(newSiteId));
													// When the previous site has no name, for example
													// because the asset had no site, "-" is stored as
													// the old value.
													ciHistoryD.set("OLDVALUE",ServiceDeskUtil.getInstance().getSiteName(previousSite)!=null?ServiceDeskUtil.getInstance().getSiteName(previousSite):"-");
													ciHistoryD.set("PRIMARYKEY","-");
													ciHistoryD.set("OPERATION",2);
													dObjcih.addRow(ciHistoryD);
													
													ResourcesUtil.getInstance().update(dObjcih);
													
													logger.log(Level.INFO, "Resource: moved under site based on current IP-------------->");
													// After a successful move and history write, the
													// loop stops, so the first address that maps to a
													// new site decides the resource's site.
													break;
												} 
												catch (Exception e) 
												{
													logger.log(Level.SEVERE, "Exception occured while updating cihistory after auto site update");
													e.printStackTrace();
													// The move has already succeeded at this point, so a
													// history failure still ends the processing of this
													// resource.
													break;
												}
											}											
											else
											{
											logger.log(Level.INFO, "Resource: failed to move under site-------------->");}
										}
										else
										{logger.log(Level.INFO, "Resource: failed to move under site-------------->");}
									} 
									catch (Exception e) 
									{
										// An exception from the API call is logged, and the
										// resource's next address is still tried.
										logger.log(Level.SEVERE, "Failed to update Site info of Resource");
										e.printStackTrace();
									}
								}
							}
							
						}
					}
				} 
				catch (Exception e) 
				{
					logger.log(Level.SEVERE, "Exception occured while processing info of resource");
					e.printStackTrace();
				}
			}
		}
		logger.log(Level.INFO, "Finished updating site info of assets based on IP Address-------------->");
	}
}
