package svc.common.log;

import java.net.URL;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Initialisation de log4j a partir du fichier log4j.properties du classpath.
 * La configuration remplace les appenders deja poses : pas de lignes doublees.
 */
public class Loginitializer {

  public static void init(String app) {
    URL url = Loginitializer.class.getResource("/log4j.properties");
    if (url == null)
      throw new IllegalStateException("log4j.properties introuvable pour " + app);
    PropertyConfigurator.configure(url);
    Logger.getLogger(Loginitializer.class).info("log4j initialise pour " + app + " : " + url);
  }
}
