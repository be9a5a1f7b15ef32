/*
 * One enumeration facet value; isEnum() lets callers separate enumerations from the other facets.
 */
package com.syrorio.jbroker.tools.xsd2java.ast;

public class ASTEnumeration extends ASTConstraint
{
	public ASTEnumeration(String value, boolean fixed)
	{
		super(value, fixed);
	}

	public String getName()
	{
		return "enumeration";
	}

	public boolean isEnum()
	{
		return true;
	}
}
