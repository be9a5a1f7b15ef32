/*
 * Parses the command line into a parameter table, a list of schema sources, and the type mapping
 * and namespace-to-package lists, then runs a CodeGenerator once per schema with that same table.
 * Flags are stored as Boolean.TRUE and one-argument options as their string. The repeatable
 * -typemapping and the two-argument -nspkg are gathered and stored as String arrays. Processing
 * stops at the first schema that is missing, throws, or leaves a compile failure mark, and the
 * exit status reports it.
 */
package com.syrorio.jbroker.tools.xsd2java;

import com.syrorio.jbroker.tools.rmi2wsdl.Main.Messages;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Command line of xsd2java: writes (and compiles) a bean, a marshaler and a holder per type of
 * the given schemas, and a type mappings file per schema.
 */
public class Main
{
	static final Messages _messages = new Messages("com.syrorio.jbroker.tools.xsd2java.messages");

	/** Options taking one argument, and those taking none, as the engine reads them. */
	private static final String[] _valueOptions = { "d", "s", "package", "typemapping", "classpath" };
	private static final String[] _flagOptions = { "keep", "nocompile", "nomarsh", "novalidate", "final", "nowarn", "verbose" };

	public static void main(String[] args)
	{
		System.exit(run(args));
	}

	/**
	 * Returns the exit status: 0 when every schema was processed, 1 otherwise.
	 */
	static int run(String[] args)
	{
		Hashtable params = new Hashtable();
		Vector schemas = new Vector();
		Vector typeMappings = new Vector();
		Vector nspkg = new Vector();

		for (int i = 0; i < args.length; ++i)
		{
			String arg = args[i];
			// A lone "-" is taken as a schema name, not an option.
			if (!arg.startsWith("-") || arg.length() == 1)
			{
				schemas.add(arg);
				continue;
			}
			String opt = arg.substring(1);
			if (contains(_flagOptions, opt))
				params.put(opt, Boolean.TRUE);
			else if (opt.equals("nspkg"))
			{
				// -nspkg needs two more arguments: with args of length 3 and i = 0, i + 2 = 2 is
				// in range, so args[1] and args[2] are consumed.
				if (i + 2 >= args.length)
					return usageError(_messages.get("xsd2java.error.option.argument", arg, "2"));
				nspkg.add(args[++i]);
				nspkg.add(args[++i]);
			}
			else if (contains(_valueOptions, opt))
			{
				if (i + 1 >= args.length)
					return usageError(_messages.get("xsd2java.error.option.argument", arg, "1"));
				String value = args[++i];
				if (opt.equals("typemapping"))
					typeMappings.add(value);
				else
					params.put(opt, value);
			}
			else
				return usageError(_messages.get("xsd2java.error.option.invalid", arg));
		}

		if (schemas.size() == 0)
		{
			System.err.println(_messages.get("xsd2java.usage"));
			return 1;
		}

		if (params.get("d") == null)
			params.put("d", ".");
		// destDir is the -s directory when given, else -d, which defaults to the current
		// directory.
		params.put("destDir", params.get("s") != null ? params.get("s") : params.get("d"));
		if (typeMappings.size() > 0)
			params.put("typemapping", typeMappings.toArray(new String[typeMappings.size()]));
		if (nspkg.size() > 0)
			params.put("nspkg", nspkg.toArray(new String[nspkg.size()]));

		for (int i = 0; i < schemas.size(); ++i)
		{
			String src = (String) schemas.get(i);
			// A source that is neither an existing file nor a parsable URL ends the run; schemas
			// before it have already been generated.
			if (!new File(src).exists() && !isURL(src))
			{
				System.err.println("error: " + _messages.get("xsd2java.error.schema.not.found", src));
				return 1;
			}
			try
			{
				new CodeGenerator(new Vector(), System.out).compile(src, params);
			}
			catch (Exception e)
			{
				if (System.getProperty("JBWDebug") != null)
					e.printStackTrace();
				// A null message falls back to toString, and the "error: " prefix is added only
				// when it is missing.
				String msg = e.getMessage() == null ? e.toString() : e.getMessage();
				System.err.println(msg.startsWith("error: ") ? msg : "error: " + msg);
				return 1;
			}
			// Removing the mark keeps it from carrying over to the next schema, which shares
			// params.
			if (params.remove(com.syrorio.jbroker.tools.javac.Compiler.FAILED) != null)
			{
				System.err.println("error: " + _messages.get("xsd2java.error.compile.failed"));
				return 1;
			}
		}
		return 0;
	}

	private static int usageError(String msg)
	{
		System.err.println("error: " + msg);
		System.err.println(_messages.get("xsd2java.usage"));
		return 1;
	}

	private static boolean contains(String[] list, String s)
	{
		for (int i = 0; i < list.length; ++i)
		{
			if (list[i].equals(s))
				return true;
		}
		return false;
	}

	private static boolean isURL(String s)
	{
		try
		{
			new URL(s);
			return true;
		}
		catch (MalformedURLException e)
		{
			return false;
		}
	}
}
