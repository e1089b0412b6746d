/*
 * Exercises CRLControl, CRLIndirect, LARData and CRLData against a database reset before each
 * test. CA 1 is a root and CA 2 a sub-CA it signs, both with status "T". Crl 10 is registered for
 * CA 2, so every test starts from the same rows.
 */
package svc.crl2db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static svc.crl2db.Fixtures.*;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.cert.X509CRL;

import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.junit.Before;
import org.junit.Test;

import svc.common.environment.Environment;

/** The rules CRLDataProcess rests on: checks, LAR and indirect CRLs, import and archive. */
public class CRLControlTest {

  private Ca root, sub;

  @Before
  public void setUp() throws Exception {
    resetDatabase();
    root = ca("CN=Root,O=Test", null, 48 * HOUR);
    sub = ca("CN=Sub,O=Test", root, 48 * HOUR);
    insertCa(1, root, "T", 48);
    insertCa(2, sub, "T", 48);
    insertCrl(10, 2, "file:none", null, null);
  }

  @Test
  public void signatureMustBeTheCAs() throws Exception {
    assertTrue(CRLControl.verifySignatureCRL(crl(sub, sub.keys(), 1, null), 2));
    // Same issuer name but signed with the root's key, so verify fails and the check returns
    // false.
    assertFalse(CRLControl.verifySignatureCRL(crl(sub, root.keys(), 1, null), 2));
  }

  @Test
  public void crlNumberMustGrow() throws Exception {
    assertTrue("nothing stored yet", CRLControl.verifyCRLNumber(crl(sub, sub.keys(), 5, null), 10));
    sql("update crl set crlnumber=5 where idcrl=10");
    // An equal number is rejected; only a strictly greater one, such as 6, passes.
    assertFalse(CRLControl.verifyCRLNumber(crl(sub, sub.keys(), 5, null), 10));
    assertTrue(CRLControl.verifyCRLNumber(crl(sub, sub.keys(), 6, null), 10));
  }

  @Test
  public void issuerPathEndsAtASelfSignedCAAndIsValidNow() throws Exception {
    assertTrue(CRLControl.verifyPathIssuer(2));
    // The expired CA is expected to fail at checkValidity, before any path walk.
    insertCa(3, ca("CN=Expired,O=Test", root, -HOUR), "T", 48);
    assertFalse(CRLControl.verifyPathIssuer(3));
    // The orphan's issuer is never inserted into the ca table, so the walk finds no issuer and
    // returns false.
    insertCa(4, ca("CN=Orphan,O=Test", ca("CN=Unknown,O=Test", null, HOUR), HOUR), "T", 48);
    assertFalse(CRLControl.verifyPathIssuer(4));
  }

  @Test
  public void indirectAndLARExtensions() throws Exception {
    // Bouncy Castle's arguments are the distribution point, user certs only, CA certs only,
    // reasons, indirect CRL and attribute certs only. The first object sets indirectCRL; the
    // second sets onlyContainsCACerts.
    IssuingDistributionPoint indirect = new IssuingDistributionPoint(null, false, false, null, true, false);
    IssuingDistributionPoint onlyCAs = new IssuingDistributionPoint(null, false, true, null, false, false);
    assertTrue(CRLIndirect.validExtensionIndirectCRL(crl(sub, sub.keys(), 1, indirect)));
    assertFalse(CRLIndirect.validExtensionIndirectCRL(crl(sub, sub.keys(), 1, onlyCAs)));
    // An indirect flag alone does not make a LAR, and neither does a CRL with no distribution
    // point extension.
    assertFalse(CRLControl.isLAR(crl(sub, sub.keys(), 1, indirect)));
    assertFalse(CRLControl.isLAR(crl(sub, sub.keys(), 1, null)));

    CRLIndirect crli = new CRLIndirect();
    assertEquals(0, crli.isIndirectCRL(10));
    sql("update crl set indirect=1 where idcrl=10");
    assertEquals(1, crli.isIndirectCRL(10));
    crli.close();

    // la LAR de Root revoque Sub : Sub passe en erreur, Root reste en fonctionnement
    X509CRL lar = crl(root, root.keys(), 1, onlyCAs, sub.cert().getSerialNumber());
    assertTrue(CRLControl.isLAR(lar));
    // The root's LAR lists the sub-CA's serial, so processLAR puts CA 2 in error and returns true.
    assertTrue(LARData.processLAR(1, 10, lar));
    assertEquals("E", value("select status from ca where idca=2"));
    assertEquals("T", value("select status from ca where idca=1"));
    // A LAR whose only entry is serial 7 is expected to match no CA certificate, so nothing
    // changes and the result is false.
    assertFalse(LARData.processLAR(1, 10, crl(root, root.keys(), 2, onlyCAs, BigInteger.valueOf(7))));
  }

  @Test
  public void importAndArchive() throws Exception {
    X509CRL crl = crl(sub, sub.keys(), 42, null, BigInteger.valueOf(0x1A), BigInteger.valueOf(0x2B));
    String name = CRLData.giveCRLFilenameToarchive(10);
    assertTrue(CRLData.importCRL(crl, 2, 10, name, 2));
    CRLData.archiveCRL(crl, name, 2);

    // Serials 0x1A and 0x2B are stored as the hex strings '1A' and '2B'.
    assertEquals(2L, ((Number) value("select count(*) from revokedcert where idcrl=10 and serialnumber in ('1A', '2B')")).longValue());
    assertEquals(new BigDecimal(42), value("select crlnumber from crl where idcrl=10"));
    assertEquals(crl.getNextUpdate().getTime(), ((java.sql.Timestamp) value("select nextupdate from crl where idcrl=10")).getTime());
    // nextpoll comes from the call importCRL makes after commit, not from the CRL itself.
    assertTrue(((java.sql.Timestamp) value("select nextpoll from crl where idcrl=10")).after(hoursFromNow(0.9)));

    File archived = new File(Environment.getInstance().getCRLArchiveDirectory(), name);
    assertTrue(java.util.Arrays.equals(crl.getEncoded(), java.nio.file.Files.readAllBytes(archived.toPath())));
    // The archived file now exists, so the next free name moves on by one.
    assertFalse("a second version gets the next name", name.equals(CRLData.giveCRLFilenameToarchive(10)));

    // une nouvelle crl remplace les certificats revoques de la precedente
    assertTrue(CRLData.importCRL(crl(sub, sub.keys(), 43, null), 2, 10, name, 2));
    // CRL 43 has no entries, so the import only deletes, and no revoked row is left for crl 10.
    assertNull(value("select serialnumber from revokedcert where idcrl=10"));
    // Deleting the archive lets later runs start again from the same free name.
    archived.delete();
  }
}
