/*
 * Tests the xsd2java generator. run copies the test schemas into a temporary folder and starts the
 * tool there in a child JVM, with output going to out, and returns the exit code with the console
 * text. generatedBeanCrossesSoap loads the compiled beans and their type mappings and fills an
 * Employee. It then sends the bean through the SOAP handler's client request, server dispatch and
 * client response in one process, using a proxy service that echoes its argument. The other tests
 * cover -keep with -nocompile, includes that form a cycle, names that clash, and a file whose root
 * is not a schema.
 */
package com.syrorio.jbroker.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syrorio.jbroker.web.QName;
import com.syrorio.jbroker.web.ServiceObject;
import com.syrorio.jbroker.web.core.Provider;
import com.syrorio.jbroker.web.core.XMLReaderImpl;
import com.syrorio.jbroker.web.encoding.DefaultTypeMappingRegistry;
import com.syrorio.jbroker.web.portable.*;
import com.syrorio.jbroker.web.soap.Constants;
import com.syrorio.jbroker.web.soap.SOAPHandler;

/** Runs xsd2java as a user would: in a child JVM (Main calls System.exit), in the schema's folder. */
public class Xsd2javaTest {

    /**
     * For each type, assertFiles expects the bean, its Marshaler, and a Holder in the holders
     * subpackage, all under out/x2j.
     */
    private static final String[] TYPES = {"staff/Color", "staff/Person", "staff/Employee", "addr/Address"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String run(String... args) throws Exception {
        File dir = tmp.getRoot();
        // Every call copies all the resources, so schemas can refer to each other by relative name
        // from the working folder.
        for (File f : new File("src/test/resources/xsd2java").listFiles())
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), "com.syrorio.jbroker.tools.xsd2java.Main", "-d", "out"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe; stderr
        // is merged into the same stream.
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        return p.waitFor() + " " + out;
    }

    private void assertFiles(String ext, boolean exist) {
        for (String t : TYPES)
            for (String f : new String[] {t, t + "Marshaler", t.replace("/", "/holders/") + "Holder"})
                assertEquals(f + ext, exist, new File(tmp.getRoot(), "out/x2j/" + f + ext).isFile());
    }

    @Test
    public void generatedBeanCrossesSoap() throws Exception {
        String res = run("staff.xsd");
        assertTrue(res, res.startsWith("0 "));
        assertFiles(".class", true);
        // By default only class files remain.
        assertFiles(".java", false);
        File out = new File(tmp.getRoot(), "out");
        try (URLClassLoader loader = new URLClassLoader(new URL[] {out.toURI().toURL()}, getClass().getClassLoader())) {
            DefaultTypeMappingRegistry reg = new DefaultTypeMappingRegistry();
            // The tool writes the mappings file beside the classes, named after the schema, and it
            // is read with the same loader so that its classes resolve.
            reg.importTypeMappingsFromFile(new File(out, "staff.xsd.xmlrpc.type.mappings").getPath(), loader);
            Class cls = loader.loadClass("x2j.staff.Employee");
            Object e = cls.newInstance(), home = loader.loadClass("x2j.addr.Address").newInstance();
            set(home, "City", "Ghent & <Co>");
            set(e, "Home", home);
            // Each row is a property and its value; Phone is an array, and Favorite is the
            // enumeration's green constant read from a static field.
            Object[][] values = {{"Pid", "p1"}, {"Name", "Ann"}, {"Age", 42}, {"Phone", new String[] {"12", "34"}},
                {"Salary", 1234.5}, {"Favorite", loader.loadClass("x2j.staff.Color").getField("green").get(null)}};
            for (Object[] v : values)
                set(e, (String) v[0], v[1]);
            Object back = echo(reg, cls, e);
            for (Object[] v : values)
                assertArrayEquals((String) v[0], new Object[] {v[1]}, new Object[] {get(back, (String) v[0])});
            // Nickname was never set, so it must come back null.
            assertNull(get(back, "Nickname"));
            assertEquals("Ghent & <Co>", get(get(back, "Home"), "City"));
        }
    }

    private static void set(Object bean, String prop, Object value) throws Exception {
        // Setters are matched by name alone because their parameter types are not known here;
        // every public method with that name is invoked with the value.
        for (Method m : bean.getClass().getMethods())
            if (m.getName().equals("set" + prop))
                m.invoke(bean, value);
    }

    private static Object get(Object bean, String prop) throws Exception {
        return bean.getClass().getMethod("get" + prop).invoke(bean);
    }

    /** Client request -> server (replies with arg0 as result0) -> client response. */
    private static Object echo(DefaultTypeMappingRegistry reg, Class cls, Object value) throws Exception {
        // The same SOAPHandler builds the request, dispatches it to the proxy service, and
        // produces the reply.
        SOAPHandler h = (SOAPHandler) Provider.getProvider().getProtocolHandler("soap");
        Object service = Proxy.newProxyInstance(Xsd2javaTest.class.getClassLoader(),
            new Class[] {InvokeHandler.class, ServiceObject.class}, (p, m, a) -> {
                switch (m.getName()) {
                // Only the schema URI property has a value.
                case "_getProperty": return "xmlrpc.schema.uri".equals(a[0]) ? "http://www.w3.org/2001/XMLSchema" : null;
                case "_getOperationName": return new QName("urn:x2j:echo", "echo");
                case "_getTypeMappingRegistry": return reg;
                case "_invoke":
                    ServerRequest in = (ServerRequest) a[0];
                    ServerResponse out = in.createReply();
                    // Reads arg0 as cls and writes it back as result0 in the echo namespace, which
                    // is what makes the service an echo.
                    out.writeObject(in.readObject(cls, "arg0"), "urn:x2j:echo", "result0");
                    return out;
                default: return null;
                }
            });
        ClientRequest req = h.createRequest((ServiceObject) service, "echo", true, Constants.SOAP_ENC_URI, false,
            "\"urn:echo\"", null, null);
        // The value goes out as arg0, the name the server side reads.
        req.writeObject(value, "", "arg0");
        h.endRequest(req);
        // The request's bytes are parsed as the server's input, and the server's reply bytes
        // become the client response, so the bean is marshalled and unmarshalled twice.
        ClientResponse cr = req.createResponse(reader(h.invoke((InvokeHandler) service,
            new XMLReaderImpl(reader(req.toByteArray())), "soap", false, "\"urn:echo\"", null, null, "utf-8").toByteArray()), null);
        // Raises any fault in the reply before the result is read.
        cr.lookForException();
        return cr.readObject(cls, "result0");
    }

    private static InputStreamReader reader(byte[] b) throws Exception {
        return new InputStreamReader(new ByteArrayInputStream(b), "utf-8");
    }

    @Test
    public void keepWithNocompileLeavesSourcesOnly() throws Exception {
        String res = run("-keep", "-nocompile", "staff.xsd");
        assertTrue(res, res.startsWith("0 "));
        assertFiles(".java", true);
        assertFiles(".class", false);
    }

    private static void schema(File dir, String name, String body) throws Exception {
        // Every test schema has target namespace urn:x2j:names bound to tns, and the tests expect
        // its classes in package x2j.names.
        Files.write(new File(dir, name).toPath(), ("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'"
            + " xmlns:tns='urn:x2j:names' targetNamespace='urn:x2j:names'>" + body + "</xs:schema>").getBytes("UTF-8"));
    }

    private static String seq(String name, String type) {
        return "<xs:sequence><xs:element name='" + name + "' type='" + type + "'/></xs:sequence>";
    }

    /** Run from the folder above: each location is read from its schema's folder, and once. */
    @Test
    public void includesInARingLoadOnceFromTheirFolder() throws Exception {
        // The schemas live in ring while run starts in the folder above, so b.xsd and c.xsd
        // resolve only relative to the schema that includes them.
        File dir = tmp.newFolder("ring");
        schema(dir, "a.xsd", "<xs:include schemaLocation='b.xsd'/><xs:complexType name='A'>" + seq("b", "tns:B") + "</xs:complexType>");
        schema(dir, "b.xsd", "<xs:include schemaLocation='c.xsd'/><xs:complexType name='B'>" + seq("c", "tns:C") + "</xs:complexType>");
        // c.xsd includes b.xsd again, closing the cycle a, b, c, b; the run must still end and
        // print no warning.
        schema(dir, "c.xsd", "<xs:include schemaLocation='b.xsd'/><xs:complexType name='C'>" + seq("n", "xs:int") + "</xs:complexType>");
        String res = run("ring/a.xsd");
        assertTrue(res, res.startsWith("0 ") && !res.contains("warn"));
        for (String t : new String[] {"A", "B", "C"})
            assertTrue(t, new File(tmp.getRoot(), "out/x2j/names/" + t + ".class").isFile());
    }

    /**
     * Elements and types named alike, an anonymous type named like a global one (Kennel_appt),
     * and an attribute named like a generated member: each gets a class or field of its own.
     */
    @Test
    public void sharedNamesKeepTheirOwnClassesAndFields() throws Exception {
        schema(tmp.getRoot(), "names.xsd", "<xs:element name='dog'><xs:complexType>" + seq("bark", "xs:string")
            + "</xs:complexType></xs:element><xs:complexType name='dog'>" + seq("age", "xs:int") + "</xs:complexType>"
            + "<xs:simpleType name='tone'><xs:restriction base='xs:string'/></xs:simpleType><xs:element name='tone'>"
            + "<xs:simpleType><xs:restriction base='xs:int'/></xs:simpleType></xs:element><xs:complexType name='Kennel'>"
            + "<xs:sequence><xs:element name='pet' type='tns:dog'/><xs:element name='paint' type='tns:tone'/><xs:element name='appt'>"
            + "<xs:complexType>" + seq("at", "xs:string") + "</xs:complexType></xs:element></xs:sequence></xs:complexType>"
            + "<xs:complexType name='Kennel_appt'>" + seq("when", "xs:string") + "</xs:complexType>"
            + "<xs:complexType name='Price'><xs:simpleContent><xs:extension base='xs:decimal'>"
            + "<xs:attribute name='value' type='xs:string'/></xs:extension></xs:simpleContent></xs:complexType>");
        String res = run("names.xsd");
        assertTrue(res, res.startsWith("0 "));
        try (URLClassLoader loader = new URLClassLoader(new URL[] {new File(tmp.getRoot(), "out").toURI().toURL()})) {
            Class kennel = loader.loadClass("x2j.names.Kennel");
            // An element and a type are both named dog; the type that Kennel's pet refers to gets
            // the class Dog1.
            assertEquals("x2j.names.Dog1", kennel.getMethod("getPet").getReturnType().getName());
            // The anonymous type of appt takes the name Kennel_appt, so the global type of that
            // name becomes Kennel_appt1.
            assertEquals("x2j.names.Kennel_appt", kennel.getMethod("getAppt").getReturnType().getName());
            // The named simple type tone, not the element of that name, supplies the class Tone
            // for paint.
            assertEquals("x2j.names.Tone", kennel.getMethod("getPaint").getReturnType().getName());
            loader.loadClass("x2j.names.Dog1").getMethod("getAge");
            loader.loadClass("x2j.names.Kennel_appt1").getMethod("getWhen");
            // The attribute named value gets the accessor getValueAttribute.
            loader.loadClass("x2j.names.Price").getMethod("getValueAttribute");
        }
    }

    @Test
    public void aRootThatIsNoSchemaStops() throws Exception {
        String res = run("notschema.xml");
        // The tool must exit with 1 and print a message naming the root element.
        assertTrue(res, res.startsWith("1 ") && res.contains("the root element definitions is not a schema"));
    }
}
