/*
 * The whiteSpace facet, whose schema value is preserve, replace or collapse.
 */
package com.syrorio.jbroker.tools.xsd2java.ast;

public class ASTWhiteSpace extends ASTConstraint
{
	public ASTWhiteSpace(String value, boolean fixed)
	{
		super(value, fixed);
	}

	public String getName()
	{
		return "whiteSpace";
	}
}
