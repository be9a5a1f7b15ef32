package com.syrorio.jbroker.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * The namespace scope of an element read by a parser that is not namespace aware: the parent's
 * prefix bindings plus the element's own xmlns attributes, and the target namespace in force.
 */
public class Namespace
{
	private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

	private final HashMap _prefixes = new HashMap();
	private String _targetNamespace = "";

	public Namespace()
	{
		// The empty prefix starts bound to "", so an unprefixed name has no namespace and
		// getNamespaceURI() is not null.
		_prefixes.put("", "");
		// The xml prefix is bound by the XML namespace rules and is never declared in a document.
		_prefixes.put("xml", XML_NS);
	}

	/**
	 * The scope of element e inside parent. The target namespace is e's targetNamespace; without
	 * one a schema has none ("") and any other element keeps its parent's.
	 */
	public static Namespace getNamespace(Namespace parent, Element e)
	{
		Namespace ns = new Namespace();
		if (parent != null)
		{
			// Copied, not shared: bindings declared on e do not leak into the parent's scope or
			// its siblings.
			ns._prefixes.putAll(parent._prefixes);
			ns._targetNamespace = parent._targetNamespace;
		}

		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); ++i)
		{
			Attr a = (Attr) attrs.item(i);
			String name = a.getName();
			if (name.equals("xmlns"))
				ns._prefixes.put("", a.getValue());
			else if (name.startsWith("xmlns:"))
				ns._prefixes.put(name.substring(6), a.getValue());
		}

		if (e.hasAttribute("targetNamespace"))
			ns._targetNamespace = e.getAttribute("targetNamespace");
		else if (e.getTagName().endsWith("schema"))
			ns._targetNamespace = "";
		return ns;
	}

	/**
	 * Never null: "" when there is no target namespace.
	 */
	public String getTargetNamespace()
	{
		return _targetNamespace;
	}

	/**
	 * The default namespace, "" when none is declared.
	 */
	public String getNamespaceURI()
	{
		return (String) _prefixes.get("");
	}

	/**
	 * A null or empty prefix gives the default namespace; an undeclared prefix is an error.
	 */
	public String getNamespaceURI(String prefix)
	{
		if (prefix == null)
			prefix = "";
		String uri = (String) _prefixes.get(prefix);
		if (uri == null)
			throw new IllegalArgumentException("namespace prefix not declared: " + prefix);
		return uri;
	}

	/**
	 * A prefix bound to uri (not the default namespace), or null.
	 */
	public String getPrefix(String uri)
	{
		Iterator it = _prefixes.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry e = (Map.Entry) it.next();
			// HashMap order is unspecified, so with several prefixes bound to uri any one may come
			// back; uri must not be null.
			if (uri.equals(e.getValue()) && ((String) e.getKey()).length() > 0)
				return (String) e.getKey();
		}
		return null;
	}
}
