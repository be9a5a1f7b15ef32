/*
 * The maxExclusive facet: an upper bound the value must stay below.
 */
package com.syrorio.jbroker.tools.xsd2java.ast;

public class ASTMaxExclusive extends ASTConstraint
{
	public ASTMaxExclusive(String value, boolean fixed)
	{
		super(value, fixed);
	}

	public String getName()
	{
		return "maxExclusive";
	}
}
