package com.syrorio.jbroker.tools.xsd2java.ast;

import java.util.ArrayList;
import java.util.Map;

/**
 * A simple type: a restriction (with facets and enumerations) of a base, a union or a list.
 */
public class ASTSimpleType extends ASTClass
{
	private ArrayList _constraints = new ArrayList();
	private ArrayList _enums;
	private String[][] _unionMemberTypes;
	private String _listItemType;
	private boolean _list;

	public boolean isSimple()
	{
		return true;
	}

	/**
	 * The facets of a simple base are inherited (copied), so a restriction may tighten them.
	 */
	public void setBaseClass(ASTClass base)
	{
		super.setBaseClass(base);
		// Replaced, not cleared: constraints added before the base was set are dropped.
		_constraints = new ArrayList();
		if (base instanceof ASTSimpleType)
		{
			ArrayList inherited = ((ASTSimpleType) base).getConstraints();
			try
			{
				for (int i = 0; i < inherited.size(); ++i)
					_constraints.add(((ASTObject) inherited.get(i)).clone());
			}
			catch (CloneNotSupportedException e)
			{
				// Unchecked so that setBaseClass need not declare the exception.
				throw new RuntimeException(e.toString());
			}
		}
	}

	public ArrayList getConstraints()
	{
		return _constraints;
	}

	/**
	 * Index of the first facet with that schema name, or -1 when none.
	 */
	public int getConstraintPosition(String facetName)
	{
		for (int i = 0; i < _constraints.size(); ++i)
		{
			if (((ASTConstraint) _constraints.get(i)).getName().equals(facetName))
				return i;
		}
		return -1;
	}

	public void addConstraint(ASTConstraint constraint)
	{
		_constraints.add(constraint);
	}

	/**
	 * The enumeration values as ASTFields: the value is the local part of getXMLName().
	 */
	public ArrayList getEnums()
	{
		return _enums;
	}

	public void setEnums(ArrayList enums)
	{
		_enums = enums;
	}

	public boolean isEnum()
	{
		// Null and an empty list both mean this is not an enumeration.
		return _enums != null && _enums.size() > 0;
	}

	/**
	 * {javaTypes, variableNames} of the member types.
	 */
	public void setUnionMemberTypes(String[][] memberTypes)
	{
		_unionMemberTypes = memberTypes;
	}

	public String getListItemType()
	{
		return _listItemType;
	}

	public void setListItemType(String itemType)
	{
		_listItemType = itemType;
		// Setting an item type, even null, makes this a list.
		_list = true;
	}

	public boolean isList()
	{
		return _list;
	}

	/**
	 * The Java type of the value: the basic type at the root of the base chain; lists and unions
	 * hold their lexical form.
	 */
	public String getSimpleContentType()
	{
		ASTClass base = getBaseClass();
		// A restriction without a base is treated as a string too.
		if (_list || _unionMemberTypes != null || base == null)
			return "java.lang.String";
		// A basic or non-simple base ends the walk; the chain must not loop back, or this recurses
		// without end.
		if (base.isBasic() || !(base instanceof ASTSimpleType))
			return base.fullName();
		return ((ASTSimpleType) base).getSimpleContentType();
	}

	public void replaceTypes(Map map)
	{
		_listItemType = replaceType(_listItemType, map);
		if (_unionMemberTypes != null)
		{
			// Only row 0, the Java types, is rewritten; the variable names in row 1 stay.
			for (int i = 0; i < _unionMemberTypes[0].length; ++i)
				_unionMemberTypes[0][i] = replaceType(_unionMemberTypes[0][i], map);
		}
	}
}
