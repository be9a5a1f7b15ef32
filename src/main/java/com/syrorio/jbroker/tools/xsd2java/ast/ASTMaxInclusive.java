/*
 * The maxInclusive facet: an upper bound that the value may reach.
 */
package com.syrorio.jbroker.tools.xsd2java.ast;

public class ASTMaxInclusive extends ASTConstraint
{
	public ASTMaxInclusive(String value, boolean fixed)
	{
		super(value, fixed);
	}

	public String getName()
	{
		return "maxInclusive";
	}
}
