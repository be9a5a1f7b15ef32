/*
 * Tests the rmi2soap generator end to end. generate runs it in a child JVM that writes into a
 * temporary folder. The Deploy tests compare the significant strings of that output with the
 * checked-in sources. serve compiles the generated code for a test interface together with a
 * hand-written implementation, publishes it in Jetty, and returns a loader from which stubs and
 * service classes are created. The Calc test checks calls and declared exceptions through both the
 * stub and the Service proxy, and the Album test round-trips data handlers, XML sources and
 * images. stopServer shuts down what serve started.
 */
package com.syrorio.jbroker.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.servlet.Servlet;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;
import javax.xml.namespace.QName;
import javax.xml.rpc.Service;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syrorio.jbroker.saaj.DataSourceImpl;
import com.syrorio.jbroker.tools.testintf.Album;
import com.syrorio.jbroker.tools.testintf.Calc;
import com.syrorio.jbroker.tools.testintf.CalcException;
import com.syrorio.jbroker.tools.testintf.LimitException;

/** Runs rmi2soap as a user would (its Main calls System.exit, so in a child JVM). */
public class Rmi2soapTest {

    private static final String MAIN = "com.syrorio.jbroker.tools.rmi2soap.Main";
    /**
     * Package folders, relative to the output root, where the generated classes of each interface
     * are written.
     */
    private static final String DEPLOY = "com/syrorio/jbroker/web/server/";
    private static final String TESTINTF = "com/syrorio/jbroker/tools/testintf/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File generate(String... args) throws Exception {
        // Puts -d and the temporary folder before the caller's arguments; for example
        // generate("-mdb", X) runs rmi2soap -d <tmp> -mdb X.
        String[] all = new String[args.length + 2];
        all[0] = "-d";
        all[1] = tmp.getRoot().getPath();
        System.arraycopy(args, 0, all, 2, args.length);
        String out = Rmi2wsdlTest.run(MAIN, all);
        // run returns the exit code, a space and the output, so anything other than a leading 0
        // fails with the tool's output as the message.
        assertTrue(out, out.startsWith("0 "));
        return tmp.getRoot();
    }

    /**
     * What the generated code depends on, not its layout: the declared classes with their
     * superclass, and every string literal that is a name (operations, parameters, ports) or
     * holds a URI (namespaces, SOAP actions). Comments are left out.
     */
    private static Set<String> significant(File f) throws Exception {
        // Strips block comments, then whole-line comments, then trailing comments with no quote
        // after them. A // inside a string literal such as a URL is followed by the closing quote,
        // so it is kept.
        String s = new String(Files.readAllBytes(f.toPath()), "UTF-8")
            .replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("(?m)^\\s*//.*$", "").replaceAll("(?m)//[^\"\\n]*$", "");
        Set<String> sig = new TreeSet<>();
        Matcher m = Pattern.compile("(class|interface)\\s+(\\w+)\\s+extends\\s+([\\w.]+)").matcher(s);
        // Keeps only the superclass's simple name, so a qualified and an imported superclass give
        // the same entry; for example a.b.Stub becomes Stub.
        while (m.find())
            sig.add(m.group(2) + " extends " + m.group(3).substring(m.group(3).lastIndexOf('.') + 1));
        // Matches a double-quoted literal and steps over backslash escapes, so an escaped quote
        // does not end it; group 1 is the text between the quotes exactly as it appears in the
        // source.
        m = Pattern.compile("\"((?:\\\\.|[^\"\\\\])*)\"").matcher(s);
        while (m.find())
            if (m.group(1).matches("[A-Za-z_]\\w*") || m.group(1).contains("://"))
                sig.add(m.group(1));
        return sig;
    }

    @Test
    public void deployMatchesTheTreeSources() throws Exception {
        File out = new File(generate("com.syrorio.jbroker.web.server.Deploy"), DEPLOY);
        String[] names = {"Deploy_Stub", "Deploy_ServiceSkeleton", "DeployService", "DeployServiceImpl"};
        // The output folder must hold exactly these four files and nothing else.
        assertEquals(names.length, out.list().length);
        for (String name : names)
            assertEquals(name, significant(new File("src/main/java/" + DEPLOY + name + ".java")),
                significant(new File(out, name + ".java")));
        // The namespace literal keeps its backslash-quote escapes, because the generated source
        // puts quotes inside the string and group 1 keeps escapes as written.
        assertTrue(significant(new File(out, "Deploy_Stub.java")).containsAll(Arrays.asList("Deploy_Stub extends Stub",
            "\\\"http://www.syrorio.com/jbroker/web/server/deploy\\\"")));
    }

    @Test
    public void mdbSkeletonExtendsMDBSkeleton() throws Exception {
        File skel = new File(generate("-mdb", "com.syrorio.jbroker.web.server.Deploy"),
            DEPLOY + "Deploy_ServiceSkeleton.java");
        assertTrue(significant(skel).contains("Deploy_ServiceSkeleton extends MDBSkeleton"));
    }

    /** The implementations of Calc and Album on the generated skeletons. */
    private static final String CALC = "package com.syrorio.jbroker.tools.testintf;\n"
        + "public class CalcImpl extends Calc_ServiceSkeleton {\n"
        + "  public int add(int a, int b) { return a + b; }\n"
        + "  public double add(double a, double b) { return a + b; }\n"
        + "  public String echo(String s, boolean upper) { return s; }\n"
        + "  public long[] sort(long[] v) { return v; }\n"
        + "  public Point move(Point p, int dx) { return p; }\n"
        + "  public float divide(float a, float b) throws CalcException, LimitException {\n"
        + "    if (b == 0) { CalcException e = new CalcException(); e.setCode(7); throw e; }\n"
        + "    if (a > 100) { LimitException e = new LimitException(); e.setUnit(\"m\"); throw e; }\n"
        + "    return a / b; }\n"
        + "}\n";
    private static final String ALBUM = "package com.syrorio.jbroker.tools.testintf;\n"
        + "public class AlbumImpl extends Album_ServiceSkeleton {\n"
        + "  public javax.activation.DataHandler echo(javax.activation.DataHandler d) { return d; }\n"
        + "  public String sizes(javax.activation.DataHandler a, javax.activation.DataHandler b) throws java.rmi.RemoteException {\n"
        + "    try { return a.getInputStream().readAllBytes().length + \" \" + b.getInputStream().readAllBytes().length; }\n"
        + "    catch (java.io.IOException e) { throw new java.rmi.RemoteException(\"read\", e); } }\n"
        + "  public javax.xml.transform.Source echoXml(javax.xml.transform.Source s) { return s; }\n"
        + "  public java.awt.Image half(java.awt.Image i) { return ((java.awt.image.BufferedImage) i).getSubimage(0, 0, 2, 1); }\n"
        + "}\n";

    private Server server;

    @After
    public void stopServer() throws Exception {
        if (server != null)
            server.stop();
    }

    /**
     * Runs rmi2soap -soap on intf, compiles what it writes with the implementation impl (named
     * SimpleNameImpl) and serves that in Jetty at the -soap address; returns the classes' loader.
     */
    private ClassLoader serve(Class intf, String impl) throws Exception {
        int port;
        // Binding port 0 on loopback yields a free port number. The socket is closed so that Jetty
        // can bind the same port, and the -soap URL must name that port before generation.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        File src = generate("-soap", "http://127.0.0.1:" + port + "/ws", intf.getName());
        // The implementation is written beside the generated files so that a single javac run
        // compiles it against the generated skeleton.
        Files.write(new File(src, TESTINTF + intf.getSimpleName() + "Impl.java").toPath(), impl.getBytes("UTF-8"));
        File classes = tmp.newFolder("classes");
        String[] files = Files.walk(src.toPath()).filter(p -> p.toString().endsWith(".java"))
            .map(p -> p.toString()).toArray(String[]::new);
        // Four generated sources plus the hand-written implementation.
        assertEquals(5, files.length);
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        String[] args = new String[files.length + 5];
        args[0] = "-nowarn";
        args[1] = "-d";
        args[2] = classes.getPath();
        args[3] = "-cp";
        // The test's own class path lets the generated code see the testintf interfaces and the
        // runtime classes it builds on.
        args[4] = System.getProperty("java.class.path");
        System.arraycopy(files, 0, args, 5, files.length);
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // javac writes its diagnostics to err, which becomes the failure message when the result
        // is not 0.
        assertEquals(err.toString(), 0, javac.run(null, err, err, args));
        // The test's loader is the parent, so Calc, Album and their exceptions resolve to the same
        // classes the test casts to.
        ClassLoader loader = new URLClassLoader(new URL[] {classes.toURI().toURL()}, getClass().getClassLoader());
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler ctx = new ServletContextHandler();
        // The implementation extends the generated skeleton, which must be a Servlet for this cast
        // to succeed; it is mapped at /ws, the path of the -soap address.
        ctx.addServlet(new ServletHolder((Servlet) instance(loader, intf.getSimpleName() + "Impl")), "/ws");
        server.setHandler(ctx);
        server.start();
        return loader;
    }

    private static Object instance(ClassLoader loader, String simpleName) throws Exception {
        // Loads the class by simple name from the testintf package through the given loader and
        // calls its no-argument constructor.
        return loader.loadClass(Calc.class.getPackage().getName() + "." + simpleName).getDeclaredConstructor().newInstance();
    }

    @Test
    public void generatedStubAndServiceCallTheGeneratedSkeleton() throws Exception {
        ClassLoader loader = serve(Calc.class, CALC);
        // new Calc_Stub() calls the address it was generated with
        Calc stub = (Calc) instance(loader, "Calc_Stub");
        assertEquals(5, stub.add(2, 3));
        Service svc = (Service) instance(loader, "CalcServiceImpl");
        // The Service proxy is looked up by port name in the test namespace, so this path goes
        // through the generated service class instead of the stub's constructor.
        Calc proxy = (Calc) svc.getPort(new QName(Rmi2wsdlTest.TNS, "CalcPort"), Calc.class);
        for (Calc calc : new Calc[] {stub, proxy}) {
            // each declared exception comes back as itself
            try {
                // A zero divisor makes CalcImpl throw CalcException with code 7, and the code must
                // survive the trip back.
                calc.divide(1, 0);
                fail();
            } catch (CalcException e) {
                assertEquals(7, e.getCode());
            }
            try {
                // 500 is above CalcImpl's limit of 100, so it throws LimitException with unit m.
                calc.divide(500, 1);
                fail();
            } catch (LimitException e) {
                assertEquals("m", e.getUnit());
            }
        }
    }

    @Test
    public void dataHandlerImageAndSourceTravelAsAttachments() throws Exception {
        Album album = (Album) instance(serve(Album.class, ALBUM), "Album_Stub");
        // Fills the 3000 bytes with i*7 truncated to a byte, a pattern that changes from byte to
        // byte, unlike an all-zero buffer.
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
        DataHandler back = album.echo(handler(data));
        assertArrayEquals(data, back.getInputStream().readAllBytes());
        // A null DataHandler must come back as null.
        assertNull(album.echo(null));
        // AlbumImpl reports both lengths, so "3000 2" shows that the two attachments arrived
        // separately and whole.
        assertEquals("3000 2", album.sizes(handler(data), handler(new byte[2])));

        StringWriter xml = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(
            album.echoXml(new StreamSource(new StringReader("<doc a='1'>x</doc>"))), new StreamResult(xml));
        // Only the end is checked because the identity transform may add an XML declaration in
        // front; the single quotes come back as double quotes.
        assertTrue(xml.toString(), xml.toString().endsWith("<doc a=\"1\">x</doc>"));

        BufferedImage img = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
        // Pixel (1,0) lies inside the 2x1 region that AlbumImpl cuts from the 4x2 image, so it
        // must keep its colour; the mask drops the alpha byte that getRGB adds.
        img.setRGB(1, 0, 0x123456);
        BufferedImage half = (BufferedImage) album.half(img);
        assertEquals(2, half.getWidth());
        assertEquals(0x123456, half.getRGB(1, 0) & 0xffffff);
    }

    private static DataHandler handler(byte[] data) throws Exception {
        // Wraps the bytes in DataSourceImpl with the content type application/octet-stream.
        return new DataHandler(new DataSourceImpl(new ByteArrayInputStream(data), null, "application/octet-stream", null));
    }
}
