/*
 * Writes the Java source of one generated schema class into a Formatter, with every statement
 * built as a string. writeBean prints the package and the start of the class header, then hands
 * off to writeSimpleBean or writeComplexBean; both finish the header and print the body through
 * MarshalerWriter.open and close and the shared accessor writer. One MarshalerWriter.Conv serves
 * the whole class: field initializers, enum constants, toString, fromString and the facet checks
 * ask it for text-conversion expressions. Its helpers are then written before the class brace is
 * closed.
 */
package com.syrorio.jbroker.tools.xsd2java;

import com.syrorio.jbroker.tools.xsd2java.ast.ASTClass;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTComplexType;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTConstraint;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTField;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTModel;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTSimpleType;
import com.syrorio.jbroker.util.Formatter;
import com.syrorio.jbroker.util.PrimitiveUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Writes the Java class of a schema type. A simple type becomes a value class (getValue,
 * toString / fromString for its lexical form, facet checks in setValue, enumeration constants);
 * a complex type a bean with a private field and get/set methods per attribute, element and
 * nested model, extending the bean of its base type. A fault type's exception version extends
 * java.lang.Exception.
 */
final class BeanWriter
{
	private static final String JLS = MarshalerWriter.JLS;
	private static final String IAE = "java.lang.IllegalArgumentException";

	/**
	 * Writes the class after the header already in f, and flushes. Option "final" makes it final,
	 * unless a type derives from it.
	 */
	static void writeBean(ASTClass ast, Map options, Formatter f)
	{
		// Without options or a "final" entry the class stays open, and a type that another type
		// extends is never made final.
		boolean isFinal = options != null && options.get("final") != null && !ast.isExtended();
		MarshalerWriter.Conv conv = new MarshalerWriter.Conv();
		writePackage(ast, f);
		// The header is printed without a line end; the type-specific writer appends the extends
		// and implements clauses and opens the body.
		f.print("public " + (isFinal ? "final " : "") + "class " + ast.getName());
		if (ast.isSimple())
			writeSimpleBean((ASTSimpleType) ast, conv, f);
		else
			writeComplexBean((ASTComplexType) ast, conv, f);
		// The helpers are written only after the whole body has gone through conv, and before the
		// class is closed.
		conv.writeHelpers(f);
		MarshalerWriter.close(f);
		f.flush();
	}

	static void writePackage(ASTClass ast, Formatter f)
	{
		String pkg = ast.getPackage();
		// A null or empty package writes no declaration, which puts the class in the default
		// package.
		if (pkg != null && pkg.length() > 0)
		{
			f.println("package " + pkg + ";");
			f.println();
		}
	}

	/**
	 * The full name of the generated bean this one extends, or null. The exception version of a
	 * fault type extends the exception version of its base.
	 */
	static String getBaseBean(ASTClass ast)
	{
		ASTClass base = ast.getBaseClass();
		// Only a generated complex bean that is neither basic nor a model group can be a
		// superclass; otherwise the bean extends nothing, or java.lang.Exception when it is an
		// exception.
		if (!(base instanceof ASTComplexType) || base.isBasic() || base.isModel() || !base.generateBean())
			return null;
		if (ast.isException() && base.isException())
		{
			String pkg = base.getPackage();
			// The package prefix is added only when the package is non-empty, as in writePackage.
			return (pkg == null || pkg.length() == 0 ? "" : pkg + ".") + base.getExceptionName();
		}
		return base.fullName();
	}

	static String getter(String name)
	{
		// The name must be non-empty; only its first character is upper-cased, e.g. "count" gives
		// "getCount".
		return "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	static String setter(String name)
	{
		return "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	/**
	 * A nested model is held in a field named after its class, e.g. fooSequence0.
	 */
	static String getFieldName(ASTField field)
	{
		if (!field.isModel())
			return field.getName();
		// For a model class "a.b.FooSequence0", the package is cut off and the first letter
		// lowered, giving "fooSequence0".
		String type = getModelType((ASTModel) field);
		type = type.substring(type.lastIndexOf('.') + 1);
		return Character.toLowerCase(type.charAt(0)) + type.substring(1);
	}

	static String getFieldType(ASTField field)
	{
		if (!field.isModel())
			return field.getClassName();
		ASTModel model = (ASTModel) field;
		return getModelType(model) + (model.isArray() ? "[]" : "");
	}

	/**
	 * A group referenced again shares the class made for its first use, which has its name.
	 */
	private static String getModelType(ASTModel model)
	{
		return model.getModelClass() != null ? model.getModelClass().fullName() : model.getClassName();
	}

	private static void writeComplexBean(ASTComplexType ast, MarshalerWriter.Conv conv, Formatter f)
	{
		// A generated base bean wins over java.lang.Exception, so an exception type whose base
		// bean is no exception extends that base.
		String base = getBaseBean(ast);
		if (base != null)
			f.print(" extends " + base);
		else if (ast.isException())
			f.print(" extends java.lang.Exception");
		f.println(" implements java.io.Serializable");
		MarshalerWriter.open(f, null);

		// Attributes come first, then the model's children, and both loops read this one list, so
		// fields and accessors appear in the same order.
		ArrayList fields = new ArrayList(ast.getAttributes());
		fields.addAll(ast.getModel().getChildren());
		// A bean with a base bean gets no value field of its own; its value accessors come from
		// the base.
		boolean ownValue = ast.isSimpleContent() && base == null;
		String valueType = ast.getSimpleContentType();

		if (ownValue)
			f.println("private " + valueType + " _value;");
		for (int i = 0; i < fields.size(); ++i)
		{
			ASTField field = (ASTField) fields.get(i);
			f.println("private " + getFieldType(field) + " _" + getFieldName(field) + getInitializer(field, conv) + ";");
		}
		f.println();
		MarshalerWriter.open(f, "public " + ast.getName() + "()");
		MarshalerWriter.close(f);

		if (ownValue)
			writeAccessors("value", valueType, null, f);
		for (int i = 0; i < fields.size(); ++i)
		{
			ASTField field = (ASTField) fields.get(i);
			writeAccessors(getFieldName(field), getFieldType(field), null, f);
		}
	}

	/**
	 * " = <value>" for an attribute or element with a fixed or default value, else "".
	 */
	private static String getInitializer(ASTField field, MarshalerWriter.Conv conv)
	{
		String value = field.getFixed() != null ? field.getFixed() : field.getDefault();
		String type = field.getClassName();
		// A fixed value wins over a default; models, arrays and MarshalerWriter.JLO fields get no
		// initializer.
		if (value == null || field.isModel() || type.endsWith("[]") || type.equals(MarshalerWriter.JLO))
			return "";
		// The value is written as a quoted literal, and conv turns it into an expression of the
		// field's type.
		return " = " + conv.fromText(type, MarshalerWriter.quote(value));
	}

	private static void writeAccessors(String name, String type, ArrayList checks, Formatter f)
	{
		f.println();
		MarshalerWriter.open(f, "public " + type + " " + getter(name) + "()");
		f.println("return _" + name + ";");
		MarshalerWriter.close(f);
		f.println();
		MarshalerWriter.open(f, "public void " + setter(name) + "(" + type + " value)");
		// The checks run before the assignment, so a failing check throws and leaves the old value
		// in place.
		for (int i = 0; checks != null && i < checks.size(); ++i)
			f.println((String) checks.get(i));
		f.println("_" + name + " = value;");
		MarshalerWriter.close(f);
	}

	private static void writeSimpleBean(ASTSimpleType ast, MarshalerWriter.Conv conv, Formatter f)
	{
		String name = ast.getName();
		String item = getListItemType(ast);
		boolean list = item != null;
		// A list type holds an array of its item type, e.g. "int[]" for a list of int.
		String type = list ? item + "[]" : ast.getSimpleContentType();
		boolean primitive = PrimitiveUtil.isPrimitive(type);

		f.println(" implements java.io.Serializable");
		MarshalerWriter.open(f, null);
		ArrayList enums = ast.getEnums();
		// Enumeration constants are skipped for lists; each is built from the quoted local part of
		// its field's XML name, converted to the value type.
		for (int i = 0; !list && enums != null && i < enums.size(); ++i)
		{
			ASTField e = (ASTField) enums.get(i);
			String value = MarshalerWriter.quote(e.getXMLName().getLocalPart());
			f.println("public static final " + name + " " + e.getName() + " = new " + name + "(" + conv.fromText(type, value) + ");");
		}
		f.println("private " + type + " _value;");
		f.println();
		MarshalerWriter.open(f, "public " + name + "()");
		MarshalerWriter.close(f);
		f.println();
		// This constructor goes through setValue, so the facet checks also run for every
		// enumeration constant as the class initializes.
		MarshalerWriter.open(f, "public " + name + "(" + type + " value)");
		f.println("setValue(value);");
		MarshalerWriter.close(f);
		writeAccessors("value", type, ast.isValidationRequired() ? getChecks(ast, type, conv) : null, f);

		f.println();
		f.println("/**");
		f.println(" * The lexical form of the value.");
		f.println(" */");
		MarshalerWriter.open(f, "public " + JLS + " toString()");
		// A list is joined with single spaces, and a null array gives ""; a non-primitive null
		// value also gives "", while a primitive cannot be null.
		if (list)
		{
			f.println("java.lang.StringBuffer b = new java.lang.StringBuffer();");
			f.println("for (int i = 0; _value != null && i < _value.length; i++)");
			f.println("    b.append(i == 0 ? \"\" : \" \").append(" + conv.toText(item, "_value[i]") + ");");
			f.println("return b.toString();");
		}
		else if (primitive)
			f.println("return " + conv.toText(type, "_value") + ";");
		else
			f.println("return _value == null ? \"\" : " + conv.toText(type, "_value") + ";");
		MarshalerWriter.close(f);
		f.println();
		MarshalerWriter.open(f, "public static " + name + " fromString(" + JLS + " s)");
		if (list)
		{
			// The generated literal reads "\\s+", so runs of whitespace split the trimmed text;
			// for example " 1  2 " gives two tokens, and blank text gives an empty array.
			f.println(JLS + "[] t = s.trim().length() == 0 ? new " + JLS + "[0] : s.trim().split(\"\\\\s+\");");
			f.println(type + " v = " + MarshalerWriter.newArray(item, "t.length") + ";");
			f.println("for (int i = 0; i < t.length; i++)");
			f.println("    v[i] = " + conv.fromText(item, "t[i]") + ";");
			f.println("return new " + name + "(v);");
		}
		else
			f.println("return new " + name + "(" + conv.fromText(type, "s") + ");");
		MarshalerWriter.close(f);
		f.println();
		MarshalerWriter.open(f, "public boolean equals(" + MarshalerWriter.JLO + " o)");
		// Equality and the hash both go by the lexical form, so they stay consistent with each
		// other.
		f.println("return o instanceof " + name + " && toString().equals(o.toString());");
		MarshalerWriter.close(f);
		f.println();
		MarshalerWriter.open(f, "public int hashCode()");
		f.println("return toString().hashCode();");
		MarshalerWriter.close(f);
	}

	/**
	 * The item type of a list type, or of the list type a restriction derives from; null for
	 * other simple types.
	 */
	private static String getListItemType(ASTSimpleType ast)
	{
		if (ast.isList())
			return ast.getListItemType() == null ? JLS : ast.getListItemType();
		ASTClass base = ast.getBaseClass();
		// The recursion passes through non-basic simple bases, so a restriction of a list is also
		// written as a list.
		if (base instanceof ASTSimpleType && !base.isBasic())
			return getListItemType((ASTSimpleType) base);
		return null;
	}

	/**
	 * The statements of setValue that check the facets (inherited ones included) and the
	 * enumeration: lengths of strings, bytes and lists, patterns of strings, bounds and digits of
	 * numbers. Facets that do not apply to the value's Java type are not checked.
	 */
	private static ArrayList getChecks(ASTSimpleType ast, String type, MarshalerWriter.Conv conv)
	{
		ArrayList checks = new ArrayList();
		boolean primitive = PrimitiveUtil.isPrimitive(type);
		// Numeric covers primitives other than boolean and char, the java.math.Big types, and
		// wrappers other than Boolean and Character.
		boolean numeric = !type.equals("boolean") && !type.equals("char")
			&& (primitive || type.startsWith("java.math.Big")
				|| (PrimitiveUtil.primitiveWrappers.containsValue(type) && !type.endsWith("Boolean") && !type.endsWith("Character")));
		// Strings use length(), arrays use .length, and any other type has no length expression,
		// so its length facets are skipped.
		String length = type.equals(JLS) ? "value.length()" : (type.endsWith("[]") ? "value.length" : null);
		String shown = type.endsWith("[]") ? "java.util.Arrays.toString(value)" : "value";
		// A failure message reads "Name: " plus the value, then the reason, e.g. "Size: 42
		// violates the facet maxInclusive=10".
		String fail = "    throw new " + IAE + "(" + MarshalerWriter.quote(ast.getName() + ": ") + " + " + shown + " + ";

		ArrayList enums = ast.getEnums();
		if (enums != null && enums.size() > 0 && !type.endsWith("[]"))
		{
			StringBuffer values = new StringBuffer();
			for (int i = 0; i < enums.size(); ++i)
				values.append(i == 0 ? "" : ", ").append(MarshalerWriter.quote(((ASTField) enums.get(i)).getXMLName().getLocalPart()));
			checks.add("if (!java.util.Arrays.asList(new " + JLS + "[] { " + values + " }).contains(" + conv.toText(type, "value") + "))");
			checks.add(fail + MarshalerWriter.quote(" is not one of the enumerated values") + ");");
		}

		ArrayList constraints = ast.getConstraints();
		boolean digits = false;
		for (int i = 0; i < constraints.size(); ++i)
		{
			ASTConstraint c = (ASTConstraint) constraints.get(i);
			String facet = c.getName();
			String value = c.getValue();
			String op = null;
			String test = null;
			// A facet whose value does not parse leaves test null and is skipped without a check.
			if (length != null && (facet.equals("length") || facet.equals("minLength") || facet.equals("maxLength")) && isInt(value))
			{
				op = facet.equals("length") ? " != " : (facet.equals("minLength") ? " < " : " > ");
				test = length + op + value.trim();
			}
			else if (type.equals(JLS) && facet.equals("pattern") && isPattern(value))
				test = "!value.matches(" + MarshalerWriter.quote(value) + ")";
			else if (numeric && facet.endsWith("clusive") && isNumber(value))
			{
				// For example, maxInclusive=10 gives a compareTo result "> 0", so 11 fails and 10
				// passes; minExclusive gives "<= 0".
				op = facet.startsWith("max") ? (facet.endsWith("Inclusive") ? " > 0" : " >= 0") : (facet.endsWith("Inclusive") ? " < 0" : " <= 0");
				test = "_d.compareTo(new java.math.BigDecimal(" + MarshalerWriter.quote(value.trim()) + "))" + op;
			}
			else if (numeric && facet.endsWith("Digits") && isInt(value))
				test = (facet.equals("totalDigits") ? "_d.precision() > " : "java.lang.Math.max(_d.scale(), 0) > ") + value.trim();
			if (test == null)
				continue;
			// The BigDecimal setup goes in once, at the front, before any enum check. Stripping
			// zeros can make the scale negative: 100 becomes 1E+2, with precision 1 and scale -2.
			// setScale(0) turns it back into 100, with precision 3.
			if (test.indexOf("_d") != -1 && !digits)
			{
				checks.add(0, "java.math.BigDecimal _d = new java.math.BigDecimal(java.lang.String.valueOf(value)).stripTrailingZeros();");
				checks.add(1, "if (_d.scale() < 0)");
				checks.add(2, "    _d = _d.setScale(0);");
				digits = true;
			}
			checks.add("if (" + test + ")");
			checks.add(fail + MarshalerWriter.quote(" violates the facet " + facet + "=" + value) + ");");
		}

		// For a non-primitive type, the checks are indented and wrapped in a null guard, so null
		// is accepted without any check.
		if (!primitive && checks.size() > 0)
		{
			for (int i = 0; i < checks.size(); ++i)
				checks.set(i, "    " + checks.get(i));
			checks.add(0, "if (value != null)");
			checks.add(1, "{");
			checks.add("}");
		}
		return checks;
	}

	private static boolean isInt(String s)
	{
		try
		{
			// The value is trimmed before parsing, the same way the checks use value.trim().
			Integer.parseInt(s.trim());
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	private static boolean isNumber(String s)
	{
		try
		{
			new BigDecimal(s.trim());
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	private static boolean isPattern(String s)
	{
		try
		{
			// The pattern is compiled untrimmed, as it is used; an expression that Java's regex
			// engine rejects drops the pattern check.
			Pattern.compile(s);
			return true;
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}
}
