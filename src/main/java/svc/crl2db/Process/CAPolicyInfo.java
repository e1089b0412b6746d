/*
 * Holds the policy settings of one certification authority as plain mutable state with no checks
 * in any setter. CRLDataProcess obtains it from DBCRLParser.getCAPolicyInfo and uses idca and dn
 * to label its SNMP traps. It passes the object back to DBCRLParser.updateTimeParameters. When
 * oidpc is non-empty, it maps category, type, service and niveau into PRIS validation properties.
 */
package svc.crl2db.Process;

public class CAPolicyInfo {

    /**
     * These six fields are package-private, so code in this package can set them without the
     * accessors.
     */
    int idca;
    String status;
    int validity;
    int pollinterval;
    int valext;
    String dn;

    /**
     * The CRL processing reads these only when oidpc is neither null nor empty; service must then
     * name a static field of PPD to resolve.
     */
    private String oidpc;
    private String category;
    private String type;
    private String service;
    private int niveau;

    public int getIdca() {
        return idca;
    }

    public int getPollinterval() {
        return pollinterval;
    }

    public String getStatus() {
        return status;
    }

    public String getDN() {
        return dn;
    }

    public int getValext() {
        return valext;
    }

    public int getValidity() {
        return validity;
    }

    public void setIdca(int value) {
        idca = value;
    }

    public void setPollinterval(int value) {
        pollinterval = value;
    }

    public void setDn(String s_dn) {
        dn = s_dn;
    }

    public void setStatus (String value) {
        status = value;
    }

    public void setValext (int value) {
        valext = value;
    }

    public void setValidity (int value) {
        validity = value;
    }

   /**
    * String concatenation prints absent fields as "null", so this never throws.
    */
   public String trace() {
        return "idca=" + idca + " status=" + status + " validity=" + validity + " pollinterval=" + pollinterval + " valext=" + valext
                + " dn=" + dn + " oidpc=" + oidpc + " cat=" +category+" type="+ type+ " serv=" + service + " niv="+ niveau;
   }

    public void setOidPC(String value) {
        oidpc=value;
    }

    public void setCategorie(String value) {
        category=value;
    }

    public void setType(String value) {
        type=value;
    }

    public void setService(String value) {
        service=value;
    }

    public void setNiveau(int value) {
        niveau =value;
    }

    public String getOidPC() {
        return oidpc;
    }

    public String getCategorie() {
        return category;
    }

    public String getType() {
        return type;
    }

    public String getService() {
        return service;
    }

    public int getNiveau() {
        return niveau;
    }
}
