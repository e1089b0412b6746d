/*
 * Carries one CRL job: issuer and CRL ids, a state string, its CRLParams and a block deadline.
 * getBlockmaxtime returns null until setBlockmaxtime has run.
 */
package svc.crl2db.Process;

import java.sql.Timestamp;
import java.util.Date;

import svc.common.environment.Environment;
import svc.crl2db.CRLParams;

public class CProcess {

  int id_crl_issuer;
  int id_crl;
  String state;
  CRLParams crlparams;
  Timestamp blockmaxtime;

  /**
   * Leaves every field at its default (ids 0, references null) until the setters are called.
   */
  public CProcess() {
  }

  public CProcess(int id_ca, int id_crl, String crlState, CRLParams params) {

    this.id_crl_issuer=id_ca;
    this.id_crl=id_crl;
    this.state=crlState;
    this.crlparams = params;

  }

  /**
   * The four delays from Environment are summed as an int and added to the current time in
   * milliseconds. For example, 1000+2000+3000+500 gives a deadline 6.5 seconds from now.
   */
  public void setBlockmaxtime() {

    Date now = new Date();
    int jmslatencybefore = Environment.getInstance().getJMSLatencyBefore();
    int jmslatencyafter = Environment.getInstance().getJMSLatencyAfter();
    int gracebefore = Environment.getInstance().getCRLGraceBefore();
    int graceafter = Environment.getInstance().getCRLGraceAfter();
    int totalLatency = jmslatencybefore+gracebefore+graceafter+jmslatencyafter;
    this.blockmaxtime = new Timestamp(now.getTime() + totalLatency);

  }

  public Timestamp getBlockmaxtime() {
    return this.blockmaxtime;
  }

  public int getId_crl() {
    return this.id_crl;
  }

  public int getId_crl_issuer() {
    return this.id_crl_issuer;
  }

  public void setId_crl(int value) {
    this.id_crl=value;
  }

  public void setId_crl_issuer(int value) {
    this.id_crl_issuer=value;
  }

  public String getState(){
    return this.state;
  }

  public void setState(String value){
    this.state=value;
  }

  public CRLParams getCrlparams(){
    return this.crlparams;
  }

  public void setCrlparams(CRLParams params){
    this.crlparams=params;
  }


}
