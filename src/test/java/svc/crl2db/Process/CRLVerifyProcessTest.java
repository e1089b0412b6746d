/*
 * Two tests of CRLVerifyProcess. The first seeds five CAs, each with one CRL at a different
 * lateness, and listens for traps as the SNMP manager at the configured address. It runs the
 * process for three seconds, then compares the traps received and each CA's status. The second
 * makes every pass fail and expects exactly one logged error in one second, so a failed pass must
 * still wait before the next.
 */
package svc.crl2db.Process;

import static org.junit.Assert.assertEquals;
import static svc.crl2db.Fixtures.*;

import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import svc.common.environment.Environment;
import svc.common.snmp.SnmpTrapper;

/** CRLVerifyProcess on late CRLs, with the traps an SNMP manager of the settings receives. */
public class CRLVerifyProcessTest {

  @Test
  public void lateCRLsRaiseTrapsAndSwitchTheirCA() throws Exception {
    resetDatabase();
    Ca ca = ca("CN=AC,O=Test", null, HOUR);
    // CA 2 + i gets states[i] and CRL 1 + i.
    String[] states = {"T", "S", "T", "T", "T"};
    // Only four values are given, so CRL 5 of CA 6 has no nextupdate. The others are 100, 100 and
    // 30 hours late and one hour ahead.
    double[] nextupdates = {-100, -100, -30, 1};
    for (int i = 0; i < states.length; i++) {
      insertCa(2 + i, ca, states[i], 48);
      insertCrl(1 + i, 2 + i, "file:none", i < nextupdates.length ? hoursFromNow(nextupdates[i]) : null, null);
    }

    // A TreeSet gives a sorted string whatever the order in which traps arrive. The set is locked
    // because the responder runs on the transport's thread.
    Set<String> traps = new TreeSet<String>();
    Snmp manager = new Snmp(new DefaultUdpTransportMapping(
        (UdpAddress) GenericAddress.parse(Environment.getInstance().getSnmpManager())));
    manager.addCommandResponder(new CommandResponder() {
      public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
        PDU pdu = event.getPDU();
        synchronized (traps) {
          traps.add(pdu.getVariable(SnmpTrapper.IDCA) + " " + pdu.getVariable(SnmpTrapper.NAME)
              + " " + pdu.getVariable(SnmpTrapper.SEVERITY));
        }
      }
    });
    manager.listen();
    CRLVerifyProcess verify = new CRLVerifyProcess();
    verify.start();
    // Traps arrive asynchronously, so the test waits a fixed three seconds.
    Thread.sleep(3000);
    verify.stop();
    manager.close();

    // CAs 2 and 3, whose CRLs are 100 hours late, raise both traps; CA 4, 30 hours late, raises
    // only lcrperimee; CA 5 reports OK with severity 0; CA 6 raises none.
    assertEquals("[2 desactiverac 1, 2 lcrperimee 1, 3 desactiverac 1, 3 lcrperimee 1, 4 lcrperimee 1, 5 CRLVerifyOK 0]",
        traps.toString());
    assertEquals("E", value("select status from ca where idca=2"));
    // CA 3 was already S and stays S, while CA 2 goes from T to E.
    assertEquals("S", value("select status from ca where idca=3"));
    assertEquals("T", value("select status from ca where idca=4"));
  }

  @Test
  public void aFailingPassStillWaitsForTheNextOne() throws Exception {
    // Stopping an instance that was never started must not fail.
    new CRLVerifyProcess().stop(); // never started
    // The array lets the anonymous appender change the count.
    int[] errors = {0};
    AppenderSkeleton counter = new AppenderSkeleton() {
      protected void append(LoggingEvent event) {
        if (event.getLevel() == Level.ERROR)
          errors[0]++;
      }
      public void close() {}
      public boolean requiresLayout() { return false; }
    };
    Logger.getLogger(CRLVerifyProcess.class).addAppender(counter);
    // "x" is not a number, so every pass fails. Within one second only one error is logged if a
    // failed pass waits for the next one.
    System.setProperty("crlverify.alertdelay", "x");
    CRLVerifyProcess verify = new CRLVerifyProcess();
    try {
      verify.start();
      Thread.sleep(1000);
    } finally {
      verify.stop();
      // The property and the appender are removed even on failure, so other tests see the
      // defaults.
      System.clearProperty("crlverify.alertdelay");
      Logger.getLogger(CRLVerifyProcess.class).removeAppender(counter);
    }
    assertEquals(1, errors[0]);
  }
}
