/*
 * Turns the command line into one parameter table shared by every class. Flags map to
 * Boolean.TRUE, single values to one-element String arrays, -pkgns pairs and -typemapping files to
 * flat String arrays, and -d to the created destination folder. Each named class is then loaded
 * without initialization and handed, with the table, to a fresh CodeGenerator. Any
 * RuntimeException or Error ends the run with its message and status 1, after the classes before
 * it are done.
 */
package com.syrorio.jbroker.tools.rmi2wsdl;

import java.io.File;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Command line of rmi2wsdl: parses the options into the parameters the CodeGenerator reads,
 * loads each named class from the class path and writes its WSDL. Exits with status 1 on the
 * first failure, after printing its message.
 */
public class Main {

    /**
     * Static, so a missing bundle fails as soon as Main is first used, outside main's own error
     * handling.
     */
    static final Messages _messages = new Messages("com.syrorio.jbroker.tools.rmi2wsdl.messages");

    /**
     * Space-padded as in rmi2soap, so indexOf matches whole option names only.
     */
    private static final String _flags = " verbose nowarn noinline notypes literal document ";
    private static final String _values = " xmlns servicename xsd soap ";

    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println(_messages.get("rmi2wsdl.usage"));
            System.exit(1);
        }
        try {
            Hashtable params = new Hashtable();
            Vector classes = new Vector();
            Vector pkgns = new Vector();
            Vector mappings = new Vector();
            File destDir = new File(".");

            for (int i = 0; i < args.length; i++) {
                String opt = args[i].startsWith("-") ? args[i].substring(1) : null;
                if (opt == null) {
                    classes.addElement(args[i]);
                } else if (_flags.indexOf(" " + opt + " ") != -1) {
                    params.put(opt, Boolean.TRUE);
                } else if (opt.equals("d")) {
                    destDir = new File(value(args, ++i));
                } else if (opt.equals("pkgns")) {
                    // Each -pkgns takes two values, so the array holds flat pairs: a package at an
                    // even index and its namespace right after it.
                    pkgns.addElement(value(args, ++i));
                    pkgns.addElement(value(args, ++i));
                } else if (opt.equals("typemapping")) {
                    mappings.addElement(value(args, ++i));
                } else if (opt.length() > 0 && _values.indexOf(" " + opt + " ") != -1) {
                    // Repeating one of these options replaces the earlier value.
                    params.put(opt, new String[] { value(args, ++i) });
                } else {
                    throw new RuntimeException(_messages.get("rmi2wsdl.error.unknown.option", args[i]));
                }
            }
            if (classes.isEmpty())
                throw new RuntimeException(_messages.get("rmi2wsdl.error.no.class"));
            if (!destDir.isDirectory() && !destDir.mkdirs())
                throw new RuntimeException(_messages.get("rmi2wsdl.error.destdir", destDir));
            params.put("destDir", destDir);
            // Set only when given, so the generator sees no key at all rather than an empty array.
            if (!pkgns.isEmpty())
                params.put("pkgns", pkgns.toArray(new String[pkgns.size()]));
            if (!mappings.isEmpty())
                params.put("typemapping", mappings.toArray(new String[mappings.size()]));

            for (int i = 0; i < classes.size(); i++) {
                String name = (String) classes.elementAt(i);
                Class clazz;
                try {
                    clazz = Class.forName(name, false, Main.class.getClassLoader());
                } catch (ClassNotFoundException | LinkageError e) {
                    throw new RuntimeException(_messages.get("rmi2wsdl.error.class.not.found", name));
                }
                // A new generator per class: its tables are never reset.
                new CodeGenerator().compile(clazz, params);
            }
        } catch (RuntimeException | Error e) {
            String msg = (e.getMessage() == null) ? e.toString() : e.getMessage();
            System.err.println(_messages.get("rmi2wsdl.error", msg));
            System.exit(1);
        }
    }

    /**
     * On a missing value, names the argument before it: the option itself, or the package for a
     * missing second -pkgns value.
     */
    private static String value(String[] args, int i) {
        if (i >= args.length)
            throw new RuntimeException(_messages.get("rmi2wsdl.error.missing.value", args[i - 1]));
        return args[i];
    }

    /**
     * The texts of a resource bundle, formatted with java.text.MessageFormat.
     */
    public static class Messages {
        private final ResourceBundle _bundle;

        public Messages(String bundleName) {
            _bundle = ResourceBundle.getBundle(bundleName);
        }

        /**
         * The bundle text is a java.text.MessageFormat pattern: {0}, {1} and so on take the
         * arguments in order, and a single quote must be doubled to appear in the output.
         */
        public String get(String key, Object... args) {
            return MessageFormat.format(_bundle.getString(key), args);
        }
    }
}
