package com.syrorio.jbroker.tools.xsd2java.ast;

import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * A Java class to generate for a schema type, or (when basic) an existing Java type that a
 * generated one derives from.
 */
public class ASTClass extends ASTObject
{
	private String _name;
	private String _package;
	private QName _xmlType;
	private ASTClass _baseClass;
	private boolean _array;
	private String _arrayType;
	private boolean _exception;
	private boolean _basic;
	private String _finalDerivation;
	/**
	 * Beans and marshallers are generated and values validated unless a caller turns them off.
	 */
	private boolean _generateBean = true;
	private boolean _generateMarshaller = true;
	private boolean _validationRequired = true;
	private boolean _extended;

	public ASTClass()
	{
	}

	/**
	 * An existing Java class, e.g. the value type of a built-in wrapper.
	 */
	public ASTClass(Class clazz)
	{
		// Class.getName gives the binary name, e.g. "a.B$C" for a nested class or "[I" for int[];
		// the package stays null, so fullName() returns it unchanged.
		_name = clazz.getName();
		_basic = true;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	public String getPackage()
	{
		return _package;
	}

	public void setPackage(String pkg)
	{
		_package = pkg;
	}

	public String fullName()
	{
		// An empty package is treated like none, so no leading dot is written.
		if (_package == null || _package.length() == 0)
			return _name;
		return _package + "." + _name;
	}

	public QName getTypeQName()
	{
		return _xmlType;
	}

	public void setTypeQName(QName qname)
	{
		_xmlType = qname;
	}

	/**
	 * Same field as getTypeQName(): both pairs of accessors read and write one value.
	 */
	public QName getXMLType()
	{
		return _xmlType;
	}

	public void setXMLType(QName qname)
	{
		_xmlType = qname;
	}

	public ASTClass getBaseClass()
	{
		return _baseClass;
	}

	public void setBaseClass(ASTClass base)
	{
		_baseClass = base;
		// The flag is only ever set, never cleared, even if this class later gets another base.
		if (base != null)
			base._extended = true;
	}

	/**
	 * True when some type was derived from this one: its class cannot be final.
	 */
	public boolean isExtended()
	{
		return _extended;
	}

	public boolean isSimple()
	{
		return false;
	}

	public boolean isComplex()
	{
		return false;
	}

	public boolean isSimpleContent()
	{
		return false;
	}

	public boolean isEnum()
	{
		return false;
	}

	public boolean isModel()
	{
		return false;
	}

	public boolean isArray()
	{
		return _array;
	}

	public void setArray(boolean array)
	{
		_array = array;
	}

	public String getArrayType()
	{
		return _arrayType;
	}

	public void setArrayType(String arrayType)
	{
		_arrayType = arrayType;
	}

	public boolean isException()
	{
		return _exception;
	}

	public void setException(boolean exception)
	{
		_exception = exception;
	}

	/**
	 * The name of the exception version of the bean: the class name without the "_Type" suffix
	 * it got when it was marked as a fault type.
	 */
	public String getExceptionName()
	{
		if (_name != null && _name.endsWith("_Type"))
			return _name.substring(0, _name.length() - 5);
		return _name;
	}

	/**
	 * True for a built-in type that maps to an existing Java class; no class is generated for it.
	 */
	public boolean isBasic()
	{
		return _basic;
	}

	public void setBasic(boolean basic)
	{
		_basic = basic;
	}

	public String getFinalDerivation()
	{
		return _finalDerivation;
	}

	public void setFinalDerivation(String finalDerivation)
	{
		_finalDerivation = finalDerivation;
	}

	public boolean generateBean()
	{
		return _generateBean;
	}

	public void setGenerateBean(boolean generate)
	{
		_generateBean = generate;
	}

	public boolean generateMarshaller()
	{
		return _generateMarshaller;
	}

	public void setGenerateMarshaller(boolean generate)
	{
		_generateMarshaller = generate;
	}

	public boolean isValidationRequired()
	{
		return _validationRequired;
	}

	public void setValidationRequired(boolean required)
	{
		_validationRequired = required;
	}

	public void eraseFailedTypes(Set failedTypes)
	{
	}

	/**
	 * Rewrites the Java type names this class refers to through old -> new full names.
	 */
	public void replaceTypes(Map map)
	{
	}

	/**
	 * "a.B[][]" with a.B -> a.B_Type gives "a.B_Type[][]"; names not in the map are kept.
	 */
	protected static String replaceType(String type, Map map)
	{
		// Null stays null, so an unset list item type passes through replaceTypes.
		if (type == null)
			return null;
		// Only the part before the first '[' is looked up, so the array dimensions carry over to
		// the replacement.
		int i = type.indexOf('[');
		String base = i == -1 ? type : type.substring(0, i);
		String repl = (String) map.get(base);
		return repl == null ? type : repl + type.substring(base.length());
	}
}
