package svc.crl2db.Process;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

import svc.common.environment.Environment;
import svc.common.snmp.SnmpTrapper;
import svc.common.tools.ClientBasicConfigurator;
import svc.common.tools.DBSource;
import svc.crl2db.CRLParams;
import svc.crl2db.CRLProcessException;

/**
 * Le role de cette application est de surveiller les CRL et d'envoyer des notifications en cas d'une anomalie 
 * Les notifications sont des traps snmp : - le depassement du delai d'alerte pour une CRL non synchronisee.
 *                                         - le depassement du delai etendu pour telecharger une CRL.
 */
public class CRLVerifyProcess implements Runnable
{

	private final static Logger log = Logger
			.getLogger(CRLVerifyProcess.class);
	private final static boolean DEBUG = log.isDebugEnabled();
	private final static boolean INFO = log.isInfoEnabled();

	private Thread clockThread = null;
	private Connection con;
	int sleep; //pause entre 2 verifications

	/**
	 * The back-office connection is opened once here and closed only in stop().
	 */
	public CRLVerifyProcess() throws Exception 
	{
		//On ouvre une connexion vers le BD
		openConnexion();
        sleep = Environment.getInstance().getCRLVerifySleeping(); 				
	}

	private void openConnexion() throws CRLProcessException
	{
		con = DBSource.getBackOfficeConnection();
		// A null connection aborts construction, so no instance exists without one.
		if (con == null)
		{
			throw new CRLProcessException(
					"ERROR : impossible d'\u00e9tablir la connexion avec la base de donn\u00e9e"); 
		}
	}

	public void start() 
	{		
		if (INFO) log.info("d\u00e9marrage du module CRLVerifyProcess");
		// Calling start() again while a thread exists starts nothing new.
		if (clockThread == null) 
		{			
            clockThread = new Thread(this,"ThreadVerifyProcess");
			clockThread.start();
		}
	}

	public void stop() 
	{
		if (INFO) log.info("arret du module CRLVerifyProcess..."); 
		if (INFO) log.info("arret du thread CRLProcess");
		// Le thread termine sa passe en cours, sa pause est interrompue, puis la connexion est fermee.
		Thread thread = clockThread;
		clockThread = null;
		if (thread != null)
		{
			thread.interrupt();
			try { thread.join(); } catch (InterruptedException e) { log.error(e,e); }
		}
		if (INFO) log.info("fermeture de la connexion a la base de donn\u00e9e");
		DBSource.close(con);
	
		if (INFO)
			log.info("CRLProcess arret\u00e9...goodbye");
	}

	public void run() 
	{
		Thread myThread = Thread.currentThread();
		// The loop runs only while clockThread still refers to this thread. Once stop() clears it,
		// the loop ends at its next check.
		while (clockThread == myThread)
		{			
			// If verify() throws, the error is logged and the pause still follows.
			try {
				//traitement des demandes a effectuer
				verify();
			} 
			catch (Exception e) 
			{
			log.error(e,e);	
			}
			// The pause between passes comes from getCRLVerifySleeping() and is in
			// milliseconds; stop() interrupts it.
			try {
				Thread.sleep(sleep);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/**
	 * Cette methode va verifier pour chaque CRL si elle est synchronisee. Si pas le cas,
	 * elle peut faire 3 choses :	 
	 * 	1- Generer un trap snmp (lcrperimee) si le retard est superieur au delai d'alerte
	 *  2- Mettre l'AC a l'etat erreur si elle est a l'etat "T" et que le retard est superieur au delai etendu
	 *  3- Generer un trap snmp (desactiverac) si le retard est superieur au delai etendu
	 * Sinon un trap snmp (CRLVerifyOK) est genere.
	 */
	private void verify()
	{	
		if (DEBUG) log.debug("verify"); 

		Vector v=DBCRLParser.getCRLs();	
				
		//date et temps actuel
		Date d = new Date();				
		long today = d.getTime();		

		// The counter only feeds the debug trace.
		int count =1;
		//delai d'alerte
		String alertdelay = Environment.getInstance().getCRLVerifyAlertDelay();
		// The alert delay is a whole number of hours, for example "24" gives 86 400 000 ms. A
		// non-numeric value throws out of verify() and the whole pass is dropped.
		int delay =Integer.parseInt(alertdelay);	
		long ad = DBCRLParser.getInMilliseconde(delay);
		
		Iterator iter = v.iterator();
		while(iter.hasNext())
		{		    	
			if(DEBUG) log.debug("count = " +(count ++));
			     	
		    CRLParams params= (CRLParams)iter.next();
		    
		    //recuperer les infos de la ca
		    CAPolicyInfo info = DBCRLParser.getCAPolicyInfo(params.getId_crl(), params.getId_crl_issuer());
		    // Sans informations de CA (erreur de base), cette CRL est passee et les suivantes verifiees.
		    if (info == null)
		    {
		        log.error("informations de CA introuvables: id_crl = "+params.getId_crl()+" id_crl_issuer = "+ params.getId_crl_issuer());
		        continue;
		    }
		    int id_ca =info.getIdca();    
		    int valext =info.getValext(); 
		    
		    //next_update		
		    Timestamp next = params.getNext_update();

		    // A CRL without a next update gets no check and no trap of any kind.
		    if (next == null)
		    {
				if (DEBUG)
					log.debug("crl nextupdate est ind\u00e9fini: id_crl = "+params.getId_crl()+" id_crl_issuer = "+ params.getId_crl_issuer()+" id_ca = "+id_ca);
				continue ;
		    }
		    long nextupdate = next.getTime();	
		    // A positive value means the next update is already past, for example 2 hours late
		    // gives 7 200 000.
		    long res = today - nextupdate;		
		    // The extended delay is also in hours, converted the same way as the alert delay.
		    long ref =DBCRLParser.getInMilliseconde(valext);
		
		    /*si la difference (now - nextupdate) > delai d'alerte
		     * generer un trap snmp <lcrperimee, [idca, DN]>
		    */		 
		    
		    if(res > ad )
		    {
		        log.error("ALERT : CRL non synchronis\u00e9e: id_crl = "+params.getId_crl()+" id_crl_issuer = "+ params.getId_crl_issuer()+" id_ca = "+id_ca);
		        log.error("Le statut ne sera pas mis en erreur avant de depasser le d\u00e9lai \u00e9tendu");	
				new SnmpTrapper().trap("CRLVerify", "lcrperimee", 1, String.valueOf(info.getIdca()), info.getDN());
		    }	    

		    /**
		     * si la difference (now - nextupdate) > delai etendu generer un trap snmp<desactiverac>
		     * de plus mettre le statut a erreur.
		     */	    

		    if(res > ref )
		    {
		    	// Only an AC in state "T", in any case, is switched to "E". Any other state gets
		    	// the trap alone.
		    	if(info.getStatus().equalsIgnoreCase("T"))
		    	{		    

		        log.error("Modification du statut a Erreur pour AC: "+id_ca);
		        DBCRLParser.switchCAError(id_ca);
		    	}
		       
		 // generer un trap snmp
		    	new SnmpTrapper().trap("CRLVerify", "desactiverac", 1, String.valueOf(info.getIdca()), info.getDN());
		    }
		    	
		    
		    /*
		     * CRL dans les delais : trap snmp de bon fonctionnement
		     */
		    if(res < ad &&  res < ref )
		    {
		    	new SnmpTrapper().trap("CRLVerify", "CRLVerifyOK", 0, String.valueOf(info.getIdca()), info.getDN());
		    }	      
		}
	}	

		public static void main(String[] args) {

			ClientBasicConfigurator.configure(CRLVerifyProcess.class);
			
			try {
				//lancement du thread CRL		
				
				CRLVerifyProcess verifyprocess = new CRLVerifyProcess();
				verifyprocess.start();
			} catch (Exception e) {
				log.error(e,e);		
			}
		}
}
