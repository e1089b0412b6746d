package svc.crl2db.Process;

/**
 * Processus qui autorise la liberation du process d'une AC et d'une crl.
 */
public interface RemoteProcess {

  void free(int ca, int crl);
}
