package com.syrorio.jbroker.tools.xsd2java.ast;

/**
 * A facet of a simple type restriction; getName() is the facet's schema name.
 */
public abstract class ASTConstraint extends ASTObject
{
	private final String _value;
	/**
	 * True when the facet was declared fixed, so a derived restriction may not change its value.
	 */
	private final boolean _fixed;

	protected ASTConstraint(String value, boolean fixed)
	{
		_value = value;
		_fixed = fixed;
	}

	public abstract String getName();

	public String getValue()
	{
		return _value;
	}

	public boolean isFixed()
	{
		return _fixed;
	}

	public boolean isEnum()
	{
		return false;
	}
}
