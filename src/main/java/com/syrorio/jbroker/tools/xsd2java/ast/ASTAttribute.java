package com.syrorio.jbroker.tools.xsd2java.ast;

import javax.xml.namespace.QName;

/**
 * An attribute of a complex type; use is "optional", "required" or "prohibited".
 */
public class ASTAttribute extends ASTField
{
	private String _use = "optional";

	public ASTAttribute(String name, String className, QName xmlName)
	{
		super(name, className, xmlName);
	}

	public void setUse(String use)
	{
		_use = use;
	}

	public boolean isOptional()
	{
		// Only the exact string "optional" counts; "required", "prohibited" and null all give
		// false.
		return "optional".equals(_use);
	}
}
