package com.syrorio.jbroker.tools.xsd2java;

import java.util.HashMap;
import java.util.Map;

/**
 * The attributes of the xml namespace (xml:lang and the like), which need no declaration.
 */
final class SchemaUtil
{
	private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

	/** "nsURI:local" -> the name of the Java variable that holds the attribute. */
	private static final Map _specialAttrNames = new HashMap();

	/**
	 * The key has the form "nsURI:local", as in XML_NS + ":lang"; a prefixed name such as
	 * "xml:lang" is not found.
	 */
	static boolean isSpecial(String name)
	{
		return _specialAttrNames.containsKey(name);
	}

	/**
	 * Returns the map itself, so changes to it also change what isSpecial reports.
	 */
	static Map getSpecialAttrNames()
	{
		return _specialAttrNames;
	}

	static
	{
		_specialAttrNames.put(XML_NS + ":lang", "lang");
		_specialAttrNames.put(XML_NS + ":space", "space");
		_specialAttrNames.put(XML_NS + ":base", "base");
		_specialAttrNames.put(XML_NS + ":id", "id");
	}
}
