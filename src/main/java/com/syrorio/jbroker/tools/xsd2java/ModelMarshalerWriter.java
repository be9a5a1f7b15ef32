/*
 * Overrides the complex body so a nested model's class gets a marshaler without attributes or
 * simple content. serialize and deserialize go straight to _write and _read, which reuse the
 * inherited model writers. A static accepts tells the enclosing _read loop whether a name can
 * start this model.
 */
package com.syrorio.jbroker.tools.xsd2java;

import com.syrorio.jbroker.tools.xsd2java.ast.ASTComplexType;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTElement;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTField;
import com.syrorio.jbroker.util.Formatter;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Writes the marshaler of a nested model's class. A nested model has no element of its own: the
 * marshaler of the enclosing type calls its _write and _read directly, and asks accepts(name)
 * whether an element starts the model.
 */
class ModelMarshalerWriter extends MarshalerWriter
{
	ModelMarshalerWriter(HashMap simpleTypeMap, HashMap complexTypeMap, Hashtable params, PrintStream ps)
	{
		super(simpleTypeMap, complexTypeMap, params, ps);
	}

	/**
	 * derived is ignored here; nothing in this body calls super.
	 */
	void writeComplexBody(ASTComplexType ast, boolean derived, Conv conv, Formatter f)
	{
		String bean = ast.getName();
		open(f, "public " + ATTRIBUTE + "[] getAttributes(" + JLO + " value)");
		f.println("return null;");
		close(f);
		f.println();
		open(f, "public void serialize(" + OS + " os, " + JLO + " value) throws " + IOE);
		f.println("_write(os, value);");
		close(f);
		f.println();
		open(f, "public " + JLO + " deserialize(" + IS + " is, java.lang.Class javaType) throws " + IOE);
		f.println(bean + " obj = new " + bean + "();");
		// Unlike the complex type's deserialize, no leftover element is checked for here.
		f.println("_read(is, obj);");
		f.println("return obj;");
		close(f);
		f.println();

		open(f, "public static boolean accepts(" + JLS + " n)");
		StringBuffer test = new StringBuffer();
		ArrayList children = ast.getModel().getChildren();
		for (int i = 0; i < children.size(); ++i)
		{
			ASTField field = (ASTField) children.get(i);
			String type = BeanWriter.getFieldType(field);
			// The test ORs one check per child: an element b gives n.equals("b"), a wildcard gives
			// true, and a nested model defers to its own accepts; children a and b give
			// n.equals("a") || n.equals("b").
			if (test.length() > 0)
				test.append(" || ");
			if (field.isModel())
				test.append(type.endsWith("[]") ? type.substring(0, type.length() - 2) : type).append("Marshaler.accepts(n)");
			else if (((ASTElement) field).getXMLType() == null)
				test.append("true");
			else
				test.append("n.equals(").append(quote(field.getXMLName().getLocalPart())).append(")");
		}
		// A model with no children accepts nothing.
		f.println("return " + (test.length() == 0 ? "false" : test.toString()) + ";");
		close(f);
		f.println();

		open(f, "public void _write(" + OS + " os, " + JLO + " value) throws " + IOE);
		f.println(bean + " obj = (" + bean + ") value;");
		writeModelWrite(ast.getModel(), f);
		close(f);
		f.println();
		open(f, "public void _read(" + IS + " is, " + JLO + " value) throws " + IOE);
		f.println(bean + " obj = (" + bean + ") value;");
		writeModelRead(ast.getModel(), f);
		close(f);
	}
}
