package svc.crl2db;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;

import svc.crl2db.Process.DBCRLParser;

/**
 * Traitement des LAR (listes d'autorites revoquees).
 */
public class LARData {

  private static final Logger logger = Logger.getLogger(LARData.class);

  /** les AC dont la LAR revoque le certificat passent en erreur ; vrai s'il y en a */
  public static boolean processLAR(int idca, int idcrl, X509CRL crl) throws SQLException {
    boolean containsAc = false;
    for (Map.Entry<Integer, X509Certificate> ca : CAManager.getCACertificates().entrySet()) {
      if (crl.isRevoked(ca.getValue())) {
        logger.warn("LAR " + idcrl + " de l'AC " + idca + " : certificat de l'AC " + ca.getKey() + " revoque");
        DBCRLParser.switchCAError(ca.getKey());
        containsAc = true;
      }
    }
    return containsAc;
  }
}
