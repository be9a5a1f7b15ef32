package com.syrorio.jbroker.web.server;

import java.net.InetSocketAddress;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/** Jetty on 127.0.0.1 with an ephemeral port, hosting a servlet (by default a new DeployServer) at /deploy. */
public class DeployTestServer {

    private final Server _server = new Server(new InetSocketAddress("127.0.0.1", 0));
    private final String _url;

    public DeployTestServer() throws Exception {
        this(new DeployServer());
    }

    public DeployTestServer(Servlet servlet) throws Exception {
        ServletContextHandler ctx = new ServletContextHandler();
        ctx.addServlet(new ServletHolder(servlet), "/deploy");
        _server.setHandler(ctx);
        _server.start();
        _url = "http://127.0.0.1:" + ((ServerConnector) _server.getConnectors()[0]).getLocalPort() + "/deploy";
    }

    public String getURL() {
        return _url;
    }

    public void stop() throws Exception {
        _server.stop();
    }
}
