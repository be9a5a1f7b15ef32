package com.syrorio.jbroker.tools.xsd2java.ast;

import java.util.ArrayList;

/**
 * A content model (sequence, choice, all or group): its elements and nested models in document
 * order. The class name is the full name of the class a nested model is held in.
 */
public class ASTModel extends ASTField
{
	/**
	 * Values for the constructor's kind; only ALL and CHOICE have their own test, so GROUP behaves
	 * like SEQUENCE.
	 */
	public static final int SEQUENCE = 0;
	public static final int CHOICE = 1;
	public static final int ALL = 2;
	public static final int GROUP = 3;

	private final int _kind;
	private boolean _array;
	private ASTComplexType _modelClass;
	private final ArrayList _children = new ArrayList();

	public ASTModel(int kind, String name, String className)
	{
		// No XML name: getXMLName() is null for every model.
		super(name, className, null);
		_kind = kind;
	}

	/**
	 * Elements default to minOccurs 1 in every model; the caller makes choice elements optional.
	 */
	public static int getDefMinOccurs(String modelName)
	{
		return 1;
	}

	public boolean isAll()
	{
		return _kind == ALL;
	}

	public boolean isChoice()
	{
		return _kind == CHOICE;
	}

	public boolean isArray()
	{
		return _array;
	}

	public void setArray(boolean array)
	{
		_array = array;
	}

	public ASTComplexType getModelClass()
	{
		return _modelClass;
	}

	public void setModelClass(ASTComplexType modelClass)
	{
		_modelClass = modelClass;
	}

	public void addModel(ASTModel model)
	{
		// Models and elements share one list so that their document order is kept.
		_children.add(model);
	}

	public void addElement(ASTElement element)
	{
		_children.add(element);
	}

	public ArrayList getChildren()
	{
		// The live list, not a copy: adding to it changes this model.
		return _children;
	}

	public boolean isModel()
	{
		return true;
	}
}
