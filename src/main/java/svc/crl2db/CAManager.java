/*
 * Turns the encoded CA certificates stored in the ca table into X509Certificate objects keyed by
 * idca. getCACertificates runs one query on every call and decodes each row through
 * generateX509FromBytes.
 */
package svc.crl2db;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import org.apache.log4j.Logger;

import svc.common.tools.DBSource;

/**
 * Certificats des AC.
 */
public class CAManager {

  private static final Logger logger = Logger.getLogger(CAManager.class);

  /** certificat X.509 (DER) ; null si les donnees sont absentes ou illisibles */
  public static X509Certificate generateX509FromBytes(byte[] data) {
    if (data == null)
      return null;
    try {
      return (X509Certificate) CertificateFactory.getInstance("X.509")
          .generateCertificate(new ByteArrayInputStream(data));
    } catch (CertificateException e) {
      logger.error("certificat illisible", e);
      // A bad certificate is logged and reported as null, so one unreadable row does not stop the
      // caller.
      return null;
    }
  }

  /** certificats lisibles des AC de la table ca, par idca */
  public static Hashtable<Integer, X509Certificate> getCACertificates() throws SQLException {
    Hashtable<Integer, X509Certificate> certs = new Hashtable<Integer, X509Certificate>();
    Connection con = null;
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      con = DBSource.getFrontOfficeConnection();
      st = con.prepareStatement("select idca, data from ca");
      rs = st.executeQuery();
      while (rs.next()) {
        X509Certificate cert = generateX509FromBytes(rs.getBytes("data"));
        // Rows without readable data are skipped, which also keeps null out of the Hashtable,
        // since it rejects null values. A repeated idca keeps the last row read.
        if (cert != null)
          certs.put(rs.getInt("idca"), cert);
      }
    } finally {
      // Resources are closed in the reverse order of opening. DBSource.close ignores null, so this
      // also works when an earlier step threw.
      DBSource.close(rs);
      DBSource.close(st);
      DBSource.close(con);
    }
    return certs;
  }
}
