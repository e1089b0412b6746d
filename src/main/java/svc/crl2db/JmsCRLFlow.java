/*
 * Carries one CRL request to the CRLFinder and its answer back as a single serializable object.
 * status and crlFileName hold the finder's answer. requestId, the grace and sleep values,
 * nextupdate, nextpoll and certnum have setters only, so in this class they show up only in
 * toString and in the serialized form.
 */
package svc.crl2db;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;

/**
 * Flux JMS echange avec le CRLFinder : la requete envoyee par CRLProcess et la reponse du finder,
 * avec son etat (0 : crl telechargee dans le fichier crlFileName ; negatif : echec).
 */
public class JmsCRLFlow implements Serializable {

  /**
   * A fixed serialVersionUID keeps deserialization from rejecting the object when the two ends
   * compile compatible copies of the class separately.
   */
  private static final long serialVersionUID = 1L;

  private String requestId;
  private String reqtype;
  private int graceafter;
  private int gracebefore;
  private int sleepinterval;
  private int idca;
  private int idcrl;
  private String url;
  private Timestamp thisupdate;
  private Timestamp nextupdate;
  private Timestamp nextpoll;
  /**
   * X509Certificate is serializable through java.security.cert.Certificate, so the issuer
   * certificate travels inside the message.
   */
  private X509Certificate certIssuer;
  private String subject;
  private String certnum;
  /**
   * Defaults to 0, the value that means a downloaded CRL, until setStatus is called.
   */
  private int status;
  private String crlFileName;

  public void setRequestId(String value) { requestId = value; }

  public String getReqtype() { return reqtype; }

  public void setReqtype(String value) { reqtype = value; }

  public void setGraceafter(int value) { graceafter = value; }

  public void setGracebefore(int value) { gracebefore = value; }

  public void setSleepinterval(int value) { sleepinterval = value; }

  public int getIdca() { return idca; }

  public void setIdca(int value) { idca = value; }

  public int getIdcrl() { return idcrl; }

  public void setIdcrl(int value) { idcrl = value; }

  public String getUrl() { return url; }

  public void setUrl(String value) { url = value; }

  public Timestamp getThisupdate() { return thisupdate; }

  public void setThisupdate(Timestamp value) { thisupdate = value; }

  public void setNextupdate(Timestamp value) { nextupdate = value; }

  public void setNextpoll(Timestamp value) { nextpoll = value; }

  public X509Certificate getCertIssuer() { return certIssuer; }

  public void setCertIssuer(X509Certificate value) { certIssuer = value; }

  public String getSubject() { return subject; }

  public void setSubject(String value) { subject = value; }

  public void setCertnum(String value) { certnum = value; }

  public int getStatus() { return status; }

  public void setStatus(int value) { status = value; }

  public String getCrlFileName() { return crlFileName; }

  public void setCrlFileName(String value) { crlFileName = value; }

  public String toString() {
    // Lists every field except certIssuer, and is the only view of the write-only fields outside
    // serialization.
    return "JmsCRLFlow[requestId=" + requestId + " reqtype=" + reqtype + " idca=" + idca + " idcrl=" + idcrl
        + " url=" + url + " subject=" + subject + " certnum=" + certnum + " thisupdate=" + thisupdate
        + " nextupdate=" + nextupdate + " nextpoll=" + nextpoll + " gracebefore=" + gracebefore
        + " graceafter=" + graceafter + " sleepinterval=" + sleepinterval + " status=" + status
        + " crlFileName=" + crlFileName + "]";
  }
}
