/*
 * The totalDigits facet: the most decimal digits a value may hold.
 */
package com.syrorio.jbroker.tools.xsd2java.ast;

public class ASTTotalDigits extends ASTConstraint
{
	public ASTTotalDigits(String value, boolean fixed)
	{
		super(value, fixed);
	}

	public String getName()
	{
		return "totalDigits";
	}
}
