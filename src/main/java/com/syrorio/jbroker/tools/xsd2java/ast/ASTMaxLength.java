/*
 * The maxLength facet: the most length units a value may have.
 */
package com.syrorio.jbroker.tools.xsd2java.ast;

public class ASTMaxLength extends ASTConstraint
{
	public ASTMaxLength(String value, boolean fixed)
	{
		super(value, fixed);
	}

	public String getName()
	{
		return "maxLength";
	}
}
