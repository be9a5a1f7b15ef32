/*
 * Parses the command line and, for each named remote interface, builds its SOAP model and runs the
 * stub, skeleton and service generators on it. Bare words are class names; dashed options are
 * flags, single values, repeatable lists, or -d, -soap, -xmlns and -typemapping, which are handled
 * on their own. Every class shares one options table and one merged set of type mappings, and is
 * loaded, modelled, checked and generated in the order given. Each error is raised as a
 * RuntimeException and caught at the end, so files written for earlier classes stay on disk.
 */
package com.syrorio.jbroker.tools.rmi2soap;

import com.syrorio.jbroker.tools.rmi2soap.generic.ServiceGenerator;
import com.syrorio.jbroker.tools.rmi2soap.generic.SkelGenerator;
import com.syrorio.jbroker.tools.rmi2soap.generic.StubGenerator;
import com.syrorio.jbroker.tools.rmi2wsdl.Main.Messages;
import com.syrorio.jbroker.tools.wsdlast.ASTDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Command line of rmi2soap: builds the SOAP model of each named remote interface and runs the
 * stub, skeleton and service generators on it. Exits with status 1 on the first failure, after
 * printing its message.
 */
public class Main {

    /**
     * Uses the message formatter nested in rmi2wsdl's Main, over rmi2soap's own bundle.
     */
    static final Messages _messages = new Messages("com.syrorio.jbroker.tools.rmi2soap.messages");

    /**
     * Option names are padded with spaces and looked up as " name ", so only whole names match:
     * "-mdb" is a flag but "-md" is not.
     */
    private static final String _flags = " verbose oldstyle mdb ";
    private static final String _values = " servimplext wsdllocation ";
    private static final String _lists = " xsd clienthandler serverhandler ";

    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println(_messages.get("rmi2soap.usage"));
            System.exit(1);
        }
        try {
            Hashtable options = new Hashtable();
            Hashtable lists = new Hashtable();
            Vector classes = new Vector();
            Vector mappings = new Vector();
            File destDir = new File(".");
            String location = null;
            String xmlns = null;

            for (int i = 0; i < args.length; i++) {
                // Arguments without a leading dash are class names and may appear anywhere among
                // the options.
                String opt = args[i].startsWith("-") ? args[i].substring(1) : null;
                if (opt == null) {
                    classes.addElement(args[i]);
                } else if (_flags.indexOf(" " + opt + " ") != -1) {
                    options.put(opt, Boolean.TRUE);
                } else if (opt.equals("d")) {
                    // Pre-incrementing i consumes the next argument as the option's value, so the
                    // loop skips over it.
                    destDir = new File(value(args, ++i));
                } else if (opt.equals("soap")) {
                    location = value(args, ++i);
                } else if (opt.equals("xmlns")) {
                    xmlns = value(args, ++i);
                } else if (opt.equals("typemapping")) {
                    mappings.addElement(value(args, ++i));
                } else if (opt.length() > 0 && _values.indexOf(" " + opt + " ") != -1) {
                    options.put(opt, value(args, ++i));
                } else if (opt.length() > 0 && _lists.indexOf(" " + opt + " ") != -1) {
                    // Repeated list options accumulate: "-xsd a -xsd b" gives a Vector holding a
                    // and b, turned into a String[] below.
                    if (lists.get(opt) == null)
                        lists.put(opt, new Vector());
                    ((Vector) lists.get(opt)).addElement(value(args, ++i));
                } else {
                    throw new RuntimeException(_messages.get("rmi2soap.error.unknown.option", args[i]));
                }
            }
            if (classes.isEmpty())
                throw new RuntimeException(_messages.get("rmi2soap.error.no.class"));
            // The folder is created with its parents when missing; if creation fails, the run
            // stops before any class is loaded.
            if (!destDir.isDirectory() && !destDir.mkdirs())
                throw new RuntimeException(_messages.get("rmi2soap.error.destdir", destDir));
            options.put("destDir", destDir);
            for (Enumeration e = lists.keys(); e.hasMoreElements(); ) {
                String key = (String) e.nextElement();
                Vector v = (Vector) lists.get(key);
                options.put(key, v.toArray(new String[v.size()]));
            }

            // All type-mapping files are merged into one Properties, where a key from a later file
            // replaces the same key from an earlier one.
            Properties tm = new Properties();
            for (int i = 0; i < mappings.size(); i++) {
                String file = (String) mappings.elementAt(i);
                try (InputStream in = new FileInputStream(file)) {
                    tm.load(in);
                } catch (IOException e) {
                    throw new RuntimeException(_messages.get("rmi2soap.error.typemapping", file, e.toString()));
                }
            }

            for (int i = 0; i < classes.size(); i++) {
                String name = (String) classes.elementAt(i);
                Class clazz;
                try {
                    // Loads the class without running its static initializers. LinkageError is
                    // caught as well, so a class with missing dependencies is also reported as not
                    // found.
                    clazz = Class.forName(name, false, Main.class.getClassLoader());
                } catch (ClassNotFoundException | LinkageError e) {
                    throw new RuntimeException(_messages.get("rmi2soap.error.class.not.found", name));
                }
                ASTDocument doc = new ASTDocument();
                doc.setLocation(location);
                doc.addTypeMappings(tm);
                doc.generateASTFromClass(clazz, true, xmlns);
                // Holds the interface's name and the offending class or method, or is null when
                // the interface passes.
                String[] invalid = doc.findInvalidRMI();
                if (invalid != null)
                    throw new RuntimeException(_messages.get("rmi2soap.error.invalid.rmi", invalid[0], invalid[1]));

                // Fresh generators and a fresh file list for each class, so files written for one
                // class do not make the next class's generators skip theirs.
                CodeGenerator[] gens = { new StubGenerator(), new SkelGenerator(), new ServiceGenerator() };
                Vector files = new Vector();
                boolean ok = true;
                for (int j = 0; j < gens.length; j++) {
                    gens[j].setASTDoc(doc);
                    // The non-short-circuit &= runs every generator even after one fails; the
                    // error is raised only after all three have run.
                    ok &= gens[j].generate(options, files);
                }
                if (!ok)
                    throw new RuntimeException(_messages.get("rmi2soap.error.generate", name));
            }
        } catch (RuntimeException | Error e) {
            // Exceptions without a message, such as a NullPointerException, are shown by their
            // toString.
            String msg = (e.getMessage() == null) ? e.toString() : e.getMessage();
            System.err.println(_messages.get("rmi2soap.error", msg));
            System.exit(1);
        }
    }

    /**
     * i is the already incremented index; when it runs past the end, args[i - 1] is the option
     * that lacked its value, for example a trailing "-d".
     */
    private static String value(String[] args, int i) {
        if (i >= args.length)
            throw new RuntimeException(_messages.get("rmi2soap.error.missing.value", args[i - 1]));
        return args[i];
    }
}
