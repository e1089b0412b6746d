package svc.common.tools;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Gestion des fichiers deposes par le CRLFinder.
 */
public class NetManager {

  private static final Logger logger = Logger.getLogger(NetManager.class);

  /** suppression de la crl telechargee */
  public static void deleteCrl(File crl) {
    if (!crl.delete())
      logger.warn("suppression impossible de " + crl);
  }
}
