package com.syrorio.jbroker.tools.xsd2java.ast;

import java.util.ArrayList;
import java.util.Map;

/**
 * A type that carries attributes: a complex type, with simple or complex content.
 */
public class ASTSimpleContent extends ASTSimpleType
{
	private final ArrayList _attributes = new ArrayList();

	/**
	 * A type with attributes is never simple, even when it has simple content.
	 */
	public boolean isSimple()
	{
		return false;
	}

	/**
	 * The ASTAttributes declared on this type (not those of its base).
	 */
	public ArrayList getAttributes()
	{
		return _attributes;
	}

	public void replaceTypes(Map map)
	{
		super.replaceTypes(map);
		for (int i = 0; i < _attributes.size(); ++i)
		{
			ASTField f = (ASTField) _attributes.get(i);
			// Attribute types go through the same old -> new map as element types.
			f.setClassName(replaceType(f.getClassName(), map));
		}
	}
}
