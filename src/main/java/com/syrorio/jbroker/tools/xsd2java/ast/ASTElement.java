package com.syrorio.jbroker.tools.xsd2java.ast;

import javax.xml.namespace.QName;

/**
 * An element of a content model. Its maxOccurs and enum flag are not kept: a repeated element
 * has an array type.
 */
public class ASTElement extends ASTField
{
	/**
	 * Set once when the element is built, unlike the Java class name.
	 */
	private final QName _xmlType;
	private boolean _nillable;
	/**
	 * 1 is the XML Schema default for minOccurs; 0 makes the element optional.
	 */
	private int _minOccurs = 1;

	public ASTElement(String name, String className, QName xmlName, QName xmlType)
	{
		super(name, className, xmlName);
		_xmlType = xmlType;
	}

	/**
	 * The element's schema type; null for a wildcard (any).
	 */
	public QName getXMLType()
	{
		return _xmlType;
	}

	public boolean isNillable()
	{
		return _nillable;
	}

	public void setNillable(boolean nillable)
	{
		_nillable = nillable;
	}

	public int getMinOccurs()
	{
		return _minOccurs;
	}

	public void setMinOccurs(int minOccurs)
	{
		_minOccurs = minOccurs;
	}

	public void setMaxOccurs(int maxOccurs)
	{
	}

	public void setEnum(boolean isEnum)
	{
	}
}
