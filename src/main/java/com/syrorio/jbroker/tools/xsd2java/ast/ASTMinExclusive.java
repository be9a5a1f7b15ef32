/*
 * The minExclusive facet: a lower bound the value must stay above.
 */
package com.syrorio.jbroker.tools.xsd2java.ast;

public class ASTMinExclusive extends ASTConstraint
{
	public ASTMinExclusive(String value, boolean fixed)
	{
		super(value, fixed);
	}

	public String getName()
	{
		return "minExclusive";
	}
}
