/*
 * Runs CRLProcess together with a CRLFinder over five CRL rows, one per case: a valid CRL, a URL
 * with no file, a CRL signed by an unrelated key, a CRL due only through a pending request, and a
 * CRL under a PRIS v2 policy that lacks an authorityKeyIdentifier. The test polls the database
 * until every CRL has a final log state and the request has left state A. It then checks the
 * stored results and the messages.
 */
package svc.crl2db.Process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static svc.crl2db.Fixtures.*;

import java.math.BigInteger;
import java.sql.Timestamp;

import org.junit.Test;

import crlfinder.CRLFinder;

/** CRLProcess, the broker and the finder stand-in, CRLDataProcess on the answers. */
public class CRLProcessTest {

  @Test
  public void fetchCheckAndImportDueCRLs() throws Exception {
    System.setProperty("crlprocess.sleeping", "300");
    resetDatabase();
    Ca ca = ca("CN=AC,O=Test", null, 48 * HOUR);
    insertCa(2, ca, "T", 48);
    // The CRL is signed by the CA's own key, numbered 7, and revokes serial 10. Serial 10 is read
    // back below as "A", its hexadecimal form.
    insertCrl(1, 2, write(crl(ca, ca.keys(), 7, null, BigInteger.TEN), "good.crl"), null, hoursFromNow(-1));
    // No file is ever written at this URL, so the download fails.
    insertCrl(2, 2, "file:target/test-crls/missing.crl", null, hoursFromNow(-1));
    // The CRL is signed by the key of an unrelated CA, so it should be refused and no thisupdate
    // stored.
    insertCrl(3, 2, write(crl(ca, ca("CN=Other", null, HOUR).keys(), 7, null), "forged.crl"), null, hoursFromNow(-1));
    // With a null nextpoll this CRL is due only through the request row inserted next.
    insertCrl(4, 2, write(crl(ca, ca.keys(), 1, null), "asked.crl"), null, null);
    sql("insert into requestcrl (idcrl, status, requestdate) values (4, 'A', SYSDATE)");
    // meme crl que la 1, mais l'AC 5 suit une politique PRIS v2 et la crl n'a pas d'authorityKeyIdentifier
    sql("insert into pc values ('1.2.250.1.1', 'PRISv2', 'Personne', 'SIGNATURE', 3)");
    // CA 5 reuses the same certificate, so the only difference from CA 1 is the policy set next.
    insertCa(5, ca, "T", 48);
    sql("update ca set oidpc='1.2.250.1.1' where idca=5");
    // crl() never adds an authorityKeyIdentifier.
    insertCrl(5, 5, write(crl(ca, ca.keys(), 7, null), "pris.crl"), null, hoursFromNow(-1));

    CRLFinder finder = new CRLFinder();
    // Stopping a process that was never started must not fail.
    new CRLProcess().stop();
    CRLProcess process = new CRLProcess();
    process.start();
    try {
      // The loop waits at most 100 × 200 ms, about 20 seconds, before the assertions run on
      // whatever state was reached.
      for (int i = 0; i < 100 && (value("select idcrl from crl where logstate is null or logstate='EN COURS'") != null
          || "A".equals(value("select status from requestcrl")));
          i++)
        Thread.sleep(200);
    } finally {
      // Both are stopped even on failure, so no broker or process thread is left to later tests.
      process.stop();
      finder.stop();
    }

    assertEquals("OK", value("select logstate from crl where idcrl=1"));
    assertEquals(new java.math.BigDecimal(7), value("select crlnumber from crl where idcrl=1"));
    assertEquals("A", value("select serialnumber from revokedcert where idcrl=1"));
    // The next poll is pushed almost an hour ahead, and 0.9 leaves slack for the time the run
    // took.
    assertTrue(((Timestamp) value("select nextpoll from crl where idcrl=1")).after(hoursFromNow(0.9)));

    assertEquals("Problème sur le CRLfinder", value("select logmessage from crl where idcrl=2"));
    assertTrue(((Timestamp) value("select nextpoll from crl where idcrl=2")).after(hoursFromNow(0.9)));

    assertEquals("LCR non conforme", value("select logmessage from crl where idcrl=3"));
    assertNull(value("select thisupdate from crl where idcrl=3"));

    assertEquals("LCR non conforme", value("select logmessage from crl where idcrl=5"));
    assertNull(value("select thisupdate from crl where idcrl=5"));

    assertEquals("T", value("select status from requestcrl where idcrl=4"));
    assertEquals("OK", value("select logstate from crl where idcrl=4"));
  }
}
