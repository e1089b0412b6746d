/*
 * Plain holder for one CRL's polling parameters. Every field is set and read through accessors
 * with no checks or conversion, and version and type have setters only.
 */
package svc.crl2db;

import java.sql.Timestamp;

/**
 * Parametres d'une crl a interroger, lus en base par DBCRLParser.
 */
public class CRLParams {

  /** type de requete planifiee ; 'E' est une requete exceptionnelle */
  public static final String REQUEST_NOMINAL = "N";

  /**
   * The int fields default to 0 until their setter is called, so an id that was never set reads as
   * 0.
   */
  private int id_crl_issuer;
  private int id_crl;
  private String url;
  private String version;
  private String subject;
  private String type;
  /**
   * The Timestamp fields stay null until set.
   */
  private Timestamp this_update;
  private Timestamp next_update;
  private Timestamp next_poll;
  private String request_type;
  /**
   * The setter keeps the caller's array and the getter returns that same array, so changes made
   * through either reference are shared.
   */
  private byte[] certData;
  private String certnum;

  public int getId_crl_issuer() { return id_crl_issuer; }

  public void setId_crl_issuer(int value) { id_crl_issuer = value; }

  public int getId_crl() { return id_crl; }

  public void setId_crl(int value) { id_crl = value; }

  public String getUrl() { return url; }

  public void setUrl(String value) { url = value; }

  public void setVersion(String value) { version = value; }

  public String getSubject() { return subject; }

  public void setSubject(String value) { subject = value; }

  public void setType(String value) { type = value; }

  public Timestamp getThis_update() { return this_update; }

  public void setThis_update(Timestamp value) { this_update = value; }

  public Timestamp getNext_update() { return next_update; }

  public void setNext_update(Timestamp value) { next_update = value; }

  public Timestamp getNext_poll() { return next_poll; }

  public void setNext_poll(Timestamp value) { next_poll = value; }

  public String getRequest_type() { return request_type; }

  public void setRequest_type(String value) { request_type = value; }

  public byte[] getCertData() { return certData; }

  public void setCertData(byte[] value) { certData = value; }

  public String getCertnum() { return certnum; }

  public void setCertnum(String value) { certnum = value; }
}
