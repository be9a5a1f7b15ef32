/*
 * Checks the JAX-RPC client side of the Deploy service over HTTP, against one DeployTestServer
 * started for the class. Its servlet records the Authorization and Cookie headers of each request
 * and sets the cookie sid=42 on each response. Each test gets a fresh DeployServiceImpl from
 * service(), with CountingHandler in the port's handler chain. The tests reach the server through
 * a generated stub, a dynamic proxy, a Call, or a stub rebuilt from its JNDI Reference. The
 * counter and the recorded headers are static and shared, so tests compare differences or read
 * what the latest request left.
 */
package com.syrorio.jbroker.web.xml.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorio.jbroker.web.portable.Stub;
import com.syrorio.jbroker.web.server.Deploy;
import com.syrorio.jbroker.web.server.DeployServer;
import com.syrorio.jbroker.web.server.DeployServiceImpl;
import com.syrorio.jbroker.web.server.DeployTestServer;
import com.syrorio.jbroker.web.server.Deploy_Stub;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.naming.Reference;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.rpc.Call;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServiceAndCallTest {

    private static final String NS = "http://www.syrorio.com/jbroker/web/server";
    private static final QName PORT = new QName(NS, "DeployPort");
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";

    private static DeployTestServer server;
    /**
     * Overwritten by every request, so each one holds the header of the latest request, or null if
     * it had none.
     */
    private static String url, lastAuth, lastCookie;
    /**
     * Raised once per request by CountingHandler; tests read the difference from a value taken
     * before their calls.
     */
    private static int handled;

    /**
     * Built by the handler chain from the class named in a HandlerInfo, so it must be public with
     * a no-argument constructor; returning true lets the request go on.
     */
    public static class CountingHandler extends GenericHandler {
        public QName[] getHeaders() { return new QName[0]; }
        public boolean handleRequest(MessageContext mc) { handled++; return true; }
    }

    @BeforeClass
    public static void start() throws Exception {
        server = new DeployTestServer(new DeployServer() {
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
                // Headers are recorded and the cookie is added before super.service writes the
                // response.
                lastAuth = req.getHeader("Authorization");
                lastCookie = req.getHeader("Cookie");
                resp.addHeader("Set-Cookie", "sid=42");
                super.service(req, resp);
            }
        });
        url = server.getURL();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static DeployServiceImpl service() {
        DeployServiceImpl svc = new DeployServiceImpl();
        // Registered before any port or Call is made from svc, so every port and Call made from it
        // runs the handler.
        svc.getHandlerRegistry().getHandlerChain(PORT).add(new HandlerInfo(CountingHandler.class, null, null));
        return svc;
    }

    private static Call call(DeployServiceImpl svc, String op) throws Exception {
        Call call = svc.createCall(PORT, op);
        call.setTargetEndpointAddress(url);
        call.setProperty(Call.SOAPACTION_URI_PROPERTY, "\"" + NS + "/" + op + "\"");
        return call;
    }

    private static List list(Deploy port) throws Exception {
        return Arrays.asList(port.list());
    }

    @Test
    public void stubAndProxyPortsDeployAndListThroughTheHandlerChain() throws Exception {
        DeployServiceImpl svc = service();
        Deploy stub = svc.getDeployPort();
        assertTrue(stub instanceof Deploy_Stub);
        ((javax.xml.rpc.Stub) stub)._setProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY, url);
        // getPort by QName gives a dynamic proxy rather than the generated stub; each of the three
        // ports needs its own endpoint address.
        Deploy proxy = (Deploy) svc.getPort(PORT, Deploy.class);
        assertTrue(Proxy.isProxyClass(proxy.getClass()));
        ((javax.xml.rpc.Stub) proxy)._setProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY, url);
        Deploy byClass = (Deploy) svc.getPort(Deploy.class);
        ((javax.xml.rpc.Stub) byClass)._setProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY, url);

        int before = handled;
        stub.deploy("stub.war", new byte[] {1, 2});
        proxy.deploy("proxy.war", new byte[] {3});
        assertTrue(list(stub).containsAll(Arrays.asList("stub.war", "proxy.war")));
        assertTrue(list(proxy).containsAll(Arrays.asList("stub.war", "proxy.war")));
        assertTrue(list(byClass).contains("stub.war"));
        // Two deploys and three lists make five requests, so all three kinds of port run the
        // handler chain.
        assertEquals(5, handled - before);
        try {
            proxy.undeploy("none.war");
            fail();
        } catch (java.rmi.RemoteException e) {
            // The server's RemoteException message reaches the caller inside the client-side
            // exception.
            assertTrue(e.getMessage(), e.getMessage().contains("not deployed: none.war"));
        }
    }

    @Test
    public void callInvokesDeployOneWayAndList() throws Exception {
        DeployServiceImpl svc = service();
        Call deploy = call(svc, "deploy");
        deploy.addParameter("arg0", new QName(XSD, "string"), String.class, ParameterMode.IN);
        deploy.addParameter("arg1", new QName(XSD, "base64"), byte[].class, ParameterMode.IN);
        Call list = call(svc, "list");
        list.setReturnType(new QName("http://www.lang.java", "String"), String[].class);

        int before = handled;
        deploy.invoke(new Object[] {"call.war", new byte[] {7}});
        assertEquals(1, handled - before);
        // A one-way invocation sends the request, and afterwards getOutputValues is expected to
        // throw JAXRPCException.
        deploy.invokeOneWay(new Object[] {"oneway.war", new byte[] {8}});
        try {
            deploy.getOutputValues();
            fail("a one-way call has no output values");
        } catch (JAXRPCException expected) {
        }
        Object r = list.invoke(new Object[0]);
        assertTrue(Arrays.asList((String[]) r).containsAll(Arrays.asList("call.war", "oneway.war")));
        // list has no output parameters, so its output values are empty after a two-way call.
        assertTrue(list.getOutputValues().isEmpty());
    }

    @Test
    public void callCredentialsAndSessionReachTheTransport() throws Exception {
        Call list = call(service(), "list");
        list.setReturnType(new QName("http://www.lang.java", "String"), String[].class);
        list.setProperty(Call.USERNAME_PROPERTY, "joe");
        list.setProperty(Call.PASSWORD_PROPERTY, "pw");
        list.invoke(new Object[0]);
        // Basic authentication carries "joe:pw" encoded in Base64 after the word Basic.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("joe:pw".getBytes()), lastAuth);
        // The first call received Set-Cookie sid=42, so this second call must send the cookie
        // back.
        list.invoke(new Object[0]);
        assertTrue(String.valueOf(lastCookie), lastCookie != null && lastCookie.startsWith("sid=42"));
        // With session upkeep turned off, the next request carries no Cookie header.
        list.setProperty(Call.SESSION_MAINTAIN_PROPERTY, Boolean.FALSE);
        list.invoke(new Object[0]);
        assertNull(lastCookie);
    }

    @Test
    public void stubRebuiltFromItsReferenceCallsTheServerAgain() throws Exception {
        Deploy stub = service().getDeployPort();
        ((javax.xml.rpc.Stub) stub)._setProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY, url);
        Reference ref = ((Stub) stub).getReference();
        // The object factory builds a new stub from the reference alone; deploying through it and
        // then finding the name through the first stub shows that both reach the same server.
        Deploy rebuilt = (Deploy) new Stub.StubObjectFactory().getObjectInstance(ref, null, null, null);
        assertNotSame(stub, rebuilt);
        rebuilt.deploy("jndi.war", new byte[0]);
        assertTrue(list(stub).contains("jndi.war"));
    }
}
