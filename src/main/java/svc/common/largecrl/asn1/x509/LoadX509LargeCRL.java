/*
 * Parses one CRL from a stream with the platform's X.509 certificate factory, and malformed input
 * reaches the caller as CRLException.
 */
package svc.common.largecrl.asn1.x509;

import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * Lecture d'une CRL X.509 (DER ou PEM).
 */
public class LoadX509LargeCRL {

  public static CRL getCrl(InputStream in) throws CertificateException, CRLException {
    return CertificateFactory.getInstance("X.509").generateCRL(in);
  }
}
