package com.syrorio.jbroker.tools.xsd2java.ast;

import javax.xml.namespace.QName;

/**
 * A member of a generated class: its Java name and type, and the XML name it travels under.
 */
public class ASTField extends ASTObject
{
	private String _name;
	private String _className;
	/**
	 * ASTModel passes null here, so check isModel() before reading the XML name.
	 */
	private final QName _xmlName;
	private boolean _qualified;
	/**
	 * Default and fixed values are kept as the schema strings; null when not declared.
	 */
	private String _default;
	private String _fixed;

	public ASTField(String name, String className, QName xmlName)
	{
		_name = name;
		_className = className;
		_xmlName = xmlName;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	/**
	 * The Java type, with "[]" for repeated elements.
	 */
	public String getClassName()
	{
		return _className;
	}

	public void setClassName(String className)
	{
		// Rewritten by replaceTypes when generated classes are renamed.
		_className = className;
	}

	public QName getXMLName()
	{
		return _xmlName;
	}

	public boolean isQualified()
	{
		return _qualified;
	}

	public void setQualified(boolean qualified)
	{
		_qualified = qualified;
	}

	public String getDefault()
	{
		return _default;
	}

	public void setDefault(String value)
	{
		_default = value;
	}

	public String getFixed()
	{
		return _fixed;
	}

	public void setFixed(String value)
	{
		_fixed = value;
	}

	public boolean isModel()
	{
		return false;
	}
}
