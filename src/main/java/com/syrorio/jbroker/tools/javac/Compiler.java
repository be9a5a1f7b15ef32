package com.syrorio.jbroker.tools.javac;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Vector;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticListener;
import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Compiles generated sources with the platform compiler (javax.tools), against the class path in
 * the system property java.class.path, into the folder of the "d" parameter.
 */
public class Compiler
{
	/** Set in the parameters by compile when compiling failed. */
	public static final String FAILED = "compile.failed";

	/**
	 * Compiles the .java files (each once) and reports the compiler's errors on System.err.
	 * Without "d" the classes go next to their sources.
	 */
	public boolean compile(Hashtable params, Vector files)
	{
		// Null on a runtime without a compiler; this path still sets FAILED, so callers check a
		// single flag.
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		if (javac == null)
		{
			System.err.println("error: no Java compiler found (a JDK is needed)");
			params.put(FAILED, Boolean.TRUE);
			return false;
		}

		// Absolute files in a LinkedHashSet mean a file listed twice is compiled once, in
		// first-listed order. Files not ending in .java are ignored.
		LinkedHashSet sources = new LinkedHashSet();
		for (int i = 0; i < files.size(); ++i)
		{
			File f = (File) files.get(i);
			if (f.getName().endsWith(".java"))
				sources.add(f.getAbsoluteFile());
		}
		// Nothing to compile counts as success and leaves FAILED unset.
		if (sources.isEmpty())
			return true;

		List options = new ArrayList();
		options.add("-nowarn");
		options.add("-encoding");
		options.add("UTF-8");
		String d = (String) params.get("d");
		if (d != null)
		{
			options.add("-d");
			options.add(d);
		}
		String cp = System.getProperty("java.class.path");
		if (d != null)
			cp = cp == null || cp.length() == 0 ? d : d + File.pathSeparator + cp;
		if (cp != null)
		{
			options.add("-classpath");
			options.add(cp);
		}

		StandardJavaFileManager fm = javac.getStandardFileManager(null, null, null);
		try
		{
			Iterable units = fm.getJavaFileObjectsFromFiles(sources);
			boolean ok = javac.getTask(null, fm, new ErrorPrinter(), options, null, units).call().booleanValue();
			if (!ok)
				params.put(FAILED, Boolean.TRUE);
			return ok;
		}
		finally
		{
			try
			{
				// A failure to close is ignored so it cannot hide the compile result.
				fm.close();
			}
			catch (java.io.IOException e)
			{
			}
		}
	}

	/**
	 * Prints errors only: the notes about unchecked operations in generated code are no news.
	 */
	private static final class ErrorPrinter implements DiagnosticListener
	{
		public void report(Diagnostic d)
		{
			if (d.getKind() == Diagnostic.Kind.ERROR)
				System.err.println(d);
		}
	}
}
