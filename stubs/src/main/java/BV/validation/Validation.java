/*
 * Stand-in for the BV PRIS validation library, which cannot be had here. It checks an encoded CRL
 * against the PRIS v2 category only, the one it handles; any other category answers
 * CATEGORY_NOT_HANDLED. Option 2, the basic control, asks for a v2 CRL with a next update, a CRL
 * number and an authority key identifier.
 */
package BV.validation;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Vector;

import BV.parsing.PrisProperties;

public class Validation {

  public static final int BASIC_CONTROL = 2;

  public static int check(byte[] crl, Vector<Integer> options, PrisProperties prop, Vector<String> errors) {
    if (!"PRIS v2".equals(prop.category))
      return fail(RETURN_CODE.CATEGORY_NOT_HANDLED, "category " + prop.category, errors);
    if (!options.contains(BASIC_CONTROL))
      return RETURN_CODE.OK.getValue();
    X509CRL x509;
    try {
      x509 = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(crl));
    } catch (Exception e) {
      return fail(RETURN_CODE.BAD_ENCODING, e.getMessage(), errors);
    }
    if (x509.getVersion() != 2)
      return fail(RETURN_CODE.BAD_VERSION, "version " + x509.getVersion(), errors);
    if (x509.getNextUpdate() == null)
      return fail(RETURN_CODE.NO_NEXT_UPDATE, "nextUpdate", errors);
    if (x509.getExtensionValue("2.5.29.20") == null)
      return fail(RETURN_CODE.NO_CRL_NUMBER, "cRLNumber", errors);
    if (x509.getExtensionValue("2.5.29.35") == null)
      return fail(RETURN_CODE.NO_AUTHORITY_KEY_IDENTIFIER, "authorityKeyIdentifier", errors);
    return RETURN_CODE.OK.getValue();
  }

  private static int fail(RETURN_CODE code, String detail, Vector<String> errors) {
    errors.add(code + ": " + detail);
    return code.getValue();
  }
}
