/*
 * Builds the servlet with a proxy ServletConfig and lists the process threads alive after init.
 * destroy must leave none of them. By default both processes start. With crlprocess.autostart set
 * to false, only the verify process starts. tearDown clears the property so other tests get the
 * default.
 */
package svc.crl2db.Process.web.servlets;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletConfig;

import org.junit.After;
import org.junit.Test;

import crlfinder.CRLFinder;
import svc.crl2db.Fixtures;

/** The servlet starts the processes whose autostart setting is "true" and destroy stops them. */
public class SrvCRLProcessTest {

  @After
  public void tearDown() {
    System.clearProperty("crlprocess.autostart");
  }

  @Test
  public void initStartsWhatIsSetToAutostartAndDestroyStopsIt() throws Exception {
    Fixtures.resetDatabase();
    // One finder, with its broker, runs through both rounds and is stopped in finally.
    CRLFinder finder = new CRLFinder();
    try {
      assertEquals("[ThreadCRLProcess, ThreadVerifyProcess]", runInitAndDestroy());
      System.setProperty("crlprocess.autostart", "false");
      assertEquals("[ThreadVerifyProcess]", runInitAndDestroy());
    } finally {
      finder.stop();
    }
  }

  /** the process threads running after init; none may be left once destroy returns */
  private String runInitAndDestroy() throws Exception {
    SrvCRLProcess servlet = new SrvCRLProcess();
    // The proxy answers getServletName with "SrvCRLProcess" and every other call with null.
    servlet.init((ServletConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ServletConfig.class},
        (proxy, method, args) -> method.getName().equals("getServletName") ? "SrvCRLProcess" : null));
    String started = processThreads();
    servlet.destroy();
    // This is checked right after destroy returns, so destroy must have ended the threads by then.
    assertEquals("[]", processThreads());
    return started;
  }

  private static String processThreads() {
    Set<String> names = new TreeSet<String>();
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.isAlive() && t.getName().matches("Thread(CRL|Verify)Process"))
        names.add(t.getName());
    return names.toString();
  }
}
