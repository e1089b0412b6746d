/*
 * Stand-in for the BV PRIS validation library, which cannot be had here: the services a
 * certification policy names (column SERVICE), as static fields.
 */
package BV.parsing;

public class PPD {

  public static final String AUTHENTIFICATION = "Authentification";
  public static final String SIGNATURE = "Signature";
  public static final String CONFIDENTIALITE = "Confidentialite";
  public static final String SERVEUR = "Authentification serveur";
  public static final String CACHET = "Cachet";
  public static final String HORODATAGE = "Horodatage";
}
