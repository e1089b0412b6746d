package svc.crl2db;

/**
 * Erreur d'initialisation des processus crl2db.
 */
public class CRLProcessException extends Exception {

  public CRLProcessException(String message) {
    super(message);
  }
}
