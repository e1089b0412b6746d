/*
 * Runs DBCRLParser's SQL through the oracle.jdbc driver, which hands it to H2 in Oracle mode,
 * against the schema. setUp rebuilds the database with one PRISv2 policy, CA 2 under it, and CRLs
 * 1 and 3, both due an hour ago. The tests cover the policy lookup for a CRL and its CA, the
 * loading of scheduled and requested CRLs, and request updates that apply only once.
 */
package svc.crl2db.Process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static svc.crl2db.Fixtures.*;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import svc.common.tools.DBSource;
import svc.crl2db.CRLParams;

/** The given SQL of DBCRLParser on the Oracle stand-in driver. */
public class DBCRLParserTest {

  @Before
  public void setUp() throws Exception {
    resetDatabase();
    sql("insert into pc values ('1.2.250.1.1', 'PRISv2', 'Personne', 'SIGNATURE', 3)");
    insertCa(2, ca("CN=AC,O=Test", null, HOUR), "T", 48);
    sql("update ca set oidpc='1.2.250.1.1' where idca=2");
    insertCrl(1, 2, "file:a.crl", null, hoursFromNow(-1));
    insertCrl(3, 2, "file:b.crl", null, hoursFromNow(-1));
  }

  @Test
  public void policyOfCRL1AndCA2() {
    CAPolicyInfo info = DBCRLParser.getCAPolicyInfo(1, 2);
    assertEquals("idca=2 status=T validity=24 pollinterval=60 valext=48 dn=CN=AC,O=Test oidpc=1.2.250.1.1 "
        + "cat=PRISv2 type=Personne serv=SIGNATURE niv=3", info.trace());
    // The lookup gives null when the CRL does not belong to the given CA.
    assertNull("CRL 1 is not CA 3's", DBCRLParser.getCAPolicyInfo(1, 3));
  }

  @Test
  public void pendingRequestsAndScheduledCRLs() throws Exception {
    Timestamp asked = hoursFromNow(-2);
    // The request date is bound as a parameter so it can be compared exactly with the loaded next
    // poll.
    sql("insert into requestcrl (idcrl, status, requestdate) values (3, 'A', ?)", asked);
    Connection con = DBSource.getBackOfficeConnection();
    Vector params = new DBCRLParser().loadCRLsParams(con);
    DBSource.close(con);

    assertEquals(2, params.size());
    for (Object o : params) {
      CRLParams p = (CRLParams) o;
      // CRL 1 is only scheduled and comes back as "N", while CRL 3 has a pending request and comes
      // back as "E", with its next poll set to the request date.
      assertEquals(p.getId_crl() == 1 ? "N" : "E", p.getRequest_type());
      assertNotNull(p.getCertData());
      if (p.getId_crl() == 3)
        assertEquals(asked, p.getNext_poll());
    }
  }

  @Test
  public void requestStateIsSetOnceWithTheDatabaseDate() throws Exception {
    sql("insert into requestcrl (idcrl, status, requestdate) values (3, 'A', SYSDATE)");
    // The first update sets status T and a process date taken from the database's SYSDATE.
    DBCRLParser.updateStateEx(3, "T");
    assertEquals("T", value("select status from requestcrl where idcrl=3"));
    assertNotNull(value("select processdate from requestcrl where idcrl=3"));
    // A second update on a request already processed leaves the row unchanged.
    DBCRLParser.updateStateEx(3, "E");
    assertEquals("processed requests keep their state", "T", value("select status from requestcrl where idcrl=3"));
  }
}
