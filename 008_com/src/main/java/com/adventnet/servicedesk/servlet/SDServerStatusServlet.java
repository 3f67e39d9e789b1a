/*
 * Tells a caller that the server is up once the contract audit service has started. doGet polls
 * the static ContractAuditService.iS_SERVICE_STARTED flag every five seconds and holds the request
 * thread until the flag is set. It then writes the fixed text ServiceDeskServerRunning as plain
 * text. POST behaves the same way.
 */
package com.adventnet.servicedesk.servlet;

import com.adventnet.servicedesk.contract.internal.ContractAuditService;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SDServerStatusServlet extends HttpServlet{
private static Logger logger = Logger.getLogger(SDServerStatusServlet.class.getName());

    public SDServerStatusServlet(){
    }

    public void  doPost(HttpServletRequest servReq , HttpServletResponse servResp)throws ServletException, IOException{
        // POST delegates to the GET handling, so both verbs wait on the same flag.
        doGet(servReq , servResp);
    }

    public void doGet(HttpServletRequest req , HttpServletResponse res)throws IOException , ServletException{

		logger.log(Level.INFO, "Inside doGet called ---->> SDServerStatusServlet ");
		try{

			// Block until the contract audit service reports it has started
			while(true){
				logger.log(Level.INFO, "SDServerStatusServlet is calling >>>>>"+ContractAuditService.iS_SERVICE_STARTED);
				if(ContractAuditService.iS_SERVICE_STARTED){
					res.setContentType("text/plain");
					BufferedOutputStream bos = new BufferedOutputStream(res.getOutputStream());
					// getBytes uses the platform default charset. The text is plain ASCII, so the
					// bytes match under common charsets.
					byte[] b = "ServiceDeskServerRunning".getBytes();
					bos.write(b, 0, b.length);
					bos.flush();
					bos.close();
					break;
				}
				else{
					// An interruption during the sleep throws InterruptedException. The catch
					// below logs it, which ends the wait with no body written.
					Thread.sleep(5000);
				}
			}
		}
		catch(Exception ex){
			logger.log(Level.INFO, "Exception is getting while checking the server status {0}", ex);
		}
    }
}
