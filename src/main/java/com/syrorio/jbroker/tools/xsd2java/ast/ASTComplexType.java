package com.syrorio.jbroker.tools.xsd2java.ast;

import java.util.ArrayList;
import java.util.Map;

/**
 * A complex type, or (made from an ASTModel) the anonymous class of a nested content model.
 */
public class ASTComplexType extends ASTSimpleContent
{
	/**
	 * Empty sequence with an empty name and no class name until setModel replaces it.
	 */
	private ASTModel _model = new ASTModel(ASTModel.SEQUENCE, "", null);
	private boolean _isModel;
	private boolean _mixed;
	private boolean _simpleContent;

	public ASTComplexType()
	{
	}

	/**
	 * The class of a nested model, named by the model's full class name.
	 */
	public ASTComplexType(ASTModel model)
	{
		String className = model.getClassName();
		// Split at the last dot: "a.b.Outer_Seq" gives package "a.b" and name "Outer_Seq"; no dot
		// gives no package. The model must have a class name.
		int dot = className.lastIndexOf('.');
		setPackage(dot == -1 ? null : className.substring(0, dot));
		setName(className.substring(dot + 1));
		_model = model;
		_isModel = true;
		// Linked both ways, so code holding only the model can reach its class.
		model.setModelClass(this);
	}

	public boolean isComplex()
	{
		return true;
	}

	public boolean isModel()
	{
		return _isModel;
	}

	public boolean isMixed()
	{
		return _mixed;
	}

	public void setMixed(boolean mixed)
	{
		_mixed = mixed;
	}

	public boolean isSimpleContent()
	{
		return _simpleContent;
	}

	public void setSimpleContent(boolean simpleContent)
	{
		_simpleContent = simpleContent;
	}

	/**
	 * An anyAttribute is not kept: nothing reads it.
	 */
	public void setHasAnyAttributes(boolean hasAnyAttributes)
	{
	}

	/**
	 * Never null: a type without content model has an empty sequence.
	 */
	public ASTModel getModel()
	{
		return _model;
	}

	public void setModel(ASTModel model)
	{
		_model = model;
	}

	/**
	 * True when the content model holds an element of that XML local name (any name for null),
	 * at any depth.
	 */
	public boolean containsElement(String name)
	{
		return containsElement(_model, name);
	}

	private static boolean containsElement(ASTModel model, String name)
	{
		ArrayList children = model.getChildren();
		for (int i = 0; i < children.size(); ++i)
		{
			ASTField f = (ASTField) children.get(i);
			// Nested models are searched through and never matched by name, since their XML name
			// is null.
			if (f.isModel())
			{
				if (containsElement((ASTModel) f, name))
					return true;
			}
			else if (name == null || name.equals(f.getXMLName().getLocalPart()))
				return true;
		}
		return false;
	}

	public void replaceTypes(Map map)
	{
		// The superclasses rewrite the attribute, list and union types first.
		super.replaceTypes(map);
		// Only direct element children are rewritten here; elements inside nested models are not
		// reached.
		ArrayList children = _model.getChildren();
		for (int i = 0; i < children.size(); ++i)
		{
			ASTField f = (ASTField) children.get(i);
			if (!f.isModel())
				f.setClassName(replaceType(f.getClassName(), map));
		}
	}
}
