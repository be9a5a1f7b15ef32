/*
 * The length facet; value and fixed flag are stored unchanged.
 */
package com.syrorio.jbroker.tools.xsd2java.ast;

public class ASTLength extends ASTConstraint
{
	public ASTLength(String value, boolean fixed)
	{
		super(value, fixed);
	}

	public String getName()
	{
		return "length";
	}
}
