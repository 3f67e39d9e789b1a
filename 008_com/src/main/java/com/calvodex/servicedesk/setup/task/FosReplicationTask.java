/*
 * Finds the replication peer's host in fos/conf/fos.conf under the server home, looks up the
 * stored username and password for that host in FOSReplicationDetails, and runs ReplicateFiles.bat
 * through cmd with host, username and password as arguments. Two ProcessWriter threads drain the
 * child's stdout and stderr into the logger while executeTask blocks until the batch exits. Any
 * exception is logged and also written to the system log, and the child process is destroyed in
 * every case.
 */
package com.calvodex.servicedesk.setup.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FosReplicationTask implements Task {

	Logger logger = Logger.getLogger(FosReplicationTask.class.getName());
	
	public void executeTask(TaskContext taskContext) {
		logger.log(Level.INFO, "Executing FosReplicationTask in Thread : {0}", new Object[]{Thread.currentThread().getName()});
		int exitValue;
		Process p = null;
		try {			
			File fosInputfile = new File(ServiceDeskUtil.getInstance().getServerHomeDir() 
					+ File.separator + "fos"+File.separator+"conf"+File.separator+"fos.conf");
			BufferedReader buf = new BufferedReader (new InputStreamReader(new FileInputStream (fosInputfile)));
			String line;
			String mac2IP = null;
			while(buf.ready())
			{
				line = buf.readLine();
				// Every matching line overwrites mac2IP, so the last one wins; with no match
				// mac2IP stays null.
				if(line.startsWith("clustering.fos.slave.masterURL"))
				{
					mac2IP = line.split("//")[1].trim();
					mac2IP = mac2IP.split(":")[0].trim();
				}				
			}			
			Criteria criteria = new Criteria(Column.getColumn("FOSReplicationDetails", "INTERNETPROTOCOL"), mac2IP, 0);			
			DataObject fosDO = DataAccessUtil.getInstance().get("FOSReplicationDetails", criteria);
			String username = null;			
			String password = null;
			if(!fosDO.isEmpty() && fosDO.containsTable("FOSReplicationDetails")){
				// With several matching rows the last row's credentials are used; with none,
				// username and password stay null.
				for (Iterator it1 = fosDO.getRows("FOSReplicationDetails"); it1.hasNext(); ) {
					Row row = (Row) it1.next();	
					username =(String)(row.get("USERNAME"));	
					password =(String)(row.get("PASSWORD"));	
					// Each value is wrapped in double quotes before it is passed as a batch
					// argument.
					username = "\"" + username + "\"";
					password = "\"" + password + "\"";
				}
			}	
			exitValue = -1;
			List<String> commandList = new ArrayList<String>();
			commandList.add("cmd");
			commandList.add("/c");
			commandList.add("ReplicateFiles.bat");
			// ProcessBuilder.start throws a NullPointerException if any list element is null, so a
			// missing host or credential ends in the catch block below.
			commandList.add(mac2IP);
			commandList.add(username);
			commandList.add(password);
			logger.log(Level.INFO,"GOING TO EXECUTE BATCH ReplicateFiles");
			logger.log(Level.FINE,"command line inputs are ip : {0} , username : {1}",new Object[]{mac2IP,username});
			ProcessBuilder pb = new ProcessBuilder(commandList);
			// "./" is the JVM's current working directory, so ReplicateFiles.bat is resolved
			// relative to where the server was started.
			File file = new File("./");
			pb.directory(file);
			p=pb.start();				
			// Both pipes are read on their own threads so the child cannot stall on a full output
			// buffer while waitFor blocks.
			ProcessWriter pw=new ProcessWriter(new BufferedReader(new InputStreamReader(p.getInputStream())),logger);
			ProcessWriter pw1 =new ProcessWriter(new BufferedReader(new InputStreamReader(p.getErrorStream())),logger);
			pw1.start();				
			pw.start();							
			p.waitFor();
			exitValue = p.exitValue();	
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,"exception is "+e.getMessage());
			String cause = e.getLocalizedMessage();	
			try {
				ServiceDeskUtil.getInstance().populateSystemLog("Fail Over Service","FOS Replication", "Error while executing FOSReplicationTask", cause,1, 4);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}finally{
			if(p != null){
				p.destroy();
			}
		}
	}

	@Override
	public void stopTask() {
		
	}
	/**
	 * Reads lines until end of stream, logging each at FINER; a read error is logged once and ends
	 * the thread.
	 */
	private class ProcessWriter extends Thread {


		BufferedReader br;
		Logger log =null;
		ProcessWriter(BufferedReader br,Logger logger) {
			this.br=br;
			this.log = logger;
		}

		@Override
		public void run() {
			String line="";
			try {
				while((line=br.readLine())!=null){
					log.finer(line);
				}
			}catch (Exception exc) {
				log.severe(exc.getMessage());
			}
		}
	}	
}
