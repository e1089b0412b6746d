package svc.crl2db.Process;

import BV.parsing.PPD;
import BV.parsing.PrisProperties;
import BV.validation.RETURN_CODE;
import BV.validation.Validation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import svc.common.environment.Environment;
import svc.common.largecrl.asn1.x509.LoadX509LargeCRL;
import svc.common.snmp.SnmpTrapper;
import svc.common.tools.DBSource;
import svc.common.tools.NetManager;
import svc.crl2db.CRLControl;
import svc.crl2db.CRLData;
import svc.crl2db.CRLDbLogMessage;
import svc.crl2db.CRLIndirect;
import svc.crl2db.JmsCRLFlow;
import svc.crl2db.LARData;

/**
 * Classe de traitement des flux de MOM de LCR sur la FrontOffice
 * 1 - Reception
 * Traitement de la LCR
 */
public class CRLDataProcess implements Runnable {

    private static Logger logger = Logger.getLogger(CRLDataProcess.class);

    /**
     * Both flags are read once when the class loads. The setLevel call in the constructor does not
     * change them, so guarded messages depend on the level configured at load time.
     */
    private final static boolean WARN = logger.isEnabledFor(Level.WARN);
    private final static boolean DEBUG = logger.isDebugEnabled();

    /**
     * Also guards the run loop: run() keeps working only while this field holds the running
     * thread.
     */
    private Thread clockThread = null; // Thread horloge (auto nommage)

    // Booleen : arret
    boolean stopRequest = false;

    // Reception Flux MOM LCR/LCR Erreur
    JmsCRLFlow crlflow;
    RemoteProcess remote;

    /**
     * Constructeur
     *
     * @param crl
     * @param rp
     */
    public CRLDataProcess(JmsCRLFlow crl, RemoteProcess rp) {

        // Initialisation du Logger
        logger.setLevel(Level.DEBUG);


        logger.debug("New CRLDataProcess. Flow :" + crl.toString());

        this.crlflow = crl;
        this.remote = rp;

    }

    /**
     * Methode stop du thread
     */
    public void stop() {

        // Precondition: start() has been called, otherwise clockThread is null. Nulling it also
        // makes the loop condition in run() false.
        clockThread.stop();
        clockThread = null;

    }

    /**
     * Methode start du thread
     */
    public void start() {

        // Calling start() again while a thread exists does nothing.
        if (clockThread == null) {

            // New Thread
            clockThread = new Thread(this, "ThreadDataProcess");
            clockThread.start();

        }

    }

    /**
     * Traitement sans LCR : status (integer)
     * Message d'erreur : Pas de crl
     * Mise a jour SyncTime
     * Liberation du remote process
     *
     * @throws Exception
     */
    private void noCRL() throws Exception {

        // Sync time is refreshed and the remote slot freed before the status code is examined.
        // This happens for every nonzero code, including codes not handled below.
        int idcrlissuer = crlflow.getIdca();
        int idcrl = crlflow.getIdcrl();
        int status_code = crlflow.getStatus();

        // RECUP PARAM POLITIQUE
        CAPolicyInfo infos = DBCRLParser.getCAPolicyInfo(idcrl, idcrlissuer);

        // LA CRL N'A PAS PU ETRE RECUPEREE
        if (DEBUG)
            debugMsg("la crl n'a pas pu etre téléchargée");

        // Mise a jour de la date de synchronisation
        if (DEBUG)
            debugMsg("mise a jour de la date de synchronisation de liste CRL");

        DBCRLParser.updateTimeParameters(infos, idcrl);

        //Liberation du remote process
        remote.free(idcrlissuer, idcrl);

        // Etat de la demande CRLEX
        if (crlflow.getReqtype().equalsIgnoreCase("E")) {

            DBCRLParser.updateStateEx(crlflow.getIdcrl(), "E");

        }

        // Codes -1, -2, -3 and -5 are reported as CRLfinder failures, with an operator message and
        // a trap. Code -4 means there was nothing to receive and is logged as OK. Any other
        // nonzero code gets neither.
        if (status_code == -1 || status_code == -2 || status_code == -3 ||
                status_code == -5) {

            // Erreur CRLFinder
            // Message d'erreur destiné aux opérateurs
            CRLDbLogMessage.setError(idcrl, "Problème sur le CRLfinder");

            /**
             * Pushtrap de probleme recuperation crl pour l’autorité de certification dont le
             nom est infos.getDN().
             */
            (new SnmpTrapper()).trap("CRLProcess", "processrecuplcr", 1,
                    String.valueOf(infos.getIdca()), infos.getDN());

        }

        if (status_code == -4) {

            // Aucune CRL à recevoir
            CRLDbLogMessage.setOK(idcrl);

        }

    }

    /**
     * Methode
     * reception de la CRL depuis le fichier telecharge
     *
     * @throws Exception
     */
    private X509CRL getCRLX509() throws Exception {

        logger.debug("Start getCRLX509 : ca=" + crlflow.getIdca() + ",crl=" + crlflow.getIdcrl());
        X509CRL crl = null;
        String mountDirectory = Environment.getInstance().getMountDirectoryToFinderCrlDownload();
        // The file name comes from the flow and is resolved under the finder download mount.
        File crlFile = new File(mountDirectory + "/" + crlflow.getCrlFileName());

        // Impossible d'accéder à la crl
        if (!crlFile.exists()) throw new IOException("lecture impossible de la crl: " + crlFile.toString());

        // A missing file fails before anything is opened, and that file is not deleted.
        FileInputStream fileInput = null;
        BufferedInputStream bufferedInput = null;

        try {

            fileInput = new FileInputStream(crlFile);
            bufferedInput = new BufferedInputStream(fileInput);

            // Reception de l'objet CRL
            crl = (X509CRL) LoadX509LargeCRL.getCrl(bufferedInput);

        } finally {

            if (fileInput != null) fileInput.close();
            if (bufferedInput != null) bufferedInput.close();
            // The downloaded file is deleted whether parsing succeeded or failed, so a failed
            // parse cannot be retried from the same download.
            NetManager.deleteCrl(crlFile);

        }

        logger.debug("End getCRLX509. ca="+crlflow.getIdca()+",crl="+crlflow.getIdcrl());

        return crl;

    }

    /**
     * Methode
     * Obtention du nom du fichier de la CRL
     */
    private String getCRLFileName() {

        return CRLData.giveCRLFilenameToarchive(crlflow.getIdcrl());

    }

    /**
     * Methode Globale
     * 1 - injection en base donnees
     * 2 - archivage
     *
     * @throws Exception
     */

    private boolean importAndArchiveCRL(Connection sqlConnection,
                                        X509CRL crl,
                                        int id_certissuer)
            throws Exception {

        //count et selection du bon nom (si multi versions)
        String filename = getCRLFileName();

        logger.debug("Start importAndArchiveCRL ca=" + crlflow.getIdca() + ",crl=" + crlflow.getIdcrl());
        // Phase 1 -- Procedure d'importation
        int idcrl = crlflow.getIdcrl();
        // Archiving runs only after a successful import; a failed import returns false without
        // archiving.
        boolean isOk = CRLData.importCRL(crl, id_certissuer, idcrl, filename, crlflow.getIdca());

        // Phase 2 -- Procedure d'archivage
        if (isOk) {
            CRLData.archiveCRL(crl, filename, id_certissuer);
        }

        return isOk;

    }

    /**
     * Methode : traitement avec LCR
     *
     * @throws Exception
     */
    private void withCRL() throws Exception {
                                        
        logger.debug("withCRL. Flow :" + crlflow.toString());


        // The policy row read below supplies id_certissuer, which is used for the import.
        int idcrlissuer = crlflow.getIdca();
        int idcrl = crlflow.getIdcrl();

        String subjectCrl = crlflow.getSubject();
                                        
        X509Certificate certIssuer = crlflow.getCertIssuer();

        // RECUP PARAM POLITIQUE
        CAPolicyInfo infos = DBCRLParser.getCAPolicyInfo(idcrl, idcrlissuer);

        // CERTIFICAT AC CONNU
        int id_certissuer = infos.getIdca();

        // RECUPERATION des INFORMATIONS de la CRL
        X509CRL crl = getCRLX509();

        // HEURE de création de la liste CRL
        Date thisUpdate = crl.getThisUpdate();
        // A missing thisUpdate only raises a trap; processing continues.
        if (thisUpdate == null) {

            (new SnmpTrapper()).trap("CRLProcess", "processbadthisupdate", 1,
                    String.valueOf(infos.getIdca()), infos.getDN());

        }

        // HEURE de publication de la prochaine liste CRL
        Date nextUpdate = crl.getNextUpdate();

        // A missing nextUpdate is tolerated after the trap.
        if (nextUpdate == null) {

            (new SnmpTrapper()).trap("CRLProcess", "processnonextupdate", 1,
                    String.valueOf(infos.getIdca()), infos.getDN());

        }

        // NOUVELLE CRL ?
        Timestamp thisUpDB = crlflow.getThisupdate();

        boolean isNewCRL;
        // No stored thisUpdate means the CRL is treated as new. Otherwise it must be strictly
        // later, so an equal timestamp does not count as new.
        if (thisUpDB == null) {

            isNewCRL = true;
        } else {

            isNewCRL = thisUpdate.after(thisUpDB);
        }

        boolean isExceptionalRequest = crlflow.getReqtype().equalsIgnoreCase("E");

        // For "E" requests the date comparison is replaced by whether DBCRLParser.isRequestExist
        // finds a request for this CRL.
        if (isExceptionalRequest) {

            // Ignore la dépendance en temps si requête exceptionnelle
            isNewCRL = DBCRLParser.isRequestExist(idcrl);

            if (DEBUG) debugMsg("dependance de temps ignoré, cas exceptionel!!!!!");

        }

        if (isNewCRL) {
            if (DEBUG) debugMsg("NOUVELLE CRL.....");
            if (DEBUG) debugMsg("Verifications de la crl");
            // Each check runs only when the previous one passed. After the first failure the later
            // flags stay false, and only one trap is sent for this chain.
            boolean isFieldIssuerOK = false,
                    isSignedOK = false,
                    crlNumberOK = false,
                    isValidpathIssuerOK = false,
                    isFieldIndirectCrlOK = false;

            // Validation du champ Issuer
            if (crl.getIssuerDN() == null) {

                // Non tolérance : aucune continuité de l'échange
                (new SnmpTrapper()).trap("CRLProcess", "processnoissuer", 1,
                        String.valueOf(infos.getIdca()), infos.getDN());

            } else {

                // The CRL issuer must equal the issuer certificate's subject DN, compared as
                // strings ignoring case.
                isFieldIssuerOK =
                        crl.getIssuerDN().toString().equalsIgnoreCase(certIssuer.getSubjectDN().toString());

                if (!isFieldIssuerOK) {

                    (new SnmpTrapper()).trap("CRLProcess", "processbadissuer", 1,
                            String.valueOf(infos.getIdca()), infos.getDN());

                } else {

                    // VALIDATION SIGNATURE CRL
                    isSignedOK = CRLControl.verifySignatureCRL(crl, idcrlissuer);

                    // Exceptional requests skip the CRL number check.
                    if (isSignedOK) {

                        // INCREMENTATION DES CRL NUMBER
                        if (!isExceptionalRequest)
                            crlNumberOK = CRLControl.verifyCRLNumber(crl, idcrl);
                        else
                            crlNumberOK = true;


                        if (!crlNumberOK) {

                            (new SnmpTrapper()).trap("CRLProcess", "processbadcrlnumber", 1,
                                    String.valueOf(infos.getIdca()), infos.getDN());

                        } else {

                            // VALIDATION DU CHEMIN ENTRE L AC EMETTRICE ET L AC CAUSE
                            isValidpathIssuerOK = CRLControl.verifyPathIssuer(idcrlissuer);

                            if (!isValidpathIssuerOK) {

                                (new SnmpTrapper()).trap("CRLProcess", "processbadchain", 1,
                                        String.valueOf(infos.getIdca()), infos.getDN());

                            } else {

                                // CONTROLE DE LA VERSION + EXTENSION DE LA CRL
                                isFieldIndirectCrlOK = true;
                                // V1 CRLs skip the indirect check and keep the flag true. Other
                                // CRLs need the extension check only when isIndirectCRL returns
                                // nonzero for this entry.
                                if (!CRLControl.checkVersionCRL(crl, "V1")) {

                                    CRLIndirect crli = new CRLIndirect();
                                    try {

                                        if (crli.isIndirectCRL(idcrl) != 0) {

                                            if (DEBUG) debugMsg("crl indirecte");

                                            isFieldIndirectCrlOK = CRLIndirect.validExtensionIndirectCRL(crl);
                                        }

                                    } finally {
                                        crli.close();
                                    }

                                }

                                if (!isFieldIndirectCrlOK) {
                                    (new SnmpTrapper()).trap("CRLProcess", "processbadindirect", 1,
                                            String.valueOf(infos.getIdca()), infos.getDN());
                                }

                            }

                        }

                    }

                }

            }
            
            // The PRIS template check runs regardless of the chain above, whenever the policy has
            // a non-empty OID. Its result also gates the import.
            boolean isAcOidPcValidationOK = true;

            if ((infos.getOidPC() != null) && (!infos.getOidPC().equals(""))) {
                //Validation PRIS, si OID de politique connu

                String categ = infos.getCategorie();
                // Database category labels are rewritten to the spaced or accented forms passed to
                // PrisProperties and compared below, e.g. "PRISv2" becomes "PRIS v2".
                if (categ.equals("Indéterminée")) {
                    categ = "Indeterminé";
                }

                if (categ.equals("PRISv1")) {
                    categ = "PRIS v1";
                }
                if (categ.equals("PRISv2")) {
                    categ = "PRIS v2";
                }

               String service = "";
                try {
                    // The service name is the name of a static field of PPD, and that field's
                    // value is what gets passed on. If no such field exists, the stack trace is
                    // printed and the empty service is used.
                    service = (PPD.class.getDeclaredField(infos.getService()).get(null)).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                PrisProperties prop = new PrisProperties(categ, infos.getType(), service, infos.getNiveau());

                // Controle de base
                Vector<Integer> options = new Vector<Integer> (0);
                options.add(Validation.BASIC_CONTROL);

                debugMsg("Validation de la crl suivant les prorpiétés : " + prop.toString());
                int res = Validation.check (crl.getEncoded(), options, prop,
                        new Vector<>());

                // A category the validator does not handle counts as success only for
                // "Indeterminé" and "PRIS v1". For any other category that return code is an
                // error.
                if ((res == RETURN_CODE.CATEGORY_NOT_HANDLED.getValue()) &&
                        (prop.category.equals("Indeterminé") || prop.category.equals("PRIS v1"))) {

                   // Categorie non geree par la validation : pas d'erreur
                    res = 0;

                }

                // This writes its own log message carrying the return code. The rejected branch
                // below then also sets "LCR non conforme".
                if (res != 0) {
                    isAcOidPcValidationOK = false;
                    (new SnmpTrapper()).trap("CRLProcess", "processbadvalidation", 1,
                            String.valueOf(infos.getIdca()), infos.getDN());
                    CRLDbLogMessage.setError(idcrl, "LCR non conforme au gabarit PRIS: " + res);
                }

            }

            // Flags are logged in chain order, stopping at the first false one.
            // isFieldIndirectCrlOK is logged but does not gate the last message.
            if (DEBUG) debugMsg("isFieldIssuerOK :" + isFieldIssuerOK);
            if (isFieldIssuerOK) {
                if (DEBUG) debugMsg("isSignedOK :" + isSignedOK);
                if (isSignedOK) {
                    if (DEBUG) debugMsg("crlNumberOK :" + crlNumberOK);
                    if (crlNumberOK) {
                        if (DEBUG) debugMsg("isValidpathIssuerOK :" + isValidpathIssuerOK);
                        if (isValidpathIssuerOK) {
                            if (DEBUG) debugMsg("isFieldIndirectCrlOK :" + isFieldIndirectCrlOK);
                            if (isAcOidPcValidationOK) {
                                if (DEBUG) debugMsg("isAcOidPcValidationOK :" + isAcOidPcValidationOK);
                            }
                        }
                    }
                }
            }

            // Contrôles OK ?
            if (isSignedOK && crlNumberOK && isFieldIssuerOK && isValidpathIssuerOK && isFieldIndirectCrlOK && isAcOidPcValidationOK) {

                // Import requires all six flags to be true. Any failure goes to the rejected
                // branch, which refreshes sync time and marks an "E" request as E.
                Connection sqlConnection = null;
                // An exception anywhere in this block goes to the catch below. It refreshes sync
                // time, marks an "E" request as E and sends a trap, and the connection is closed
                // in every case.
                try {
                    sqlConnection = DBSource.getFrontOfficeConnection();

                    // Importation en base et Archivage
                    boolean allOk = importAndArchiveCRL(sqlConnection, crl, id_certissuer);

                    // Sync time is refreshed here only when the import fails; the success path
                    // does not refresh it here.
                    if (!allOk) {

                        // Mise a jour de la date de synchronisation
                        DBCRLParser.updateTimeParameters(infos, idcrl);

                    }

                    if (DEBUG) {

                        if (!allOk) {
                            debugMsg("ECHEC lors des procédures d'importation et d'archivage");

                        } else {
                            debugMsg("SUCCES des procédures d'importation et d'archivage");

                        }
                    }
                    // SUCCES DE l'IMPORTATION
                    if (allOk) {

                        // Pushtrap de succes du traitement de la LCR
                        (new SnmpTrapper()).trap("CRLProcess", "CRLProcessOK", 0,
                                String.valueOf(infos.getIdca()), infos.getDN());

                        CRLDbLogMessage.setOK(idcrl);

                    } else {
                        CRLDbLogMessage.setError(idcrl, "Problème injection");
                    }

                    // LAR handling runs only after a successful import, when the flow subject is
                    // "A" or the CRL itself is a LAR.
                    if (allOk && (subjectCrl.equalsIgnoreCase("A") || CRLControl.isLAR(crl))) {

                        if (DEBUG) debugMsg("LAR: vérification de la présence des AC dans la crl");

                        boolean containsAc = LARData.processLAR(id_certissuer, idcrl, crl);

                        if (DEBUG && containsAc) debugMsg("LAR: La crl contient des AC !");

                    }


                    // CRLEX
                    if (crlflow.getReqtype().equalsIgnoreCase("E")) {

                        // The request state becomes "T" on success and "E" on failure.
                        if (allOk)
                            DBCRLParser.updateStateEx(crlflow.getIdcrl(), "T");
                        else
                            DBCRLParser.updateStateEx(crlflow.getIdcrl(), "E");

                    }

                } catch (Exception e) {

                    // Erreur d'importation/archivage
                    logger.error(crlflow.getIdca() + " Echec importation/archivage", e);

                    // Mise a jour de la date de synchronisation
                    DBCRLParser.updateTimeParameters(infos, idcrl);

                    if (crlflow.getReqtype().equalsIgnoreCase("E"))

                        DBCRLParser.updateStateEx(crlflow.getIdcrl(), "E");

                    /**
                     * Pushtrap probleme mise à jour de la LCR pour l'autorité de certification dont le nom est infos.getDN().
                     */
                    (new SnmpTrapper()).trap("CRLProcess", "processmajlcr", 1,
                            String.valueOf(infos.getIdca()), infos.getDN());

                } finally {

                    DBSource.close(sqlConnection);
                }

            } else { // VERIF NON VALIDES

                if (WARN) logger.warn(crlflow.getIdca() + " WARNING : crl rejeté (echec de verification). Mise a jour de la date de synchronisation");

                DBCRLParser.updateTimeParameters(infos, idcrl);

                if (crlflow.getReqtype().equalsIgnoreCase("E"))
                    DBCRLParser.updateStateEx(crlflow.getIdcrl(), "E");


                // Pushtrap LCR non conforme
                CRLDbLogMessage.setError(idcrl, "LCR non conforme");

                (new SnmpTrapper()).trap("CRLProcess", "processlcrnonconforme", 1,
                        String.valueOf(infos.getIdca()), infos.getDN());

            }

        } else // CRL EXISTANTE -- ABANDON
        {
            // A CRL that is not new is logged as OK, not as an error.
            if (DEBUG) debugMsg("CRL EXISTANTE, ABANDON. Mise a jour de la date de synchronisation");

            // Message d'information
            CRLDbLogMessage.setOK(idcrl);

            // MAJ parametres d'interrogation
            DBCRLParser.updateTimeParameters(infos, idcrl);

            if (crlflow.getReqtype().equalsIgnoreCase("E"))

                DBCRLParser.updateStateEx(crlflow.getIdcrl(), "E");

        }

        //Liberation du remote process
        remote.free(idcrlissuer, idcrl);

    }

    /**
     * Traitement des flux
     * MOM vs CRL ou Erreur
     * Appel a la methode withCRL
     * --> Verif certificat nouveau
     * --> Filtre
     * --> Verif signature
     * --> Verif crl numbering
     */
    public void run() {

        if (DEBUG) debugMsg("debut du traitement des données de la crl");

        Thread myThread = Thread.currentThread();

        // stopRequest is set true at the start of the body, so the loop runs at most once per
        // thread.
        while ((clockThread == myThread) && !stopRequest) {

            try {

                // Force l'arrêt du thread
                stopRequest = true;

                // 0 means a downloaded CRL is waiting to be processed; any other code goes to
                // noCRL.
                int status_code = crlflow.getStatus();
                if (DEBUG) debugMsg("code de retour =" + status_code);

                //Traitement : Pas de crl
                if (status_code != 0) {

                    noCRL();

                } else { //Traitement avec CRL en input Stream

                    withCRL();
                }

            } catch (Exception e) {

                // ERREUR de TRAITEMENT
                stopRequest = true;

                // Recovery repeats the noCRL cleanup without its own handler, so any exception
                // thrown here ends the thread.
                logger.error(crlflow.getIdca() + " erreur de traitement ", e);

                int idcrlissuer = crlflow.getIdca();
                int idcrl = crlflow.getIdcrl();

                // RECUP PARAM POLITIQUE
                CAPolicyInfo infos = DBCRLParser.getCAPolicyInfo(idcrl, idcrlissuer);

                // Mise a jour de la date de synchronisation
                DBCRLParser.updateTimeParameters(infos, idcrl);

                //Liberation du remote process
                remote.free(idcrlissuer, idcrl);

                if (crlflow.getReqtype().equalsIgnoreCase("E"))

                    DBCRLParser.updateStateEx(crlflow.getIdcrl(), "E");

            }

        } // Fin While

        if (DEBUG) debugMsg("fin du traitement des données de la crl");

    } // Fin methode

    /**
     * Affichage des étapes dans le log
     *
     * @param s
     */
    public void debugMsg(String s) {
        // The prefix identifies the pair; for example CA 12 and CRL 34 give "Th Data.PID:12_34 :"
        // before the message.
        logger.debug("Th Data.PID:" + crlflow.getIdca() + "_" + crlflow.getIdcrl() + " :" + s);
    }

}
