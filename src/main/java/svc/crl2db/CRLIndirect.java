package svc.crl2db;

import java.security.cert.X509CRL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bouncycastle.asn1.x509.IssuingDistributionPoint;

import svc.common.tools.DBSource;

/**
 * CRL indirectes. La connexion est tenue jusqu'a close().
 */
public class CRLIndirect {

  private Connection con;

  public CRLIndirect() {
    con = DBSource.getFrontOfficeConnection();
  }

  /** colonne indirect de la crl : non nul si la crl est indirecte */
  public int isIndirectCRL(int idcrl) throws SQLException {
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      st = con.prepareStatement("select indirect from crl where idcrl=?");
      st.setInt(1, idcrl);
      rs = st.executeQuery();
      return rs.next() ? rs.getInt(1) : 0;
    } finally {
      DBSource.close(rs);
      DBSource.close(st);
    }
  }

  public void close() {
    DBSource.close(con);
  }

  /** le point de distribution de la crl porte l'indicateur indirectCRL */
  public static boolean validExtensionIndirectCRL(X509CRL crl) {
    IssuingDistributionPoint idp = CRLControl.getIssuingDistributionPoint(crl);
    return idp != null && idp.isIndirectCRL();
  }
}
