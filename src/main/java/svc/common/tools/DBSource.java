package svc.common.tools;

import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.log4j.Logger;

import svc.common.environment.Environment;

/**
 * Connexions a la base de donnees (driver, url, utilisateur et mot de passe du fichier de
 * parametres) et fermetures sans erreur des ressources JDBC.
 */
public class DBSource {

  private static final Logger logger = Logger.getLogger(DBSource.class);

  /** null si la connexion ne peut pas etre etablie */
  public static Connection getBackOfficeConnection() {
    Environment env = Environment.getInstance();
    try {
      Class.forName(env.getDBDriver());
      return DriverManager.getConnection(env.getDBUrl(), env.getDBUser(), env.getDBPassword());
    } catch (Exception e) {
      logger.error("connexion impossible a " + env.getDBUrl(), e);
      return null;
    }
  }

  public static Connection getFrontOfficeConnection() {
    return getBackOfficeConnection();
  }

  public static void close(AutoCloseable resource) {
    if (resource == null)
      return;
    try {
      resource.close();
    } catch (Exception e) {
      logger.warn("fermeture impossible", e);
    }
  }
}
