/*
 * The fractionDigits facet, keeping its value and fixed flag as given.
 */
package com.syrorio.jbroker.tools.xsd2java.ast;

public class ASTFractionDigits extends ASTConstraint
{
	public ASTFractionDigits(String value, boolean fixed)
	{
		super(value, fixed);
	}

	public String getName()
	{
		return "fractionDigits";
	}
}
