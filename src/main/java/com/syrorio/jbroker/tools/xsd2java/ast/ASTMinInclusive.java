/*
 * The minInclusive facet: a lower bound that the value may reach.
 */
package com.syrorio.jbroker.tools.xsd2java.ast;

public class ASTMinInclusive extends ASTConstraint
{
	public ASTMinInclusive(String value, boolean fixed)
	{
		super(value, fixed);
	}

	public String getName()
	{
		return "minInclusive";
	}
}
