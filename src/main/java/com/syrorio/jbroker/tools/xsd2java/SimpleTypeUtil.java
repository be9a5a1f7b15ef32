package com.syrorio.jbroker.tools.xsd2java;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * The facets each built-in simple type accepts (XML Schema Part 2, 4.1.5), by local type name.
 */
final class SimpleTypeUtil
{
	/**
	 * Same string ASTEnumeration.getName() returns, so it can be matched against the facet sets
	 * below.
	 */
	static final String _ENUMERATION = "enumeration";

	/** Local name of a built-in type -> Set of the facet names it accepts. */
	static final Map simpleTypeConstraints = new HashMap();

	private static final Set _builtInNamespaces = new HashSet(Arrays.asList(new String[] {
		"http://www.w3.org/2001/XMLSchema", "http://www.w3.org/2000/10/XMLSchema",
		"http://www.w3.org/1999/XMLSchema", "http://schemas.xmlsoap.org/soap/encoding/",
		"http://www.w3.org/2002/06/soap-encoding" }));

	/**
	 * True for the built-in XML Schema and SOAP encoding types: they map to existing Java types.
	 */
	static boolean isBasicType(QName qname)
	{
		// Only the namespace is compared, so every local name in these namespaces counts as basic,
		// even one with no entry in simpleTypeConstraints.
		return qname != null && _builtInNamespaces.contains(qname.getNamespaceURI());
	}

	private static void put(String types, String facets)
	{
		// All types named in one call share this one Set, so changing it changes the facets of
		// each of them.
		Set set = new HashSet(Arrays.asList(facets.split(" ")));
		String[] names = types.split(" ");
		for (int i = 0; i < names.length; ++i)
			simpleTypeConstraints.put(names[i], set);
	}

	static
	{
		// A type listed in more than one call keeps the facets of the last call.
		put("string normalizedString token language Name NCName ID IDREF ENTITY NMTOKEN anyURI QName NOTATION hexBinary base64Binary IDREFS ENTITIES NMTOKENS",
			"length minLength maxLength pattern enumeration whiteSpace");
		put("boolean", "pattern whiteSpace");
		put("float double duration dateTime time date gYearMonth gYear gMonthDay gDay gMonth",
			"pattern enumeration whiteSpace maxInclusive maxExclusive minInclusive minExclusive");
		put("decimal integer nonPositiveInteger negativeInteger long int short byte nonNegativeInteger unsignedLong unsignedInt unsignedShort unsignedByte positiveInteger",
			"totalDigits fractionDigits pattern whiteSpace enumeration maxInclusive maxExclusive minInclusive minExclusive");
	}
}
