/*
 * Tests the rmi2wsdl generator on the Calc test interface. run starts a tool's main class in a
 * child JVM and returns its exit code with its output. wsdl runs rmi2wsdl with the given options
 * and parses the Calc.wsdl it writes, and attrs collects one attribute from every element of a
 * given name. The tests cover the abstract WSDL, the binding and service that -soap adds,
 * document/literal parts, schemas moved into files by -noinline, and the errors that stop the
 * tool. assertPartTypesResolve compiles each schema with javax.xml.validation and checks every
 * part type against them. run, parse, attrs and the constants are also used by Rmi2soapTest.
 */
package com.syrorio.jbroker.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;

import com.syrorio.jbroker.tools.testintf.Calc;

/** Runs rmi2wsdl as a user would (its Main calls System.exit, so in a child JVM). */
public class Rmi2wsdlTest {

    static final String WSDL = "http://schemas.xmlsoap.org/wsdl/";
    static final String SOAP = "http://schemas.xmlsoap.org/wsdl/soap/";
    static final String TNS = "http://www.syrorio.com/jbroker/tools/testintf";
    /**
     * Only written into the WSDL's soap:address; nothing listens on it in these tests.
     */
    static final String URL = "http://127.0.0.1:8080/calc";
    static final String XSD = XMLConstants.W3C_XML_SCHEMA_NS_URI;
    static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    /** What a WSDL reader knows of SOAP encoding: the base and attribute of encoded arrays. */
    static final String ENC_XSD = "<schema xmlns='" + XSD + "' xmlns:e='" + ENC + "' targetNamespace='" + ENC
        + "'><complexType name='Array'><attribute ref='e:arrayType'/></complexType>"
        + "<attribute name='arrayType' type='string'/></schema>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs a tool's Main in a child JVM; returns the exit code followed by stdout and stderr. */
    static String run(String main, String... args) throws Exception {
        // Uses the test's own java executable and class path, so the child JVM sees the tools and
        // the test interfaces.
        List<String> cmd = new ArrayList<>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), main));
        cmd.addAll(Arrays.asList(args));
        // Merging stderr into stdout gives one stream, and reading it fully before waitFor keeps
        // the child from blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        // A clean run gives "0 " followed by whatever the tool printed, which is why callers check
        // startsWith("0 ").
        return p.waitFor() + " " + out.toString("UTF-8");
    }

    private Document wsdl(String... options) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("-d", tmp.getRoot().getPath()));
        args.addAll(Arrays.asList(options));
        // The interface name goes last, after -d and the options.
        args.add(Calc.class.getName());
        String out = run("com.syrorio.jbroker.tools.rmi2wsdl.Main", args.toArray(new String[0]));
        assertTrue(out, out.startsWith("0 "));
        return parse(new File(tmp.getRoot(), "Calc.wsdl"));
    }

    static Document parse(File f) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the getElementsByTagNameNS and lookupNamespaceURI
        // calls made on the parsed document.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(f);
    }

    /** The given attribute of every element ns:local, in document order. */
    static List<String> attrs(Document doc, String ns, String local, String attr) {
        List<String> list = new ArrayList<>();
        // The namespace may be "*", which matches elements with this local name in any namespace.
        NodeList nodes = doc.getElementsByTagNameNS(ns, local);
        for (int i = 0; i < nodes.getLength(); i++)
            list.add(((Element) nodes.item(i)).getAttribute(attr));
        return list;
    }

    /**
     * Reads the WSDL as an XML Schema-aware reader would: each schema, inline (with the namespaces
     * declared on definitions) or imported from the WSDL's folder, must load with
     * javax.xml.validation, its imports found by namespace among the inline schemas or by file
     * name, and every part's type must be defined in one of them or be built in.
     */
    private void assertPartTypesResolve(Document doc) throws Exception {
        Map<String, Element> schemas = new HashMap<>(); // by namespace if inline, else by file name
        NodeList inline = doc.getElementsByTagNameNS(XSD, "schema");
        for (int i = 0; i < inline.getLength(); i++)
            schemas.put(((Element) inline.item(i)).getAttribute("targetNamespace"), (Element) inline.item(i));
        for (String location : attrs(doc, WSDL, "import", "location"))
            schemas.put(location, parse(new File(tmp.getRoot().toURI().resolve(location))).getDocumentElement());
        DOMImplementationLS ls = (DOMImplementationLS) doc.getImplementation();
        // Schema texts under the key the resolver will ask for, either a namespace or a location,
        // seeded with ENC_XSD for the encoding namespace.
        Map<String, String> texts = new HashMap<>(Map.of(ENC, ENC_XSD));
        Set<String> types = new TreeSet<>();
        for (Map.Entry<String, Element> e : schemas.entrySet()) {
            Element schema = e.getValue();
            // Each schema is copied into a document of its own so that it can be serialised and
            // compiled on its own.
            Document one = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element copy = (Element) one.appendChild(one.importNode(schema, true));
            NamedNodeMap decls = doc.getDocumentElement().getAttributes();
            // Only inline schemas, whose owner document is the WSDL, take the xmlns declarations
            // of definitions that they do not already declare. This keeps prefixes such as tns and
            // xsd resolvable once the schema is detached.
            for (int i = 0; schema.getOwnerDocument() == doc && i < decls.getLength(); i++)
                if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(decls.item(i).getNamespaceURI())
                    && !copy.hasAttribute(decls.item(i).getNodeName()))
                    copy.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, decls.item(i).getNodeName(), decls.item(i).getNodeValue());
            ((Element) copy.insertBefore(one.createElementNS(XSD, "import"), copy.getFirstChild())).setAttribute("namespace", ENC);
            texts.put(e.getKey(), ls.createLSSerializer().writeToString(one));
            NodeList defs = schema.getElementsByTagNameNS(XSD, "complexType");
            for (int i = 0; i < defs.getLength(); i++)
                if (defs.item(i).getParentNode() == schema)
                    types.add("{" + schema.getAttribute("targetNamespace") + "}" + ((Element) defs.item(i)).getAttribute("name"));
        }
        SchemaFactory factory = SchemaFactory.newInstance(XSD);
        // Imports and includes are answered from texts: by location when the reference gives one,
        // otherwise by namespace.
        factory.setResourceResolver((type, ns, publicId, location, base) -> {
            LSInput in = ls.createLSInput();
            in.setStringData(texts.get(location == null ? ns : location));
            return in;
        });
        for (String key : schemas.keySet())
            factory.newSchema(new StreamSource(new StringReader(texts.get(key))));
        NodeList parts = doc.getElementsByTagNameNS(WSDL, "part");
        for (int i = 0; i < parts.getLength(); i++) {
            // Splits prefix:local; the prefix is looked up from the part element, so a declaration
            // on any ancestor counts.
            String[] type = ((Element) parts.item(i)).getAttribute("type").split(":");
            String ns = parts.item(i).lookupNamespaceURI(type[0]);
            // A built-in XSD type passes without a definition; any other type must be a collected
            // top-level complexType, so tns:Point must appear as {TNS}Point.
            assertTrue(ns + " " + type[1] + " in " + types, XSD.equals(ns) || types.contains("{" + ns + "}" + type[1]));
        }
    }

    @Test
    public void abstractWsdlHasTypesMessagesAndPortType() throws Exception {
        Document doc = wsdl();
        assertEquals(TNS, doc.getDocumentElement().getAttribute("targetNamespace"));
        // The two overloaded add operations get message names built from their parameter types, so
        // their messages stay distinct.
        assertEquals(new TreeSet<>(Arrays.asList("add__int_int", "add__int_intResponse",
            "add__double_double", "add__double_doubleResponse", "echo", "echoResponse", "sort",
            "sortResponse", "move", "moveResponse", "divide", "divideResponse", "CalcException", "LimitException")),
            new TreeSet<>(attrs(doc, WSDL, "message", "name")));
        assertEquals(Arrays.asList("Calc"), attrs(doc, WSDL, "portType", "name"));
        assertEquals(Arrays.asList("add", "add", "echo", "sort", "move", "divide"),
            attrs(doc, WSDL, "operation", "name"));
        // Exactly two wsdl:fault elements exist, and they appear in this order.
        assertEquals(Arrays.asList("tns:CalcException", "tns:LimitException"), attrs(doc, WSDL, "fault", "message"));
        // each complex fault's part is named after its class, as rmi2soap's stub and skeleton name it
        assertTrue(attrs(doc, WSDL, "part", "name").containsAll(Arrays.asList("CalcException", "LimitException")));
        Set<String> partTypes = new TreeSet<>(attrs(doc, WSDL, "part", "type"));
        assertTrue(partTypes.toString(), partTypes.containsAll(Arrays.asList("xsd:int", "xsd:double",
            "xsd:string", "xsd:boolean", "tns:ArrayOfLong", "tns:Point", "tns:CalcException")));
        assertTrue(attrs(doc, "*", "complexType", "name").containsAll(
            Arrays.asList("ArrayOfLong", "Point", "CalcException", "LimitException")));
        // Without -soap no binding or service is written.
        assertEquals(0, doc.getElementsByTagNameNS(WSDL, "binding").getLength());
        assertEquals(0, doc.getElementsByTagNameNS(WSDL, "service").getLength());
        assertPartTypesResolve(doc);
    }

    @Test
    public void soapAddsRpcEncodedBindingAndService() throws Exception {
        Document doc = wsdl("-soap", URL);
        assertEquals(Arrays.asList("tns:Calc"), attrs(doc, WSDL, "binding", "type"));
        assertEquals(Arrays.asList("rpc"), attrs(doc, SOAP, "binding", "style"));
        // The first soapAction is the target namespace, a slash, and the first operation's message
        // name.
        assertEquals(TNS + "/add__int_int", attrs(doc, SOAP, "operation", "soapAction").get(0));
        assertEquals("encoded", attrs(doc, SOAP, "body", "use").get(0));
        // each binding fault says how its detail is encoded in a soap:fault of the same name
        assertEquals(Arrays.asList("Calc", "Limit"), attrs(doc, SOAP, "fault", "name"));
        assertEquals(Arrays.asList("encoded", "encoded"), attrs(doc, SOAP, "fault", "use"));
        assertEquals(Arrays.asList("tns:CalcBinding"), attrs(doc, WSDL, "port", "binding"));
        assertEquals(Arrays.asList(URL), attrs(doc, SOAP, "address", "location"));
    }

    @Test
    public void documentLiteralUsesElementParts() throws Exception {
        Document doc = wsdl("-document", "-literal", "-soap", URL);
        assertEquals(Arrays.asList("document"), attrs(doc, SOAP, "binding", "style"));
        assertEquals(new TreeSet<>(Arrays.asList("literal")), new TreeSet<>(attrs(doc, SOAP, "body", "use")));
        // No part has a type attribute; attrs reports each missing one as an empty string, so the
        // set holds only "".
        assertEquals(new TreeSet<>(Arrays.asList("")), new TreeSet<>(attrs(doc, WSDL, "part", "type")));
        assertTrue(attrs(doc, WSDL, "part", "element").containsAll(
            Arrays.asList("tns:int", "tns:Point", "tns:CalcExceptionPart")));
        // the element for Unit's short goes in the target namespace; Unit's schema keeps its own
        assertTrue(attrs(doc, XSD, "schema", "targetNamespace").contains(TNS + "/units"));
    }

    @Test
    public void noinlineWritesSchemaFiles() throws Exception {
        // The two-property fault still goes under <types>; it used to crash this mode.
        Document doc = wsdl("-noinline");
        // Only the two exceptions remain as complexTypes in the WSDL, while Point and ArrayOfLong
        // move to .xsd files of their own.
        assertEquals(Arrays.asList("CalcException", "LimitException"), attrs(doc, "*", "complexType", "name"));
        for (String type : new String[] {"Point", "ArrayOfLong"}) {
            // Each moved type is written to a file named after it in the output folder.
            File xsd = new File(tmp.getRoot(), type + ".xsd");
            // named from the WSDL's own folder, where the .xsd files are
            assertTrue(attrs(doc, WSDL, "import", "location").contains(xsd.getName()));
            assertEquals(type, ((Element) parse(xsd).getElementsByTagName("complexType").item(0)).getAttribute("name"));
        }
        assertPartTypesResolve(doc);
    }

    @Test
    public void documentWithoutLiteralStops() throws Exception {
        String out = run("com.syrorio.jbroker.tools.rmi2wsdl.Main", "-document", "-d",
            tmp.getRoot().getPath(), Calc.class.getName());
        // The tool exits with 1 before writing anything, so the folder stays empty.
        assertTrue(out, out.startsWith("1 ") && out.contains("document style requires literal use"));
        assertEquals(0, tmp.getRoot().list().length);
    }

    @Test
    public void nonRemoteInterfaceStops() throws Exception {
        String out = run("com.syrorio.jbroker.tools.rmi2wsdl.Main", "-d", tmp.getRoot().getPath(),
            Runnable.class.getName());
        assertTrue(out, out.startsWith("1 ")
            && out.contains("java.lang.Runnable is not a valid RMI remote interface"));
        assertEquals(0, tmp.getRoot().list().length);
    }
}
