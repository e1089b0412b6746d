/*
 * Servlet that initialises log4j at startup and then, depending on two environment settings,
 * starts a CRL verification process and a CRL processing process, stopping whichever were started
 * when the container destroys it. The two process fields are shared by init and destroy, where
 * null means not started. Requests are not served.
 */
package svc.crl2db.Process.web.servlets;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import svc.common.environment.Environment;
import svc.common.log.Loginitializer;
import svc.crl2db.Process.CRLProcess;
import svc.crl2db.Process.CRLVerifyProcess;

public class SrvCRLProcess extends HttpServlet  {



	/**
	 * Stays null unless its autostart setting is "true"; destroy checks for null before stopping.
	 */
	CRLProcess crlprocess;
	CRLVerifyProcess verify;

	/** Logger */
	private static Logger logger;





	public void init(ServletConfig config) throws ServletException {

		// appelle de la méthode de la super-classe.
		super.init(config);
		// The failure is kept so it can be logged once the logger has been obtained.
		Exception loginit = null;
		try
		{
			Loginitializer.init("svc-webadmin");
		}
		catch (Exception ex)
		{
			loginit = ex;
		}

		logger = Logger.getLogger(SrvCRLProcess.class);
		if(loginit != null && logger != null)
			logger.error("log4j init failure", loginit);


		// Any exception here is logged and skips the starts after it, yet init still returns
		// normally.
		try {
			logger.info("initialisation SrvProcess");

			Environment env = Environment.getInstance();

			//verify process
			String crlverifyautostart = env.getCRLVerifyAutoStart();
			logger.info("crlverifyautostart = "+crlverifyautostart);

			// Only "true", in any case, starts the process; a missing setting starts nothing.
			if("true".equalsIgnoreCase(crlverifyautostart)) {
				logger.info("launch CRLVerifyProcess....");
				verify = new CRLVerifyProcess();
				verify.start();
			}


			//crl process
			String crlprocessautostart = env.getCRLProcessAutoStart();
			logger.info("crlprocessautostart = "+crlprocessautostart);
			if("true".equalsIgnoreCase(crlprocessautostart)) {
				logger.info("launch CRLProcess....");
				crlprocess = new CRLProcess();
				crlprocess.start();
			}

		} catch (Exception e) {
			logger.error("initialisation SrvProcess", e);
		}

	}


	/**
	 * Stops the CRL process first, the reverse of the start order.
	 */
	public void destroy() {

		logger.info("DESTROY CALLED");

		if(this.crlprocess!=null)
			this.crlprocess.stop();
		if(this.verify!=null)
			this.verify.stop();

	}






	/**
	 * Writes nothing to the response.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {

	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {

	}

}
