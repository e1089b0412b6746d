/*
 * Stand-in for the BV PRIS validation library, which cannot be had here: the PRIS properties a CRL
 * is checked against.
 */
package BV.parsing;

public class PrisProperties {

  public String category;
  public String type;
  public String service;
  public int niveau;

  public PrisProperties(String category, String type, String service, int niveau) {
    this.category = category;
    this.type = type;
    this.service = service;
    this.niveau = niveau;
  }

  public String toString() {
    return "category=" + category + " type=" + type + " service=" + service + " niveau=" + niveau;
  }
}
