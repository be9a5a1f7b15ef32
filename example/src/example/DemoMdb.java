package example;

import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.Session;
import javax.naming.Context;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

import com.syrorio.jbroker.web.portable.Stub;

/**
 * SOAP over JMS in one JVM: an embedded ActiveMQ broker (vm://, no sockets), DemoImpl on the
 * skeleton rmi2soap -mdb generates with the EJB container's part done here, and DemoClient's
 * calls through the generated stub bound to jms://queue/demo (run by run-jms.sh).
 */
public class DemoMdb {

    public static void main(String[] args) throws Exception {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("localhost");
        // Nothing is written to disk and no JMX agent is started, so a run leaves no state behind.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();

        // the container's part: create the bean, set its context, ejbCreate, deliver the queue's messages
        DemoImpl bean = new DemoImpl();
        // Context, then ejbCreate, then delivery is the order an EJB container follows; the bean
        // gets no context here.
        bean.setMessageDrivenContext(null);
        bean.ejbCreate();
        Connection container = new ActiveMQConnectionFactory("vm://localhost").createConnection();
        Session session = container.createSession(false, Session.AUTO_ACKNOWLEDGE);
        session.createConsumer(session.createQueue("demo")).setMessageListener(bean);
        // Delivery starts only here, after the listener is set, so no message reaches the bean
        // earlier.
        container.start();

        // the client: JNDI names from ActiveMQ's context factory, the reply on a temporary queue
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        env.put(Context.PROVIDER_URL, "vm://localhost");
        env.put("connectionFactoryNames", "queue/connectionFactory");
        // The JNDI name queue/demo maps to the physical queue demo, which the bean consumes.
        env.put("queue.queue/demo", "demo");
        Demo_Stub stub = new Demo_Stub();
        stub._setProperty(Stub.JMS_JNDI_ENVIRONMENT, env);
        // The stub waits for each reply on a temporary queue, for at most 10000 ms.
        stub._setProperty(Stub.JMS_USE_REQUESTOR, Boolean.TRUE);
        stub._setProperty(Stub.JMS_REPLY_TIMEOUT, Integer.valueOf(10000));
        stub._setProperty(Stub.ENDPOINT, "jms://queue/demo");
        DemoClient.callAll(stub);

        // Closing the connection first stops delivery before ejbRemove.
        container.close();
        bean.ejbRemove();
        broker.stop();
        System.exit(0); // ActiveMQ's idle session threads would keep the JVM up another 30 s
    }
}
