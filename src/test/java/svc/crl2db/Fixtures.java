/*
 * Builds the test data every test here shares: EC key pairs and CA certificates (self-signed or
 * issued by another CA), CRLs signed by whatever key is given, CRL files on disk, and rows in the
 * front office database. resetDatabase drops every object and reruns /schema.sql, so it comes
 * before any insert. The insert helpers rely on that schema's ca and crl tables. Certificates take
 * their serials from one static counter. sql and value each open and close their own connection
 * per call, so the rows they write are visible to the processes under test.
 */
package svc.crl2db;

import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.h2.tools.RunScript;

import svc.common.tools.DBSource;

/** Test data: CAs, CRLs and the database of the settings, created anew from schema.sql. */
public class Fixtures {

  public static final long HOUR = 3600_000L;
  /**
   * Seeded from the clock and incremented once per certificate, so certificates made in one run
   * get distinct serials.
   */
  private static long serial = System.currentTimeMillis();

  public record Ca(String dn, KeyPair keys, X509Certificate cert) {}

  /**
   * With a null issuer the certificate is self-signed: the issuer DN is dn and the new private key
   * signs it. notBefore is two hours back, and notAfter is now plus validFromNow milliseconds, so
   * 48 * HOUR gives a certificate valid for two more days.
   */
  public static Ca ca(String dn, Ca issuer, long validFromNow) throws Exception {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
    gen.initialize(256);
    KeyPair keys = gen.generateKeyPair();
    Date now = new Date();
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer == null ? dn : issuer.dn()),
        BigInteger.valueOf(serial++), new Date(now.getTime() - 2 * HOUR), new Date(now.getTime() + validFromNow),
        new X500Name(dn), keys.getPublic());
    // The critical basic constraints mark the certificate as a CA.
    builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
    // An issued certificate is signed with the issuer's private key, not its own.
    PrivateKey signer = issuer == null ? keys.getPrivate() : issuer.keys().getPrivate();
    return new Ca(dn, keys, new JcaX509CertificateConverter().getCertificate(builder.build(signer(signer))));
  }

  /** CRL of issuer signed by signer, with the given number, issuing distribution point and revoked serials */
  public static X509CRL crl(Ca issuer, KeyPair signer, long number, IssuingDistributionPoint idp, BigInteger... revoked)
      throws Exception {
    Date now = new Date();
    // thisUpdate is one second in the past and nextUpdate 24 hours ahead, so the CRL is current
    // when it is read.
    X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name(issuer.dn()), new Date(now.getTime() - 1000));
    builder.setNextUpdate(new Date(now.getTime() + 24 * HOUR));
    // The CRL number is a non-critical extension. The issuing distribution point below is critical
    // and is only added when given.
    builder.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(number)));
    if (idp != null)
      builder.addExtension(Extension.issuingDistributionPoint, true, idp);
    // Each revoked serial gets an entry dated now with reason keyCompromise.
    for (BigInteger s : revoked)
      builder.addCRLEntry(s, now, CRLReason.keyCompromise);
    // The signer may differ from the issuer's keys, which yields a CRL whose signature does not
    // match its issuer.
    return new JcaX509CRLConverter().getCRL(builder.build(signer(signer.getPrivate())));
  }

  private static org.bouncycastle.operator.ContentSigner signer(PrivateKey key) throws Exception {
    return new JcaContentSignerBuilder("SHA256withECDSA").build(key);
  }

  /** the CRL written to a file, as its file: URL */
  public static String write(X509CRL crl, String name) throws Exception {
    // The path is relative to the working directory, and an existing file of the same name is
    // overwritten.
    File file = new File("target/test-crls", name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), crl.getEncoded());
    return file.toURI().toString();
  }

  public static void resetDatabase() throws Exception {
    try (Connection con = DBSource.getFrontOfficeConnection()) {
      // H2's "drop all objects" empties the database before the schema is rebuilt.
      con.createStatement().execute("drop all objects");
      RunScript.execute(con, new InputStreamReader(Fixtures.class.getResourceAsStream("/schema.sql"), StandardCharsets.UTF_8));
    }
  }

  public static void insertCa(int idca, Ca ca, String status, int valext) throws Exception {
    // Validity is fixed at 24, and certnum holds the serial in decimal.
    sql("insert into ca (idca, dn, status, data, certnum, validity, valext) values (?, ?, ?, ?, ?, 24, ?)",
        idca, ca.dn(), status, ca.cert().getEncoded(), ca.cert().getSerialNumber().toString(), valext);
  }

  public static void insertCrl(int idcrl, int idca, String url, Timestamp nextupdate, Timestamp nextpoll) throws Exception {
    // Every CRL row gets version V2, subject C, type LCR and pollinterval 60. nextupdate and
    // nextpoll may be null.
    sql("insert into crl (idcrl, idcrlissuer, url, version, subject, type, nextupdate, nextpoll, pollinterval) "
        + "values (?, ?, ?, 'V2', 'C', 'LCR', ?, ?, 60)", idcrl, idca, url, nextupdate, nextpoll);
  }

  public static Timestamp hoursFromNow(double hours) {
    // Fractional and negative hours work: 0.9 gives 3,240,000 ms ahead, and -1 gives one hour in
    // the past.
    return new Timestamp(System.currentTimeMillis() + (long) (hours * HOUR));
  }

  public static void sql(String sql, Object... params) throws Exception {
    try (Connection con = DBSource.getFrontOfficeConnection(); PreparedStatement st = con.prepareStatement(sql)) {
      // Parameters are bound in order to the 1-based JDBC indexes.
      for (int i = 0; i < params.length; i++)
        st.setObject(i + 1, params[i]);
      st.execute();
    }
  }

  /** first column of the first row, null without rows */
  public static Object value(String sql, Object... params) throws Exception {
    try (Connection con = DBSource.getFrontOfficeConnection(); PreparedStatement st = con.prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++)
        st.setObject(i + 1, params[i]);
      ResultSet rs = st.executeQuery();
      // Only the first row is read, and any further rows are ignored.
      return rs.next() ? rs.getObject(1) : null;
    }
  }
}
