/*
 * Writes a checked CRL into the database and keeps a copy on disk. importCRL replaces the
 * revoked-certificate rows of one crl id and updates its dates and number in a single transaction,
 * then asks DBCRLParser to refresh the polling times. giveCRLFilenameToarchive picks a free
 * archive name, which archiveCRL then writes.
 */
package svc.crl2db;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;

import svc.common.environment.Environment;
import svc.common.tools.DBSource;
import svc.crl2db.Process.DBCRLParser;

/**
 * Importation des crls en base et archivage.
 */
public class CRLData {

  private static final Logger logger = Logger.getLogger(CRLData.class);

  /** premier nom libre idcrl_n.crl du repertoire d'archives */
  public static String giveCRLFilenameToarchive(int idcrl) {
    File dir = new File(Environment.getInstance().getCRLArchiveDirectory());
    int n = 1;
    // Counts up from 1 until a name is free: with 10_1.crl and 10_2.crl present, it returns
    // 10_3.crl. The name is not taken until archiveCRL writes the file.
    while (new File(dir, idcrl + "_" + n + ".crl").exists())
      n++;
    return idcrl + "_" + n + ".crl";
  }

  /**
   * Remplace les certificats revoques de la crl idcrl et met a jour ses dates et son numero, puis
   * sa date de prochaine interrogation ; faux en cas d'echec.
   */
  public static boolean importCRL(X509CRL crl, int id_certissuer, int idcrl, String filename, int idca) {
    Connection con = null;
    PreparedStatement delete = null, insert = null, update = null;
    try {
      con = DBSource.getFrontOfficeConnection();
      // With auto-commit off, the delete, the inserts and the update become visible together at
      // commit, or not at all after a rollback.
      con.setAutoCommit(false);
      delete = con.prepareStatement("delete from revokedcert where idcrl=?");
      delete.setInt(1, idcrl);
      delete.execute();

      insert = con.prepareStatement("insert into revokedcert (idcrl, serialnumber, revocationdate) values (?, ?, ?)");
      Set<? extends X509CRLEntry> entries = crl.getRevokedCertificates();
      // getRevokedCertificates returns null for a CRL with no entries; then only the delete runs,
      // and the crl is left with no revoked rows.
      if (entries != null) {
        for (X509CRLEntry entry : entries) {
          insert.setInt(1, idcrl);
          // The serial is stored as upper-case hex without leading zeros, so serial 26 becomes
          // "1A".
          insert.setString(2, entry.getSerialNumber().toString(16).toUpperCase());
          insert.setTimestamp(3, toTimestamp(entry.getRevocationDate()));
          insert.addBatch();
        }
        insert.executeBatch();
      }

      update = con.prepareStatement("update crl set thisupdate=?, nextupdate=?, crlnumber=? where idcrl=?");
      update.setTimestamp(1, toTimestamp(crl.getThisUpdate()));
      update.setTimestamp(2, toTimestamp(crl.getNextUpdate()));
      BigInteger number = CRLControl.getCRLNumber(crl);
      // A CRL without a number extension stores SQL NULL, which verifyCRLNumber later treats as
      // nothing stored.
      update.setBigDecimal(3, number == null ? null : new BigDecimal(number));
      update.setInt(4, idcrl);
      update.execute();
      con.commit();
    } catch (Exception e) {
      logger.error("importation de la crl " + idcrl + " (" + filename + ") impossible", e);
      try {
        if (con != null)
          con.rollback();
      } catch (SQLException er) {
        logger.error("rollback", er);
      }
      return false;
    } finally {
      DBSource.close(delete);
      DBSource.close(insert);
      DBSource.close(update);
      DBSource.close(con);
    }
    // This runs only after a successful commit and once the import connection is closed, so a
    // failed import never reaches it.
    DBCRLParser.updateTimeParameters(DBCRLParser.getCAPolicyInfo(idcrl, idca), idcrl);
    logger.info("crl " + idcrl + " importee");
    return true;
  }

  private static Timestamp toTimestamp(Date date) {
    // nextUpdate is optional in a CRL, so a null date becomes SQL NULL instead of an error.
    return date == null ? null : new Timestamp(date.getTime());
  }

  /** ecriture de la crl (DER) dans le repertoire d'archives */
  public static void archiveCRL(X509CRL crl, String filename, int id_certissuer) throws IOException, CRLException {
    File dir = new File(Environment.getInstance().getCRLArchiveDirectory());
    dir.mkdirs();
    File file = new File(dir, filename);
    // Writes the DER encoding; an existing file with the same name is overwritten.
    Files.write(file.toPath(), crl.getEncoded());
    logger.info("crl de l'AC " + id_certissuer + " archivee : " + file);
  }
}
