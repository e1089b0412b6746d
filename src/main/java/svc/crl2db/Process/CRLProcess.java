package svc.crl2db.Process;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import svc.common.environment.Environment;
import svc.common.snmp.SnmpTrapper;
import svc.common.tools.ClientBasicConfigurator;
import svc.common.tools.DBSource;
import svc.crl2db.CAManager;
import svc.crl2db.CRLDbLogMessage;
import svc.crl2db.CRLParams;
import svc.crl2db.CRLProcessException;
import svc.crl2db.JmsCRLFlow;

/*
 * processus lisant les crls d'une base de donnees et les 
 * transmettant au crlfinder par jms, puis une fois le dé-
 *  marrage de crlfind effectue, il lance le traitement 
 * d'insertion des crls en base de donnees
 * 
 */

public class CRLProcess implements Runnable
{
		private static final String CPROCESS_FREE = "FREE";
		private static final String CPROCESS_RUN = "RUN";
		private  static final Logger logger = Logger.getLogger(CRLProcess.class);
		private static final boolean DEBUG = logger.isDebugEnabled();
		private static final boolean WARN = logger.isEnabledFor(Level.WARN);
		private static final boolean INFO = logger.isInfoEnabled();
		private Vector v_process = new Vector();
		private Thread clockThread = null;
		private Connection dbCon;
		private int jmslatencybefore,jmslatencyafter;
		private int gracebefore,graceafter;
		private long delay;
		private int sleepinterval;
		
		public String JAVA_NAMING_FACTORY_INITIAL = "java.naming.factory.initial";
		public String JAVA_NAMING_FACTORY_URL_PKG = "java.naming.factory.url.pkgs";
		public String JAVA_NAMING_PROVIDER_URL = "java.naming.provider.url";
		QueueConnection jmsCon;
    	QueueSession session;
    	// la file Réponse du module CRLFinder (file entrante)
		Queue queResponse;
		// la file B du module CRLFinder (file sortante)
		Queue queSend;
    	QueueReceiver recv; 
    	QueueSender send; 
 
		int sleep = Environment.getInstance().getCRLProcessSleeping();
    	
		// constructeur - initialisation
		public CRLProcess() throws Exception
		{
		   if(DEBUG)logger.debug("initialisation CRLProcess");
		   openConnexion();  
		   loadExternalCRLTimeParameters();
		   checkMountDirectoryToFinder();
		   setupPTP();
		   if(DEBUG)logger.debug("CRLProcess initialisé");
		}
		// initialisation de la connexion pointe a point
		// coté client JMS (le traitement d'insertion des crls en base)
		public void setupPTP() throws CRLProcessException
		{
			try{
				// connexion a la file B (client JMS)
				if(INFO)logger.info("Initialisation de la connexion point a point avec le module CRLFinder");
				//TODO:a extraire dans le fichier de conf
    			Properties props = new Properties();
    			props.put(JAVA_NAMING_FACTORY_INITIAL,Environment.getInstance().getJMSJavaNamingInitialFactory());
    			props.put(JAVA_NAMING_FACTORY_URL_PKG,Environment.getInstance().getJMSJavaNamingFactoryUrlPkg());
    			String url_finder = Environment.getInstance().getJMSJavaNamingProviderUrl();
    			if(DEBUG)logger.debug("adresse du module Finder: "+url_finder);
    			props.put(JAVA_NAMING_PROVIDER_URL,url_finder);
    			InitialContext iniCtx = new InitialContext(props); 
				if(DEBUG)logger.debug("initialisation du context...");
    			QueueConnectionFactory qcf = (QueueConnectionFactory)iniCtx.lookup("ConnectionFactory");
				if(DEBUG)logger.debug("context initialisé avec succes");
    			jmsCon = qcf.createQueueConnection();
				if(DEBUG)logger.debug("établissement des connexions aux queues JMS Reponse et B");
				String qr = Environment.getInstance().getResponseQueue();
				queResponse = (Queue)iniCtx.lookup(qr);//(file entrante)
    			queSend = (Queue) iniCtx.lookup("queue/B");//(file sortante)
    			// ouverture d'une session non transactionnelle, acquittement automatique de la réception
				// pour l'instant pas de support des erreurs de reception
    			// TODO : niveau de transaction des messages à étudier 
    			session = jmsCon.createQueueSession(false,Session.AUTO_ACKNOWLEDGE);
    			if(DEBUG)logger.debug("ouverture d'une session...");
    			jmsCon.start();
				if(DEBUG)logger.debug("ouverture des connexions aux files "+qr+" et B du module CRLFinder");
				// ouverture du recepteur (recoit les messages envoyé par le module Finder)
				if(DEBUG)logger.debug("Création : réception sur la file "+qr);
    			recv = session.createReceiver(queResponse);
		    	// un ecouteur asynchrone est positionné sur la file de reception,
				// chaque message renvoyé par le Finder est redirigé vers l'écouteur,
				// le comportement du traitement de la réponse est spécifique, il est
				// défini dans la classe CRLListener
				if(DEBUG)logger.debug("positionnement de l'ecouteur de la file "+qr);
		    	recv.setMessageListener(new CRLListener(this));
		    	// ouverture de l'émeteur
				// chaque message est envoyé vers le module <b>CRLFinder</b> via cet émeteur
				if(DEBUG)logger.debug("Création : envoie sur la file B");
		   		send = session.createSender(queSend);
			}catch (NamingException ejndi){
				logger.error("erreur JNDI",ejndi);new SnmpTrapper().trap("CRLProcess","processconnexioncrlfind",2);
				freePTP();
				throw new CRLProcessException("erreur JNDI lors de l'initialisation du point à point JMS :"+ejndi.getMessage());
			}catch (JMSException ejms){
				logger.error("erreur JMS",ejms);new SnmpTrapper().trap("CRLProcess","processconnexioncrlfind",2);
				freePTP();
				throw new CRLProcessException("erreur JMS lors de l'initialisation du point à point JMS :"+ejms.getMessage());}
				new SnmpTrapper().trap("CRLProcess","processconnexioncrlfindOK",0);
		}
		//on vérifie si la partition de montage existe
		private void checkMountDirectoryToFinder() throws IOException
		{
			// lecture du point de montage où le CrlFinder dépose les crls téléchargées
			Environment env = Environment.getInstance();
			String mountDir = env.getMountDirectoryToFinderCrlDownload();
			File f = new File(mountDir);
			if(!f.exists())
			{
				logger.error("Impossible d'atteindre le repertoire:"+f.toString());
				throw new IOException("Impossible d'atteindre le repertoire:"+f.toString());
			}
		}
		// envoi asynchrone de la requete au CRLFinder, la réponse arrive sur l'écouteur
		public void sendRecvAsync(JmsCRLFlow jmsobj) 
		throws javax.jms.JMSException,javax.naming.NamingException,InterruptedException
		{
			if(DEBUG)logger.debug("requette jms en cours....");
			// envoie un objet de type JMSCrlFlow
			    ObjectMessage message = session.createObjectMessage(jmsobj);
			    message.setJMSReplyTo(queResponse);
			    send.send(message);
			    if(DEBUG)logger.debug("requette jms envoyé,attente de la reponse....");
		}
		
		// charge les parametres de temps relatif a crldb2
		private void loadExternalCRLTimeParameters()
		{
			if(DEBUG)logger.debug("chargement des parametres de temps externes");
			jmslatencybefore = Environment.getInstance().getJMSLatencyBefore();
			jmslatencyafter = Environment.getInstance().getJMSLatencyAfter();
			gracebefore = Environment.getInstance().getCRLGraceBefore();
			graceafter = Environment.getInstance().getCRLGraceAfter();
			sleepinterval = Environment.getInstance().getCRLSleepInterval();
			if(DEBUG)logger.debug("temps jms de latence anterieur: "+Integer.toString(jmslatencybefore));
			if(DEBUG)logger.debug("temps jms de latence ulterieur: "+Integer.toString(jmslatencyafter));
			if(DEBUG)logger.debug("delai de grace anterieur: "+Integer.toString(gracebefore));
			if(DEBUG)logger.debug("delai de grace ulterieur: "+Integer.toString(graceafter));
			if(DEBUG)logger.debug("intervalle de sommeil du finder: "+Integer.toString(sleepinterval));
			delay = (long)gracebefore+jmslatencybefore;
		}
		
		public void start()
		{
			if(DEBUG)logger.debug("démarrage du module CRLProcess");
			if(clockThread==null)
			{
				clockThread = new Thread(this,"ThreadCRLProcess");
				clockThread.start();
			}
		}
		/*
		 * ouverture de la connexion Back-Office.
		 */
		private void openConnexion() throws CRLProcessException {
			dbCon = DBSource.getBackOfficeConnection();
			if(dbCon == null) {
				throw new CRLProcessException("ERROR : impossible d'établir la connexion avec la base de donnée");
			}
			new SnmpTrapper().trap("BDbackoffice","BDbackofficeOK",0);
		}
		public void stop()
		{
			if(INFO)logger.info("arret du module CRLProcess...");
			if(DEBUG)logger.debug("arret du thread CRLProcess");
			// le thread termine son cycle en cours, son attente est interrompue, puis les ressources sont fermées
			Thread thread = clockThread;
			clockThread=null;
			if(thread!=null)
			{
				thread.interrupt();
				try{thread.join();}catch (InterruptedException ei){logger.error("InterruptedException",ei);}
			}
			freePTP();
			if(DEBUG)logger.debug("fermeture de la connexion a la base de donnée");
			DBSource.close(dbCon);
			if(DEBUG)logger.debug("CRLProcess arreté...goodbye");
		}
		
		public void freePTP()
		{
			if(INFO)logger.info("fermeture des connexions aux file A et B, fermeture de session");
			try{
				if (jmsCon != null)
					jmsCon.stop();
				if (session != null)
					session.close();
				if (jmsCon != null)
					jmsCon.close();
			}catch (JMSException jsme){logger.error("erreur lors des fermetures des ressources JMS",jsme);
			new SnmpTrapper().trap("CRLProcess","processconnexioncrlfind",2);}
			finally{jmsCon=null;session=null;}
		}
		/*
		 * Corps de la threadCRLProcess
		 * traitements effectués dans cette méthode :
		 * 1. mise a jour de la liste des process depuis la base de données
		 * 2. déverrouillage des process en timeout
		 * 3. vérification des process a lancer
		 * 4. lancement et verrouillage des process
		 * 5. attente puis boucle a 1.
		 */
		public void run()
		{
			if(DEBUG)logger.debug("CRLProcess démarré");
			Thread myThread = Thread.currentThread();
			while(clockThread==myThread)
			{
				try{	
					// mise a jour de la liste des process
					updateProcessList();
					// vérification du lancement à effecteur ou non
					verify();
				}catch (InterruptedException ei){logger.error("InterruptedException",ei);}
				 catch (JMSException ej){logger.error("JMSException",ej);}
				 catch (NamingException en){logger.error("NamingException",en);}
				 catch (Exception e){logger.error("Exception",e);}
				// attente, même après un cycle en erreur ; stop() l'interrompt
				try{
					if(DEBUG)logger.debug("sleep:"+sleep);
					Thread.sleep(sleep);
				}catch (InterruptedException ei){}
			}		
		}
		
		/*
		 * s'occupe du bloquage du process
		 * le bloquage se fait lors de l'envoie d'une crl
		 * a lire pour l'envoyer au crlfind
		 * le deblocage se fait apres la réponse du crlfind 
		 * OU au timeout
		 * param : les params de la crl
		 */
		private void block(CRLParams p)
		{
			int ca = p.getId_crl_issuer();
			int id = p.getId_crl();	
			for (int i=0;i<v_process.size();i++)
			{
				CProcess cp = (CProcess)v_process.get(i);
				int _ca = cp.getId_crl_issuer();
				int _id = cp.getId_crl();	
				if((_ca==ca)&&(_id==id))
				{
					cp.setState(CPROCESS_RUN);
					cp.setBlockmaxtime();
				}
			}
		}
		
		/*
		 * vrai si le process correspond a la crl et a l'AC données
		 */
		private boolean paramsMatch(CProcess process, int idCrl, int idCa){
			if (process.getId_crl() == idCrl && process.getId_crl_issuer()==idCa)
				return true;
			else
				return false;
		}
		
		/**
		 * Cree (si existe pas) un {@link CProcess} et met à jour ses parametres
		 * @param params
		 * @return le CProcess
		 */
		private CProcess updatedProcessWith(CRLParams params){
			CProcess currentProcess;
			Iterator processIterator = v_process.iterator();
			boolean notUpdatedYet = true;
			CProcess resultProcess = null;
			int idCrl = params.getId_crl();
			int idCa = params.getId_crl_issuer();
			
			while(processIterator.hasNext() && notUpdatedYet){
				currentProcess = (CProcess) processIterator.next();
				if (paramsMatch(currentProcess, idCrl, idCa)){
					// Found the matching process
					resultProcess = currentProcess;
					resultProcess.setCrlparams(params);
					notUpdatedYet = false;
				}
			}
			if (notUpdatedYet) // processus encore non créé
				resultProcess = new CProcess(idCa, idCrl, CPROCESS_FREE, params);
			return resultProcess;
		}
		
		/**
		 * Charge le vecteur des process existants avec {@code v_diff} une liste de {@link CRLParams}<br/>
		 * Si un CProcess n'existe pas, il est créé. Sinon, ses attributs sont mis à jour.
		 * @param v_diff : une liste de {@link CRLParams}
		 */
		private void updateProcess(Vector v_diff)
		{
			Iterator iterator = v_diff.iterator();
			CRLParams currentParams;	
			Vector resultVector = new Vector();
			
			while(iterator.hasNext()){
				currentParams = (CRLParams) iterator.next();
				resultVector.add(updatedProcessWith(currentParams));
			}
			v_process= resultVector;
		}

		/*
		 * déblocage des process en cours dont le temps de blocage maximal est dépassé
		 */
		private void needUnblock()
		{
			Date today = new Date();
			long l1 = today.getTime();
			int count = 0;
			if(DEBUG)logger.debug("test sur le deblocage des process...");
			for (int i=0;i<v_process.size();i++)
			{
				CProcess cp = (CProcess)v_process.get(i);
				if(cp.getState().equalsIgnoreCase(CPROCESS_RUN))
				{
					if(DEBUG)logger.debug("process "+cp.getId_crl_issuer()+"/"+cp.getId_crl()+" en cours");
					Timestamp t = cp.getBlockmaxtime();
					long l2 = t.getTime();
					if(DEBUG)logger.debug("deblocage prevu a:"+t);
					long test = l2-l1;
					// on a depasse le timeout
					if(test<0)
					{
						CAPolicyInfo infos = DBCRLParser.getCAPolicyInfo(cp.getId_crl(),cp.getId_crl_issuer());
						// incrementer le numero d'erreur
						if(cp.getCrlparams().getRequest_type().equalsIgnoreCase(CRLParams.REQUEST_NOMINAL))
							DBCRLParser.updateTimeParameters(infos,cp.getId_crl());
						else
							DBCRLParser.updateStateEx(cp.getId_crl(),"E");
						// déverouillage
						cp.setState(CPROCESS_FREE);
						if(WARN)logger.warn("@le processus: id_crl_issuer ="+cp.getId_crl_issuer()+" id_crl="+cp.getId_crl()+
								" doit etre débloqué, la réponse JMS n'est pas arrivé dans le temps imparti");
						count++;
						new SnmpTrapper().trap("CRLProcess","processcrlfindtimeout",2,
							String.valueOf(infos.getIdca()),
							infos.getDN());
					}
				}	
			}
			if(count==0){if(DEBUG)logger.debug("aucun processus à débloquer...");}
			else if(DEBUG)logger.debug(count+" processus débloqué!");
		}
		/*
		 * verification de toutes les CRLs en mémoire, si la date de prochaine
		 * interrogation est atteinte on lance le process s'il est libre
		 * Il s'agit ici de vérifier seulement l'envoie des crls au CRLFinder
		 * mais pas le traitement d'intégration de la réponse du CRLFinder
		 */
		public void verify() throws CRLProcessException {
			if(DEBUG)logger.debug("verification des processus...");
			needUnblock();
			CProcess cp;
			CRLParams params;
			String s;
			for (int m=0;m<v_process.size();m++)
			{
				cp = (CProcess)v_process.get(m);
				params = cp.getCrlparams();
				Timestamp time = params.getNext_poll();
				if(DEBUG){
					logger.debug("-->process : id_ca= "+cp.getId_crl_issuer()+" id_crl="+cp.getId_crl()+
						" state = "+cp.getState()+" type = "+cp.getCrlparams().getRequest_type());
				}
				long l2 = time.getTime();
				Date today = new Date();
				long l1 = today.getTime();
				long delta = l2-l1;
				
				long res = delta-delay;
				if(res>0){if(DEBUG)logger.debug("-->lancement dans :"+res+" milliseconde");}
				else
				{
					s = cp.getState();
					if(s.equals(CPROCESS_FREE))
					{
						if(INFO)logger.info("-->process libre, lancement du process : id_ca= "+cp.getId_crl_issuer()+" id_crl= "+cp.getId_crl());
						if(DEBUG)logger.debug("-->verrouillage dans la file des process... ");
						// verouillage
						block(params);
						CRLDbLogMessage.setInProgress(cp.getId_crl());
						try{
							sendRecvAsync(buildJMSObject(params));
						}catch (JMSException e){
							freeProcess(params.getId_crl_issuer(), params.getId_crl());
							logger.error("une erreur du service de messagerie JMS est survenue (vérifier si CRLFinder est actif)",e);
							new SnmpTrapper().trap("CRLProcess","processconnexioncrlfind",2);
						}catch (NamingException ne){
							freeProcess(params.getId_crl_issuer(), params.getId_crl());
							logger.error("verifier que le serveur hebergeant le service jms finder est démarré.....",ne);
							new SnmpTrapper().trap("CRLProcess","processconnexioncrlfind",2);
						}catch (InterruptedException ie){
							freeProcess(params.getId_crl_issuer(), params.getId_crl());
							logger.error("une interruption est survenue",ie);
							new SnmpTrapper().trap("CRLProcess","processconnexioncrlfind",2);
						}
					}
					else if(s.equals(CPROCESS_RUN))if(DEBUG)logger.debug("-->process en cours : deblocage prevue si pas de reponse recue à : "+cp.getBlockmaxtime());
				}
			}
			
		}
		/*
		 * libere le process correspondant a l'AC et a la crl données
		 */
		public void freeProcess(int ca,int crl)
		{
			if(DEBUG)logger.debug("liberation du processus pour: ca="+ca+" and crl="+crl);
			for (int i=0;i<v_process.size();i++)
			{
				CProcess cp = (CProcess)v_process.get(i);
				int _ca = cp.getId_crl_issuer();
				int _id = cp.getId_crl();		
				if((_ca==ca)&&(_id==crl))cp.setState(CPROCESS_FREE);
			}
		}
		
		private void updateProcessList() throws Exception
		{
			// mise a jour avec les champs de la tables crlparams
			if(DEBUG)logger.debug("mise a jour de la liste des processus...");
			Vector v_diff = null;
			DBCRLParser parser = new DBCRLParser();
			try{
				if (dbCon == null || dbCon.isClosed())
					openConnexion();
				v_diff = parser.loadCRLsParams(dbCon);
				updateProcess(v_diff);	
			}catch(Exception e){
				logger.error("updateProcessList",e);
			}
		}
		/**
		 * Construit l'objet contenant les données a transmettre via JMS au CRLFinder
		 * @param params
		 * @return le message JMS a envoyer
		 */
		private JmsCRLFlow buildJMSObject(CRLParams params)
		{
			if(DEBUG)logger.debug("-->construction du message jms....");
			JmsCRLFlow			jmsobj = new JmsCRLFlow();
			jmsobj.setReqtype(params.getRequest_type());
			jmsobj.setGraceafter(graceafter);
			jmsobj.setGracebefore(gracebefore);
			jmsobj.setSleepinterval(sleepinterval);
			jmsobj.setIdca(params.getId_crl_issuer());
			jmsobj.setIdcrl(params.getId_crl());
			jmsobj.setUrl(params.getUrl());
			jmsobj.setThisupdate(params.getThis_update());
			jmsobj.setNextupdate(params.getNext_update());
			jmsobj.setNextpoll(params.getNext_poll());
			
			jmsobj.setCertIssuer(CAManager.generateX509FromBytes(params.getCertData()));
			jmsobj.setSubject(params.getSubject());
			jmsobj.setCertnum(params.getCertnum());
			
			if(INFO)logger.info("-->message jms construite:"+jmsobj.toString());
			return jmsobj;
		}
		
		public static class CRLListener implements MessageListener,RemoteProcess
		{
			private  static final Logger logger = Logger.getLogger(CRLListener.class);
			private static final boolean DEBUG = logger.isDebugEnabled();
			CRLProcess crlprocess;
    		public CRLListener(CRLProcess p){crlprocess=p;}
    		// libere le process (RemoteProcess)
    		public void free(int ca,int crl)
    		{
				if(DEBUG)logger.debug("le processus d'intégration des donnees autorise la liberation du process");
				crlprocess.freeProcess(ca,crl);
    		}
			public void onMessage(Message msg)
			{
				try{
					// souscription a la file avec les données
					ObjectMessage om = (ObjectMessage)msg;
					JmsCRLFlow j = (JmsCRLFlow)om.getObject();
					if(DEBUG)logger.debug("réponse du CRLFinder : ca_id="+j.getIdca()+"  crl_id="+j.getIdcrl());
					if(DEBUG)logger.debug("etat de la réponse :"+j.getStatus());
					if(DEBUG)logger.debug("lancement du traitement de la crl");
					if(DEBUG)logger.debug("traitement type ="+j.getReqtype());
					CRLDataProcess dataProcess = new CRLDataProcess(j,this);
					dataProcess.start();
				}catch(Throwable t){
					logger.error("une erreur est survenue lors de la reception de la reponse",t);
				}
			}
		}
		
		public static void main(String[] args)
		{
			try{
			ClientBasicConfigurator.configure("svc.crl2db");
			//TODO: a init dans le fichier de conf
			System.setProperty("jboss.server.home.dir","C:/usr/server/jboss-3.2.3/server/default");
			CRLProcess p = new CRLProcess();
			p.start();
			}catch (Exception e){logger.error("main",e);}
		}
}
