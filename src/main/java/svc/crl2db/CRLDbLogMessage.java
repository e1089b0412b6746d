/*
 * Records a CRL's processing state for operators by updating logstate and logmessage in its crl
 * row. Each call uses its own connection.
 */
package svc.crl2db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import svc.common.tools.DBSource;

/**
 * Etat et message du traitement d'une crl destines aux operateurs (colonnes logstate et
 * logmessage de la table crl).
 */
public class CRLDbLogMessage {

  private static final Logger logger = Logger.getLogger(CRLDbLogMessage.class);

  public static void setInProgress(int idcrl) {
    update(idcrl, "EN COURS", "Traitement en cours");
  }

  public static void setOK(int idcrl) {
    // A null message clears any earlier error text.
    update(idcrl, "OK", null);
  }

  public static void setError(int idcrl, String message) {
    logger.warn("crl " + idcrl + " : " + message);
    update(idcrl, "ERREUR", message);
  }

  private static void update(int idcrl, String state, String message) {
    PreparedStatement pstmt = null;
    Connection con = null;
    try {
      con = DBSource.getFrontOfficeConnection();
      pstmt = con.prepareStatement("update crl set logstate=?, logmessage=? where idcrl=?");
      pstmt.setString(1, state);
      pstmt.setString(2, message);
      pstmt.setInt(3, idcrl);
      pstmt.execute();
    } catch (SQLException e) {
      // Failures are only logged, so status reporting never interrupts the caller. An idcrl with
      // no row updates nothing, with no notice.
      logger.error("CRLDbLogMessage", e);
    } finally {
      DBSource.close(pstmt);
      DBSource.close(con);
    }
  }
}
