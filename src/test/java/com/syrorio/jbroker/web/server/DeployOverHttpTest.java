/*
 * Runs the Deploy_Stub client against a DeployServer hosted in Jetty, over plain http and over
 * https with a certificate made at class setup. One class-wide server serves the round-trip tests
 * and the endpoint error tests. A second server hosting SessionDeploy checks that two overlapping
 * calls each see their own session. Remote errors must surface as specific java.rmi exceptions:
 * ServerException for a server-side RemoteException, NoSuchObjectException for a missing path and
 * ConnectException for a closed port.
 */
package com.syrorio.jbroker.web.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Deploy_Stub against the stand-in DeployServer in Jetty, over http and https. */
public class DeployOverHttpTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static DeployTestServer server;

    @BeforeClass
    public static void start() throws Exception {
        // The key pair is made now; its key store doubles as the client's trust store. The
        // properties must be set before the VM's first https call (the default SSLContext is cached).
        File ks = new File(tmp.getRoot(), "jetty.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "jetty", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
            "-validity", "2", "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "changeit")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, p.waitFor());
        System.setProperty("javax.net.ssl.trustStore", ks.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // The same key store and password give the server its https connector.
        server = new DeployTestServer(new DeployServer(), ks, "changeit");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * Points a new stub at url through the standard JAX-RPC endpoint address property.
     */
    private static Deploy stub(String url) {
        Deploy_Stub stub = new Deploy_Stub();
        stub._setProperty("javax.xml.rpc.service.endpoint.address", url);
        return stub;
    }

    /**
     * Deploys two archives and checks list contents and order after each undeploy. It ends with
     * nothing deployed, so the http and https tests can share one server in either order.
     */
    private static void deployListUndeploy(String url) throws Exception {
        Deploy d = stub(url);
        d.deploy("a", new byte[] {1, 2, 3});
        d.deploy("b", "hello".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(new String[] {"a", "b"}, d.list());
        d.undeploy("a");
        assertArrayEquals(new String[] {"b"}, d.list());
        // the server's RemoteException travels as a Server.Exception fault and comes back as a ServerException
        RemoteException e = assertThrows(RemoteException.class, () -> d.undeploy("a"));
        // Checks the exact class, not just any RemoteException.
        assertEquals(ServerException.class, e.getClass());
        assertTrue(e.getMessage(), e.getMessage().contains("not deployed: a"));
        d.undeploy("b");
        assertEquals(0, d.list().length);
    }

    @Test
    public void deployListUndeployOverHttp() throws Exception {
        deployListUndeploy(server.getURL());
    }

    @Test
    public void deployListUndeployOverHttps() throws Exception {
        deployListUndeploy(server.getHttpsURL());
    }

    @Test
    public void missingAndDeadEndpoints() throws Exception {
        // Keeps scheme, host and port but drops /ws/deploy, so /nothere falls outside the /ws
        // context and answers 404.
        String base = server.getURL().substring(0, server.getURL().indexOf("/ws/"));
        assertThrows(NoSuchObjectException.class, () -> stub(base + "/nothere").list());
        int free;
        // Binds an ephemeral port and closes it again, so nothing should be listening there when
        // the stub connects.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            free = ss.getLocalPort();
        }
        assertThrows(java.rmi.ConnectException.class, () -> stub("http://127.0.0.1:" + free + "/ws/deploy").list());
    }

    /** Reads its caller's session through getEndpointContext(); "first" does so while "second" is being served. */
    public static class SessionDeploy extends DeployServer {
        /**
         * Static latches shared by both calls: first waits for second to enter, and second waits
         * for first to finish.
         */
        static final CountDownLatch firstIn = new CountDownLatch(1), secondIn = new CountDownLatch(1),
            firstDone = new CountDownLatch(1);
        public void deploy(String name, byte[] archive) throws RemoteException {
            // Each call stores its own name before waiting; if the two calls shared a context or
            // session, first would read "second" back.
            getEndpointContext().getHttpSession().setAttribute("name", name);
            try {
                if (name.equals("second")) {
                    secondIn.countDown();
                    // Returns only after first has re-read its session, or after the timeout,
                    // which keeps both requests in flight at once.
                    firstDone.await(10, TimeUnit.SECONDS);
                    return;
                }
                firstIn.countDown();
                secondIn.await(10, TimeUnit.SECONDS);
                Object seen = getEndpointContext().getHttpSession().getAttribute("name");
                // A mismatch becomes a RemoteException, which first.get() rethrows wrapped,
                // failing the test.
                if (!name.equals(seen)) throw new RemoteException("session of " + seen);
            } catch (InterruptedException e) {
                throw new RemoteException("interrupted", e);
            } finally {
                // Runs for both names and on any exception, so second is not left waiting the full
                // timeout for a first that failed.
                firstDone.countDown();
            }
        }
    }

    @Test
    public void concurrentCallsEachSeeTheirOwnEndpointContext() throws Exception {
        DeployTestServer s = new DeployTestServer(new SessionDeploy());
        try {
            // first runs on another thread, so the main thread can send second while first is
            // blocked inside deploy.
            Future<?> first = Executors.newSingleThreadExecutor().submit(() -> {
                stub(s.getURL()).deploy("first", new byte[0]);
                return null;
            });
            // second is sent only after first has reached the server and stored its name.
            assertTrue(SessionDeploy.firstIn.await(10, TimeUnit.SECONDS));
            stub(s.getURL()).deploy("second", new byte[0]);
            // Rethrows any failure from first's call, including a session mismatch.
            first.get();
        } finally {
            s.stop();
        }
    }

    @Test
    public void getAnswersWithPlainNote() throws Exception {
        // A plain GET rather than a SOAP POST gets a readable note back.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getURL()).openConnection();
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(body, body.contains("send requests by HTTP POST"));
    }
}
