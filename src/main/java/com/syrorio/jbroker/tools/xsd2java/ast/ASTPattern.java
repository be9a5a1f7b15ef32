/*
 * The pattern facet: a regular expression each value must match.
 */
package com.syrorio.jbroker.tools.xsd2java.ast;

public class ASTPattern extends ASTConstraint
{
	public ASTPattern(String value, boolean fixed)
	{
		super(value, fixed);
	}

	public String getName()
	{
		return "pattern";
	}
}
