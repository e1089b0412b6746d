package svc.common.environment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Parametres de l'application, lus une fois dans le fichier environment.properties du classpath.
 * Une propriete systeme du meme nom remplace la valeur du fichier.
 * Les latences, delais de grace, pauses et intervalles sont en millisecondes.
 */
public class Environment {

  private static final String SETTINGS = "/environment.properties";
  private static Environment instance;

  private final Properties props = new Properties();

  private Environment() {
    try (InputStream in = Environment.class.getResourceAsStream(SETTINGS)) {
      if (in == null)
        throw new IllegalStateException("fichier de parametres introuvable: " + SETTINGS);
      props.load(in);
    } catch (IOException e) {
      throw new IllegalStateException("lecture impossible de " + SETTINGS, e);
    }
  }

  public static synchronized Environment getInstance() {
    if (instance == null)
      instance = new Environment();
    return instance;
  }

  private String get(String key) {
    return System.getProperty(key, props.getProperty(key));
  }

  private int getInt(String key) {
    return Integer.parseInt(get(key).trim());
  }

  public int getJMSLatencyBefore() { return getInt("jms.latency.before"); }

  public int getJMSLatencyAfter() { return getInt("jms.latency.after"); }

  public int getCRLGraceBefore() { return getInt("crl.grace.before"); }

  public int getCRLGraceAfter() { return getInt("crl.grace.after"); }

  /** intervalle de sommeil transmis au CRLFinder */
  public int getCRLSleepInterval() { return getInt("crl.sleep.interval"); }

  /** pause entre deux cycles de CRLProcess */
  public int getCRLProcessSleeping() { return getInt("crlprocess.sleeping"); }

  /** pause entre deux verifications de CRLVerifyProcess */
  public int getCRLVerifySleeping() { return getInt("crlverify.sleeping"); }

  /** delai d'alerte, en heures */
  public String getCRLVerifyAlertDelay() { return get("crlverify.alertdelay"); }

  public String getCRLVerifyAutoStart() { return get("crlverify.autostart"); }

  public String getCRLProcessAutoStart() { return get("crlprocess.autostart"); }

  public String getJMSJavaNamingInitialFactory() { return get("jms.naming.factory.initial"); }

  public String getJMSJavaNamingFactoryUrlPkg() { return get("jms.naming.factory.url.pkg"); }

  public String getJMSJavaNamingProviderUrl() { return get("jms.naming.provider.url"); }

  /** nom JNDI de la file Reponse du CRLFinder */
  public String getResponseQueue() { return get("jms.queue.response"); }

  /** repertoire ou le CRLFinder depose les crls telechargees */
  public String getMountDirectoryToFinderCrlDownload() { return get("finder.mount.directory"); }

  public String getCRLArchiveDirectory() { return get("crl.archive.directory"); }

  public String getDBDriver() { return get("db.driver"); }

  public String getDBUrl() { return get("db.url"); }

  public String getDBUser() { return get("db.user"); }

  public String getDBPassword() { return get("db.password"); }

  /** adresse du manager SNMP, ex. udp:localhost/16200 */
  public String getSnmpManager() { return get("snmp.manager"); }
}
