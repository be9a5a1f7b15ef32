/*
 * getPackageForURI splits a namespace URI into reversed host labels and path segments, lower-cases
 * each, and passes it through toIdentifier, which alone deals with illegal characters, leading
 * digits and keywords.
 */
package com.syrorio.jbroker.util;

import java.util.ArrayList;

import javax.lang.model.SourceVersion;

/**
 * XML helpers for the code generators.
 */
public final class XMLUtil
{
	/**
	 * A Java package for a namespace URI: the host name reversed (without "www"), then the path
	 * segments, e.g. "http://www.example.com/svc/types.xsd" gives "com.example.svc.types" and
	 * "urn:acme:orders" gives "acme.orders". Null for an empty URI.
	 */
	public static String getPackageForURI(String nsURI)
	{
		if (nsURI == null || nsURI.length() == 0)
			return null;

		String s = nsURI;
		// Fragment and query are cut off so they never become package parts.
		int cut = s.indexOf('#');
		if (cut != -1)
			s = s.substring(0, cut);
		cut = s.indexOf('?');
		if (cut != -1)
			s = s.substring(0, cut);

		ArrayList parts = new ArrayList();
		int scheme = s.indexOf("://");
		if (scheme != -1)
		{
			s = s.substring(scheme + 3);
			int slash = s.indexOf('/');
			String host = slash == -1 ? s : s.substring(0, slash);
			s = slash == -1 ? "" : s.substring(slash + 1);
			// With no '@', indexOf gives -1 and -1 + 1 keeps the whole host; a port after ':' is
			// dropped next.
			host = host.substring(host.indexOf('@') + 1);
			if (host.indexOf(':') != -1)
				host = host.substring(0, host.indexOf(':'));
			String[] labels = host.split("\\.");
			for (int i = labels.length - 1; i >= 0; --i)
			{
				// Labels are added last to first, so i == 0 is the leading label and only a
				// leading www is skipped.
				if (i == 0 && labels[i].equalsIgnoreCase("www"))
					continue;
				parts.add(labels[i]);
			}
		}
		else if (s.toLowerCase().startsWith("urn:"))
			s = s.substring(4);

		// Only the last extension goes, so "b.v1.xsd" leaves "b.v1", which toIdentifier turns into
		// "b_v1".
		if (s.endsWith(".xsd") || s.endsWith(".wsdl") || s.endsWith(".xml"))
			s = s.substring(0, s.lastIndexOf('.'));
		String[] segments = s.split("[/:]");
		for (int i = 0; i < segments.length; ++i)
			parts.add(segments[i]);

		StringBuffer pkg = new StringBuffer();
		for (int i = 0; i < parts.size(); ++i)
		{
			String id = toIdentifier(((String) parts.get(i)).toLowerCase());
			// Empty parts, e.g. from "//" or an empty path, are skipped so no ".." appears.
			if (id.length() == 0)
				continue;
			if (pkg.length() > 0)
				pkg.append('.');
			pkg.append(id);
		}
		return pkg.length() == 0 ? null : pkg.toString();
	}

	private static String toIdentifier(String s)
	{
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); ++i)
		{
			char c = s.charAt(i);
			b.append(Character.isJavaIdentifierPart(c) ? c : '_');
		}
		// A part such as "2005" becomes "_2005", and a keyword such as "int" becomes "int_".
		if (b.length() > 0 && !Character.isJavaIdentifierStart(b.charAt(0)))
			b.insert(0, '_');
		if (b.length() > 0 && SourceVersion.isKeyword(b))
			b.append('_');
		return b.toString();
	}
}
