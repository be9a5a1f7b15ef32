/*
 * Tests HTTP authentication of deploy stubs against two local servers. Jetty serves DeployServer
 * under /basic and /digest, behind a constraint that requires role "user", with a single user,
 * joe/secret. A JDK HttpServer on loopback serves /digest, /strict and /ntlm handlers that work
 * out the expected client answer themselves. On success they return a canned deployResponse,
 * otherwise a 401 with a challenge. Stubs come from stub(), which sets credentials, then the auth
 * scheme, then the endpoint. A refusal is expected to surface as AccessException from deploy.
 */
package com.syrorio.jbroker.web.transport.http;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16LE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syrorio.jbroker.web.portable.Stub;
import com.syrorio.jbroker.web.server.DeployServer;
import com.syrorio.jbroker.web.server.Deploy_Stub;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.rmi.AccessException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Credential;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HTTP authentication: Basic and Digest against Jetty; Digest auth-int with MD5-sess and NTLM against a
 * loopback server that checks the client's answer itself.
 */
public class HttpAuthTest {

    /**
     * The minimal SOAP 1.1 deployResponse, enough for a deploy call to complete when the loopback
     * handlers accept.
     */
    private static final String REPLY = "<SOAP-ENV:Envelope xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/'>"
        + "<SOAP-ENV:Body><ns1:deployResponse xmlns:ns1='http://www.syrorio.com/jbroker/web/server'/></SOAP-ENV:Body></SOAP-ENV:Envelope>";
    /**
     * The server challenge, sent in the type 2 message and reused to recompute the client's NTLMv2
     * proof.
     */
    private static final byte[] CHALLENGE = {1, 2, 3, 4, 5, 6, 7, 8};
    // NTOWFv1("Password"), the MS-NLMP example value
    private static final byte[] NT_HASH = HexFormat.of().parseHex("a4f49c406510bdcab6824ee7c30fd852");

    private static Server jetty;
    private static HttpServer loop;
    private static String jettyBase, loopBase;
    /**
     * Written on HttpServer threads and read on the test thread; matching ports mean the type 3
     * message arrived on the same TCP connection as the type 1.
     */
    private static volatile int type1Port, type3Port;

    private static ServletContextHandler secured(String path, org.eclipse.jetty.security.Authenticator auth) {
        // The SECURITY option gives the context a ConstraintSecurityHandler, which the cast below
        // relies on.
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SECURITY);
        ctx.setContextPath(path);
        ctx.addServlet(new ServletHolder(new DeployServer()), "/deploy");
        UserStore users = new UserStore();
        users.addUser("joe", Credential.getCredential("secret"), new String[] {"user"});
        HashLoginService login = new HashLoginService("realm");
        login.setUserStore(users);
        Constraint c = new Constraint();
        c.setAuthenticate(true);
        c.setRoles(new String[] {"user"});
        ConstraintMapping cm = new ConstraintMapping();
        // The constraint covers every path and requires authentication with role "user", which
        // only joe holds.
        cm.setPathSpec("/*");
        cm.setConstraint(c);
        ConstraintSecurityHandler sh = (ConstraintSecurityHandler) ctx.getSecurityHandler();
        sh.addConstraintMapping(cm);
        sh.setAuthenticator(auth);
        sh.setLoginService(login);
        return ctx;
    }

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 takes a free port; the real port is read from the connector after start.
        jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        jetty.setHandler(new ContextHandlerCollection(secured("/basic", new BasicAuthenticator()),
            secured("/digest", new org.eclipse.jetty.security.authentication.DigestAuthenticator())));
        jetty.start();
        jettyBase = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
        // Backlog 0 leaves the queue length to the system default.
        loop = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        loop.createContext("/digest", HttpAuthTest::digest);
        loop.createContext("/ntlm", HttpAuthTest::ntlm);
        loop.createContext("/strict", HttpAuthTest::strict);
        loop.start();
        loopBase = "http://127.0.0.1:" + loop.getAddress().getPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
        loop.stop(0);
    }

    /**
     * On success the client gets a 200 with the XML reply and a text/xml type; otherwise it gets a
     * 401 carrying the given challenge in WWW-Authenticate and the body "denied".
     */
    private static void reply(HttpExchange ex, boolean ok, String challenge) throws IOException {
        byte[] b = (ok ? REPLY : "denied").getBytes(ISO_8859_1);
        ex.getResponseHeaders().add(ok ? "Content-Type" : "WWW-Authenticate", ok ? "text/xml; charset=utf-8" : challenge);
        ex.sendResponseHeaders(ok ? 200 : 401, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /**
     * Lowercase hex of the MD5 of the ISO-8859-1 bytes, the form digest hashes are compared in.
     */
    private static String md5(String s) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(ISO_8859_1)));
    }

    private static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        return mac.doFinal(data);
    }

    /** RFC 2617 with qop=auth-int and algorithm=MD5-sess, for user joe / secret. */
    private static void digest(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        boolean ok = false;
        if (auth != null) {
            Map<String, String> m = new HashMap<>();
            for (Matcher p = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(auth); p.find();)
                m.put(p.group(1), p.group(2));
            try {
                String ha1 = md5(md5("joe:r:secret") + ":n1:" + m.get("cnonce"));
                String ha2 = md5("POST:" + m.get("uri") + ":" + md5(new String(body, ISO_8859_1)));
                ok = md5(ha1 + ":n1:" + m.get("nc") + ":" + m.get("cnonce") + ":auth-int:" + ha2).equals(m.get("response"));
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        reply(ex, ok, "Digest realm=\"r\", nonce=\"n1\", qop=\"auth-int\", algorithm=MD5-sess");
    }

    /** RFC 2617's own challenge, quoted algorithm added; the answer must name one qop token, unquoted, and the request's method and URI. */
    private static void strict(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        boolean ok = false;
        if (auth != null) {
            Map<String, String> m = new HashMap<>();
            for (Matcher p = Pattern.compile("(\\w+)=(\"[^\"]*\"|[^,]*)").matcher(auth); p.find();)
                m.put(p.group(1), p.group(2));
            try {
                String ha2 = md5(ex.getRequestMethod() + ":" + ex.getRequestURI());
                ok = "auth".equals(m.get("qop")) && ("\"" + ex.getRequestURI() + "\"").equals(m.get("uri"))
                    && ("\"" + md5(md5("joe:r:secret") + ":n1:" + m.get("nc") + ":" + m.get("cnonce").replace("\"", "")
                        + ":auth:" + ha2) + "\"").equals(m.get("response"));
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        reply(ex, ok, "Digest realm=\"r\", qop=\"auth,auth-int\", nonce=\"n1\", algorithm=\"MD5\", opaque=\"o\"");
    }

    /**
     * Reads an NTLM security buffer at pos: an unsigned 16-bit length, then a 32-bit offset at pos
     * + 4, returning that many bytes from the offset.
     */
    private static byte[] field(ByteBuffer msg, int pos) {
        int off = msg.getInt(pos + 4);
        return Arrays.copyOfRange(msg.array(), off, off + (msg.getShort(pos) & 0xffff));
    }

    /** Type 1 gets a type 2 with target information; the type 3 NTLMv2 answer must fit JOE / DOMAIN / Password. */
    private static void ntlm(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        ByteBuffer msg = ByteBuffer.wrap(Base64.getDecoder().decode(auth.substring(5))).order(ByteOrder.LITTLE_ENDIAN);
        if (msg.getInt(8) == 1) {
            type1Port = ex.getRemoteAddress().getPort();
            // The type 2 message is 68 bytes. It has a 48-byte header with an empty target name
            // and a target info buffer of 20 bytes at offset 48. That buffer holds one AV pair of
            // type 2 with the 12-byte UTF-16LE "DOMAIN", then a 4-byte zero terminator: 4 + 12 + 4
            // = 20, and 48 + 20 = 68.
            ByteBuffer t2 = ByteBuffer.allocate(68).order(ByteOrder.LITTLE_ENDIAN);
            t2.put("NTLMSSP\0".getBytes(ISO_8859_1)).putInt(2).putInt(0).putInt(48).putInt(0x00880201).put(CHALLENGE)
              .putLong(0).putShort((short) 20).putShort((short) 20).putInt(48)
              .putShort((short) 2).putShort((short) 12).put("DOMAIN".getBytes(UTF_16LE)).putInt(0);
            reply(ex, false, "NTLM " + Base64.getEncoder().encodeToString(t2.array()));
            return;
        }
        type3Port = ex.getRemoteAddress().getPort();
        // In a type 3 message the NT response buffer is at 20, the domain at 28 and the user at
        // 36; the workstation is not checked.
        byte[] nt = field(msg, 20);
        boolean ok;
        try {
            // The NTLMv2 key is HMAC-MD5 under the NT hash of the uppercased user followed by the
            // domain in UTF-16LE. The first 16 bytes of the NT response must equal HMAC-MD5 under
            // that key of the challenge followed by the rest of the response. The user field
            // itself must read "joe" in lowercase.
            byte[] key = hmac(NT_HASH, "JOEDOMAIN".getBytes(UTF_16LE));
            byte[] blob = Arrays.copyOfRange(nt, 16, nt.length);
            byte[] proof = hmac(key, ByteBuffer.allocate(8 + blob.length).put(CHALLENGE).put(blob).array());
            ok = msg.getInt(8) == 3 && Arrays.equals(proof, Arrays.copyOf(nt, 16))
                && new String(field(msg, 36), UTF_16LE).equals("joe") && new String(field(msg, 28), UTF_16LE).equals("DOMAIN");
        } catch (Exception e) {
            throw new IOException(e);
        }
        reply(ex, ok, "NTLM");
    }

    /**
     * Credentials are set only when a user is given, and the scheme only when one is given.
     */
    private static Deploy_Stub stub(String url, Integer scheme, String user, String pass) {
        Deploy_Stub stub = new Deploy_Stub();
        if (user != null) {
            stub._setProperty(Stub.USERNAME_PROPERTY, user);
            stub._setProperty(Stub.PASSWORD_PROPERTY, pass);
        }
        if (scheme != null)
            stub._setProperty(Stub.AUTH_SCHEME, scheme); // set before the endpoint exists
        stub._setProperty(Stub.ENDPOINT_ADDRESS_PROPERTY, url);
        return stub;
    }

    /**
     * An empty archive is enough because the server must refuse before deploy runs.
     */
    private static void refused(Deploy_Stub stub) throws Exception {
        try {
            stub.deploy("refused.war", new byte[0]);
            fail();
        } catch (AccessException expected) {
        }
    }

    @Test
    public void basicAndDigestAcceptTheRightPasswordAndRefuseAWrongOne() throws Exception {
        // With no scheme set, the Basic context still accepts joe/secret and refuses a wrong
        // password.
        Deploy_Stub basic = stub(jettyBase + "/basic/deploy", null, "joe", "secret");
        basic.deploy("basic.war", new byte[] {1});
        assertTrue(Arrays.asList(basic.list()).contains("basic.war"));
        refused(stub(jettyBase + "/basic/deploy", null, "joe", "wrong"));

        Deploy_Stub digest = stub(jettyBase + "/digest/deploy", Stub.DIGEST_AUTH_SCHEME, "joe", "secret");
        digest.deploy("digest.war", new byte[] {1});
        assertTrue(Arrays.asList(digest.list()).contains("digest.war"));
        refused(stub(jettyBase + "/digest/deploy", Stub.DIGEST_AUTH_SCHEME, "joe", "wrong"));
    }

    @Test
    public void digestAuthIntWithMD5SessFollowsRFC2617() throws Exception {
        // The scheme is left null here and set afterwards, so the stub must honour a scheme change
        // on an existing endpoint; three body bytes feed the auth-int hash.
        Deploy_Stub stub = stub(loopBase + "/digest", null, "joe", "secret");
        stub._setProperty(Stub.AUTH_SCHEME, Stub.DIGEST_AUTH_SCHEME); // set after the endpoint exists
        stub.deploy("x.war", new byte[] {1, 2, 3});
    }

    @Test
    public void digestAnswersAnRFC2617ChallengeWithTheRequestsMethodAndURI() throws Exception {
        // The query "?x=1" must appear in the digest uri, because strict() compares it with the
        // full request URI.
        stub(loopBase + "/strict?x=1", Stub.DIGEST_AUTH_SCHEME, "joe", "secret").deploy("x.war", new byte[] {1});

        // The second half drives DigestAuthenticator directly on a GET, with credentials passed in
        // the context map, so HA2 is built from "GET" and the URI.
        Map ctx = new HashMap();
        ctx.put(Stub.USERNAME_PROPERTY, "joe");
        ctx.put(Stub.PASSWORD_PROPERTY, "secret");
        URL url = new URL(loopBase + "/strict");
        HttpURLConnection get = DigestAuthenticator.getInstance().authenticate(
            new HttpData(url, Util.getConnection(url, HttpData.GET), HttpData.GET, new Properties(), null), ctx);
        assertEquals(200, get.getResponseCode());
    }

    @Test
    public void ntlmCompletesTheThreeMessageHandshake() throws Exception {
        Deploy_Stub stub = stub(loopBase + "/ntlm", Stub.NTLM_AUTH_SCHEME, "joe", "Password");
        stub._setProperty(Stub.NTLM_HOST, "WS1");
        stub._setProperty(Stub.NTLM_DOMAIN, "DOMAIN");
        stub.deploy("x.war", new byte[] {1});
        assertEquals("the type 3 message goes on the challenged connection", type1Port, type3Port);

        // With the password changed, the proof computed from the fixed NT hash no longer matches,
        // so the handshake ends in refusal.
        stub._setProperty(Stub.PASSWORD_PROPERTY, "secret");
        refused(stub);
    }

    @Test
    public void customAuthenticatorIsCalled() throws Exception {
        final int[] calls = {0};
        // The custom authenticator adds a Basic header itself, writes the request to the
        // connection and returns it; Jetty accepts it even though the stub has no credentials.
        HttpClientAuthenticator mine = (req, ctx) -> {
            calls[0]++;
            req.getHeaders().setProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("joe:secret".getBytes()));
            HttpURLConnection c = req.getConnection();
            req.writeTo(c);
            return c;
        };
        Deploy_Stub stub = stub(jettyBase + "/basic/deploy", Stub.OTHER_AUTH_SCHEME, null, null);
        stub._setProperty(Stub.AUTH_SCHEME_HANDLER, mine);
        stub.deploy("custom.war", new byte[0]);
        // Exactly one call proves the stub passed the single deploy through the handler set in
        // AUTH_SCHEME_HANDLER.
        assertEquals(1, calls[0]);
    }
}
