/*
 * Starts an embedded Jetty server in its constructor, exposes the URLs of its servlet, and shuts
 * the server down in stop. The http connector comes from the Server constructor and listens on an
 * ephemeral port. With a key store, a second connector for https is added, so connector indexes 0
 * and 1 hold the two ports.
 */
package com.syrorio.jbroker.web.server;

import java.io.File;
import java.net.InetSocketAddress;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/** Jetty on 127.0.0.1 with an ephemeral port and HTTP sessions, hosting a servlet (by default a new DeployServer) at /deploy. */
public class DeployTestServer {

    private final Server _server = new Server(new InetSocketAddress("127.0.0.1", 0));
    private final String _url;
    private final String _httpsUrl;

    public DeployTestServer() throws Exception {
        this(new DeployServer());
    }

    public DeployTestServer(Servlet servlet) throws Exception {
        this(servlet, null, null);
    }

    /** With a PKCS12 key store: the servlet is at /ws/deploy (other paths answer 404), also on an https connector. */
    public DeployTestServer(Servlet servlet, File keyStore, String password) throws Exception {
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // Only the key store case moves the servlet under /ws, so plain servers keep /deploy at
        // the root.
        if (keyStore != null) {
            ctx.setContextPath("/ws");
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStorePath(keyStore.getPath());
            ssl.setKeyStorePassword(password);
            ssl.setKeyStoreType("PKCS12");
            ServerConnector https = new ServerConnector(_server, ssl);
            https.setHost("127.0.0.1");
            _server.addConnector(https);
        }
        ctx.addServlet(new ServletHolder(servlet), "/deploy");
        _server.setHandler(ctx);
        // Ports are read after start, since the ephemeral ports are bound only then.
        _server.start();
        String path = keyStore == null ? "/deploy" : "/ws/deploy";
        _url = "http://127.0.0.1:" + ((ServerConnector) _server.getConnectors()[0]).getLocalPort() + path;
        // Null without a key store, as there is no https connector then.
        _httpsUrl = keyStore == null ? null
            : "https://127.0.0.1:" + ((ServerConnector) _server.getConnectors()[1]).getLocalPort() + path;
    }

    public String getURL() {
        return _url;
    }

    public String getHttpsURL() {
        return _httpsUrl;
    }

    public void stop() throws Exception {
        _server.stop();
    }
}
