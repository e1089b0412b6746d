package svc.common.tools;

import svc.common.log.Loginitializer;

/**
 * Initialisation de log4j pour les programmes lances en ligne de commande.
 */
public class ClientBasicConfigurator {

  public static void configure(String app) {
    Loginitializer.init(app);
  }

  public static void configure(Class<?> app) {
    configure(app.getName());
  }
}
