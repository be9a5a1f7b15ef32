/*
 * Generates Java source for the marshalers of schema-derived beans, printing through a Formatter.
 * writeMarshaler writes the class header, then a simple or a complex body, then only the private
 * helpers that the body asked for through a Conv instance, so the helpers must come last. For
 * complex types, getAttributes, serialize and deserialize delegate to _attributes,
 * _readAttributes, _write and _read. A derived marshaler chains to these through super before
 * handling its own part, so base content comes first. writeModelWrite and writeModelRead emit the
 * child element code that ModelMarshalerWriter reuses as well.
 */
package com.syrorio.jbroker.tools.xsd2java;

import com.syrorio.jbroker.tools.xsd2java.ast.ASTClass;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTComplexType;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTElement;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTField;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTModel;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTSimpleContent;
import com.syrorio.jbroker.util.Formatter;
import com.syrorio.jbroker.util.PrimitiveUtil;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.xml.namespace.QName;

/**
 * Writes the marshaler of a generated bean: a web.encoding.Marshaler that writes and reads the
 * CONTENT of the bean's element (child elements through the stream, attributes through
 * getAttributes, text for simple types); the encoding style writes and reads the element's tags.
 * A derived type's marshaler extends its base type's marshaler. The generated code names every
 * class in full, as a schema type may well be called String or Object.
 */
class MarshalerWriter
{
	static final String OS = "com.syrorio.jbroker.web.portable.OutputStream";
	static final String IS = "com.syrorio.jbroker.web.portable.InputStream";
	static final String ATTRIBUTE = "com.syrorio.jbroker.web.encoding.Attribute";
	static final String JLS = "java.lang.String";
	static final String JLO = "java.lang.Object";
	static final String IOE = "java.io.IOException";

	/**
	 * The code generator passes its tables; writing a marshaler needs none of them.
	 */
	MarshalerWriter(HashMap simpleTypeMap, HashMap complexTypeMap, Hashtable params, PrintStream ps)
	{
	}

	/**
	 * Writes <Name>Marshaler for the bean of ast, in the bean's package, and flushes.
	 */
	void writeMarshaler(ASTClass ast, boolean isFinal, Formatter f)
	{
		// Conv records which helper methods the generated body uses; conv.writeHelpers below reads
		// those flags, so it must run after the body.
		Conv conv = new Conv();
		BeanWriter.writePackage(ast, f);
		// Model classes have no base marshaler to extend.
		String base = ast.isModel() ? null : BeanWriter.getBaseBean(ast);
		// The class is made final only when asked and no other type extends it, since a derived
		// type's marshaler subclasses this one.
		f.print("public " + (isFinal && !ast.isExtended() ? "final " : "") + "class " + ast.getName() + "Marshaler");
		if (base != null)
			f.print(" extends " + base + "Marshaler");
		f.println();
		f.println("    implements com.syrorio.jbroker.web.encoding.Marshaler");
		open(f, null);
		open(f, "public " + ast.getName() + "Marshaler()");
		close(f);
		f.println();
		open(f, "public " + JLS + " getMechanismType()");
		f.println("return null;");
		close(f);
		f.println();
		if (ast.isSimple())
			writeSimpleBody(ast, conv, f);
		else
			writeComplexBody((ASTComplexType) ast, base != null, conv, f);
		conv.writeHelpers(f);
		close(f);
		f.flush();
	}

	/**
	 * A simple type travels as its lexical form (the bean's toString / fromString).
	 */
	private void writeSimpleBody(ASTClass ast, Conv conv, Formatter f)
	{
		// deserialize below calls _readText, so that helper must be written.
		conv.text = true;
		open(f, "public " + ATTRIBUTE + "[] getAttributes(" + JLO + " value)");
		f.println("return null;");
		close(f);
		f.println();
		open(f, "public void serialize(" + OS + " os, " + JLO + " value) throws " + IOE);
		f.println("os.writeContent(value.toString());");
		close(f);
		f.println();
		open(f, "public " + JLO + " deserialize(" + IS + " is, java.lang.Class javaType) throws " + IOE);
		// Example: for a bean named Color the generated line reads return
		// Color.fromString(_readText(is)); with every text chunk concatenated.
		f.println("return " + ast.getName() + ".fromString(_readText(is));");
		close(f);
	}

	void writeComplexBody(ASTComplexType ast, boolean derived, Conv conv, Formatter f)
	{
		String bean = ast.getName();
		ArrayList attrs = ast.getAttributes();

		open(f, "public " + ATTRIBUTE + "[] getAttributes(" + JLO + " value)");
		f.println("java.util.ArrayList list = new java.util.ArrayList();");
		f.println("_attributes(value, list);");
		// An empty list yields null rather than an empty array.
		f.println("return list.size() == 0 ? null : (" + ATTRIBUTE + "[]) list.toArray(new " + ATTRIBUTE + "[list.size()]);");
		close(f);
		f.println();
		open(f, "public void serialize(" + OS + " os, " + JLO + " value) throws " + IOE);
		f.println("_write(os, value);");
		close(f);
		f.println();
		open(f, "public " + JLO + " deserialize(" + IS + " is, java.lang.Class javaType) throws " + IOE);
		f.println(bean + " obj = new " + bean + "();");
		// The whole base chain is checked: a derived type with no attributes of its own still
		// needs the call, whose super chain reads the base's attributes.
		if (hasAttributes(ast))
			f.println("_readAttributes(is.getAttributes(), obj);");
		f.println("_read(is, obj);");
		// After _read, any element still waiting was taken by no child branch, so it is reported
		// as an IOException rather than skipped.
		f.println("com.syrorio.jbroker.web.QName q = is.peek();");
		f.println("if (q != null)");
		f.println("    throw new " + IOE + "(\"unexpected element \" + q.getLocalPart() + \" in " + bean + "\");");
		f.println("return obj;");
		close(f);
		f.println();

		open(f, "public void _attributes(" + JLO + " value, java.util.ArrayList list)");
		// super comes first, so base attributes precede this type's in the list.
		if (derived)
			f.println("super._attributes(value, list);");
		if (attrs.size() > 0)
			f.println(bean + " obj = (" + bean + ") value;");
		for (int i = 0; i < attrs.size(); ++i)
		{
			ASTField a = (ASTField) attrs.get(i);
			String get = "obj." + BeanWriter.getter(a.getName()) + "()";
			String add = "list.add(new " + ATTRIBUTE + "(new javax.xml.namespace.QName(" + quote(getNS(a)) + ", "
				+ quote(a.getXMLName().getLocalPart()) + "), " + conv.toText(a.getClassName(), get) + "));";
			// A null object-typed attribute is left out; a primitive has no null and is always
			// added.
			if (!PrimitiveUtil.isPrimitive(a.getClassName()))
				f.println("if (" + get + " != null)");
			f.println((PrimitiveUtil.isPrimitive(a.getClassName()) ? "" : "    ") + add);
		}
		close(f);
		f.println();

		open(f, "public void _readAttributes(org.xml.sax.Attributes attrs, " + JLO + " value)");
		if (derived)
			f.println("super._readAttributes(attrs, value);");
		// obj and s are declared only when there is an attribute to read, so an empty method holds
		// no unused locals.
		if (attrs.size() > 0)
		{
			// The generated lookups call _attr, so its helper is requested.
			conv.attr = true;
			f.println(bean + " obj = (" + bean + ") value;");
			f.println(JLS + " s;");
		}
		for (int i = 0; i < attrs.size(); ++i)
		{
			ASTField a = (ASTField) attrs.get(i);
			// An attribute missing from the element leaves the setter uncalled, so the field keeps
			// its default.
			f.println("if ((s = _attr(attrs, " + quote(getNS(a)) + ", " + quote(a.getXMLName().getLocalPart()) + ")) != null)");
			f.println("    obj." + BeanWriter.setter(a.getName()) + "(" + conv.fromText(a.getClassName(), "s") + ");");
		}
		close(f);
		f.println();

		// Simple content is handled here only in a type that is not derived; a derived type leaves
		// it to the super calls it emits.
		boolean ownValue = ast.isSimpleContent() && !derived;
		String valueType = ast.getSimpleContentType();

		open(f, "public void _write(" + OS + " os, " + JLO + " value) throws " + IOE);
		if (derived)
			f.println("super._write(os, value);");
		f.println(bean + " obj = (" + bean + ") value;");
		if (ownValue)
		{
			boolean primitive = PrimitiveUtil.isPrimitive(valueType);
			// A null object value writes no text; a primitive value is always written.
			if (!primitive)
				f.println("if (obj.getValue() != null)");
			f.println((primitive ? "" : "    ") + "os.writeContent(" + conv.toText(valueType, "obj.getValue()") + ");");
		}
		writeModelWrite(ast.getModel(), f);
		close(f);
		f.println();

		open(f, "public void _read(" + IS + " is, " + JLO + " value) throws " + IOE);
		if (derived)
			f.println("super._read(is, value);");
		f.println(bean + " obj = (" + bean + ") value;");
		if (ownValue)
		{
			conv.text = true;
			f.println(JLS + " s = _readText(is);");
			// A String value is set even from empty text, while other types skip whitespace-only
			// text instead of parsing it, so the value stays unset.
			boolean string = JLS.equals(valueType);
			if (!string)
				f.println("if (s.trim().length() > 0)");
			f.println((string ? "" : "    ") + "obj.setValue(" + conv.fromText(valueType, "s") + ");");
		}
		writeModelRead(ast.getModel(), f);
		close(f);
	}

	/**
	 * True when the type or one of its bases declares attributes.
	 */
	private static boolean hasAttributes(ASTClass ast)
	{
		// Walks the base chain for as long as the type is an ASTSimpleContent; the first type of
		// another kind ends the search with false.
		for (; ast instanceof ASTSimpleContent; ast = ast.getBaseClass())
		{
			if (((ASTSimpleContent) ast).getAttributes().size() > 0)
				return true;
		}
		return false;
	}

	/**
	 * Writes the model's children in order: elements through os.writeObject (one element per
	 * array item; a null optional element is left out, other nulls go as nil), nested models
	 * inline through their own marshalers.
	 */
	void writeModelWrite(ASTModel model, Formatter f)
	{
		ArrayList children = model.getChildren();
		for (int i = 0; i < children.size(); ++i)
		{
			ASTField field = (ASTField) children.get(i);
			String get = "obj." + BeanWriter.getter(BeanWriter.getFieldName(field)) + "()";
			String type = BeanWriter.getFieldType(field);
			// Example: a field type of a.B[] gives item a.B, and each a[i] is written as one
			// element.
			boolean array = type.endsWith("[]");
			String item = array ? type.substring(0, type.length() - 2) : type;

			String write;
			// Nested models have no element of their own, so their content is written inline by a
			// fresh marshaler of the model class.
			if (field.isModel())
				write = "new " + item + "Marshaler()._write(os, " + (array ? "a[i]" : get) + ");";
			else
				write = "os.writeObject(" + box(item, array ? "a[i]" : get) + writeNames((ASTElement) field) + ");";

			if (array)
			{
				open(f, null);
				// The array is read once into a local inside its own block, so several array
				// fields do not clash; a null array writes nothing.
				f.println(type + " a = " + get + ";");
				f.println("if (a != null)");
				f.println("    for (int i = 0; i < a.length; i++)");
				f.println("        " + write);
				close(f);
			}
			else if (PrimitiveUtil.isPrimitive(type))
				f.println(write);
			else if (field.isModel() || (((ASTElement) field).getMinOccurs() == 0 && !((ASTElement) field).isNillable()))
			{
				f.println("if (" + get + " != null)");
				f.println("    " + write);
			}
			else
				f.println(write);
		}
	}

	/**
	 * Reads the model's children while the next element belongs to them, in any order; an element
	 * already read (not repeatable) or a foreign one ends the model and is left for the caller. A
	 * choice ends after one element.
	 */
	void writeModelRead(ASTModel model, Formatter f)
	{
		ArrayList children = model.getChildren();
		// With no children nothing is emitted, not even the q declaration.
		if (children.size() == 0)
			return;

		ArrayList branches = new ArrayList();
		ArrayList wildcards = new ArrayList();
		f.println("com.syrorio.jbroker.web.QName q;");
		for (int i = 0; i < children.size(); ++i)
		{
			ASTField field = (ASTField) children.get(i);
			String name = BeanWriter.getFieldName(field);
			String type = BeanWriter.getFieldType(field);
			boolean array = type.endsWith("[]");
			String item = array ? type.substring(0, type.length() - 2) : type;
			String set = "obj." + BeanWriter.setter(name);

			// A nested model is tested through its static accepts, an element by local name only,
			// since n holds the local part.
			String test = field.isModel() ? item + "Marshaler.accepts(n)" : "n.equals(" + quote(field.getXMLName().getLocalPart()) + ")";
			// A wildcard element, one with no XML type, matches any name.
			if (isWildcard(field))
				test = "true";
			String read;
			if (field.isModel())
				read = "{ " + item + " m = new " + item + "(); new " + item + "Marshaler()._read(is, m); "
					+ (array ? "_list_" + name + ".add(m);" : set + "(m);") + " }";
			else
				read = array ? "_list_" + name + ".add(" + readObject(item, false) + ");" : set + "(" + readObject(item, true) + ");";

			// Arrays gather items in a list and take every occurrence; a single field carries a
			// _seen_ flag, so a second occurrence fails its test and is left to later branches or
			// the caller.
			if (array)
				f.println("java.util.ArrayList _list_" + name + " = new java.util.ArrayList();");
			else
			{
				f.println("boolean _seen_" + name + " = false;");
				test = "!_seen_" + name + " && " + test;
				read = "{ _seen_" + name + " = true; " + read + " }";
			}
			(isWildcard(field) ? wildcards : branches).add("if (" + test + ")\n    " + read);
		}
		// Wildcards go last so named children are tried before a match-anything branch.
		branches.addAll(wildcards);

		// peek does not consume: an element that no branch takes stays in the stream for the
		// enclosing marshaler.
		f.println("while ((q = is.peek()) != null)");
		open(f, null);
		f.println(JLS + " n = q.getLocalPart();");
		for (int i = 0; i < branches.size(); ++i)
		{
			String[] lines = ((String) branches.get(i)).split("\n");
			f.println((i == 0 ? "" : "else ") + lines[0]);
			f.println(lines[1]);
		}
		f.println("else");
		f.println("    break;");
		// In a choice the loop body runs once, so at most one child is read.
		if (model.isChoice())
			f.println("break; // a choice holds one of its elements");
		close(f);

		// After the loop each list becomes the field's array; an empty list leaves the setter
		// uncalled.
		for (int i = 0; i < children.size(); ++i)
		{
			ASTField field = (ASTField) children.get(i);
			String name = BeanWriter.getFieldName(field);
			String type = BeanWriter.getFieldType(field);
			if (!type.endsWith("[]"))
				continue;
			String item = type.substring(0, type.length() - 2);
			String list = "_list_" + name;
			f.println("if (" + list + ".size() > 0)");
			open(f, null);
			// List.toArray cannot fill a primitive array, so items are unboxed one by one; for
			// item int this gives a[i] = ((java.lang.Integer) _list_x.get(i)).intValue().
			if (PrimitiveUtil.isPrimitive(item))
			{
				f.println(type + " a = new " + item + "[" + list + ".size()];");
				f.println("for (int i = 0; i < a.length; i++)");
				f.println("    a[i] = " + unbox(item, list + ".get(i)") + ";");
				f.println("obj." + BeanWriter.setter(name) + "(a);");
			}
			else
				f.println("obj." + BeanWriter.setter(name) + "((" + type + ") " + list + ".toArray(" + newArray(item, list + ".size()") + "));");
			close(f);
		}
	}

	private static boolean isWildcard(ASTField field)
	{
		return !field.isModel() && ((ASTElement) field).getXMLType() == null;
	}

	/**
	 * is.readObject for the element just peeked (q, n), cast (or unboxed) to type.
	 */
	private static String readObject(String type, boolean unbox)
	{
		// For java.lang.Object no class is passed and the value is returned uncast; q and n are
		// locals of the generated read loop.
		String cls = JLO.equals(type) ? "null" : type + ".class";
		String read = "is.readObject(" + cls + ", q.getNamespaceURI(), n)";
		// With unbox false a primitive stays boxed, as array items are added to a list and unboxed
		// later.
		if (PrimitiveUtil.isPrimitive(type))
			return unbox ? unbox(type, read) : read;
		return JLO.equals(type) ? read : "(" + type + ") " + read;
	}

	/**
	 * The element name arguments of writeObject: namespace and local name, and the type's when
	 * known.
	 */
	private static String writeNames(ASTElement e)
	{
		String s = ", " + quote(getNS(e)) + ", " + quote(e.getXMLName().getLocalPart());
		QName type = e.getXMLType();
		// Wildcard elements have no XML type and are written with their name only.
		if (type != null)
			s += ", " + quote(type.getNamespaceURI()) + ", " + quote(type.getLocalPart());
		return s;
	}

	/**
	 * The namespace a field travels in: its own when qualified, none otherwise.
	 */
	static String getNS(ASTField field)
	{
		String ns = field.getXMLName().getNamespaceURI();
		// An unqualified field, or one with no namespace, travels in the empty namespace.
		return field.isQualified() && ns != null ? ns : "";
	}

	static String box(String type, String expr)
	{
		String wrapper = PrimitiveUtil.getPrimitiveWrapper(type);
		// Example: box("int", "x") gives java.lang.Integer.valueOf(x); a type with no wrapper is
		// returned unchanged.
		return wrapper == null ? expr : wrapper + ".valueOf(" + expr + ")";
	}

	static String unbox(String type, String expr)
	{
		// Example: unbox("long", "e") gives ((java.lang.Long) e).longValue(); type must be a
		// primitive.
		return "((" + PrimitiveUtil.getPrimitiveWrapper(type) + ") " + expr + ")." + type + "Value()";
	}

	/**
	 * "new a.B[n]" for a.B, "new int[n][]" for int[].
	 */
	static String newArray(String type, String size)
	{
		// Extra dimensions follow the size: for int[] indexOf('[') is 3, so the result is new
		// int[n][].
		int dims = type.indexOf('[');
		return dims == -1 ? "new " + type + "[" + size + "]"
			: "new " + type.substring(0, dims) + "[" + size + "]" + type.substring(dims);
	}

	static String quote(String s)
	{
		StringBuffer b = new StringBuffer("\"");
		for (int i = 0; i < s.length(); ++i)
		{
			char c = s.charAt(i);
			// Quotes and backslashes are escaped, and characters outside printable ASCII become
			// six-character escapes of four hex digits, so é (0xe9) turns into backslash u00e9.
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c < ' ' || c > '~')
				b.append(String.format("\\u%04x", new Object[] { Integer.valueOf(c) }));
			else
				b.append(c);
		}
		return b.append('"').toString();
	}

	static void open(Formatter f, String line)
	{
		if (line != null)
			f.println(line);
		f.println("{");
		// Every open must be paired with a close, which ends the Formatter block before printing
		// the brace.
		f.startBlock();
	}

	static void close(Formatter f)
	{
		f.endBlock();
		f.println("}");
	}

	/**
	 * Converts values to and from their lexical form in generated code. Types other than String,
	 * the primitives, their wrappers and the big numbers go through the helpers _text and _parse,
	 * which writeHelpers adds to the class when used.
	 */
	static final class Conv
	{
		boolean text;       // _readText used
		boolean attr;       // _attr used
		/**
		 * Set only by toText and fromText when a value falls to _text or _parse; the other two
		 * flags are set by the body writers.
		 */
		private boolean _helpers;   // _text / _parse used

		String toText(String type, String expr)
		{
			if (JLS.equals(type))
				return expr;
			// Example: int, java.lang.Long and java.math.BigDecimal all become
			// java.lang.String.valueOf(expr).
			if (PrimitiveUtil.isPrimitive(type) || PrimitiveUtil.primitiveWrappers.containsValue(type)
				|| type.equals("java.math.BigDecimal") || type.equals("java.math.BigInteger"))
				return "java.lang.String.valueOf(" + expr + ")";
			_helpers = true;
			return "_text(" + expr + ")";
		}

		String fromText(String type, String s)
		{
			String wrapper = PrimitiveUtil.getPrimitiveWrapper(type);
			if (JLS.equals(type))
				return s;
			// Only "true" and "1", after trimming, read as true; any other text gives false.
			if (type.equals("boolean") || type.equals("java.lang.Boolean"))
				return "(\"true\".equals(" + s + ".trim()) || \"1\".equals(" + s + ".trim()))";
			if (type.equals("char") || type.equals("java.lang.Character"))
				return s + ".charAt(0)";
			if (wrapper != null)
				return wrapper + ".parse" + (type.equals("int") ? "Int" : wrapper.substring(10)) + "(" + s + ".trim())";
			// A wrapper class name itself parses through its own valueOf.
			if (PrimitiveUtil.primitiveWrappers.containsValue(type))
				return type + ".valueOf(" + s + ".trim())";
			if (type.equals("java.math.BigDecimal") || type.equals("java.math.BigInteger"))
				return "new " + type + "(" + s + ".trim())";
			_helpers = true;
			// Example: a java.util.Calendar field gives (java.util.Calendar) _parse(s,
			// java.util.Calendar.class).
			return "(" + type + ") _parse(" + s + ", " + type + ".class)";
		}

		void writeHelpers(Formatter f)
		{
			// Each helper is written at most once, and only when the body referred to it.
			if (text)
			{
				f.println();
				open(f, "private static " + JLS + " _readText(" + IS + " is) throws " + IOE);
				f.println("java.lang.StringBuffer b = new java.lang.StringBuffer();");
				f.println(JLS + " s;");
				f.println("while ((s = is.readContent()) != null)");
				f.println("    b.append(s);");
				f.println("return b.toString();");
				close(f);
			}
			if (attr)
			{
				f.println();
				f.println("// An unqualified attribute has no prefix; a parser that reports no URI gives \"\".");
				open(f, "private static " + JLS + " _attr(org.xml.sax.Attributes a, " + JLS + " ns, " + JLS + " local)");
				// _attr matches on the raw qualified name first; otherwise the local name must
				// match and, with an empty ns, the attribute must carry no prefix, else its URI
				// must equal ns. A missing local name is taken from the text after the colon.
				f.println("for (int i = 0, len = a == null ? 0 : a.getLength(); i < len; i++)");
				open(f, null);
				f.println(JLS + " qn = a.getQName(i), ln = a.getLocalName(i), uri = a.getURI(i);");
				f.println("if (ln == null || ln.length() == 0)");
				f.println("    ln = qn.substring(qn.indexOf(':') + 1);");
				f.println("boolean prefixed = qn != null && qn.indexOf(':') != -1;");
				f.println("if (local.equals(qn) || (local.equals(ln) && (ns.length() == 0 ? !prefixed : ns.equals(uri))))");
				f.println("    return a.getValue(i);");
				close(f);
				f.println("return null;");
				close(f);
			}
			if (_helpers)
				writeTextHelpers(f);
		}

		private static void writeTextHelpers(Formatter f)
		{
			String gc = "java.util.GregorianCalendar";
			String df = "javax.xml.datatype.DatatypeFactory.newInstance()";
			f.println();
			open(f, "private static " + JLS + " _text(" + JLO + " v)");
			f.println("try");
			open(f, null);
			// Dates are turned into a GregorianCalendar so both print in XML Schema lexical form
			// through DatatypeFactory.
			f.println("if (v instanceof java.util.Date)");
			open(f, null);
			f.println(gc + " c = new " + gc + "();");
			f.println("c.setTime((java.util.Date) v);");
			f.println("v = c;");
			close(f);
			f.println("if (v instanceof " + gc + ")");
			f.println("    return " + df + ".newXMLGregorianCalendar((" + gc + ") v).toXMLFormat();");
			close(f);
			f.println("catch (javax.xml.datatype.DatatypeConfigurationException e)");
			open(f, null);
			f.println("throw new java.lang.IllegalStateException(e.toString());");
			close(f);
			f.println("if (v instanceof byte[])");
			// byte arrays print as base64; anything else uses String.valueOf.
			f.println("    return java.util.Base64.getEncoder().encodeToString((byte[]) v);");
			f.println("return java.lang.String.valueOf(v);");
			close(f);
			f.println();
			f.println("// Dates, base64 bytes and QNames, else a static fromString(String) or a String constructor.");
			open(f, "private static " + JLO + " _parse(" + JLS + " s, java.lang.Class c)");
			f.println("try");
			open(f, null);
			f.println("if (java.util.Calendar.class.isAssignableFrom(c) || c == java.util.Date.class)");
			open(f, null);
			f.println(gc + " g = " + df + ".newXMLGregorianCalendar(s.trim()).toGregorianCalendar();");
			f.println("return c == java.util.Date.class ? (" + JLO + ") g.getTime() : g;");
			close(f);
			// The MIME decoder ignores line breaks in the base64 text.
			f.println("if (c == byte[].class)");
			f.println("    return java.util.Base64.getMimeDecoder().decode(s);");
			f.println("if (c == javax.xml.namespace.QName.class)");
			f.println("    return javax.xml.namespace.QName.valueOf(s.trim());");
			f.println("try");
			open(f, null);
			// A static fromString is tried first, and the String constructor runs only when it is
			// absent; any failure becomes an IllegalArgumentException naming the class and the
			// text.
			f.println("return c.getMethod(\"fromString\", new java.lang.Class[] { " + JLS + ".class }).invoke(null, new " + JLO + "[] { s });");
			close(f);
			f.println("catch (java.lang.NoSuchMethodException e)");
			open(f, null);
			f.println("return c.getConstructor(new java.lang.Class[] { " + JLS + ".class }).newInstance(new " + JLO + "[] { s });");
			close(f);
			close(f);
			f.println("catch (java.lang.Exception e)");
			open(f, null);
			f.println("throw new java.lang.IllegalArgumentException(\"cannot read \" + c.getName() + \" from \\\"\" + s + \"\\\": \" + e);");
			close(f);
			close(f);
		}
	}
}
