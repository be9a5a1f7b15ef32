/*
 * Builds the objects a SOAP call needs without a network: dynamic proxies act as the client
 * ServiceObject and the server InvokeHandler, and SOAPHandler encodes and decodes the messages
 * between them. A test gets a ClientRequest from request and writes its arguments. It then passes
 * the request with a Body to call, which ends the request, parses it on the server side, runs the
 * body and parses the reply. echo wraps that sequence for a list of values, and the three
 * constructor values fix encoding, style and envelope for every message an instance handles.
 */
package com.syrorio.jbroker.web.soap;

import com.syrorio.jbroker.web.QName;
import com.syrorio.jbroker.web.ServiceObject;
import com.syrorio.jbroker.web.core.Provider;
import com.syrorio.jbroker.web.core.XMLReaderImpl;
import com.syrorio.jbroker.web.portable.*;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;

/** The client -> server -> client path through SOAPHandler, shared by the SOAP tests. */
final class SoapPath {

    static final String ENV11 = Constants.SOAP_ENV_URI;
    static final String ENV12 = Constants.SOAP12_ENV_URI;
    static final String NS = "urn:soap-test";

    /**
     * Server-side work of a test: it reads the request and returns the reply.
     */
    interface Body {
        ServerResponse invoke(ServerRequest in) throws Exception;
    }

    final boolean encoded, doc;
    final String env;
    /** The last reply that call() received, as text. */
    String reply;
    final SOAPHandler handler = (SOAPHandler) Provider.getProvider().getProtocolHandler("soap");

    SoapPath(boolean encoded, boolean doc, String env) {
        this.encoded = encoded;
        this.doc = doc;
        this.env = env;
    }

    /**
     * Element namespace for arguments and results: NS in document style, empty otherwise.
     */
    String ns() {
        return doc ? NS : "";
    }

    /** A ServiceObject (client side) or ServiceObject + InvokeHandler running body (server side). */
    Object service(final QName op, final Body body) {
        // Only these two properties are answered; any other _getProperty name yields null.
        final HashMap props = new HashMap();
        props.put("xmlrpc.schema.uri", "http://www.w3.org/2001/XMLSchema");
        props.put("xmlrpc.soap.env.uri", env);
        // Each proxy method is dispatched by name; methods not listed return null.
        InvocationHandler ih = (p, m, a) -> {
            switch (m.getName()) {
            case "_getProperty": return props.get(a[0]);
            case "_getOperationName": return op;
            case "_getPortType": return new QName(NS, "Port");
            case "isDocument": return doc;
            // Anything the body throws, including assertion errors, is turned into a fault reply,
            // so the client sees a fault.
            case "_invoke":
                ServerRequest in = (ServerRequest) a[0];
                try {
                    return body.invoke(in);
                } catch (Throwable t) {
                    ServerResponse out = in.createExceptionReply();
                    out.writeException(t, null, "exception");
                    return out;
                }
            default: return null;
            }
        };
        return Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { ServiceObject.class, InvokeHandler.class }, ih);
    }

    ClientRequest request(String op) throws Exception {
        // The client proxy gets no body, only the operation name.
        ServiceObject client = (ServiceObject) service(new QName(NS, op), null);
        // Encoded paths pass the SOAP encoding URI and literal ones pass null; the SOAPAction is
        // the quoted urn:op.
        return handler.createRequest(client, op, true, encoded ? Constants.SOAP_ENC_URI : null, doc,
                                     "\"urn:" + op + "\"", null, env);
    }

    /** Ends req, runs body on the server and returns the reply as the client reads it. */
    ClientResponse call(ClientRequest req, Body body) throws Exception {
        handler.endRequest(req);
        XMLReaderImpl xr = new XMLReaderImpl(reader(req.toByteArray()));
        // The encoding style name and the SOAPAction here are fixed, whatever operation the
        // request named.
        ServerResponse resp = handler.invoke((InvokeHandler) service(null, body), xr,
            encoded ? "soap" : "LITERAL", doc, "\"urn:echo\"", null, null, "utf-8");
        // Kept so tests can inspect the raw reply text.
        reply = new String(resp.toByteArray(), "utf-8");
        ClientResponse cr = req.createResponse(reader(resp.toByteArray()), null);
        // A fault reply throws here instead of returning.
        cr.lookForException();
        return cr;
    }

    /** Sends values as arg0..n; the server reads them as classes and sends them back. */
    Object[] echo(final Object[] values, final Class[] classes) throws Exception {
        ClientRequest req = request("echo");
        for (int i = 0; i < values.length; i++)
            req.writeObject(values[i], ns(), "arg" + i);
        ClientResponse cr = call(req, in -> {
            Object[] got = new Object[values.length];
            for (int i = 0; i < got.length; i++)
                got[i] = in.readObject(classes[i], "arg" + i);
            ServerResponse out = in.createReply();
            for (int i = 0; i < got.length; i++)
                out.writeObject(got[i], ns(), "result" + i);
            return out;
        });
        Object[] back = new Object[values.length];
        for (int i = 0; i < back.length; i++)
            back[i] = cr.readObject(classes[i], "result" + i);
        return back;
    }

    static InputStreamReader reader(byte[] bytes) throws Exception {
        return new InputStreamReader(new ByteArrayInputStream(bytes), "utf-8");
    }
}
