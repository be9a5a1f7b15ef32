/*
 * Tests client and server JAX-RPC handler chains and HTTP session cookies against a single
 * Jetty-hosted deploy servlet that is started once for the class. Client stubs optionally carry
 * handlers "a" and "b", and the servlet runs one ServerHandler before the deploy service. Tests,
 * handlers and servlet talk only through static fields: tag is what handler "a" sends, serverSaw
 * and clientSaw record what each side read, cookie records the Cookie header the servlet last
 * received, setCookie2 adds an extra response header, mustUnderstand adds a header nobody
 * declares, and trace records handler order. Each test sets the statics it depends on before
 * calling, because values left by earlier tests persist.
 */
package com.syrorio.jbroker.web.transport.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorio.jbroker.web.portable.Stub;
import com.syrorio.jbroker.web.server.DeployServer;
import com.syrorio.jbroker.web.server.DeployTestServer;
import com.syrorio.jbroker.web.server.Deploy_Stub;
import com.syrorio.jbroker.web.xml.rpc.handler.HandlerChainImpl;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Client and server handler chains and the HTTP session cookie, against Jetty. */
public class HandlerChainTest {

    /**
     * Namespace for every test header, always written with prefix "t".
     */
    private static final String T = "urn:t";
    private static DeployTestServer server;
    /**
     * Volatile because handlers and the servlet run on server or client worker threads while the
     * test thread reads the values.
     */
    private static volatile String tag, serverSaw, clientSaw, cookie, setCookie2;
    private static volatile boolean mustUnderstand;
    /**
     * Handler order is appended here as " req:name" or " res:name"; tests clear it before reading.
     */
    private static final StringBuffer trace = new StringBuffer();

    /**
     * Reuses an existing Header or creates one, so several handlers can each add elements to the
     * same message.
     */
    private static SOAPHeader header(SOAPEnvelope env) throws SOAPException {
        return env.getHeader() != null ? env.getHeader() : env.addHeader();
    }

    private static void addHeader(SOAPEnvelope env, String local, String text) throws SOAPException {
        header(env).addHeaderElement(env.createName(local, "t", T)).addTextNode(text);
    }

    /**
     * Returns the text of the first t:local header element, or null when the message has no Header
     * or no such element.
     */
    private static String headerText(MessageContext mc, String local) throws SOAPException {
        SOAPEnvelope env = ((SOAPMessageContext) mc).getMessage().getSOAPPart().getEnvelope();
        Iterator i = env.getHeader() == null ? null : env.getHeader().getChildElements(env.createName(local, "t", T));
        return i != null && i.hasNext() ? ((javax.xml.soap.SOAPElement) i.next()).getValue() : null;
    }

    /** Client handler "a" adds t:tag (and a mustUnderstand t:other on demand); each reads the reply's t:echo. */
    public static class ClientHandler extends GenericHandler {
        private String _name;
        /**
         * The name comes from the config map built by client(...), so one class serves as both "a"
         * and "b".
         */
        public void init(HandlerInfo info) { _name = (String) info.getHandlerConfig().get("name"); }
        public QName[] getHeaders() { return new QName[0]; }
        public boolean handleRequest(MessageContext mc) {
            trace.append(" req:" + _name);
            try {
                SOAPEnvelope env = ((SOAPMessageContext) mc).getMessage().getSOAPPart().getEnvelope();
                if ("a".equals(_name)) addHeader(env, "tag", tag);
                // t:other is added empty and marked mustUnderstand; ServerHandler declares only
                // t:tag, so this header is not understood on the server side.
                if ("a".equals(_name) && mustUnderstand)
                    header(env).addHeaderElement(env.createName("other", "t", T)).setMustUnderstand(true);
            } catch (SOAPException e) { throw new JAXRPCException(e); }
            return true;
        }
        public boolean handleResponse(MessageContext mc) {
            trace.append(" res:" + _name);
            // Both client handlers overwrite clientSaw with the same t:echo value, so the last one
            // run, "a", leaves the result.
            try { clientSaw = headerText(mc, "echo"); } catch (SOAPException e) { throw new JAXRPCException(e); }
            return true;
        }
    }

    /** Reads t:tag; "block" answers in place of the service, otherwise the reply gets a t:echo. */
    public static class ServerHandler extends GenericHandler {
        /**
         * Declaring only t:tag is what makes the mustUnderstand t:other produce a fault.
         */
        public QName[] getHeaders() { return new QName[] { new QName(T, "tag") }; }
        public boolean handleRequest(MessageContext mc) {
            try {
                serverSaw = headerText(mc, "tag");
                // Any tag other than "block" lets the request go on to the deploy service.
                if (!"block".equals(serverSaw)) return true;
                // For "block" the handler builds a deployResponse reply with t:echo "blocked",
                // installs it in the context and returns false; the deploy service then does not
                // run, which the test checks through list().
                SOAPMessage reply = MessageFactory.newInstance().createMessage();
                reply.getSOAPBody().addBodyElement(reply.getSOAPPart().getEnvelope()
                    .createName("deployResponse", "ns1", "http://www.syrorio.com/jbroker/web/server"));
                addHeader(reply.getSOAPPart().getEnvelope(), "echo", "blocked");
                ((SOAPMessageContext) mc).setMessage(reply);
                return false;
            } catch (SOAPException e) { throw new JAXRPCException(e); }
        }
        public boolean handleResponse(MessageContext mc) {
            // The response text comes from the static serverSaw, so it reflects the most recent
            // request this handler read.
            try { addHeader(((SOAPMessageContext) mc).getMessage().getSOAPPart().getEnvelope(), "echo", "server saw " + serverSaw); }
            catch (SOAPException e) { throw new JAXRPCException(e); }
            return true;
        }
    }

    /** What generated init() does with -serverhandler; also sets a session cookie and records the one sent back. */
    public static class ChainedDeploy extends DeployServer {
        /**
         * The parent init runs first, then the single server handler is installed.
         */
        public void init() throws ServletException {
            super.init();
            _setHandlerChain(Collections.singletonList(new HandlerInfo(ServerHandler.class, null, null)));
        }
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            // The incoming Cookie header is recorded before handling, so it holds whatever the
            // client sent on this request, or null.
            cookie = req.getHeader("Cookie");
            // Every response sets sid=7, so a client that keeps sessions has a cookie to return on
            // its next call.
            resp.addHeader("Set-Cookie", "sid=7; Path=/deploy; HttpOnly");
            if (setCookie2 != null) resp.addHeader("Set-Cookie2", setCookie2);
            super.service(req, resp);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // One server is shared by all tests, so state left in the deploy service, such as deployed
        // names, carries over between tests.
        server = new DeployTestServer(new ChainedDeploy());
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static HandlerInfo client(String name) {
        return new HandlerInfo(ClientHandler.class, Collections.singletonMap("name", name), null);
    }

    /**
     * When handlers are wanted, the chain holds "a" then "b"; the endpoint is taken from the
     * running server's URL.
     */
    private static Deploy_Stub stub(boolean handlers) {
        Deploy_Stub stub = new Deploy_Stub();
        stub._setProperty(Stub.ENDPOINT_ADDRESS_PROPERTY, server.getURL());
        if (handlers)
            stub._setHandlerChain(new HandlerChainImpl(Arrays.asList(client("a"), client("b"))));
        return stub;
    }

    @Test
    public void clientHeaderReachesServerHandlerWhichChangesTheReply() throws Exception {
        Deploy_Stub stub = stub(true);
        tag = "hello";
        trace.setLength(0);
        stub.deploy("chain.war", new byte[] {1});
        assertEquals("hello", serverSaw);
        assertEquals("server saw hello", clientSaw);
        // Requests pass through the handlers in chain order and responses in reverse order, giving
        // a, b, then b, a.
        assertEquals(" req:a req:b res:b res:a", trace.toString());
        assertTrue(Arrays.asList(stub.list()).contains("chain.war"));
    }

    @Test
    public void serverHandlerReturningFalseAnswersWithoutTheService() throws Exception {
        Deploy_Stub stub = stub(true);
        tag = "block";
        stub.deploy("blocked.war", new byte[] {1});
        assertEquals("blocked", clientSaw);
        // The tag is reset so that list() passes through the server handler and reaches the real
        // service.
        tag = "x";
        assertFalse(Arrays.asList(stub.list()).contains("blocked.war"));
    }

    @Test
    public void unknownMustUnderstandHeaderGivesTheFault() throws Exception {
        Deploy_Stub stub = stub(true);
        tag = "x";
        mustUnderstand = true;
        try {
            stub.list();
            fail();
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("MustUnderstand:{urn:t}other"));
        } finally {
            // Reset in finally so a failure here does not leave every later call faulting.
            mustUnderstand = false;
        }
    }

    @Test
    public void sessionCookieComesBackOnlyWhenSessionIsOn() throws Exception {
        Deploy_Stub on = stub(false);
        on._setProperty(Stub.SESSION_MAINTAIN_PROPERTY, Boolean.TRUE);
        on.list();
        // The first call has no cookie to send yet; the second returns sid=7 with its Path as a
        // $Path attribute.
        assertNull(cookie);
        on.list();
        assertEquals("sid=7;$Path=/deploy;", cookie);
        Deploy_Stub off = stub(false);
        off.list();
        off.list();
        // A stub without session maintenance never sends the cookie, even after two replies that
        // set one.
        assertNull(cookie);
    }

    /** One header with three cookies, the first two closed after an attribute value and after a flag. */
    @Test
    public void everyCookieOfAHeaderComesBack() throws Exception {
        Deploy_Stub on = stub(false);
        on._setProperty(Stub.SESSION_MAINTAIN_PROPERTY, Boolean.TRUE);
        // Cookie a carries a Path attribute, b ends with the Secure flag, and c has no attribute.
        // All three must come back comma-joined ahead of sid, with Path kept only where it was
        // given.
        setCookie2 = "a=1; Version=1; Path=/deploy, b=2; Version=1; Secure, c=3; Version=1";
        try {
            on.list();
            on.list();
        } finally {
            setCookie2 = null;
        }
        assertEquals("a=1;$Path=/deploy;,b=2;,c=3;,sid=7;$Path=/deploy;", cookie);
    }
}
