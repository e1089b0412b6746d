/*
 * Builds one SNMP v2c trap per call and sends it over UDP to the manager address read from the
 * settings. The five-argument trap method does all the work. The three-argument form passes null
 * for both optional fields, so the IDCA and DN bindings are left out. Each call opens and closes
 * its own transport.
 */
package svc.common.snmp;

import org.apache.log4j.Logger;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import svc.common.environment.Environment;

/**
 * Envoi de traps SNMP v2c au manager du fichier de parametres. Le trap porte le module, le nom du
 * trap, la severite (0 OK, 1 alerte, 2 erreur) et, si donnes, l'identifiant et le DN de l'AC.
 * Un echec d'envoi est seulement trace.
 */
public class SnmpTrapper {

  private static final Logger logger = Logger.getLogger(SnmpTrapper.class);

  /** branche experimentale netSnmpPlaypen */
  public static final String OID_BASE = "1.3.6.1.4.1.8072.9999.2010";
  public static final OID TRAP_OID = new OID(OID_BASE + ".0.1");
  public static final OID MODULE = new OID(OID_BASE + ".1.1");
  public static final OID NAME = new OID(OID_BASE + ".1.2");
  public static final OID SEVERITY = new OID(OID_BASE + ".1.3");
  public static final OID IDCA = new OID(OID_BASE + ".1.4");
  public static final OID DN = new OID(OID_BASE + ".1.5");

  /**
   * Load time of this class: sysUpTime in every trap counts from here, not from host start.
   */
  private static final long START = System.currentTimeMillis();

  public void trap(String module, String name, int severity) {
    trap(module, name, severity, null, null);
  }

  public void trap(String module, String name, int severity, String idca, String dn) {
    PDU pdu = new PDU();
    pdu.setType(PDU.TRAP);
    // TimeTicks count hundredths of a second, so the milliseconds are divided by 10; 12,340 ms
    // after load gives 1234.
    pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks((System.currentTimeMillis() - START) / 10)));
    pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, TRAP_OID));
    pdu.add(new VariableBinding(MODULE, new OctetString(module)));
    pdu.add(new VariableBinding(NAME, new OctetString(name)));
    pdu.add(new VariableBinding(SEVERITY, new Integer32(severity)));
    if (idca != null)
      pdu.add(new VariableBinding(IDCA, new OctetString(idca)));
    if (dn != null)
      pdu.add(new VariableBinding(DN, new OctetString(dn)));

    String manager = Environment.getInstance().getSnmpManager();
    // The manager string must be in a form GenericAddress.parse accepts, like the example in the
    // settings comment; the community string is fixed.
    CommunityTarget<?> target = new CommunityTarget<>(GenericAddress.parse(manager), new OctetString("public"));
    target.setVersion(SnmpConstants.version2c);
    // try-with-resources closes the Snmp session and its UDP socket even when send throws, and the
    // broad catch keeps any send failure away from the caller.
    try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping())) {
      snmp.send(pdu, target);
      logger.debug("trap " + module + "/" + name + " (" + severity + ") envoye a " + manager);
    } catch (Exception e) {
      logger.error("envoi du trap " + name + " impossible vers " + manager, e);
    }
  }
}
