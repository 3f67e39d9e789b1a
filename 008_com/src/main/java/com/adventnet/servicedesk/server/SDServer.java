package com.adventnet.servicedesk.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.mfw.service.ServiceStarter;
import com.adventnet.servicedesk.asset.util.WebRemoteUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.apitools.securitygeneration.SecurityGen;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * The program's start: opens the database through the data layer (creating its schema when new),
 * starts the job scheduler (which runs once the job modules name their executors) and the task engine's
 * schedules (task-schedules.conf),
 * loads the v3 API's entity definitions, writes their security XML (SecurityGen) and loads it into the
 * security layer (the rules of the root context, checked by web.xml's Security Filter), the dynamic modules that the EntityDefinition table holds
 * (SDModuleUtil) and the workflow configuration (src/main/resources/v3api), starts the services of services.conf, loads the web remote gateway's settings and serves the web application of src/main/webapp (web.xml, Struts, the v3 API)
 * on an embedded Tomcat at localhost, port from the setting sdp.port (default 8080).
 */
public class SDServer {

	public static Tomcat start(int port) throws Exception {
		RelationalAPI.init();
		// the install's working folder that the roles import writes its failed rows into (RoleUtils.addRolesFromXLS)
		new File(".." + File.separator + "importxls" + File.separator + "roles").mkdirs();
		// the home's folder that the desktop-management server's agents are downloaded into (DCBundlingUtil.downloadWindowsAgentFromDC)
		new File(SDDataManager.getInstance().getRootDir(), "agent").mkdirs();
		JobScheduler.start();
		Scheduler.start();
		String confDir = new File(SDServer.class.getResource("/v3api").toURI()).getPath();
		Entity.initialize(confDir, false, false);
		SDModuleUtil.initializeSDModule();
		String baseDir = Files.createTempDirectory("sdp-tomcat").toString();
		// once, as the definitions are loaded once: SecurityGen keeps what it read in static fields
		if (SecurityFilterProperties.getInstance("") == null) {
			File security = new File(baseDir, "security");
			security.mkdirs();
			Logger.getLogger(SecurityGen.LOGGER_NAMESPACE).setLevel(Level.WARNING);
			SecurityGen.generateSecurityFiles(confDir + File.separator + "api-conf-app.json", security.getPath(), confDir);
			SecurityFilterProperties.initialize("", security, new File(confDir, "security"));
		}
		WorkFlowConfig.initialize(confDir);
		ServiceStarter.startServices();
		// the web remote gateway's settings and flags (GatewayConf), which the header reads
		WebRemoteUtil.getInstance().loadWebRemoteConf();
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(baseDir);
		tomcat.setHostname("localhost");
		tomcat.setPort(port);
		tomcat.getConnector().setProperty("address", "localhost");
		tomcat.getConnector().setParseBodyMethods("POST,PUT");
		tomcat.getServer().setParentClassLoader(SDServer.class.getClassLoader());
		Context ctx = tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
		((StandardJarScanner) ctx.getJarScanner()).setScanClassPath(false);
		tomcat.start();
		return tomcat;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.getInteger("sdp.port", 8080)).getServer().await();
	}
}
