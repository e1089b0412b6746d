/*
 * Holds the checks made on a downloaded CRL before import. The signature and issuer-path checks
 * reload every CA certificate through CAManager on each call. The number check compares against
 * the crlnumber column of the crl table. Extension readers unwrap the raw bytes once in
 * getExtension and pass them to Bouncy Castle parsers. A missing extension gives null, which
 * callers read as false or as no number.
 */
package svc.crl2db;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;

import svc.common.tools.DBSource;

/**
 * Controles d'une crl : signature, numero de crl, chemin de certification de l'AC, version et
 * extensions.
 */
public class CRLControl {

  private static final Logger logger = Logger.getLogger(CRLControl.class);

  /** la crl est signee par la cle du certificat de l'AC idca de la table ca */
  public static boolean verifySignatureCRL(X509CRL crl, int idca) throws SQLException {
    X509Certificate ca = CAManager.getCACertificates().get(idca);
    if (ca == null) {
      logger.warn("certificat de l'AC " + idca + " absent");
      return false;
    }
    try {
      // Every failure of verify here is a GeneralSecurityException, so a wrong key or a bad
      // signature becomes false.
      crl.verify(ca.getPublicKey());
      return true;
    } catch (GeneralSecurityException e) {
      logger.warn("signature de la crl invalide pour l'AC " + idca + " : " + e.getMessage());
      return false;
    }
  }

  /** le numero de la crl est superieur a celui de la derniere crl importee pour idcrl */
  public static boolean verifyCRLNumber(X509CRL crl, int idcrl) throws SQLException {
    BigDecimal stored = null;
    Connection con = null;
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      con = DBSource.getFrontOfficeConnection();
      st = con.prepareStatement("select crlnumber from crl where idcrl=?");
      st.setInt(1, idcrl);
      rs = st.executeQuery();
      if (rs.next())
        stored = rs.getBigDecimal(1);
    } finally {
      DBSource.close(rs);
      DBSource.close(st);
      DBSource.close(con);
    }
    BigInteger number = getCRLNumber(crl);
    logger.debug("crl " + idcrl + " : numero " + number + ", precedent " + stored);
    // With no stored number (no row, or a null column), any CRL is accepted. Otherwise the new
    // number must exist and be strictly greater: with 5 stored, 5 fails and 6 passes.
    return stored == null || (number != null && number.compareTo(stored.toBigInteger()) > 0);
  }

  /**
   * le certificat de l'AC idca est valide et se rattache, par signatures, a un certificat auto-signe
   * de la table ca
   */
  public static boolean verifyPathIssuer(int idca) throws SQLException {
    Hashtable<Integer, X509Certificate> certs = CAManager.getCACertificates();
    X509Certificate cert = certs.get(idca);
    if (cert == null)
      return false;
    try {
      // Only the starting certificate's validity period is checked; issuers further up are
      // followed by signature alone.
      cert.checkValidity();
    } catch (GeneralSecurityException e) {
      logger.warn("certificat de l'AC " + idca + " hors validite : " + e.getMessage());
      return false;
    }
    // The walk takes at most size+1 steps, so it ends with false if it keeps cycling without
    // reaching a self-signed certificate. For CA 2 signed by self-signed CA 1: step 0 finds CA 1
    // as issuer, and step 1 sees that CA 1 is self-signed and returns true.
    for (int i = 0; i <= certs.size(); i++) {
      if (isSignedBy(cert, cert))
        return true;
      X509Certificate issuer = null;
      // If several table certificates could have signed it, the last one met in the table's
      // iteration order is used.
      for (X509Certificate c : certs.values())
        if (isSignedBy(cert, c))
          issuer = c;
      if (issuer == null) {
        logger.warn("AC " + idca + " : emetteur absent pour " + cert.getIssuerX500Principal());
        return false;
      }
      cert = issuer;
    }
    return false;
  }

  private static boolean isSignedBy(X509Certificate cert, X509Certificate issuer) {
    // Names are compared first, so a signature is verified only against a certificate whose
    // subject matches the issuer name.
    if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal()))
      return false;
    try {
      cert.verify(issuer.getPublicKey());
      return true;
    } catch (GeneralSecurityException e) {
      return false;
    }
  }

  /** version de la crl, "V1" ou "V2" */
  public static boolean checkVersionCRL(X509CRL crl, String version) {
    // getVersion gives 1 or 2, so the expected text is "V1" or "V2", compared without regard to
    // case.
    return ("V" + crl.getVersion()).equalsIgnoreCase(version);
  }

  /** LAR : le point de distribution ne couvre que des certificats d'AC */
  public static boolean isLAR(X509CRL crl) {
    IssuingDistributionPoint idp = getIssuingDistributionPoint(crl);
    return idp != null && idp.onlyContainsCACerts();
  }

  public static IssuingDistributionPoint getIssuingDistributionPoint(X509CRL crl) {
    byte[] value = getExtension(crl, Extension.issuingDistributionPoint);
    return value == null ? null : IssuingDistributionPoint.getInstance(value);
  }

  public static BigInteger getCRLNumber(X509CRL crl) {
    byte[] value = getExtension(crl, Extension.cRLNumber);
    return value == null ? null : CRLNumber.getInstance(value).getCRLNumber();
  }

  private static byte[] getExtension(X509CRL crl, ASN1ObjectIdentifier oid) {
    byte[] value = crl.getExtensionValue(oid.getId());
    // getExtensionValue returns the extension wrapped in a DER OCTET STRING; the inner octets are
    // the encoded extension that the parsers above expect.
    return value == null ? null : ASN1OctetString.getInstance(value).getOctets();
  }
}
