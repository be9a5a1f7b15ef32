package com.syrorio.jbroker.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syrorio.jbroker.tools.testintf.Calc;

/** Runs rmi2soap as a user would (its Main calls System.exit, so in a child JVM). */
public class Rmi2soapTest {

    private static final String MAIN = "com.syrorio.jbroker.tools.rmi2soap.Main";
    private static final String DEPLOY = "com/syrorio/jbroker/web/server/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File generate(String... args) throws Exception {
        String[] all = new String[args.length + 2];
        all[0] = "-d";
        all[1] = tmp.getRoot().getPath();
        System.arraycopy(args, 0, all, 2, args.length);
        String out = Rmi2wsdlTest.run(MAIN, all);
        assertTrue(out, out.startsWith("0 "));
        return tmp.getRoot();
    }

    /**
     * What the generated code depends on, not its layout: the declared classes with their
     * superclass, and every string literal that is a name (operations, parameters, ports) or
     * holds a URI (namespaces, SOAP actions). Comments are left out.
     */
    private static Set<String> significant(File f) throws Exception {
        String s = new String(Files.readAllBytes(f.toPath()), "UTF-8")
            .replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("(?m)^\\s*//.*$", "").replaceAll("(?m)//[^\"\\n]*$", "");
        Set<String> sig = new TreeSet<>();
        Matcher m = Pattern.compile("(class|interface)\\s+(\\w+)\\s+extends\\s+([\\w.]+)").matcher(s);
        while (m.find())
            sig.add(m.group(2) + " extends " + m.group(3).substring(m.group(3).lastIndexOf('.') + 1));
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
        assertEquals(names.length, out.list().length);
        for (String name : names)
            assertEquals(name, significant(new File("src/main/java/" + DEPLOY + name + ".java")),
                significant(new File(out, name + ".java")));
        assertTrue(significant(new File(out, "Deploy_Stub.java")).containsAll(Arrays.asList("Deploy_Stub extends Stub",
            "\\\"http://www.syrorio.com/jbroker/web/server/deploy\\\"")));
    }

    @Test
    public void mdbSkeletonExtendsMDBSkeleton() throws Exception {
        File skel = new File(generate("-mdb", "com.syrorio.jbroker.web.server.Deploy"),
            DEPLOY + "Deploy_ServiceSkeleton.java");
        assertTrue(significant(skel).contains("Deploy_ServiceSkeleton extends MDBSkeleton"));
    }

    @Test
    public void generatedSourcesCompile() throws Exception {
        File src = generate("-soap", "http://127.0.0.1:8080/calc", Calc.class.getName());
        File classes = tmp.newFolder("classes");
        String[] files = Files.walk(src.toPath()).filter(p -> p.toString().endsWith(".java"))
            .map(p -> p.toString()).toArray(String[]::new);
        assertEquals(4, files.length);
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        String[] args = new String[files.length + 5];
        args[0] = "-nowarn";
        args[1] = "-d";
        args[2] = classes.getPath();
        args[3] = "-cp";
        args[4] = System.getProperty("java.class.path");
        System.arraycopy(files, 0, args, 5, files.length);
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        assertEquals(err.toString(), 0, javac.run(null, err, err, args));
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes.toURI().toURL()}, getClass().getClassLoader())) {
            assertTrue(Calc.class.isAssignableFrom(loader.loadClass(Calc.class.getName() + "_Stub")));
        }
    }
}
