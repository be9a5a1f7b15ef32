/*
 * Runs the Deploy service over JMS end to end. start() runs rmi2soap in a child JVM to generate a
 * message-driven skeleton, compiles it together with MdbDeploy, and loads the result. It then
 * plays the container: the bean listens on the deploy queue and topic of an embedded
 * non-persistent broker. Each test builds a Deploy_Stub through stub(), whose JNDI environment
 * maps names to broker destinations, and varies the reply path: a named reply queue, a temporary
 * requestor queue, correlation ids, reply topics or no reply at all. Every test shares the one
 * broker, connection and bean, so deployed names add up across tests and the tests deploy distinct
 * names.
 */
package com.syrorio.jbroker.web.transport.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.ejb.MessageDrivenBean;
import javax.jms.Connection;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.naming.Context;
import javax.tools.ToolProvider;
import javax.xml.rpc.JAXRPCException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.jndi.ActiveMQInitialContextFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syrorio.jbroker.web.core.Constants;
import com.syrorio.jbroker.web.portable.Stub;
import com.syrorio.jbroker.web.server.Deploy_Stub;

/**
 * Deploy_Stub bound to jms://queue/deploy against the skeleton rmi2soap -mdb generates, on an
 * embedded broker; the class does the EJB container's part for the bean.
 */
public class SoapOverJmsTest {

    /**
     * Path of the generated package below the -d output root; start() uses it to find
     * _Deploy_ServiceSkeleton.java and to write MdbDeploy.java next to it.
     */
    private static final String PKG = "com/syrorio/jbroker/web/server/";
    /**
     * The SOAP action the bean is expected to record, double quotes included, for a request sent
     * through a Deploy_Stub.
     */
    private static final String ACTION = "\"http://www.syrorio.com/jbroker/web/server/deploy\"";

    /** The implementation of Deploy on the generated skeleton; it records each SOAP action. */
    private static final String BEAN = "package com.syrorio.jbroker.web.server;\n"
        + "public class MdbDeploy extends _Deploy_ServiceSkeleton {\n"
        + "  public static final java.util.List actions = new java.util.Vector();\n"
        + "  private final java.util.TreeMap _archives = new java.util.TreeMap();\n"
        + "  public boolean isDocument(String a) { actions.add(String.valueOf(a)); return super.isDocument(a); }\n"
        + "  public synchronized void deploy(String n, byte[] a) { _archives.put(n, a); }\n"
        + "  public synchronized void undeploy(String n) throws java.rmi.RemoteException {\n"
        + "    if (_archives.remove(n) == null) throw new java.rmi.RemoteException(\"not deployed: \" + n); }\n"
        + "  public synchronized String[] list() { return (String[]) _archives.keySet().toArray(new String[0]); }\n"
        + "}\n";

    /**
     * JUnit creates the folder before start() and deletes it after stop(), so the generated
     * sources and classes last for the whole class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static BrokerService broker;
    /**
     * The connection that delivers messages to the bean; stop() closes it before ejbRemove so that
     * nothing reaches a removed bean.
     */
    private static Connection container;
    private static MessageDrivenBean bean;
    /**
     * MdbDeploy's static actions list, read by reflection because MdbDeploy is compiled at run
     * time and can't be named here; it is a Vector because the listener thread adds to it.
     */
    private static List actions;

    @BeforeClass
    public static void start() throws Exception {
        broker = new BrokerService();
        broker.setBrokerName("localhost");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();

        String cp = System.getProperty("java.class.path");
        // Runs the generator with the test's own class path, so the child JVM sees the same Deploy
        // interface and tools.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp,
            "com.syrorio.jbroker.tools.rmi2soap.Main", "-mdb", "-oldstyle", "-d", tmp.getRoot().getPath(),
            "com.syrorio.jbroker.web.server.Deploy").redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the merged output to the end before waitFor, so a full pipe can't block the child;
        // the text becomes the assertion message if the exit code isn't 0.
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        assertEquals(out.toString(), 0, p.waitFor());
        File src = new File(tmp.getRoot(), PKG);
        Files.write(new File(src, "MdbDeploy.java").toPath(), BEAN.getBytes("UTF-8"));
        File classes = tmp.newFolder("classes");
        // Compiles the skeleton and the bean together, since MdbDeploy extends the skeleton; the
        // compiler returns 0 on success and writes its messages to out.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, out, out, "-nowarn", "-d", classes.getPath(),
            "-cp", cp, new File(src, "_Deploy_ServiceSkeleton.java").getPath(), new File(src, "MdbDeploy.java").getPath()));
        // The test's class loader is the parent, so MessageDrivenBean, MessageListener and the
        // jbroker classes resolve to the same classes that the casts below use.
        Class c = new URLClassLoader(new URL[] {classes.toURI().toURL()}, SoapOverJmsTest.class.getClassLoader())
            .loadClass("com.syrorio.jbroker.web.server.MdbDeploy");
        actions = (List) c.getField("actions").get(null);

        // the container's part: create the bean, give it its context, ejbCreate, deliver the messages
        bean = (MessageDrivenBean) c.getDeclaredConstructor().newInstance();
        bean.setMessageDrivenContext(null);
        // ejbCreate is called by reflection because the MessageDrivenBean interface does not
        // declare it; it runs after the context is set and before any delivery, as a container
        // would order them.
        c.getMethod("ejbCreate").invoke(bean);
        // a request whose processing fails goes to the dead letter queue at once, not after 6 redeliveries
        ActiveMQConnectionFactory cf = new ActiveMQConnectionFactory("vm://localhost");
        cf.getRedeliveryPolicy().setMaximumRedeliveries(0);
        container = cf.createConnection();
        // One non-transacted session holds both consumers, and a JMS session delivers its messages
        // one at a time, so the bean gets no concurrent calls.
        Session s = container.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // Physical queue deploy is what stub() binds to the JNDI name queue/deploy.
        s.createConsumer(s.createQueue("deploy")).setMessageListener((MessageListener) bean);
        // Physical topic deployTopic is what stub() binds to the JNDI name topic/deploy.
        s.createConsumer(s.createTopic("deployTopic")).setMessageListener((MessageListener) bean);
        // Delivery starts only now, after both listeners are set.
        container.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        container.close();
        bean.ejbRemove();
        broker.stop();
    }

    /** A stub bound to jms://queue/deploy; every setting is made before the binding. */
    private static Deploy_Stub stub(Object... settings) {
        // ActiveMQ's JNDI factory binds each "queue.X" or "topic.X" key as JNDI name X for the
        // physical destination in the value, and creates connection factories under the names in
        // connectionFactoryNames.
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, ActiveMQInitialContextFactory.class.getName());
        env.put(Context.PROVIDER_URL, "vm://localhost");
        env.put("connectionFactoryNames", "queue/connectionFactory,topic/connectionFactory");
        env.put("queue.queue/deploy", "deploy");
        env.put("queue.queue/reply", "reply");
        env.put("queue.queue/corr", "corr");
        env.put("topic.topic/deploy", "deployTopic");
        env.put("topic.topic/reply", "replyTopic");
        Deploy_Stub stub = new Deploy_Stub();
        stub._setProperty(Stub.JMS_JNDI_ENVIRONMENT, env);
        // A reply that takes longer than 5000 ms ends the call.
        stub._setProperty(Stub.JMS_REPLY_TIMEOUT, Integer.valueOf(5000));
        // The settings are name/value pairs taken in order; for example,
        // stub(Stub.JMS_USE_REQUESTOR, Boolean.TRUE) makes the single call
        // _setProperty(JMS_USE_REQUESTOR, TRUE). An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2)
            stub._setProperty((String) settings[i], settings[i + 1]);
        stub._setProperty(Stub.ENDPOINT, "jms://queue/deploy");
        return stub;
    }

    private static void deployAndList(Deploy_Stub stub, String name) throws Exception {
        // A two-way deploy followed by list: finding the name in the list shows that the request
        // reached the bean and that the reply came back to this stub.
        stub.deploy(name, new byte[] {1, 2});
        assertTrue(Arrays.asList(stub.list()).contains(name));
    }

    @Test
    public void queueWithReplyQueue() throws Exception {
        // The list is static and filled by every test's requests, so it is cleared first to make
        // index 0 this test's deploy.
        actions.clear();
        deployAndList(stub(Stub.JMS_QUEUE_REPLY_JNDI, "queue/reply"), "q");
        assertEquals("SOAP action at the server", ACTION, actions.get(0));
    }

    @Test
    public void temporaryQueue() throws Exception {
        deployAndList(stub(Stub.JMS_USE_REQUESTOR, Boolean.TRUE), "tmp");
    }

    /** Stubs that send at once on one reply queue each receive the replies to their own requests. */
    @Test
    public void correlationId() throws Exception {
        // A first call on its own, before four threads share the reply queue queue/corr.
        deployAndList(stub(Stub.JMS_QUEUE_REPLY_JNDI, "queue/corr", Stub.JMS_USE_CORRELATION_ID, Boolean.TRUE), "corr");
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<String>> wrong = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            Deploy_Stub stub = stub(Stub.JMS_QUEUE_REPLY_JNDI, "queue/corr", Stub.JMS_USE_CORRELATION_ID, Boolean.TRUE);
            String prefix = "none" + t + "-";
            // Each thread undeploys 40 names that were never deployed, so every call must throw. A
            // reply routed to the wrong stub shows up as another thread's name; for example,
            // thread 2 on step 5 expects a message ending "not deployed: none2-5". Each future
            // returns null on success and a description otherwise.
            wrong.add(pool.submit(() -> {
                for (int i = 0; i < 40; i++) {
                    try {
                        stub.undeploy(prefix + i);
                        return "undeploy of an unknown name returned";
                    } catch (RemoteException e) {
                        if (!e.getMessage().endsWith("not deployed: " + prefix + i))
                            return prefix + i + ": " + e.getMessage();
                    }
                }
                return null;
            }));
        }
        for (Future<String> f : wrong)
            assertNull(f.get());
        pool.shutdown();
    }

    /** A reply topic, then (set after the binding) a subscriber per request with a correlation id. */
    @Test
    public void topicWithReplyTopic() throws Exception {
        // With the queue factory name set to null, requests go to topic/deploy (physical
        // deployTopic, where the bean also listens) and replies come on topic/reply.
        Deploy_Stub stub = stub(Stub.JMS_QUEUE_FACTORY_JNDI, null, Stub.JMS_TOPIC_JNDI, "topic/deploy",
            Stub.JMS_TOPIC_REPLY_JNDI, "topic/reply");
        deployAndList(stub, "topic");
        stub._setProperty(Stub.JMS_USE_CORRELATION_ID, Boolean.TRUE);
        // Must still succeed after a property change made on a stub that is already bound.
        deployAndList(stub, "topic2");
    }

    /** A request the bean fails on is rolled back, so the broker keeps it (here in its dead letter queue). */
    @Test
    public void failedRequestIsNotConsumed() throws Exception {
        Session s = container.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // Sends text that isn't a SOAP envelope straight to the deploy queue through the
        // container's own connection.
        s.createProducer(s.createQueue("deploy")).send(s.createTextMessage("not a SOAP envelope"));
        // ActiveMQ.DLQ is ActiveMQ's default dead letter queue; because redeliveries are set to 0,
        // the message should arrive within the 5000 ms wait.
        assertNotNull(s.createConsumer(s.createQueue("ActiveMQ.DLQ")).receive(5000));
        s.close();
    }

    @Test
    public void oneWayReturnsAtOnce() throws Exception {
        Deploy_Stub oneWay = stub();
        long t = System.currentTimeMillis();
        oneWay.deploy("one", new byte[0]);
        oneWay.deploy("two", new byte[0]);
        // Two sends in under 3000 ms, while a single wait for a reply may last 5000 ms, show that
        // a stub with no reply settings doesn't wait for replies.
        assertTrue(System.currentTimeMillis() - t < 3000);
        // The list request is queued on the same queue behind the two deploys, and the bean's
        // single session handles them in order.
        List names = Arrays.asList(stub(Stub.JMS_USE_REQUESTOR, Boolean.TRUE).list());
        assertTrue(names.toString(), names.containsAll(Arrays.asList("one", "two")));
    }

    @Test
    public void thePasswordIsNotPrinted() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // Captures everything printed to standard output during a call that carries a user id and
        // password; the finally block restores the stream even if the call throws.
        System.setOut(new PrintStream(seen, true));
        try {
            deployAndList(stub(Constants.USER_ID, "joe", Constants.USER_PASSWORD, "pa55word", Stub.JMS_USE_REQUESTOR, Boolean.TRUE), "pw");
        } finally {
            System.setOut(out);
        }
        assertFalse(seen.toString().contains("pa55word"));
    }

    /** A durable reply subscription needs a client id the connection lacks: every call fails, none returns without a reply. */
    @Test
    public void aConnectionThatFailedHalfWayIsMadeAgain() throws Exception {
        Deploy_Stub stub = stub(Stub.JMS_QUEUE_FACTORY_JNDI, null, Stub.JMS_TOPIC_JNDI, "topic/deploy",
            Stub.JMS_TOPIC_REPLY_JNDI, "topic/reply", Stub.JMS_TOPIC_DURABLE_NAME, "replies");
        // The second call shows that after a failed attempt the stub fails again in the same way,
        // and doesn't return on a connection left half made.
        for (int i = 1; i <= 2; i++) {
            try {
                stub.list();
                fail("call " + i + " returned");
            } catch (JAXRPCException expected) {
            }
        }
    }

    @Test
    public void aNewJndiEnvironmentServesTheLaterLookups() throws Exception {
        Deploy_Stub stub = stub();
        // Cloned so that the table already set on the stub is not changed in place; the stub
        // receives a new table, which holds a name that the old environment lacks.
        Hashtable env = (Hashtable) ((Hashtable) stub._getProperty(Stub.JMS_JNDI_ENVIRONMENT)).clone();
        env.put("queue.queue/answers", "answers");
        stub._setProperty(Stub.JMS_JNDI_ENVIRONMENT, env);
        stub._setProperty(Stub.JMS_QUEUE_REPLY_JNDI, "queue/answers");
        // The reply name queue/answers exists only in the new environment, so this call succeeds
        // only if the lookup uses it.
        deployAndList(stub, "env");
    }
}
