/*
 * Sends SOAP messages through SoapPath and MessageHandlerInvoker and checks what survives the
 * trip: public-field beans, collections, maps, Class, QName, Binding, DOM elements and MIME
 * attachments. The first test encodes with two different senders and decodes both with one
 * registry. The second runs every value through rpc/encoded with SOAP 1.1 and through
 * document/literal with SOAP 1.2. The third builds a multipart request, serves it, and reads the
 * multipart reply by content id.
 */
package com.syrorio.jbroker.web.soap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrorio.jbroker.web.Binding;
import com.syrorio.jbroker.web.QName;
import com.syrorio.jbroker.web.core.MessageHandlerInvoker;
import com.syrorio.jbroker.web.core.MultipartRequest;
import com.syrorio.jbroker.web.core.Provider;
import com.syrorio.jbroker.web.encoding.DefaultTypeMappingRegistry;
import com.syrorio.jbroker.web.encoding.PublicFieldsMarshaler;
import com.syrorio.jbroker.web.encoding.TypeMap;
import com.syrorio.jbroker.web.portable.ClientRequest;
import com.syrorio.jbroker.web.portable.ClientResponse;
import com.syrorio.jbroker.web.portable.InvokeHandler;
import com.syrorio.jbroker.web.portable.OutputStream;
import com.syrorio.jbroker.web.portable.ServerResponse;
import com.syrorio.jbroker.web.soap.SoapRoundTripTest.Bean;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MappingsAndAttachmentsTest {

    /**
     * KIND is a static constant and name an instance field, to see which of the two the
     * public-fields mapping puts on the wire.
     */
    public static class Tagged {
        public static final String KIND = "tagged";
        public String name;
    }

    @Test
    public void publicFieldsMappingCarriesFieldsButNoConstants() throws Exception {
        final DefaultTypeMappingRegistry reg = new DefaultTypeMappingRegistry();
        reg.put(new TypeMap(Tagged.class, new PublicFieldsMarshaler(), new PublicFieldsMarshaler(),
            new javax.xml.namespace.QName("urn:t", "Tagged")));
        // a peer that still writes the constant as an element
        DefaultTypeMappingRegistry peer = new DefaultTypeMappingRegistry();
        // This serializer writes an extra KIND element ahead of the real fields, so the reading
        // side must cope with an element named like a static constant.
        peer.put(new TypeMap(Tagged.class, new PublicFieldsMarshaler() {
            public void serialize(OutputStream stream, Object obj) throws IOException {
                stream.writeObject("other", "KIND");
                super.serialize(stream, obj);
            }
        }, new PublicFieldsMarshaler(), new javax.xml.namespace.QName("urn:t", "Tagged")));
        // Both senders are decoded with reg, so each pass checks the same reader against a
        // different wire form.
        for (DefaultTypeMappingRegistry sender : new DefaultTypeMappingRegistry[] { reg, peer }) {
            SoapPath path = new SoapPath(true, false, SoapPath.ENV11);
            ClientRequest req = path.request("echo");
            req.setTypeMappingRegistry(sender);
            Tagged t = new Tagged();
            t.name = "box";
            // Uses an empty namespace, matching this rpc-style path, where doc is false.
            req.writeObject(t, "", "arg0");
            final Object[] got = new Object[1];
            path.call(req, in -> {
                in.setTypeMappingRegistry(reg);
                got[0] = in.readObject(Tagged.class, "arg0");
                return in.createReply();
            });
            assertEquals("box", ((Tagged) got[0]).name);
            // The static constant is unchanged after decoding, so the KIND element from the peer
            // was not assigned to it.
            assertEquals("tagged", Tagged.KIND);
        }
    }

    @Test
    public void collectionsClassQNameBindingAndElementArriveIntact() throws Exception {
        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // An element with a namespace, an attribute that needs escaping and a child holding text,
        // to check the DOM round trip.
        Element el = d.createElementNS("urn:dom", "d:root");
        el.setAttribute("a", "1 & 2");
        el.appendChild(d.createElementNS("urn:dom", "d:kid")).appendChild(d.createTextNode("text"));
        HashMap map = new HashMap();
        map.put("i", 1);
        map.put("s", "two");
        map.put("b", Boolean.TRUE);
        // A Long key and a list value inside the map check nested and non-string content.
        map.put(4L, new ArrayList(Arrays.asList("in", "map")));
        Object[] values = { new ArrayList(Arrays.asList("x", 1, 2.5)), new HashSet(Arrays.asList("s1", "s2")), map,
            String.class, new QName("urn:q", "local"), new Binding("soap", "http://127.0.0.1:8080/x"), el };
        Class[] classes = { ArrayList.class, HashSet.class, HashMap.class, Class.class, QName.class, Binding.class,
            Element.class };
        // false gives rpc/encoded over SOAP 1.1, true gives document/literal over SOAP 1.2.
        for (boolean doc : new boolean[] { false, true }) {
            Object[] back = new SoapPath(!doc, doc, doc ? SoapPath.ENV12 : SoapPath.ENV11).echo(values, classes);
            // The first five values are compared with equals, Binding by its text form, and the
            // Element by namespace, attribute and child text.
            assertEquals(Arrays.asList(values).subList(0, 5), Arrays.asList(back).subList(0, 5));
            assertEquals(values[5].toString(), back[5].toString());
            Element got = (Element) back[6];
            assertEquals("urn:dom", got.getNamespaceURI());
            assertEquals("1 & 2", got.getAttribute("a"));
            assertEquals("text", got.getElementsByTagNameNS("urn:dom", "kid").item(0).getTextContent());
        }
    }

    @Test
    public void attachmentsTravelAsMultipartAndAreReadByContentId() throws Exception {
        SoapPath path = new SoapPath(true, false, SoapPath.ENV11);
        Bean bean = new Bean();
        bean.setName("xml part");
        bean.setCount(8);
        ClientRequest req = path.request("attach");
        // A string with non-ASCII letters checks that the text part arrives as UTF-8; the bean
        // part is written as XML.
        req.writeAttachment("Gr\u00fc\u00dfe, caf\u00e9", null, "p1", "text/plain");
        req.writeAttachment(bean, null, "p2", "text/xml");
        // Ending the request sets its content type property, which is read back below.
        path.handler.endRequest(req);
        String ct = (String) req._getProperties().get("http.content.type");
        assertTrue(ct, ct.startsWith("multipart/related") && MultipartRequest.isMultipart(ct));

        final Object[] got = new Object[2];
        // The request is served without SoapPath.call, so its headers and multipart body go
        // through MessageHandlerInvoker as they would over HTTP.
        Object server = path.service(null, in -> {
            got[0] = in.readAttachment(null, "p1", DataHandler.class);
            got[1] = in.readAttachment(null, "p2", Bean.class);
            ServerResponse out = in.createReply();
            out.writeAttachment("<doc>hi</doc>", null, "r1", "text/xml");
            return out;
        });
        Properties headers = new Properties();
        headers.setProperty("content-type", ct);
        // The quoted SOAPAction matches the one request("attach") set.
        headers.setProperty("soapaction", "\"urn:attach\"");
        ServerResponse resp = MessageHandlerInvoker.invokeServerEndPoint(headers,
            new ByteArrayInputStream(req.toByteArray()), Provider.getProvider(), (InvokeHandler) server, null);
        DataHandler p1 = (DataHandler) got[0];
        // A String attachment comes back as a DataHandler carrying its text type and the UTF-8
        // charset.
        assertEquals("text/plain; charset=utf-8", p1.getContentType());
        assertEquals("Gr\u00fc\u00dfe, caf\u00e9", p1.getContent());
        assertEquals(bean, got[1]);

        // The reply is decoded with its own content type, which carries the multipart boundary.
        ClientResponse cr = MessageHandlerInvoker.getClientResponse(new ByteArrayInputStream(resp.toByteArray()), req,
            (String) resp._getProperties().get("http.content.type"), null);
        // Throws if the reply is a fault, before any attachment is read.
        cr.lookForException();
        DataHandler r1 = (DataHandler) cr.readAttachment(null, "r1", DataHandler.class);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        r1.writeTo(bytes);
        // The reply attachment's raw bytes equal the UTF-8 bytes of the string that was written.
        assertArrayEquals("<doc>hi</doc>".getBytes("utf-8"), bytes.toByteArray());
    }
}
