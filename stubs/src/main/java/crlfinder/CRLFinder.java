/*
 * Stand-in for the CRL finder and its JMS server, which are not part of this project. It starts an
 * ActiveMQ broker (not persistent) on the JNDI provider URL of the settings and listens on queue B:
 * each request's URL (file: or http:) is downloaded into the mount directory, and the request is
 * answered on its reply-to queue with status 0 and the file name, or status -1 when the download
 * fails.
 */
package crlfinder;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.activemq.broker.BrokerService;
import org.apache.log4j.Logger;

import svc.common.environment.Environment;
import svc.common.tools.ClientBasicConfigurator;
import svc.crl2db.JmsCRLFlow;

public class CRLFinder implements MessageListener {

  private static final Logger logger = Logger.getLogger(CRLFinder.class);

  private final BrokerService broker = new BrokerService();
  private final File mountDir;
  private QueueConnection connection;
  private QueueSession session;
  private QueueSender sender;

  public CRLFinder() throws Exception {
    Environment env = Environment.getInstance();
    mountDir = new File(env.getMountDirectoryToFinderCrlDownload());
    mountDir.mkdirs();
    String url = env.getJMSJavaNamingProviderUrl();
    broker.setPersistent(false);
    broker.setUseJmx(false);
    broker.addConnector(url);
    broker.start();

    Properties props = new Properties();
    props.put(Context.INITIAL_CONTEXT_FACTORY, env.getJMSJavaNamingInitialFactory());
    props.put(Context.PROVIDER_URL, url);
    InitialContext ctx = new InitialContext(props);
    connection = ((QueueConnectionFactory) ctx.lookup("ConnectionFactory")).createQueueConnection();
    session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    sender = session.createSender(null);
    session.createReceiver((Queue) ctx.lookup("queue/B")).setMessageListener(this);
    connection.start();
    logger.info("CRLFinder pret sur " + url + ", depot dans " + mountDir);
  }

  public void onMessage(Message msg) {
    try {
      JmsCRLFlow flow = (JmsCRLFlow) ((ObjectMessage) msg).getObject();
      flow.setRequestId(msg.getJMSMessageID());
      File file = File.createTempFile("crl" + flow.getIdcrl() + "_", ".crl", mountDir);
      try (InputStream in = new URL(flow.getUrl()).openStream()) {
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        flow.setStatus(0);
        flow.setCrlFileName(file.getName());
        logger.info("crl " + flow.getIdcrl() + " telechargee : " + flow.getUrl() + " -> " + file);
      } catch (Exception e) {
        file.delete();
        flow.setStatus(-1);
        logger.warn("crl " + flow.getIdcrl() + " : telechargement impossible de " + flow.getUrl() + " : " + e);
      }
      sender.send(msg.getJMSReplyTo(), session.createObjectMessage(flow));
    } catch (Exception e) {
      logger.error("requete illisible", e);
    }
  }

  public void stop() throws Exception {
    connection.close();
    broker.stop();
  }

  public static void main(String[] args) throws Exception {
    ClientBasicConfigurator.configure(CRLFinder.class);
    new CRLFinder();
  }
}
