/*
 * The minLength facet: the fewest length units a value may have.
 */
package com.syrorio.jbroker.tools.xsd2java.ast;

public class ASTMinLength extends ASTConstraint
{
	public ASTMinLength(String value, boolean fixed)
	{
		super(value, fixed);
	}

	public String getName()
	{
		return "minLength";
	}
}
