package com.syrorio.jbroker.tools.xsd2java;

import com.syrorio.jbroker.tools.xsd2java.ast.ASTAttribute;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTClass;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTComplexType;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTConstraint;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTElement;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTEnumeration;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTField;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTFractionDigits;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTLength;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTMaxExclusive;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTMaxInclusive;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTMaxLength;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTMinExclusive;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTMinInclusive;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTMinLength;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTModel;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTObject;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTPattern;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTSimpleContent;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTSimpleType;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTTotalDigits;
import com.syrorio.jbroker.tools.xsd2java.ast.ASTWhiteSpace;
import com.syrorio.jbroker.util.Formatter;
import com.syrorio.jbroker.util.JavaUtil;
import com.syrorio.jbroker.util.Namespace;
import com.syrorio.jbroker.util.PrimitiveUtil;
import com.syrorio.jbroker.util.XMLUtil;
import com.syrorio.jbroker.web.core.mapping.TypeMappingBase;
import com.syrorio.jbroker.web.encoding.DefaultTypeMappingRegistry;
import com.syrorio.jbroker.web.encoding.TypeMap;
import com.syrorio.jbroker.web.soap.PrimitiveTypeMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CodeGenerator
{
	private boolean _nowarn;   //Supress warning messages
	private boolean _nomarsh;
	private boolean _validationRequired;
	private boolean _nocompile; //Supress compilation
	private boolean _keep;
	private boolean _verbose;
	private boolean _final;

	private static final boolean _debug = false;

	private TreeMap _ns2pack = new TreeMap();
	private final TreeSet _incDirs = new TreeSet();
	private static final PrimitiveTypeMapper _primMapper = PrimitiveTypeMapper.getSingleton();
	private DefaultTypeMappingRegistry _mapper = new DefaultTypeMappingRegistry();
	private String _destDir = null;
	private final Vector _generatedFiles;    //Keep track of all the files we write
	private final PrintStream _ps;
	private final Vector _classes = new Vector();    //List of all classes
	private final HashMap _complexTypeMap = new HashMap();  //A map of xmlType -> Java Class
	private final HashMap _simpleTypeMap = new HashMap();  //A map of xmlType -> Java Class
	private final HashMap _aliasTypeMap = new HashMap();  //A map of alias xmlType -> Java Class
	private final HashSet _failedTypes = new HashSet();  //A set of type QNames that failed
	private Set _excTypes = new HashSet();  //A set of exception type QNames
	private Set _excElems = new HashSet();  //A set of exception element QNames
	private final HashMap _holderMap = new HashMap();    //Map of <javaType> -> <holderClassName>
	private String _package;   //Java package name
	private String _xsdsource;
	private String _tmsource;
	private String _indent = "";
	private Namespace _defaultNS;
	private Namespace _currentNS;
	private SchemaInfo _schemaInfo;
	private final HashMap _complexTypes = new HashMap();
	private final HashMap _simpleTypes = new HashMap();
	private final HashMap _elements = new HashMap();
	private final HashMap _attributes = new HashMap();
	private final HashMap _groups = new HashMap();
	private final HashMap _attGroups = new HashMap();
	private final HashSet _typeMappings = new HashSet();
	private boolean _JBW_DEBUG;
	private Hashtable _params;
	private HashSet _holderPackages = new HashSet();
	private Set _missing = new HashSet();
	private HashMap _excClasses = new HashMap();

	private static final QName _soapenc11ArrayQName = new QName("http://schemas.xmlsoap.org/soap/encoding/", "Array");
	private static final QName _soapenc11ArrayTypeQName = new QName("http://schemas.xmlsoap.org/soap/encoding/", "arrayType");
	private static final QName _soapenc12ArrayTypeQName = new QName("http://www.w3.org/2002/06/soap-encoding", "arrayType");
	private static final QName _soapenc12ArrayQName = new QName("http://www.w3.org/2002/06/soap-encoding", "Array");
	private static final QName _soapenc12ItemTypeQName = new QName("http://www.w3.org/2002/06/soap-encoding", "itemType");
	private static final QName _soapenc12ArraySizeQName = new QName("http://www.w3.org/2002/06/soap-encoding", "arraySize");
	private static final QName _wsdlArrayTypeQName = new QName("http://schemas.xmlsoap.org/wsdl/", "arrayType");
	private static final QName _jbrokerQName = new QName("http://schemas.silverstream.com/jBroker", "any");
	private static final String WSDL_URI = "http://schemas.xmlsoap.org/wsdl/";
	private static final String COLON = ":";

	private static final String _JLO = "java.lang.Object";
	private static final String _JLS = "java.lang.String";

	private HashSet _schema_loc_uris = new HashSet();
	private HashSet _knownSchemas = new HashSet();
	private HashMap _varNames = new HashMap();
	private HashMap _groupTypeMap = new HashMap();
	private static final QName _ANY = new QName("http://www.w3.org/2001/XMLSchema", "any");

	//It is possible that different XMLType map to the same Java type, 
	//one complex anoymous, the other complex type.  For example,
	//<element name="dog">
	//    <complexType/>
	//</element>
	//<complexType name="dog">
	//</complexType>
	//In this case, the class name would be "dog" and "dog1"
	private HashMap _classNames = new HashMap();

	private static Class[] _nonPrimitiveMappings = new Class[] {
		com.syrorio.jbroker.web.core.mapping.SetMapping.class,
		com.syrorio.jbroker.web.core.mapping.ListMapping.class,
		com.syrorio.jbroker.web.core.mapping.MapMapping.class,
		com.syrorio.jbroker.web.core.mapping.MapEntryMapping.class,
		com.syrorio.jbroker.web.core.mapping.ClassMapping.class,
		com.syrorio.jbroker.web.core.mapping.QNameMapping.class,
		com.syrorio.jbroker.web.core.mapping.BindingMapping.class,
		com.syrorio.jbroker.web.core.mapping.ServiceObjectMapping.class,
		com.syrorio.jbroker.web.soap.mapping.ElementMapping.class
	};

	private static HashMap _constraintMap = new HashMap();
	private static final HashSet _illegal_field_names = new HashSet();
	private static final HashSet _listConstraints = new HashSet();

	public CodeGenerator(Vector generatedFiles, OutputStream out)
	{
		_generatedFiles = generatedFiles;
		_ps = new PrintStream(out);
		_knownSchemas.add("http://www.w3.org/2001/XMLSchema");
	}

	/**
	 * Entry point for a schema file or URL. Type mapping files are imported only when the
	 * "typemapping" parameter is given, and the built-in collection/mapping classes are registered
	 * only in that case too.
	 */
	public void compile(String src, Hashtable params) throws Exception
	{
		_params = params;
		_xsdsource = src;
		_schema_loc_uris.add(_xsdsource);

		String typeMappingFiles[] = (String[]) params.get("typemapping");
		if (typeMappingFiles != null)
		{
			try
			{
				ClassLoader loader = getClass().getClassLoader();
				for (int i = 0; i < typeMappingFiles.length; i++)
					_mapper.importTypeMappingsFromFile(typeMappingFiles[i], loader);
				for (int i = 0; i < _nonPrimitiveMappings.length; ++i)
				{
					TypeMap[] tm = ((TypeMappingBase) _nonPrimitiveMappings[i].newInstance()).getTypeMappings();
					for (int j = 0; j < tm.length; ++j)
						_mapper.put(tm[j]);
				}
			}
			catch (Throwable t)
			{
				warn(Main._messages.get("xsd2java.warning.loading.mappings.fail", t.toString()));
			}
		}

		try
		{
			File f = null;

			// A local path is parsed as a File; anything that does not exist on disk is handed to
			// the parser as a URI string.
			try //Simulate URL.exists()
			{
				f = new File(_xsdsource);
				if (!f.exists())
					f = null;
			}
			catch (Throwable t)
			{
				f = null;
			}

			DocumentBuilder db = getParser();
			Document doc = f != null ? db.parse(f) : db.parse(_xsdsource);
			_schema_loc_uris.add(doc.getDocumentURI());
			// IOException and SAXException are reported on the output stream and not rethrown;
			// RuntimeExceptions from error() still propagate.
			compile(doc.getDocumentElement(), new Namespace(), _xsdsource, _mapper, _holderPackages, _missing, params, _excTypes, _excElems);
		}
		catch (IOException ioe)
		{
			String msg = ioe.getMessage();
			msg = msg == null ? ioe.toString() : msg;
			_ps.println("error processing " + _xsdsource + ": " + msg);
			if (System.getProperty("JBWDebug") != null)
				ioe.printStackTrace();
		}
		catch (SAXException se)
		{
			String msg = se.getMessage();
			msg = msg == null ? se.toString() : msg;
			_ps.println("error processing " + _xsdsource + ": " + msg);
			if (System.getProperty("JBWDebug") != null)
				se.printStackTrace();
		}
	}

	/**
	 * Compiles an already parsed schema (or wsdl types) element and returns namespace URI ->
	 * (local name -> Java type), plus the holder map under key "type2holder". The caller's mapper,
	 * holder package set and exception sets are used and updated in place.
	 */
	public TreeMap compile(Element root, Namespace defaultNS, String src,
						DefaultTypeMappingRegistry mapper, HashSet holderPackages,
						Set missing, Hashtable params, Set excTypes, Set excElems)
	{
		_mapper = mapper;
		_xsdsource = src;
		_schema_loc_uris.add(_xsdsource);

		_params = params;
		_holderPackages = holderPackages;
		_missing = missing;
		_excTypes = excTypes;
		_excElems = excElems;

		parseParams(params);

		_defaultNS = Namespace.getNamespace(defaultNS, root);
		parseDocument(root);

		//"nogenerate" suppresses writing and compiling the files for this schema
		boolean nogenerate = params.get("nogenerate") != null;

		if (!nogenerate)
		{
			try
			{
				outputJavaFiles(_classes, _package, params);
				compileJava();
				writeTypeMappings();
			}
			catch (java.io.IOException ioe)
			{
				if (_JBW_DEBUG)
					ioe.printStackTrace();
				error(ioe.getMessage());
			}
		}

		// Alias entries go in first and complex types last, so for the same QName a complex type
		// mapping overwrites a simple or alias one.
		TreeMap result = new java.util.TreeMap();
		populate(result, _aliasTypeMap);
		populate(result, _simpleTypeMap);
		populate(result, _complexTypeMap);
		result.put("type2holder", _holderMap);

		return result;
	}

	/**
	 * The type maps also hold full class name -> AST entries under String keys; only QName keys
	 * are copied here.
	 */
	private void populate(TreeMap map, HashMap ns2type)
	{
		Iterator itor = ns2type.entrySet().iterator();
		while (itor.hasNext())
		{
			Map.Entry entry = (Map.Entry) itor.next();
			if (entry.getKey() instanceof String)
				continue;

			QName qn = (QName) entry.getKey();
			TreeMap type2java = (TreeMap) map.get(qn.getNamespaceURI());
			if (type2java == null)
			{
				type2java = new TreeMap();
				map.put(qn.getNamespaceURI(), type2java);
			}
			type2java.put(qn.getLocalPart(), entry.getValue());
		}
	}

	/**
	 * Presence of a key turns an option on; "novalidate" is inverted into _validationRequired.
	 */
	private void parseParams(Hashtable params)
	{
		_nowarn = params.get("nowarn") != null;
		_verbose = params.get("verbose") != null;
		_nomarsh = params.get("nomarsh") != null;
		_validationRequired = params.get("novalidate") == null;
		_nocompile = params.get("nocompile") != null;
		_keep = params.get("keep") != null;
		_final = params.get("final") != null;
		_JBW_DEBUG = System.getProperty("JBWDebug") != null;

		Object ob = params.get("package");
		if (ob instanceof String)
			_package = (String) ob;
		else
			if (ob instanceof String[])
				_package = ((String[]) ob)[0];

		// A blank package name counts as none, so namespace-derived packages are used.
		if (_package != null && _package.trim().length() == 0)
			_package = null;

		// nspkg holds namespace/package pairs in turn; an odd length makes the last read go past
		// the end of the array.
		String[] nspkg = (String[]) params.get("nspkg");
		if (nspkg != null)
		{
			for (int i = 0; i < nspkg.length; i += 2)
				_ns2pack.put(nspkg[i], nspkg[i + 1]);
		}

		ob = params.get("destDir");
		if (ob instanceof File)
			_destDir = ob.toString();
		else
			if (ob instanceof String)
				_destDir = (String) ob;
			else
				if (ob instanceof File[])
					_destDir = ((File[]) ob)[0].toString();
				else
					if (ob instanceof String[])
						_destDir = ((String[]) ob)[0];

		// destDir must be given in one of the four forms above; otherwise _destDir is null here.
		// The trailing separator is added so file names can be appended directly.
		if (!_destDir.endsWith(File.separator))
			_destDir += File.separator;
	}

	/*
	 * Handles the following cases:
	 * <schema>
	 * <types>
	 * <types>
	 *     <schema1/>
	 *     <schema2/>
	 *     ...
	 * </types>
	 *	<schema1/> ; for round trip support this schema can't have any importeds or includes
	 *	<schema2/> ; imported schemas are not g/marshaled since their definitions are alrady in wsdl:types
	 *	
	 * We assume that if more than one <schema> element is present, they will be wrapped in <types>
	 */

	public void parseDocument(Element root)
	{
		Element schemaRoot = root;
		String rootName = root.getTagName();
		if (!rootName.endsWith("schema"))
		{
			if (!rootName.endsWith("types"))
				error(Main._messages.get("xsd2java.error.schema.not.valid", rootName));
			else
			{
				NodeList schemas = getChildren(root, "schema");
				info("compiling " + schemas.getLength() + " schemas");
				if (schemas.getLength() == 0)
					error(Main._messages.get("xsd2java.error.schema.not.valid", rootName));
				else
				{
					int len = schemas.getLength();
					//Store the children in the proper types because this is called before parseSchema
					for (int i = 0; i < len; ++i)
						getChildren((Element) schemas.item(i));
					for (int i = 0; i < len; ++i)
						parseSchema((Element) schemas.item(i));
				}
			}
		}
		else
			parseSchema(schemaRoot);
	}

	private boolean isSchemaKnown(String ns)
	{
		return _knownSchemas.contains(ns);
	}

	/*
	 * Need to handle imported schemas.  Imported schemas may themselves
	 * have imports, and includes.
	 */
	private void handleExternalSchemas(Element parent)
	{
		handleImports(getChildren(parent, "import"));
		handleIncludes(getChildren(parent, "include"));
	}

	/**
	 * Imports are loaded only when they carry a schemaLocation, and each location only once; a
	 * location that cannot be read or parsed only warns.
	 */
	private void handleImports(NodeList list)
	{
		for (int i = 0; i < list.getLength(); ++i)
		{
			Element ele = (Element) list.item(i);
			String namespace = ele.getAttribute("namespace");

			if (namespace.length() == 0)
				namespace = null;

			String loc = ele.getAttribute("schemaLocation");
			if (loc.length() == 0)
				loc = null;
			else
				loc = resolveLocation(ele, loc);

			//Imports without a schemaLocation are not loaded
			if (loc == null || _schema_loc_uris.contains(loc))
				continue;

			_schema_loc_uris.add(loc);

			try
			{
				Element uriRoot = getSchema(loc);
				if (uriRoot == null)
					continue;

				// A namespace differing from the declared one only warns; the imported schema is
				// still parsed.
				String temp = getTargetNamespace(uriRoot);
				//Could default to temp, TODO: what's safe?
				if (!temp.equals(namespace))
					warn(Main._messages.get("xsd2java.warning.import.ns.nomatch", loc));

				parseSchema(uriRoot);
			}
			catch (Exception e)
			{
				warn(Main._messages.get("xsd2java.warning.schema.loc.not.found", loc, "import", e.getMessage()));
			}
		}
	}

	/**
	 * Includes are skipped when already loaded by location, or, without a location, when the
	 * namespace is a known schema. An include with only a namespace reaches getSchema with a null
	 * location, and the resulting failure is caught as a warning.
	 */
	private void handleIncludes(NodeList list)
	{
		for (int i = 0; i < list.getLength(); ++i)
		{
			Element ele = (Element) list.item(i);
			String namespace = ele.getAttribute("namespace");
			if (namespace.length() == 0)
				namespace = null;

			String loc = ele.getAttribute("schemaLocation");
			if (loc.length() == 0)
				loc = null;
			else
				loc = resolveLocation(ele, loc);

			if (loc == null && namespace == null)
				continue;

			if (loc != null)
			{
				if (_schema_loc_uris.contains(loc))
					continue;
				_schema_loc_uris.add(loc);
			}
			else
			{
				if (isSchemaKnown(namespace))
					continue;
			}

			try
			{
				Element uriRoot = getSchema(loc);
				if (uriRoot == null)
					continue;

				String temp = getTargetNamespace(uriRoot);
				String myTarget = getTargetNamespace((Element) ele.getParentNode());

				//Shouldn't be different from myTargetNS, but could default to temp
				if (!temp.equals(myTarget))
					warn(Main._messages.get("xsd2java.warning.include.ns.nomatch", loc));

				parseSchema(uriRoot);
			}
			catch (Exception e)
			{
				warn(Main._messages.get("xsd2java.warning.schema.loc.not.found", loc, "include", e.getMessage()));
			}
		}
	}

	/**
	 * A schemaLocation is relative to the schema that names it: "b.xsd" in file:/x/a.xsd is
	 * file:/x/b.xsd. A location that is no URL there is kept as it is.
	 */
	private static String resolveLocation(Element ref, String loc)
	{
		try
		{
			return new URL(new URL(ref.getOwnerDocument().getDocumentURI()), loc).toString();
		}
		catch (MalformedURLException e)
		{
			return loc;
		}
	}

	/**
	 * Loads a schema from a local path if the file exists, otherwise as a URL. The part up to the
	 * last '/' is used as base URI so relative references inside it resolve; "a/b/c.xsd" gives
	 * base "a/b/".
	 */
	private Element getSchema(String schemaLocation) throws Exception
	{
		String baseURI = null;
		//Need the suffix to support local files
		int i = schemaLocation.indexOf("/");
		if (i != -1)
		{
			i = schemaLocation.lastIndexOf("/") + 1;
			baseURI = schemaLocation.substring(0, i);
		}

		URL url;
		File file = new File(schemaLocation);
		if (file.exists())
			url = file.toURL();
		else
			url = new URL(schemaLocation);

		InputStream in = url.openStream();
		return getDOM(in, baseURI);
	}

	/*
	 * Assume that baseURI has the trailing '/'.
	 */
	private Element getDOM(InputStream in, String uri) throws Exception
	{
		Document schemaDoc;
		DocumentBuilder db = getParser();
		if (uri != null)
			schemaDoc = db.parse(in, uri);
		else
			schemaDoc = db.parse(in);
		Element ele = schemaDoc.getDocumentElement();
		String rootName = ele.getTagName();
		if (!rootName.endsWith("schema"))
			ele = null;
		return ele;
	}

	/*
	 * Copies all the elements of 'tag' and makes them children of 'to'
	 */
	private static void importElements(Element from, String tag, Element to)
	{
		Document doc = to.getOwnerDocument();
		NodeList list = getChildren(from, tag);
		for (int i = 0, size = list.getLength(); i < size; ++i)
			to.appendChild(doc.importNode((Element) list.item(i), true));
	}

	/**
	 * Indexes the direct children of a schema by kind, keyed on the schema element; the lookups by
	 * name and the late type resolution search these maps.
	 */
	private void getChildren(Element schema)
	{
		_simpleTypes.put(schema, getChildren(schema, "simpleType"));
		_complexTypes.put(schema, getChildren(schema, "complexType"));
		_elements.put(schema, getChildren(schema, "element"));
		_attributes.put(schema, getChildren(schema, "attribute"));
		_groups.put(schema, getChildren(schema, "group"));
		_attGroups.put(schema, getChildren(schema, "attributeGroup"));
	}

	private void readNamespaces(Element schema)
	{
		_currentNS = Namespace.getNamespace(_defaultNS, schema);
	}

	private String getTargetNamespace(Element schema)
	{
		Namespace ns = Namespace.getNamespace(_defaultNS, schema);
		return ns.getTargetNamespace();
	}

	/**
	 * The schema's own namespace comes from the prefix on its tag, or from the default namespace
	 * when there is no prefix.
	 */
	private void readSchemaInfo(Element schema)
	{
		String qname = schema.getTagName();
		String prefix = getPrefix(qname);
		String ns = null;
		if (prefix == null) //no prefix, use current default namespace
			ns = _currentNS.getNamespaceURI();
		else
			ns = _currentNS.getNamespaceURI(prefix);

		_schemaInfo = new SchemaInfo(schema, ns);
		if (_schemaInfo.getBlockDefault() != null)
			warn(Main._messages.get("xsd2java.warning.block.default.not.supported"));
	}

	/**
	 * Order matters: imports and includes are parsed first so their types exist; simple types come
	 * before elements and complex types so later steps can tell simple from complex.
	 */
	public void parseSchema(Element schema)
	{
		handleExternalSchemas(schema);
		readNamespaces(schema);
		readSchemaInfo(schema);
		getChildren(schema);

		NodeList simpleTypes = (NodeList) _simpleTypes.get(schema);
		NodeList elements = (NodeList) _elements.get(schema);
		NodeList complexTypes = (NodeList) _complexTypes.get(schema);

		int len = simpleTypes.getLength();
		for (int i = 0; i < len; i++)
		{
			parseSimpleType((Element) simpleTypes.item(i));
		}

		len = elements.getLength();
		for (int i = 0; i < len; i++)
		{
			Element ele = (Element) elements.item(i);
			try
			{
				validateGlobalElement(ele);
				ASTField field = parseXSDElement(ele, null, null);
				// A global element listed as an exception element marks its anonymous complex type
				// as an exception.
				if (field != null && _excElems.contains(field.getXMLName()))
				{
					ASTClass ast = (ASTClass) _aliasTypeMap.get(field.getClassName());
					if (ast != null && !ast.isSimple())
						setExceptionInfo(ast);
				}
			}
			catch (CouldNotParseException cnpe)
			{
				if (_verbose)
					cnpe.printStackTrace();
			}
		}

		len = complexTypes.getLength();
		for (int i = 0; i < len; i++)
		{
			ASTClass ast = parseComplexType((Element) complexTypes.item(i));
			if (ast == null)
				continue;
			if (_excTypes.contains(ast.getTypeQName()))
				setExceptionInfo(ast);
		}
	}

	/**
	 * Walks up the base class chain and renames each class by appending "_Type", recording
	 * old-to-new full names in _excClasses so references can be rewritten at output time.
	 */
	private void setExceptionInfo(ASTClass ast)
	{
		while (ast != null)
		{
			ast.setException(true);

			String name = ast.getName();

			//One cycle of complexTypes leading to this exception could have already set
			//the base class name to exception, for eg.
			//<complexType name="e">
			//     <complexType name="e1">
			//          <complexType name="e2"/>
			//     <complexType name="e1"/>
			//<complexType name="e"/>
			//If setExceptionInfo is called on "e2" then "e" and "e1" have already been named
			if (name.lastIndexOf("_Type") != -1)
			{
				ast = ast.getBaseClass();
				continue;
			}

			String exceptionName = new StringBuffer(name).append("_Type").toString();
			String fullName = ast.fullName();

			//Set the new name
			ast.setName(exceptionName);

			String newFullName = ast.fullName();
			_excClasses.put(fullName, newFullName);

			ast = ast.getBaseClass();
		}
	}

	/**
	 * Parses a named global simple type once; a second call returns the AST stored under its full
	 * class name.
	 */
	private ASTClass parseSimpleType(Element simpleType)
	{
		String typeName = simpleType.getAttribute("name");
		if (typeName == null || typeName.trim().length() == 0)
			error(Main._messages.get("xsd2java.error.without.name", "simpleType",
								   "schema with targetNamspace=" + _currentNS.getTargetNamespace()));

		QName qname = getQName(typeName);

		String fullName = (String) _simpleTypeMap.get(qname);
		if (fullName != null)
			return (ASTClass) _simpleTypeMap.get(fullName);

		ASTSimpleType ast = new ASTSimpleType();
		ast.setXMLType(qname);
		setClassInfo(ast);
		return parseSimpleType(simpleType, ast);
	}

	/**
	 * Handles restriction, union and list in that priority; anything else, or a restriction that
	 * fails, is mapped to java.lang.String. The result is registered both QName -> class name and
	 * class name -> AST.
	 */
	private ASTClass parseSimpleType(Element simpleType, ASTSimpleType ast)
	{
		NodeList list = getChildren(simpleType, "restriction");
		if (list.getLength() != 0)
		{
			Element restriction = (Element) list.item(0);
			try
			{
				parseRestriction(restriction, ast);
			}
			catch (CouldNotParseException cnpe)
			{
				warn(Main._messages.get("xsd2java.warning.mapping", ast.getTypeQName().toString(), _JLS));
				ASTSimpleType base = new ASTSimpleType();
				base.setName("String");
				base.setPackage("java.lang");
				base.setBasic(true);
				ast.setBaseClass(base);
			}
		}
		else
		{
			list = getChildren(simpleType, "union");
			if (list.getLength() != 0)
			{
				Element union = (Element) list.item(0);
				ast.setUnionMemberTypes(parseTypes(union.getAttribute("memberTypes")));
			}
			else
			{
				list = getChildren(simpleType, "list");
				if (list.getLength() != 0)
				{
					Element l = (Element) list.item(0);
					String itemType = l.getAttribute("itemType");
					String javaType = null;
					if (itemType == null || itemType.trim().length() == 0)
					{
						//no itemType attribute exists, so there should be an anonymous simpleType child
						String anonName = new StringBuffer(ast.getName()).append("ItemType").toString();
						ASTClass itemClass = parseAnonymousType(l, ast, getQName(anonName));
						if (itemClass == null)
						{
							warn(Main._messages.get("xsd2java.warning.invalid.list.item.type", itemType, ast.getTypeQName().toString()));
							javaType = _JLS;
						}
						else
						{
							javaType = itemClass.fullName();
							_classes.add(itemClass);
						}
					}
					else
						javaType = parseType(itemType);

					ast.setListItemType(javaType);
				}
				else
				{
					warn(Main._messages.get("xsd2java.warning.mapping", ast.getTypeQName().toString(), _JLS));
					ASTSimpleType base = new ASTSimpleType();
					base.setName("String");
					base.setPackage("java.lang");
					base.setBasic(true);
					ast.setBaseClass(base);
				}
			}
		}

		String fullName = ast.fullName();
		QName qname = ast.getTypeQName();
		_simpleTypeMap.put(qname, fullName);
		_simpleTypeMap.put(fullName, ast);

		if (!_classes.contains(ast))
			_classes.add(ast);

		info(Main._messages.get("xsd2java.verbose.type.mapping", qname, fullName));
		return ast;
	}

	/**
	 * soapenc:Array bases go to the array handling; otherwise the base is resolved and set first,
	 * so constraint checks can consult it.
	 */
	private void parseRestriction(Element restriction, ASTClass ast) throws CouldNotParseException
	{
		String base = restriction.getAttribute("base");
		//If deriving from soap enc array, this could be
 		//simpleType or complexType.  just handle it here.
		if (isSOAPENCArray(base))
		{
			parseSOAPENCArray(restriction, ast);
			return;
		}

		parseType(base);
		extend(base, ast, "restriction");

		if (!restriction.hasChildNodes())
			return;

		//ast could be a simple type if it's derived from a simple type, unless it's derived 
		//from <xsd:string>foo</xsd:string>, in which case it's a ASTComplexType
		if (ast.isSimple() || ast.isSimpleContent())
			parseConstraints(restriction, (ASTSimpleType) ast);
		else
			parseComplexType(restriction, (ASTComplexType) ast);
	}

	/**
	 * Names enum fields after their values; values that are not valid Java names become value1,
	 * value2 and so on, numbered only among the invalid ones.
	 */
	private static void createFieldsForEnum(ASTSimpleType ast)
	{
		ArrayList fields = new ArrayList();
		ArrayList constraints = ast.getConstraints();
		for (int i = 1, j = 0, size = constraints.size(); j < size; ++j)
		{
			ASTConstraint ac = (ASTConstraint) constraints.get(j);
			if (!ac.isEnum())
				continue;

			String name = ac.getValue();
			if (!JavaUtil.isJavaVarName(name))
			{
				name = "value" + i;
				++i;
			}

			ASTField f = new ASTField(name, ast.getSimpleContentType(), new QName("", ac.getValue()));
			fields.add(f);
		}

		if (fields.size() == 0)
			return;

		ast.setEnums(fields);
	}

	/**
	 * Each facet child is handled once per occurrence, so a facet appearing twice is checked
	 * twice; enumerations are then gathered separately.
	 */
	private void parseConstraints(Element restriction, ASTSimpleType ast)
	{
		NodeList children = restriction.getChildNodes();
		for (int j = 0, size = children.getLength(); j < size; ++j)
		{
			Node aNode = children.item(j);
			if (aNode.getNodeType() == Node.TEXT_NODE)
				continue;

			String constraintName = getLocalName(aNode.getNodeName());
			parseConstraint(constraintName, restriction, ast);
		}
		NodeList enums = getChildren(restriction, SimpleTypeUtil._ENUMERATION);
		parseEnumerations(enums, ast);
	}

	/**
	 * A facet is accepted if the base type's facet table allows it; for list bases the list facet
	 * set applies unless the base type name has its own table, which then wins.
	 */
	private void parseConstraint(String constraintName, Element restriction, ASTSimpleType ast)
	{
		QName qname = ast.getBaseClass().getTypeQName();
		String typeName = ast.getBaseClass().getTypeQName().getLocalPart();

		boolean supported = true;
		if (((ASTSimpleType) ast.getBaseClass()).isList())
			supported = _listConstraints.contains(constraintName);
		Set set = (Set) SimpleTypeUtil.simpleTypeConstraints.get(typeName);
		if (set != null)
			supported = set.contains(constraintName);

		if (!supported)
		{
			warn("constraint " + constraintName + " not valid for simple type " + qname + ", ignoring the constraint");
			return;
		}

		NodeList children = getChildren(restriction, constraintName);
		if (SimpleTypeUtil._ENUMERATION.equals(constraintName))
			return;

		if (children.getLength() > 1)
			error(Main._messages.get("xsd2java.error.constraint.more.than.one", constraintName, ast.getTypeQName()));

		if (children.getLength() == 0)
			return;

		Element ele = (Element) children.item(0);
		boolean fixed = false;
		String f = ele.getAttribute("fixed");
		if ("true".equals(f))
			fixed = true;

		ASTConstraint ac = createConstraint(constraintName, ele.getAttribute("value"), fixed);
		int pos = ast.getConstraintPosition(constraintName);
		if (pos == -1)
			ast.addConstraint(ac);
		else
			replaceConstraint(pos, ac, ast);
	}

	private void parseEnumerations(NodeList enums, ASTSimpleType ast)
	{
		int len = enums.getLength();
		ArrayList enumConstraints = new ArrayList(len);
		for (int i = 0; i < len; ++i)
			parseEnumeration((Element) enums.item(i), enumConstraints);

		if (enumConstraints.size() == 0)
			ast.setEnums(null);
		else
			ast.setEnums(enumConstraints);
	}

	/**
	 * Invalid enum values get names numbered by position among all enumerations, e.g. "1.5" as the
	 * third value becomes "value3".
	 */
	private void parseEnumeration(Element enumeration, ArrayList enums)
	{
		//TODO:  ignoring doc
		String value = enumeration.getAttribute("value");

		QName type = new QName("", value);
		String name = value;
		if (!JavaUtil.isJavaVarName(name))
			name = "value" + (enums.size() + 1);
		enums.add(new ASTField(name, null, type));
	}

	/**
	 * Builds the facet AST by reflection from _constraintMap through a (String, boolean)
	 * constructor; an unknown facet name causes an error.
	 */
	private static ASTConstraint createConstraint(String constraintName, String constraintValue, boolean fixed)
	{
		ASTConstraint result = null;
		try
		{
			result = (ASTConstraint) ((Class) _constraintMap.get(constraintName)).
				getConstructor(
				String.class,
				boolean.class).newInstance(constraintValue, new Boolean(fixed));
		}
		catch (Exception e)
		{
			error("Unable to create constraint for " + constraintName);
		}
		return result;
	}

	/**
	 * Overriding a fixed inherited facet is an error.
	 */
	private static void replaceConstraint(int pos, ASTConstraint ac, ASTSimpleType st)
	{
		QName qname = st.getBaseClass().getTypeQName();
		ASTConstraint previous = (ASTConstraint) st.getConstraints().get(pos);

		if (previous.isFixed())
			error(Main._messages.get("xsd2java.error.constraint.fixed", ac.getName(), st.getTypeQName(), qname));

		st.getConstraints().set(pos, ac);
	}

	private boolean isSOAPENCArray(String typeName)
	{
		return isSOAPENCArray(getTypeQName(typeName));
	}

	private boolean isSOAPENCArray(QName qname)
	{
		if (_soapenc11ArrayQName.equals(qname))
			return true;
		if (_soapenc12ArrayQName.equals(qname))
			return true;
		return false;
	}

	private boolean isSOAPENCArrayAttribute(QName qname)
	{
		if (_soapenc11ArrayTypeQName.equals(qname))
			return true;
		if (_soapenc12ArrayTypeQName.equals(qname))
			return true;
		if (_soapenc12ItemTypeQName.equals(qname))
			return true;
		if (_soapenc12ArraySizeQName.equals(qname))
			return true;
		return false;
	}

	/**
	 * Two soapenc array forms are accepted: a sequence holding one element with maxOccurs above
	 * one, giving type[]; or one attribute whose wsdl:arrayType is "type[...]".
	 */
	private void parseSOAPENCArray(Element complexType, ASTClass ast)
	{
		//Should be just one child to list the attribute
		NodeList list = getChildren(complexType, "attribute");
		if (list.getLength() > 1)
			error(Main._messages.get("xsd2java.error.soapenc.array.more.1.attributes", ast.getTypeQName()));

		if (list.getLength() == 0)
		{
			NodeList seqList = getChildren(complexType, "sequence");
			if (seqList.getLength() == 0 || seqList.getLength() > 1)
				error(Main._messages.get("xsd2java.error.soapenc.array.invalid.definition", ast.getTypeQName()));

			//Should be just one child, an element which has maxOccurs which says it's an array
			NodeList eleList = getChildren((Element) seqList.item(0), "element");
			if (eleList.getLength() == 0 || eleList.getLength() > 1)
				error(Main._messages.get("xsd2java.error.soapenc.array.invalid.definition", ast.getTypeQName()));

			Element ele = (Element) eleList.item(0);
			if (!isArray(ele))
				error(Main._messages.get("xsd2java.error.soapenc.array.invalid.definition", ast.getTypeQName()));

			String type = ele.getAttribute("type");
			String javaType = parseType(type);
			if (javaType == null)
			{
				warn(Main._messages.get("xsd2java.warning.complex.type.not.found", type, ast.getTypeQName().toString()));
				javaType = _JLO;
			}
			javaType = new StringBuffer(javaType).append("[]").toString();
			ast.setArray(true);
			ast.setArrayType(javaType);
			return;
		}

		Element attribute = (Element) list.item(0);
		QName ref = getTypeQName(attribute.getAttribute("ref"));
		if (!isSOAPENCArrayAttribute(ref))
			warn(Main._messages.get("xsd2java.warning.soapenc.array.invalid.ref", ast.getTypeQName(), ref));

		Namespace ns = Namespace.getNamespace(_currentNS, attribute);
		String prefix = ns.getPrefix(_wsdlArrayTypeQName.getNamespaceURI());

		StringBuffer qName = new StringBuffer();
		qName.append(prefix).append(COLON).append(_wsdlArrayTypeQName.getLocalPart());
		String wsdlArrayType = attribute.getAttribute(qName.toString());
		if (wsdlArrayType == null)
			error(Main._messages.get("xsd2java.error.soapenc.array.invalid.wsdl.arrayType", ast.getTypeQName()));

		int open = wsdlArrayType.indexOf("[");
		int close = wsdlArrayType.indexOf("]");
		if (open == -1 || close == -1)
			error(Main._messages.get("xsd2java.error.soapenc.array.invalid.wsdl.arrayType", ast.getTypeQName()));

		// Dimensions are one plus the number of commas inside the brackets: "xsd:int[,]" gives
		// int[][]. Only the first bracket pair is examined.
		String type = wsdlArrayType.substring(0, open);
		int numDim = 1;
		for (int i = open; i < close; ++i)
		{
			if (wsdlArrayType.charAt(i) == ',')
				++numDim;
		}

		String javaType = parseType(type);
		if (javaType == null)
			javaType = _JLO;

		for (int i = 0; i < numDim; ++i)
			javaType = new StringBuffer(javaType).append("[]").toString();

		ast.setArray(true);
		ast.setArrayType(javaType);
	}

	private Element getAttributeDefinition(String qname)
	{
		return getElementByName(qname, _attributes);
	}

	private Element getAttributeGroupDefinition(String qname)
	{
		return getElementByName(qname, _attGroups);
	}

	private Element getElementDefinition(String qname)
	{
		return getElementByName(qname, _elements);
	}

	private Element getGroupDefinition(String qname)
	{
		return getElementByName(qname, _groups);
	}

	/**
	 * Finds a global definition by local name, searching only schemas whose target namespace
	 * matches the namespace the QName's prefix resolves to; the first match is returned.
	 */
	private Element getElementByName(String qname, HashMap map)
	{
		//TODO:  We should warn if the tag name with this name has already been declared 
		//should also have already stored the tag for faster looks
		String localName = getLocalName(qname);
		Iterator iter = map.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry e = (Map.Entry) iter.next();
			Element key = (Element) e.getKey();
			String targetNS_key = _currentNS.getNamespaceURI(getPrefix(qname));
			if (!getTargetNamespace(key).equals(targetNS_key))
				continue;

			NodeList children = (NodeList) e.getValue();
			for (int i = 0; i < children.getLength(); ++i)
			{
				Element child = (Element) children.item(i);
				String name = child.getAttribute("name");

				if (name == null || name.trim().length() == 0 || !name.equals(localName))
					continue;

				return child;
			}
		}
		return null;
	}

	/**
	 * Returns {javaTypes, variableNames} in memberTypes order; an unresolvable member leaves a
	 * null type in its slot.
	 */
	private String[][] parseTypes(String memberTypes)
	{
		ArrayList types = new ArrayList();
		ArrayList names = new ArrayList();
		StringTokenizer tokenizer = new StringTokenizer(memberTypes, " ");
		while (tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken();
			types.add(parseType(token));
			names.add(JavaUtil.toVariableName(token));
		}

		String[] nameArray = new String[names.size()];
		names.toArray(nameArray);
		String[] typeArray = new String[types.size()];
		types.toArray(typeArray);
		String[][] result = new String[2][names.size()];
		result[0] = typeArray;
		result[1] = nameArray;
		return result;
	}

	private String parseType(String typeName)
	{
		return parseType(getTypeQName(typeName));
	}

	/**
	 * Lookup order: registered and primitive mappings, then known simple types, complex types,
	 * element aliases, and finally a parse of not-yet-seen global definitions. A soapenc:Array
	 * reference with no definition becomes Object[]. Returns null when nothing matches.
	 */
	private String parseType(QName qname)
	{
		String javaType = null;
		TypeMap tm = getTypeMapping(qname);
		if (tm != null)
		{
			javaType = getClassName(tm.getJavaType());
		}
		else
		{
			//The simpleType could be a renderable data type, like "number" or "string"
			String mappedTo = (String) _simpleTypeMap.get(qname);
			if (mappedTo != null)
			{
				javaType = mappedTo;
			}
			else
			{
				//A complex type wins over an element of the same name
				mappedTo = (String) _complexTypeMap.get(qname);
				if (mappedTo != null)
					javaType = mappedTo;
				else
				{
					//The element could be named.  This definition of the
					//"elementName" in XSD says it's legal to map elements
					//directly to types, and such an element isn't necessarily
					//an exception to the default mapping. For example, one
					//could use the element type "ArrayOfString" and not
					//come up with an exception (TODO: verify with another
					//implementation)
					//Note, the alias could be exactly the same as the local
					//name of another element
					mappedTo = (String) _aliasTypeMap.get(qname);
					if (mappedTo != null)
						javaType = mappedTo;
					else
					{
						//Do a final pass for complexTypes and elements.
						javaType = parseOtherType(qname, true);
						if (javaType == null)
						{
							//Do a final pass for simpleTypes
							javaType = parseOtherType(qname, false);
							if (javaType == null)
							{
								//Check one last time for soap ENC
								if (!isSOAPENCArray(qname))
									javaType = null;
								else
									javaType = _JLO + "[]";
							}
						}
					}
				}
			}
		}
		return javaType;
	}

	/*
	 * Perform another search incase we didn't encounter
	 * the global declaration yet
	 * @param qname qualified type name
	 * @param searchComplex true if search complexTypes & elements
	 *        false if searching simpleTypes
	 * @return java type mapping for value searched
	 */
	private String parseOtherType(QName qname, boolean searchComplex)
	{
		String javaType = null;
		if (searchComplex)
		{
			//Try complexTypes first
			javaType = parseOtherType(qname, searchComplex, _complexTypes);
			if (javaType != null)
				return javaType;
			//Then elements
			javaType = parseOtherType(qname, searchComplex, _elements);
			//If this is null, they may be looking for
			//soapenc:Array, thus we will return null
		}
		else
			javaType = parseOtherType(qname, searchComplex, _simpleTypes);
		return javaType;
	}

	/**
	 * Parses the matching global definition on demand. _currentNS is switched to the defining
	 * schema for name resolution and always restored. Only the first definition with the name is
	 * tried; if it yields no AST the search stops with null.
	 */
	private String parseOtherType(QName qname, boolean complex, HashMap types)
	{
		String javaType = null;
		Iterator iter = types.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry e = (Map.Entry) iter.next();
			Element key = (Element) e.getKey();
			if (getTargetNamespace(key).equals(qname.getNamespaceURI()))
			{
				NodeList children = (NodeList) e.getValue();
				for (int j = 0; j < children.getLength(); ++j)
				{
					Element ele = (Element) children.item(j);
					String tagName = ele.getNodeName();
					String name = ele.getAttribute("name");
					if ((name == null) || (name.trim().length() == 0))
						error(Main._messages.get("xsd2java.error.without.name", tagName,
											   "schema with targetNamspace=" + _currentNS.getTargetNamespace()));

					Namespace savedNS = _currentNS;
					try
					{
						readNamespaces(key);
						QName newName = getQName(name);
						if (qname.equals(newName))
						{
							ASTClass ast = null;
							if (complex)
							{
								if (types == _elements)
								{
									ASTField field = parseXSDElement(ele);
									if (field != null)
									{
										ast = getASTClass(field.getClassName());
									}
								}
								else
									ast = parseComplexType(ele);
							}
							else
								ast = parseSimpleType(ele);

							if (ast != null)
							{
								if (ast.isArray())
								{
									javaType = ast.getArrayType();
									return javaType;
								}
								else if (ast != null)
								{
									javaType = ast.fullName();
									return javaType;
								}
							}
							return null;
						}
					}
					finally
					{
						_currentNS = savedNS;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Gives source-style names for arrays: int[][] gives "int[][]" rather than "[[I".
	 */
	public static String getClassName(Class clazz)
	{
		if (clazz.isArray())
			return new StringBuffer(getClassName(clazz.getComponentType())).append("[]").toString();
		else
			return clazz.getName();
	}

	/**
	 * Any maxOccurs other than an empty value or "1" counts as an array, including "0" and values
	 * that are not numbers.
	 */
	private boolean isArray(Element ele)
	{
		String max = ele.getAttribute("maxOccurs");
		if (max != null && max.trim().length() != 0)
		{
			if (max.equalsIgnoreCase("unbounded"))
				return true;

			if (max.equals("1"))
				return false;

			return true;
		}
		return false;
	}

	private boolean zeroOROneElementArray(Element ele)
	{
		if (!"0".equals(ele.getAttribute("minOccurs")))
			return false;

		if (!"1".equals(ele.getAttribute("maxOccurs")))
			return false;

		return true;
	}

	private boolean zeroOROneElementArray(int minOccurs, int maxOccurs)
	{
		if (minOccurs != 0)
			return false;

		if (maxOccurs != 1)
			return false;

		return true;
	}

	/**
	 * Parses a named global complex type at most once. Types that already have a registered
	 * mapping give null, and no class is generated for them.
	 */
	public ASTComplexType parseComplexType(Element complexType)
	{
		String typeName = complexType.getAttribute("name");
		if (typeName == null || typeName.trim().length() == 0)
			error(Main._messages.get("xsd2java.error.without.name", "complexType",
								   "schema with targetNamspace=" + _currentNS.getTargetNamespace()));

		QName qname = getQName(typeName);
		String fullName = (String) _complexTypeMap.get(qname);
		if (fullName != null)
			return (ASTComplexType) _complexTypeMap.get(fullName);

		TypeMap map = getTypeMapping(qname);
		if (map != null)
		{
			info(Main._messages.get("xsd2java.verbose.mapping.exists", qname));
			return null;
		}

		ASTComplexType ast = new ASTComplexType();
		ast.setXMLType(qname);
		setClassInfo(ast);
		fullName = ast.fullName();
		// Registered before parsing its body so a self reference resolves to this class instead of
		// recursing.
		_complexTypeMap.put(qname, fullName);
		String mixed = complexType.getAttribute("mixed");
		if ("true".equalsIgnoreCase(mixed))
			ast.setMixed(true);

		setFinal(ast, complexType);
		try
		{
			parseComplexType(complexType, ast);
			//Wait to see if there's a constraint, ie. "maxLength"
			if (ast.getBaseClass() == null)
			{
				if (ast.isMixed())
					if (!ast.containsElement(null))
					{
						ast.setMixed(false);
						ast.setSimpleContent(true);
						//Must be simple type base, map to String
						ASTSimpleType stmType = new ASTSimpleType();
						stmType.setName("String");
						stmType.setPackage("java.lang");
						stmType.setBasic(true);
						ast.setBaseClass(stmType);
					}
			}
			else
			{
				ASTClass base = ast.getBaseClass();
				base.setException(ast.isException());
				// A complex type over a simple base may only add attributes; child elements make
				// it unparseable.
				if (!base.isComplex())
				{
					//E.g. ArrayOfString.std in jBroker Xml-Rpc
					if (ast.containsElement(null))
					{
						String msg = Main._messages.get("xsd2java.warning.invalid.simple.base", ast.getBaseClass().getTypeQName(), ast.getTypeQName());
						warn(msg);
						throw new CouldNotParseException(msg, complexType);
					}

					ast.setMixed(false);
					ast.setSimpleContent(true);
				}
			}

			if (!_classes.contains(ast))
				_classes.add(ast);

			fullName = ast.fullName();
			// For array types the map records the array type, e.g. "Foo[]", not the bean's class
			// name.
			if (ast.isArray())
				fullName = ast.getArrayType();
			info(Main._messages.get("xsd2java.verbose.type.mapping", qname, fullName));
			_complexTypeMap.put(qname, fullName);
			_complexTypeMap.put(fullName, ast);
			return ast;
		}
		catch (CouldNotParseException cnpe)
		{
			warn(Main._messages.get("xsd2java.warning.mapping", qname.toString(), _JLO));
			_complexTypeMap.put(qname, _JLO);
			removeClass(ast, _classes);
			ast.setName("Object");
			ast.setPackage("java.lang");
			ast.setGenerateBean(false);
			ast.setGenerateMarshaller(false);
			return ast;
		}
	}

	/**
	 * Takes a failed complex type out of the output list, together with any model classes
	 * reachable from its model, so no bean or marshaler is written for them.
	 */
	private void removeClass(ASTComplexType ast, Vector classes)
	{
		classes.remove(ast);
		ASTModel cModel = ast.getModel();
		if (cModel == null)
			return;

		removeModel(cModel, classes);
	}

	/**
	 * Recurses through nested models; each model class is both removed from the list and flagged
	 * not to generate, since other paths may still hold a reference to it.
	 */
	private void removeModel(ASTModel model, Vector classes)
	{
		ASTClass cModel = model.getModelClass();
		if (cModel != null)
		{
			cModel.setGenerateBean(false);
			cModel.setGenerateMarshaller(false);
			classes.remove(cModel);
		}

		ArrayList children = model.getChildren();
		for (int i = 0, size = children.size(); i < size; ++i)
		{
			ASTField ast = (ASTField) children.get(i);
			if (ast.isModel())
				removeModel((ASTModel) ast, classes);
		}
	}

	/*
	 A complex type can have both a model ("all", "sequence",
	 "choice"), and complexContent/ simpleContent. Both 
	 complexContent and simpleContent aren't allowed together.
	    
	 When model and *Content are combinded, distinguish between
	 complexContent and simpleContent, create a bean from whichever the
	 CT derives from, match it's setter method with a setter method 
	 already existing in the anonymous class (created from the model 
	 part), then invoke the derived from setter.  

	 Getters are bit trickier.  In the case where you 
	 have complexContent with model, 
	 the getter is anon.getter().  After doing this once, 
	 you can save the value in the anonymous class.
	 
	 In the case you have a simple content with model, 
	 the getter is anon.get(), but the value for base.getValue()
	 method, like base.getValue() is anon.get().getValue().  So
	 you must loop through each delegate.
	 */
	public void parseComplexType(Element complexType, ASTComplexType ast) throws CouldNotParseException
	{
		NodeList list = getChildren(complexType, "simpleContent");
		Element element = null;
		if (list.getLength() != 0)
		{
			//A simpleContent will contain either a simpleType,
			//xsd:string restriction, extension, or an empty
			//(though that could be replaced with complexContent.)
			//Assume only one for the moment.
			ast.setSimpleContent(true);
			element = (Element) list.item(0);
			parseSimpleContent(element, ast);
		}

		//Base on whether it derives from a complex or simple type, return a bean or a string
		list = getChildren(complexType, "complexContent");
		if (list.getLength() != 0)
		{
			element = (Element) list.item(0);
			parseComplexContent(element, ast);
		}

		list = getChildren(complexType, "choice");
		if (list.getLength() != 0)
		{
			ASTModel model = new ASTModel(ASTModel.CHOICE, "", new StringBuffer(ast.fullName()).append("Choice").toString());
			element = (Element) list.item(0);
			parseModel(element, model, ast);

			//Set model within a bean for max-occurs going beyond one
			//TODO: impact of this on the Marshaler
			if (model.isArray())
			{
				ASTModel originalModel = model;
				//This should be substituted into the anonymous type so that
				//the class methods and the marshaler output the delegate class
				ASTComplexType anon = new ASTComplexType(model);
				anon.setName(resolveClassName(anon.getPackage(), anon.getName()));
				model.setModelClass(anon);
				_classes.add(anon);

				//There is no delegate class for choice model
				model = new ASTModel(ASTModel.SEQUENCE, "", new StringBuffer(ast.fullName()).append("Sequence").toString());
				model.addModel(originalModel);
			}
			ast.setModel(model);
		}

		list = getChildren(complexType, "sequence");
		if (list.getLength() != 0)
		{
			ASTModel model = new ASTModel(ASTModel.SEQUENCE, "", new StringBuffer(ast.fullName()).append("Sequence").toString());
			element = (Element) list.item(0);
			parseModel(element, model, ast);

			//Set model within a bean for max-occurs going beyond one
			//TODO: impact of this on the Marshaler
			if (model.isArray())
			{
				ASTModel originalModel = model;
				//This should be substituted into the anonymous type so that
				//the class methods and the marshaler output the delegate class
				ASTComplexType anon = new ASTComplexType(model);
				anon.setName(resolveClassName(anon.getPackage(), anon.getName()));
				model.setModelClass(anon);
				_classes.add(anon);

				//There is no delegate class for sequence model
				model = new ASTModel(ASTModel.SEQUENCE, "", new StringBuffer(ast.fullName()).append("Sequence").toString());
				model.addModel(originalModel);
			}
			ast.setModel(model);
		}

		list = getChildren(complexType, "all");
		if (list.getLength() != 0)
		{
			ASTModel model = new ASTModel(ASTModel.ALL, "", new StringBuffer(ast.fullName()).append("All").toString());
			element = (Element) list.item(0);
			parseModel(element, model, ast);
			ast.setModel(model);
		}

		list = getChildren(complexType, "attribute");
		for (int i = 0, size = list.getLength(); i < size; ++i)
		{
			element = (Element) list.item(i);
			parseAttribute(element, ast);
		}

		list = getChildren(complexType, "anyAttribute");
		if (list.getLength() > 0)
			ast.setHasAnyAttributes(true);

		list = getChildren(complexType, "attributeGroup");
		for (int i = 0, size = list.getLength(); i < size; ++i)
		{
			parseAttributeGroup((Element) list.item(i), ast);
		}
	}

	/**
	 * The group's attributes are added as if declared on the type. The ref test is true whenever
	 * ref is not null, so the definition lookup always runs.
	 */
	private void parseAttributeGroup(Element element, ASTComplexType ast) throws CouldNotParseException
	{
		String ref = element.getAttribute("ref");
		if (ref != null || ref.length() > 0)
			element = getAttributeGroupDefinition(ref);

		if (element == null)
		{
			String msg = Main._messages.get("xsd2java.warning.not.found", "attributeGroup", ref, ast.getTypeQName());
			warn(msg);
			throw new CouldNotParseException(msg, element);
		}

		NodeList list = getChildren(element, "attribute");
		for (int i = 0, size = list.getLength(); i < size; ++i)
		{
			parseAttribute((Element) list.item(i), ast);
		}

		list = getChildren(element, "anyAttribute");
		if (list.getLength() > 0)
			ast.setHasAnyAttributes(true);
	}

	/**
	 * Returns the parsed attribute; it is added to the type only when its name does not clash.
	 * _currentNS may move to the defining schema of a referenced attribute and is always restored.
	 */
	private ASTAttribute parseAttribute(Element ele, ASTSimpleContent ast) throws CouldNotParseException
	{
		String type = null, name = null;
		String javaType = null;
		QName qname = null;
		QName xmlType = null;

		Namespace savedNS = _currentNS;
		try
		{
			name = ele.getAttribute("name");
			if ((name == null) || (name.trim().length() == 0))
			{
				String ref = ele.getAttribute("ref");
				if (ref == null || ref.trim().length() == 0)
					error(Main._messages.get("xsd2java.error.without.name", "attribute", ast.getTypeQName()));
				String prefix = getPrefix(ref);
				String namespace = "";

				// The xml prefix is predeclared in XML, so an undeclared xml: reference is
				// resolved to the xml namespace instead of failing.
				try
				{
					namespace = savedNS.getNamespaceURI(prefix);
				}
				catch (RuntimeException re)
				{
					//The xml prefix may be used without being declared
					if (!prefix.equals("xml"))
						throw re;
					namespace = "http://www.w3.org/2001/namespace";
				}
				String local = getLocalName(ref);
				String specialName = new StringBuffer(namespace).append(COLON).append(local).toString();

				//name reference is like <attribute ref="foo:bar"/> and it's not in the targetNamespace
				if (SchemaUtil.isSpecial(specialName))
				{
					String varNameSuffix = (String) SchemaUtil.getSpecialAttrNames().get(specialName);

					qname = new QName(null, ref); //use a qname because this special type is not defined in types

					ASTAttribute attr = new ASTAttribute(JavaUtil.toVariableName(varNameSuffix), _JLS, qname);
					ast.getAttributes().add(attr);
					return attr;
				}

				qname = getQName(ref);
				ele = getAttributeDefinition(ref);
				if (ele == null)
				{
					String msg = Main._messages.get("xsd2java.warning.ref.attr.not.found", ref, ast.getTypeQName());
					warn(msg);
					throw new CouldNotParseException(msg, ele);
				}

				Element schema = (Element) ele.getParentNode();
				readNamespaces(schema);
				validateGlobalAttribute(ele);
			}
			else
				qname = getQName(name);

			type = ele.getAttribute("type");
			if (type == null || type.length() == 0)
			{
				ASTClass anonType = parseAnonymousType(ele, ast);
				if (anonType != null)
				{
					xmlType = anonType.getTypeQName();
					javaType = anonType.fullName();
				}
			}
			else
			{
				String ns = savedNS.getNamespaceURI(getPrefix(type));
				String local = getLocalName(type);
				String specialName = new StringBuffer(ns).append(COLON).append(local).toString();

				//xml:lang is an example
				if (SchemaUtil.isSpecial(specialName))
				{
					xmlType = new QName(_schemaInfo.getNamespace(), "string");
					javaType = _JLS;
				}
				else
				{
					javaType = parseType(type);
					xmlType = getTypeQName(type);
				}
			}

			// With no resolvable type the attribute maps to String and is returned without being
			// added to the type.
			if (javaType == null)
			{
				warn(Main._messages.get("xsd2java.error.attribute.without.type",
									  xmlType == null ? "" : xmlType.toString(), qname.toString(), ast.getTypeQName().toString()));
				javaType = _JLS;
				return new ASTAttribute(JavaUtil.toVariableName(name), javaType, qname);
			}

			if (!isSimpleType(xmlType))
				error(Main._messages.get("xsd2java.error.att.type.not.simple", name, ast.getTypeQName().toString(), xmlType.toString()));

			String varName = JavaUtil.toVariableName(qname.getLocalPart());
			ASTAttribute attribute = new ASTAttribute(varName, javaType, qname);
			if (resolveAttributeName(attribute, ast))
				ast.getAttributes().add(attribute);

			String use = ele.getAttribute("use");
			if (use == null || use.length() == 0)
				use = "optional";

			attribute.setUse(use);
			boolean isOptional = attribute.isOptional();
			// Optional primitive attributes use the wrapper class so absence can be held as null.
			if (isOptional && PrimitiveUtil.isPrimitive(javaType))
				attribute.setClassName(PrimitiveUtil.getPrimitiveWrapper(javaType));

			setForm(attribute, ele, _schemaInfo.isAttributeQualified());

			if (!_validationRequired)
				return attribute;

			setFixed(attribute, ele);
			setDefault(attribute, ele);

			// Default requires use="optional", and default and fixed may not appear together.
			if (attribute.getDefault() != null)
			{
				if (!isOptional)
					error(Main._messages.get("xsd2java.error.default.no.optional", ast.getTypeQName(), attribute.getXMLName()));
			}

			if (attribute.getDefault() != null && attribute.getFixed() != null)
			{
				error(Main._messages.get("xsd2java.error.default.fixed.together", ast.getTypeQName(), attribute.getXMLName()));
			}

			return attribute;
		}
		finally
		{
			_currentNS = savedNS;
		}
	}

	/**
	 * Returns false on a duplicate XML name so the attribute is not added; Java name clashes with
	 * other attributes, reserved names or elements get a suffix. Base classes are checked
	 * recursively.
	 */
	private boolean resolveAttributeName(ASTField att, ASTSimpleContent ast)
	{
		for (int i = 0, size = ast.getAttributes().size(); i < size; ++i)
		{
			ASTField cand = (ASTField) ast.getAttributes().get(i);
			if (att.getXMLName().equals(cand.getXMLName()))
			{
				warn(Main._messages.get("xsd2java.error.same.name.attribute", ast.getTypeQName().toString(), att.getXMLName().toString()));
				return false;
			}
			else if (att.getName().equals(cand.getName()))
			{
				resolveFieldName(att, "Attribute", ast);
				break;
			}
		}

		if (_illegal_field_names.contains(att.getName()))
			resolveFieldName(att, "Attribute", ast);

		//Make sure attribute does not have the same name as an element
		if (ast.isComplex())
		{
			ASTModel model = ((ASTComplexType) ast).getModel();
			if (getField(model.getChildren(), att.getName()) != -1)
			{
				warn(Main._messages.get("xsd2java.error.same.name.element", ast.getTypeQName().toString(), att.getName()));
				resolveFieldName(att, "Attribute", ast);
			}
		}

		ASTClass baseClass = ast.getBaseClass();
		if (baseClass == null)
			return true;

		if (baseClass.isSimple())
			return true;

		return resolveAttributeName(att, ((ASTSimpleContent) baseClass));
	}

	/**
	 * Renames a clashing field by adding the suffix and a counter held per parent class: first
	 * "xAttribute", then "xAttribute1", "xAttribute2". One counter serves both suffixes.
	 */
	private void resolveFieldName(ASTField ast, String augment, ASTClass parent)
	{
		String varName = ast.getName();
		String newName = new StringBuffer(varName).append(augment).toString();
		String key = new StringBuffer(parent.fullName()).append(".").append("fName").toString();
		Integer index = (Integer) _varNames.get(key);
		if (index != null)
		{
			int att_count = index.intValue();
			++att_count;
			newName = new StringBuffer(newName).append(Integer.toString(att_count)).toString();
			_varNames.put(key, new Integer(att_count));
		}
		else
			_varNames.put(key, new Integer(0));
		ast.setName(newName);
	}

	private void setForm(ASTField ast, Element ele, boolean dflt)
	{
		String form = ele.getAttribute("form");
		setForm(ast, form, dflt);
	}

	private void setForm(ASTField ast, String val, boolean dflt)
	{
		if (val == null || val.length() == 0)     //No value for this element, use default
		{
			ast.setQualified(dflt);
			return;
		}
		ast.setQualified(val.equals("qualified"));
	}

	private static void setDefault(ASTField attribute, Element ele)
	{
		String val = ele.getAttribute("default");
		if (val == null || val.length() == 0)
			val = null;
		attribute.setDefault(val);
	}

	private static void setFixed(ASTField attribute, Element ele)
	{
		String val = ele.getAttribute("fixed");
		if (val == null || val.length() == 0)
			val = null;
		attribute.setFixed(val);
	}

	//TODO: need to split for complexType, element, and schema
	private static void setFinal(ASTClass ast, Element ele)
	{
		String val = ele.getAttribute("final");
		if (val == null || val.length() == 0)
			val = null;
		ast.setFinalDerivation(val);
	}

	private static String getDefault(Element ele)
	{
		String val = ele.getAttribute("default");
		if (val == null || val.length() == 0)
			val = null;
		return val;
	}

	private static String getFixed(Element ele)
	{
		String val = ele.getAttribute("fixed");
		if (val == null || val.length() == 0)
			val = null;
		return val;
	}

	private static int getField(ArrayList fields, String name)
	{
		for (int i = 0, size = fields.size(); i < size; ++i)
		{
			if (((ASTField) fields.get(i)).getName().equals(name))
				return i;
		}
		return -1;
	}

	/**
	 * Arrays are not allowed on "all". Nested anonymous models are named after the parent with a
	 * running number per kind, e.g. FooSequence0, FooSequence1, and each becomes its own class.
	 */
	public void parseModel(Element element, ASTModel model, ASTComplexType cType)
		throws CouldNotParseException
	{
		boolean isModelArray = isArray(element);
		if (model.isAll() && isModelArray)
		{
			String msg = Main._messages.get("xsd2java.warning.elem.array", model.getName(),
										  cType == null ? "" : cType.getXMLType().toString());
			warn(msg);
			throw new CouldNotParseException(msg, element);
		}

		model.setArray(isModelArray);

		int anyCount = 0;
		int allCount = 0;
		int sequenceCount = 0;
		int groupCount = 0;
		int choiceCount = 0;
		NodeList children = element.getChildNodes();
		for (int i = 0, len = children.getLength(); i < len; i++)
		{
			Node node = children.item(i);

			/*Comments are valid nodes, i.e. <xsd:all><!--comment0--></xsd:all>
			The XSD itself seems to be invalid with just these comments (for example,
			both minOccurs and maxOccurs have to exist if one of them exists.)  But
			we definitely need to ignore the comment as is, and continue
			processing any additional model nodes
			*/
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;

			// Tags are compared in lower case by suffix, so "element" is tested before "any" and
			// "all"; the order of these tests matters for prefixed names.
			String tagName = ((Element) node).getTagName().toLowerCase();
			//Element:
			// <element name="d1" type="xsd:date"/>
			if (tagName.endsWith("element"))
				model.addElement(parseXSDElement((Element) node, model, cType));

			//Any
			else if (tagName.endsWith("any"))
				model.addElement(parseAny((Element) node, anyCount++, cType));

			//Sub-sequence
			else if (tagName.endsWith("sequence"))
			{
				ASTModel nestedModel = new ASTModel(ASTModel.SEQUENCE, "" + sequenceCount, model.getClassName() + "Sequence" + sequenceCount);
				//Generate the name prior to parsing in order to
				//derive the name as sequential, ie. Sequence0,
				//Sequence1, etc.
				sequenceCount += 1;

				parseModel((Element) node, nestedModel, cType);
				model.addModel(nestedModel);

				//wraps model as bean whenever it needs to be an array
				ASTComplexType anon = new ASTComplexType(nestedModel);
				_classes.add(anon);
			}

			//All
			else if (tagName.endsWith("all"))
			{
				ASTModel all = new ASTModel(ASTModel.ALL, "" + allCount, model.getClassName() + "All" + allCount);
				allCount += 1;
				parseModel((Element) node, all, cType);
				model.addModel(all);

				ASTComplexType anon = new ASTComplexType(all);
				_classes.add(anon);
			}

			//Choice
			else if (tagName.endsWith("choice"))
			{
				ASTModel nestedModel = new ASTModel(ASTModel.CHOICE, "" + choiceCount, model.getClassName() + "Choice" + choiceCount);
				choiceCount += 1;

				parseModel((Element) node, nestedModel, cType);
				model.addModel(nestedModel);
				ASTComplexType anon = new ASTComplexType(nestedModel);
				_classes.add(anon);
			}

			//Group
			else if (tagName.endsWith("group"))
			{
				String refName = ((Element) node).getAttribute("ref");
				if (refName != null && refName.length() == 0)
					refName = null;

				if (refName == null)
				{
					ASTModel nestedModel = new ASTModel(ASTModel.GROUP, "" + groupCount, model.getClassName() + "Group" + groupCount);
					groupCount += 1;

					parseModel((Element) node, nestedModel, cType);
					model.addModel(nestedModel);
					ASTComplexType anon = new ASTComplexType(nestedModel);
					_classes.add(anon);
				}
				else
				{
					//retrieve the global group, but the namespace prefix (if one exists)
					//could be different when referencing in a complex type
					Element global = getGroupDefinition(refName);
					if (global == null)
					{
						String msg = Main._messages.get("xsd2java.warning.not.found", "group", refName,
													  cType == null ? "schema" : cType.getTypeQName().toString());
						warn(msg);
						throw new CouldNotParseException(msg, global);
					}

					// The array carries the group counter into parseTLGroup and back so numbering
					// continues across referenced groups.
					int[] p = new int[1];
					p[0] = groupCount;
					parseTLGroup(global, model, cType, p);
					groupCount = p[0];
				}
			}
		}
	}

	//Called to parse group at top-level by the parse element code, the parent
	//model encloses this one
	private void parseTLGroup(Element global, ASTModel model, ASTComplexType cType, int[] count) throws CouldNotParseException
	{

		String baseName = global.getAttribute("name");
		QName qname = getQName(baseName);
		String groupName = JavaUtil.toClassName(baseName + "Group");
		String pkg = getPackage(qname.getNamespaceURI());

		if (pkg != null)
			groupName = pkg + "." + groupName;

		ASTModel nestedModel = new ASTModel(ASTModel.GROUP, "" + count[0], groupName);
		//Generate the name prior to parsing
		count[0] += 1;

		model.addModel(nestedModel);

		ASTComplexType anon = (ASTComplexType) _groupTypeMap.get(qname);
		if (anon == null)
		{
			parseModel(global, nestedModel, cType);
			anon = new ASTComplexType(nestedModel);
			_classes.add(anon);
			_groupTypeMap.put(qname, anon);
		}
	}

	/**
	 * Swallows parse failures and returns null.
	 */
	public ASTElement parseXSDElement(Element ele)
	{
		ASTElement ast = null;
		try
		{
			ast = parseXSDElement(ele, null, null);
		}
		catch (CouldNotParseException cnpe)
		{
		}
		return ast;
	}

	/**
	 * For a global element (null cType) the element is registered as an alias and returned as a
	 * root element; for a local one occurrence, nillable, form and default/fixed are applied and
	 * its Java name is made unique. _currentNS is restored afterwards.
	 */
	public ASTElement parseXSDElement(Element ele, ASTModel model, ASTComplexType cType)
		throws CouldNotParseException
	{
		String javaType = null, elementName = null;
		String curName = null;
		QName qname = null;
		QName xmlTypeQName = null;
		String defaultValue = getDefault(ele);
		String fixedValue = getFixed(ele);
		String nillable = ele.getAttribute("nillable");
		String form = ele.getAttribute("form");
		String minOccurs = ele.getAttribute("minOccurs");
		String maxOccurs = ele.getAttribute("maxOccurs");
		boolean isArray = isArray(ele);

		Namespace savedNS = _currentNS;
		try
		{
			String ref = ele.getAttribute("ref");
			if (ref != null && ref.length() == 0)
				ref = null;

			if (ref != null)
			{
				//retrieve the global element, but the namespace prefix (if one exists)
				//could be different when referencing in a complex type
				ele = getElementDefinition(ref);
				if (ele == null)
				{
					String msg = Main._messages.get("xsd2java.warning.not.found", "element", ref,
												  cType == null ? "schema" : cType.getTypeQName().toString());
					warn(msg);
					throw new CouldNotParseException(msg, ele);
				}

				Element schema = (Element) ele.getParentNode();
				readNamespaces(schema);
				validateGlobalElement(ele);
			}

			elementName = ele.getAttribute("name");
			qname = getQName(elementName);
			if (elementName == null || elementName.trim().length() == 0)
			{
				String msg = Main._messages.get("xsd2java.error.without.name", "element",
											  cType == null ? "schema with targetNamspace=" + _currentNS.getTargetNamespace() : cType.getTypeQName().toString());
				warn(msg);
				throw new CouldNotParseException(msg, ele);
			}

			ASTClass ast = null; //To be set if the type defintion is global
			String type = ele.getAttribute("type");
			if (type == null || type.trim().length() == 0)
			{
				// A global element whose QName already has a mapping generates nothing.
				if (cType == null && getTypeMapping(qname) != null)
				{
					info(Main._messages.get("xsd2java.verbose.mapping.exists", qname));
					return null;
				}

				//The element is of anonymous type, or no type
				ASTClass anonType = parseAnonymousType(ele, cType);
				if (anonType == null)
				{
					warn(Main._messages.get("xsd2java.error.element.without.type", elementName,
										  cType == null ? "" : cType.getTypeQName().toString()));
					javaType = _JLO;
					xmlTypeQName = new QName(_currentNS.getNamespaceURI(), "any");
				}
				else
				{
					javaType = anonType.fullName();
					xmlTypeQName = anonType.getTypeQName();
					ast = anonType;
				}
			}
			else
			{
				xmlTypeQName = getTypeQName(type);
				if (cType != null)
				{
					// A local element typed by its own enclosing type maps to that class directly
					// so parsing does not recurse.
					if (xmlTypeQName.equals(cType.getTypeQName()))
						javaType = cType.fullName();
					else
						javaType = parseType(type);
				}
				else
					javaType = parseType(type);

				ast = getASTClass(xmlTypeQName);
			}

			if (javaType == null)
			{
				warn(Main._messages.get("xsd2java.warning.complex.type.not.found", type, qname));
				javaType = _JLO;
			}

			if (isArray)
				javaType = new StringBuffer(javaType).append("[]").toString();

			if (cType == null)
			{
				if (type == null || type.trim().length() == 0)
				{
					_complexTypeMap.put(javaType, ast);
					_aliasTypeMap.put(qname, javaType);
				}

				//top level elements can be outputed regardless if they have inline types
				QName alias = new QName(qname.getNamespaceURI(), qname.getLocalPart() + "_element");
				_aliasTypeMap.put(alias, xmlTypeQName);

				//for client support
				_aliasTypeMap.put(javaType, ast);
				info(Main._messages.get("xsd2java.verbose.type.mapping", qname, javaType));

				return new ASTElement(JavaUtil.toVariableName(elementName), javaType, qname, xmlTypeQName); //output even though it's a root element
			}

			curName = JavaUtil.toVariableName(elementName);

			int min = getMinOccurs(minOccurs, model);
			int max = getMaxOccurs(maxOccurs, model);
			boolean isNillable = "true".equals(nillable);
			//If it's a choice, it's like minOccurs=0
			if (model != null && model.isChoice())
				min = 0;
			// Nillable or optional single primitives use the wrapper class so a missing value can
			// be null.
			if (isNillable || zeroOROneElementArray(min, max))
			{
				String wrapper = PrimitiveUtil.getPrimitiveWrapper(javaType);
				if (wrapper != null)
					javaType = wrapper;
			}
			ASTElement element = new ASTElement(curName, javaType, qname, xmlTypeQName);
			element.setNillable(isNillable);
			element.setMinOccurs(min);
			element.setMaxOccurs(max);

			setForm(element, form, _schemaInfo.isElementQualified());

			boolean simple = isSimpleType(xmlTypeQName);
			boolean enum_bean = false;
			if (simple)
			{
				ASTClass theclass = getASTClass(xmlTypeQName);
				if (theclass != null)
					enum_bean = theclass.isEnum();
			}
			element.setEnum(enum_bean);

			if (_validationRequired)
			{
				if (defaultValue != null)
				{
					if (simple)
					{
						element.setDefault(defaultValue);
					}
					else
						warn(Main._messages.get("xsd2java.warning.default.element.not.simple", elementName, cType.getTypeQName().toString()));
				}

				if (fixedValue != null)
				{
					if (simple)
					{
						element.setFixed(fixedValue);
					}
					else
						warn(Main._messages.get("xsd2java.warning.fixed.element.not.simple", elementName, cType.getTypeQName().toString()));
				}
			}

			//Make sure this element does not have the same name as another element in the current model
			if (getField(model.getChildren(), element.getName()) != -1)
			{
				warn(Main._messages.get("xsd2java.error.same.name.element", cType.getTypeQName().toString(), element.getName()));
				resolveFieldName(element, "Element", cType);
			}

			//Make sure element does not have the same name as an attribute
			if (getField(cType.getAttributes(), element.getName()) != -1)
			{
				warn(Main._messages.get("xsd2java.error.same.name.attribute", cType.getTypeQName().toString(), element.getName()));
				resolveFieldName(element, "Element", cType);
			}

			if (_illegal_field_names.contains(element.getName()))
				resolveFieldName(element, "Element", cType);

			return element;
		}
		finally
		{
			_currentNS = savedNS;
		}
	}

	/* @param min the minOccurs value specified in the XSD file 
	 * @return the default if min
	 * @warning falls back to default on NumberFormatException
	 */
	private int getMinOccurs(String min, ASTModel model)
	{
		int minOccurs = -1;

		if (min == null)
			return ASTModel.getDefMinOccurs(model.getName());
		if (min.length() == 0)
			return ASTModel.getDefMinOccurs(model.getName());
		try
		{
			minOccurs = Integer.parseInt(min);
			if (minOccurs >= 0)
				return minOccurs;
		}
		catch (Exception e)
		{
			//fall through if NumberFormatException
		}
		warn(Main._messages.get("xsd2java.warning.minOccurs.invalid", min));

		return ASTModel.getDefMinOccurs(model.getName());
	}

	/* @param max the maxOccurs value specified in the XSD file 
	 * @return the default if max
	 * @warning falls back to default on NumberFormatException
	 */
	private int getMaxOccurs(String max, ASTModel model)
	{
		int maxOccurs = -1;

		if (max == null)
			return 1;
		if (max.length() == 0)
			return 1;

		//-1 stands for unbounded
		if (max.equalsIgnoreCase("unbounded"))
			return -1;
		try
		{
			maxOccurs = Integer.parseInt(max);
			if (maxOccurs >= 0)
				return maxOccurs;
		}
		catch (Exception e)
		{
			//fall through if NumberFormatException
		}
		warn(Main._messages.get("xsd2java.warning.minOccurs.invalid", max));

		//this should always be 1
		return 1;
	}

	/* Refer to the XSD spec.
	 * Ignore the namespace, form, and id attributes when generating anything from this element
	 *
	 *         <element
	 *           name=NCName
	 *           id=ID
	 *           ref=QName
	 *           type=QName
	 *           minOccurs=nonNegativeInteger : 1
	 *           maxOccurs=(nonNegativeInteger | unbounded)  : 1
	 *           nillable=boolean : false
	 *           substitutionGroup=QName
	 *           abstract=boolean : false
	 *           default=string
	 *           fixed=string
	 *           block=(#all | List of (extension | restriction))
	 *           final=(#all | List of (extension | restriction))
	 *           form=(qualified | unqualified)
	 *           >
	 *         Content: (annotation?, (simpleType | complexType)?, (unique | key | keyref)*)
	 *         </element>
	 *         
	 *        The element element can also be used as a top-level element for scheme compositions, e.g. <schema ...><element ... /></schema>.
	*/
	private void validateGlobalElement(Element ele)
	{
		//TODO: nillable="true|false" type="boolean"
		String name = ele.getAttribute("name");
		String globalStr = name;
		if (name == null || name.length() == 0)
		{
			warn(Main._messages.get("xsd2java.warning.global.element.invalid", "element", "name, missing"));
			return;
		}

		String ref = ele.getAttribute("ref");
		if (ref != null && ref.length() > 0)
			warn(Main._messages.get("xsd2java.warning.global.element.invalid", globalStr, "ref"));

		//TODO: you should set maxOccurs = "1" default here since you know this element is a global element.
		String minOccurs = ele.getAttribute("minOccurs");
		if (minOccurs != null && minOccurs.length() > 0)
			warn(Main._messages.get("xsd2java.warning.global.element.invalid", globalStr, "minOccurs"));

		String maxOccurs = ele.getAttribute("maxOccurs");
		if (maxOccurs != null && maxOccurs.length() > 0)
			warn(Main._messages.get("xsd2java.warning.global.element.invalid", globalStr, "maxOccurs"));
	}

	/* Refer to the XSD spec.
	 * Ignore the namespace, form, and id attributes when generating anything from this element
	 *
	 *       <attribute
	 *       name=NCName
	 *       id=ID
	 *       ref=QName
	 *       type=QName
	 *       use=(prohibited | optional | required) : optinal
	 *       default=string
	 *       fixed=string
	 *       form=(qualified | unqualified)
	 *       >
	 *   Content: (annotation?, simpleType?)
	 *   </attribute>
	 *         
	 *           The attribute element can also be where an attribute is declared as one of a set of attributes for use in a complexType definition.
	 */
	private void validateGlobalAttribute(Element ele)
	{
		String name = ele.getAttribute("name");
		String globalStr = name;
		if (name == null || name.length() == 0)
		{
			warn(Main._messages.get("xsd2java.warning.global.element.invalid", "attribute", "name, missing"));
			return;
		}
		String use = ele.getAttribute("use");
		if (use != null && use.length() > 0)
			warn(Main._messages.get("xsd2java.warning.global.element.invalid", globalStr, "use"));
	}

	/**
	 * Inside a parent the anonymous type is named "<parent>_<name>", e.g. "my" and "appt1" give
	 * "my_appt1".
	 */
	public ASTClass parseAnonymousType(Element ele, ASTClass parent)
	{
		String name = ele.getAttribute("name");
		QName qname = getQName(name);
		if (parent != null)
			name = parent.getTypeQName().getLocalPart() + "_" + qname.getLocalPart();

		qname = new QName(qname.getNamespaceURI(), name);
		return parseAnonymousType(ele, parent, qname);
	}

	//'qname' is the qualified name for the anonymous type.  Within a parent, the
	//name is the parent's local name joined to the element's name with '_', so
	//<element name="appt1"><complexType/></element> inside "my" expands to "my_appt1"
	//and could clash with a global declaration of that name.
	public ASTClass parseAnonymousType(Element ele, ASTClass parent, QName qname)
	{
		ASTComplexType cType = null;
		NodeList list = getChildren(ele, "complexType");
		if (list.getLength() != 0)
		{
			cType = new ASTComplexType();
			try
			{
				cType.setXMLType(qname);
				String pkg = getPackage(qname.getNamespaceURI());
				cType.setPackage(pkg);
				String clsname = JavaUtil.toClassName(qname.getLocalPart());
				cType.setName(resolveClassName(cType.getPackage(), clsname));
				parseComplexType((Element) list.item(0), cType);
				//Wait to see if there's a constraint, ie. "maxLength"
				if (cType.getBaseClass() != null)
				{
					if (cType.getBaseClass().isSimple() || cType.getBaseClass().isSimpleContent())
					{
						//E.g. ArrayOfString.std in jBroker Xml-Rpc
						if (cType.containsElement(null))
						{
							String msg = Main._messages.get("xsd2java.warning.invalid.simple.base", cType.getBaseClass().getTypeQName(), cType.getTypeQName());
							warn(msg);
							throw new CouldNotParseException(msg, ele);
						}
						cType.setMixed(false);
						cType.setSimpleContent(true);
					}
				}
				// The first anonymous type of a QName wins; a repeated QName still gets its own
				// numbered class name, added to the output. The QName is only an alias, so a
				// global complex type of the same name keeps its own class.
				if (_aliasTypeMap.get(qname) == null)
				{
					_aliasTypeMap.put(qname, cType.fullName());
					_complexTypeMap.put(cType.fullName(), cType); //a client could ask for such name
				}
				if (!_classes.contains(cType))
					_classes.add(cType);
				return cType;
			}
			catch (CouldNotParseException cnpe)
			{
				warn(Main._messages.get("xsd2java.warning.mapping", qname.toString(), _JLO));
				_aliasTypeMap.put(qname, _JLO);
				removeClass(cType, _classes);
				cType.setName("Object");
				cType.setPackage("java.lang");
				cType.setGenerateBean(false);
				cType.setGenerateMarshaller(false);
				return cType;
			}
		}

		list = getChildren(ele, "simpleType"); //anonymous simple type
		if (list.getLength() != 0)
		{
			ASTSimpleType sType = new ASTSimpleType();
			sType.setXMLType(qname);
			String pkg = getPackage(qname.getNamespaceURI());
			sType.setPackage(pkg);
			String clsname = JavaUtil.toClassName(qname.getLocalPart());
			sType.setName(resolveClassName(sType.getPackage(), clsname));
			String named = (String) _simpleTypeMap.get(qname);
			parseSimpleType((Element) list.item(0), sType);
			// parseSimpleType maps the QName to this class; a simple type mapped to it before,
			// such as a global one of the same name, keeps it
			if (named != null)
				_simpleTypeMap.put(qname, named);
			return sType;
		}
		return null;
	}

	/**
	 * Wildcard content maps to an Object field named by position, e.g. any0.
	 */
	private ASTElement parseAny(Element ele, int pos, ASTClass ast)
	{
		String curName = new StringBuffer("any").append(pos).toString();
		return new ASTElement(curName, _JLO, _ANY, null);
	}

	/*
		<xsd:element name="thisIsEleInReturn">
			 <xsd:simpleType>
					  <xsd:restriction base="xsd:string">
						   <xsd:maxLength value="128"/>
						   <xsd:minLength value="3"/>
					  </xsd:restriction>
			 </xsd:simpleType>
		</xsd:element>    
	*/
	private void parseSimpleContent(Element element, ASTComplexType ast) throws CouldNotParseException
	{
		NodeList list = getChildren(element, "restriction");
		if (list.getLength() != 0)
		{
			Element restriction = (Element) list.item(0);
			parseRestriction(restriction, ast);
		}
		NodeList ex_list = getChildren(element, "extension");
		if (ex_list.getLength() != 0)
		{
			Element ex = (Element) ex_list.item(0);
			parseExtension(ex, ast);
		}
	}

	/**
	 * A complexContent restriction keeps only its own content: the base is parsed for checks and
	 * then cleared, so no inheritance is generated.
	 */
	private void parseComplexContent(Element element, ASTComplexType ast) throws CouldNotParseException
	{
		NodeList ex_list = getChildren(element, "extension");
		if (ex_list.getLength() == 1)
		{
			Element ex = (Element) ex_list.item(0);
			parseExtension(ex, ast);
		}

		NodeList re_list = getChildren(element, "restriction");
		if (re_list.getLength() == 1)
		{
			Element re = (Element) re_list.item(0);
			parseRestriction(re, ast);
			ast.setBaseClass(null);
		}

	}

	private void parseExtension(Element element, ASTComplexType ast) throws CouldNotParseException
	{
		String base = element.getAttribute("base");
		if (base != null && base.trim().length() > 0)
			extend(base, ast, "extension");
		parseComplexType(element, ast);
	}

	/**
	 * Sets the base class. Built-in XSD types are resolved through the primitive mapper, Object
	 * bases are dropped, and a simple type with no known base falls back to String. Enum bases are
	 * an error.
	 */
	private void extend(String base, ASTClass ast, String derivation)
	{
		QName qname = getTypeQName(base);
		if (parseType(base) == null)
			warn(Main._messages.get("xsd2java.error.derivation.base.missing", qname.toString(), ast.getTypeQName().toString()));

		ASTClass base_ast = getASTClass(qname);

		if (base_ast == null)   //Handle built in types
		{
			//Must come from built in "com.syrorio.jbroker.web.xsd.*" classes or built-in simple type
			TypeMap tm = _primMapper.get(getTypeQName(base));
			if (tm != null)
				base_ast = getBuiltInAST(tm);
		}

		if (base_ast != null && base_ast.fullName().equals(_JLO))
			base_ast = null;

		if (base_ast == null)
		{
			if (!ast.isComplex())
			{
				//No base found for a simple type, map it to String
				base_ast = new ASTSimpleType();
				base_ast.setXMLType(qname);
				base_ast.setName("String");
				base_ast.setPackage("java.lang");
				base_ast.setBasic(true);
			}
		}
		else
		{
			if (base_ast.isEnum())
				error(Main._messages.get("xsd2java.error.base.enum.invalid", base_ast.getTypeQName(), ast.getTypeQName()));
		}

		if (base_ast != null)
			checkForValidDerivation(base_ast, ast, derivation);

		ast.setBaseClass(base_ast);
	}

	/**
	 * Derivation is rejected when the base's final value names this derivation or is #all.
	 */
	private void checkForValidDerivation(ASTClass baseClass, ASTClass parent, String derivation)
	{
		if (derivation.equalsIgnoreCase(baseClass.getFinalDerivation()))
			error(Main._messages.get("xsd2java.error.ct.final", parent.getTypeQName().toString(), baseClass.getTypeQName().toString(), derivation));

		if ("#all".equals(baseClass.getFinalDerivation()))
			error(Main._messages.get("xsd2java.error.ct.final", parent.getTypeQName().toString(), baseClass.getTypeQName().toString(), derivation));
	}

	/**
	 * Builds the AST class for a built-in type mapping.
	 */
	private ASTClass getBuiltInAST(TypeMap tm)
		
	{
		Class clazz = tm.getJavaType();
		ASTClass ast = getBuiltInAST(clazz);
		ast.setTypeQName(tm.getXMLType().getQName());
		if (SimpleTypeUtil.isBasicType(tm.getXMLType().getQName()))
			ast.setBasic(true);
		return ast;
	}

	/**
	 * Wrapper types in the jBroker xsd package get their getValue() return type as base;
	 * primitives and byte[] get none.
	 */
	private ASTClass getBuiltInAST(Class clazz)
		
	{
		ASTClass ast = new ASTSimpleType();
		ast.setName(CodeGenerator.getClassName(clazz));
		if (clazz.isPrimitive())
			return ast;
		if (clazz == byte[].class)
			return ast;
		if (clazz.getPackage().getName().equals("com.syrorio.jbroker.web.xsd"))
		{
			ASTClass base = getValueType(clazz);
			if (base != null)
				ast.setBaseClass(base);
		}
		return ast;
	}

	//Only remove this check if the xsd package always has the getValue()
	private ASTClass getValueType(Class clazz)
	{
		Method m = null;
		Class valueType = null;

		try
		{
			m = clazz.getMethod("getValue");
			valueType = m.getReturnType();
		}
		catch (Throwable t)
		{
			return null;
		}

		return new ASTClass(valueType);
	}

	private ASTClass getASTClass(String xmlType)
	{
		return getASTClass(getTypeQName(xmlType));
	}

	/*
	 * Try and retrieve an ASTClass from the global declarations.
	 * Strategy is as follows:
	 *    Search for full name of simpleType
	 *    Search for full name of complexType
	 *    Search for full name of an element
	 * @param type XML type 
	 * @return The ASTClass or null
	 */
	private ASTClass getASTClass(QName type)
	{
		// Each map holds QName -> class name and class name -> AST, so the lookup goes in two
		// steps; simple types win over complex types, and element aliases come last.
		String fullName = (String) _simpleTypeMap.get(type);
		ASTClass ast = (ASTClass) _simpleTypeMap.get(fullName);
		if (ast != null)
			return ast;

		fullName = (String) _complexTypeMap.get(type);
		ast = (ASTClass) _complexTypeMap.get(fullName);
		if (ast != null)
			return ast;

		//We use Element name as an alias for a type name
		fullName = (String) _aliasTypeMap.get(type);
		ast = (ASTClass) _aliasTypeMap.get(fullName);
		return ast;
	}

	/**
	 * Uses the current namespace to resolve the prefix (if any)
	 */
	private QName getQName(String name)
	{
		String local = getLocalName(name);
		String prefix = getPrefix(name);
		if (prefix != null && prefix.length() == 0)
			prefix = null;

		String ns = null;
		//Without a prefix, default to the target namespace
		if (prefix == null)
			ns = _currentNS.getTargetNamespace();
		else
			ns = _currentNS.getNamespaceURI(prefix);

		return new QName(ns, local);
	}

	/**
	 * An unprefixed type reference takes the default namespace, unlike getQName.
	 */
	private QName getTypeQName(String qname)
	{
		String local = getLocalName(qname);
		String prefix = getPrefix(qname);
		String ns = null;
		if (prefix == null)     //Use the default namespace
			ns = _currentNS.getNamespaceURI();
		else
			ns = _currentNS.getNamespaceURI(prefix);

		return new QName(ns, local);
	}

	/**
	 * Writes bean, marshaler and holder per class; array types get only a holder. Failed types and
	 * exception renames are applied to each AST first.
	 */
	public void outputJavaFiles(Vector classes, String pkgName, Map options) throws IOException
	{
		if (_final)
			info("writing bean classes as final");

		int size = classes.size();
		for (int i = 0; i < size; ++i)
		{
			ASTClass ast = (ASTClass) classes.get(i);
			if (!ast.generateBean())
				continue;

			String pkg = ast.getPackage() == null ? "" : ast.getPackage();
			String destDir = _destDir + pkg.replace('.', File.separatorChar);
			ensureDirExists(destDir);
			if (!destDir.endsWith(File.separator))
				destDir += File.separator;

			if (_failedTypes.size() != 0)
				ast.eraseFailedTypes(_failedTypes);

			//If a class derives from an exception or if it
			//is exception, there are two versions of the
			//bean written. 
			if (_excClasses.size() != 0)
				ast.replaceTypes(_excClasses);

			if (!ast.isArray())
			{
				writeBean(ast, destDir, options);

				if (ast.generateMarshaller())
				{
					writeMarshaler(ast, destDir);
				}
			}

			writeHolder(ast, destDir);
		}
	}

	/**
	 * Primitive types get no holder. Holders go into a "holders" sub-package; holder files are
	 * named after the simple class name, so array types use their own bean name.
	 */
	private void writeHolder(ASTClass ast, String destDir) throws IOException
	{
		String elementType = null;
		String javaType = ast.fullName();
		if (PrimitiveUtil.isPrimitive(javaType))
			return;

		if (ast.isArray())
		{
			javaType = ast.getArrayType();
			// The element type of "a.B[][]" is "a.B", imported unless primitive.
			elementType = javaType.substring(0, javaType.indexOf("["));
		}

		if (!destDir.endsWith(File.separator))
			destDir += File.separator;

		String holderDir = new StringBuffer(destDir).append("holders").append(File.separator).toString();
		ensureDirExists(holderDir);

		String filename = new StringBuffer(holderDir).append(ast.getName()).append("Holder.java").toString();
		FileOutputStream fos = new FileOutputStream(filename);
		OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
		PrintWriter writer = new PrintWriter(osw);

		Formatter formatter = new Formatter("    ", writer);

		formatter.println(new StringBuffer("// Generated from ").append(escape(_xsdsource)).toString());
		formatter.println(new StringBuffer("// On ").append(new java.util.Date().toString()).toString());
		formatter.println();

		String pkg = ast.getPackage();
		String holderPkg = "holders";
		if (pkg != null && pkg.length() != 0)
			holderPkg = new StringBuffer(pkg).append(".holders").toString();

		_holderPackages.add(holderPkg);

		formatter.print("package ");
		formatter.print(holderPkg);
		formatter.println(";");
		formatter.println();

		//Need to import the primitive's type
		if (ast.isArray())
		{
			if (!PrimitiveUtil.isPrimitive(elementType))
				formatter.println(new StringBuffer("import ").append(elementType).append(";").toString());
		}
		else
			formatter.println(new StringBuffer("import ").append(ast.fullName()).append(";").toString());

		formatter.println();

		formatter.print("public final class ");
		formatter.print(ast.getName());
		formatter.println("Holder implements javax.xml.rpc.holders.Holder");
		formatter.println("{");
		formatter.startBlock();

		formatter.print("public ");
		formatter.print(javaType);
		formatter.println(" value;");
		formatter.println();

		//Default constructor
		formatter.print("public ");
		formatter.print(ast.getName());
		formatter.println("Holder() { }");
		formatter.println();

		//Constructor with Arg
		formatter.print("public ");
		formatter.print(ast.getName());
		formatter.print("Holder(");
		formatter.print(javaType);
		formatter.println(" val)");
		formatter.println("{");
		formatter.startBlock();
		formatter.println("value = val;");
		formatter.endBlock();
		formatter.println("}");

		formatter.endBlock();
		formatter.println("}");

		formatter.flush();
		fos.flush();
		fos.close();
		_generatedFiles.addElement(new File(filename));
		info(Main._messages.get("xsd2java.verbose.writing", filename));

		// Records Java type -> holder class, e.g. "a.B" -> "a.holders.BHolder".
		_holderMap.put(javaType, new StringBuffer(holderPkg).append(".").append(ast.getName()).append("Holder").toString());
	}

	/* Exceptions are a tricky case.  It may be that a single schema has more
	 * than one definition for an exception class.
	 * In a schema that defines an element as follows:
	 * <complexType name="someType">
	 *    <!-- Base class=java.lang.Exception -->
	 * 	  <xsd:extension base="soapenc:Struct"/>
	 *    <!-- base class = soapenc:Struct -->
	 *	  no extension
	 * </complexType>
	 * <element name="someElement" type="tns:someType"/>
	 */

	private void writeBean(ASTClass ast, String destDir, Map options) throws IOException
		
	{
		//Write the JavaBean as an exception
		if (ast.isException())
		{
			//If you set the name here, you lose it for future extensions
			//and constraints. Have to write it first then revert, which the
			//marshaler depends on.
			String typeName = ast.getName();
			setExceptionNames(ast);
			_writeBean(ast, destDir, options);

			//Revert the name
			ast.setName(typeName);

			//Now write the non exception version
			ast.setException(false);
			_writeBean(ast, destDir, options);

			//Should point to the normal type
			_complexTypeMap.put(ast.getTypeQName(), ast.fullName());

			//Revert the exception setting
			ast.setException(true);

			return;
		}

		_writeBean(ast, destDir, options);
	}

	private void setExceptionNames(ASTClass ast)
	{
		if (ast == null)
			return;

		ast.setName(ast.getExceptionName());
	}

	private void _writeBean(ASTClass ast, String destDir, Map options) throws IOException
		
	{
		String filename = new StringBuffer(destDir).append(ast.getName()).append(".java").toString();
		FileOutputStream fos = new FileOutputStream(filename);
		OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
		PrintWriter writer = new PrintWriter(osw);

		Formatter formatter = new Formatter("    ", writer);

		formatter.println(new StringBuffer("// Generated from ").append(escape(_xsdsource)).toString());
		formatter.println(new StringBuffer("// On ").append(new java.util.Date().toString()).toString());
		formatter.println();

		BeanWriter.writeBean(ast, options, formatter);

		fos.flush();
		fos.close();
		_generatedFiles.addElement(new File(filename));
		info(Main._messages.get("xsd2java.verbose.writing", filename));
	}

	private void writeMarshaler(ASTClass ast, String destDir) throws IOException
	{
		//Write the marshaler as an exception
		if (ast.isException())
		{
			//If you set the name here, you lose it for future extensions
			//and constraints. Have to write it first then revert.
			String typeName = ast.getName();
			setExceptionNames(ast);
			_writeMarshaler(ast, destDir);

			//Revert the name
			ast.setName(typeName);

			//Now write the non exception version
			ast.setException(false);
			_writeMarshaler(ast, destDir);

			//Revert the exception setting
			ast.setException(true);

			return;
		}

		_writeMarshaler(ast, destDir);
	}

	private void _writeMarshaler(ASTClass ast, String destDir) throws IOException
	{
		if (_nomarsh)
			return;

		String filename = new StringBuffer(destDir).append(ast.getName()).append("Marshaler.java").toString();
		FileOutputStream fos = new FileOutputStream(filename);
		OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
		PrintWriter writer = new PrintWriter(osw);

		Formatter formatter = new Formatter("    ", writer);

		formatter.println(new StringBuffer("// Generated from ").append(escape(_xsdsource)).toString());
		formatter.println(new StringBuffer("// On ").append(new java.util.Date().toString()).toString());
		formatter.println();

		if (ast.isModel())
			new ModelMarshalerWriter(_simpleTypeMap, _complexTypeMap, _params, _ps).writeMarshaler((ASTComplexType) ast, _final, formatter);
		else
			new MarshalerWriter(_simpleTypeMap, _complexTypeMap, _params, _ps).writeMarshaler(ast, _final, formatter);

		fos.flush();
		fos.close();
		_generatedFiles.addElement(new File(filename));
		info(Main._messages.get("xsd2java.verbose.writing", filename));

		// No type mapping entry is recorded for marshalers written while the current schema's
		// target namespace is the jBroker one.
		if (_currentNS.getTargetNamespace().equals(_jbrokerQName.getNamespaceURI()))
			return;

		//Model classes get no type mapping entry
		if (ast.isModel())
			return;

		_typeMappings.add(getTypeMappingEntry(ast));
	}

	private String getTypeMappingEntry(ASTClass ast)
	{
		return getTypeMappingEntry(ast.fullName(), ast.getXMLType());
	}

	/**
	 * One line of the type mappings file: "<class>=<class> <class>Marshaler <class>Marshaler
	 * <nsURI> <local> none". For example a.B with {urn:x}B gives "a.B=a.B a.BMarshaler
	 * a.BMarshaler urn:x B none".
	 */
	private String getTypeMappingEntry(String fullName, QName type)
	{
		StringBuffer line = new StringBuffer(256);
		line.append(fullName);
		line.append("=").append(fullName);
		line.append(" ").append(fullName).append("Marshaler");
		line.append(" ").append(fullName).append("Marshaler");
		line.append(" ").append(type.getNamespaceURI());
		line.append(" ").append(type.getLocalPart());
		line.append(" ").append("none");
		return line.toString();
	}

	/**
	 * Compiles all generated sources unless nocompile is set, then deletes them unless keep is
	 * set. Deletion happens even when compilation is skipped or fails, so without keep no source
	 * files remain.
	 */
	private boolean compileJava()
	{
		boolean compileSucceed = true;
		if (!_nocompile && _generatedFiles.size() > 0)
		{
			if (_verbose)
				_ps.println(Main._messages.get("xsd2java.verbose.compiling"));
			com.syrorio.jbroker.tools.javac.Compiler compiler = new com.syrorio.jbroker.tools.javac.Compiler();

			String destDir = null;
			Object ob = _params.get("d");
			if (ob instanceof File)
				destDir = ob.toString();
			else
				if (ob instanceof String)
					destDir = (String) ob;
				else
					if (ob instanceof File[])
						destDir = ((File[]) ob)[0].toString();
					else
						if (ob instanceof String[])
							destDir = ((String[]) ob)[0];

			if (destDir != null)
				ensureDirExists(destDir);

			//Save old classpath, compiler may play games
			String oldCP = System.getProperty("java.class.path");

			String cp = null;

			ob = _params.get("classpath");
			if (ob != null)
			{
				if (ob instanceof String)
					cp = (String) ob;
				else
					cp = ((String[]) ob)[0];
			}
			else
				cp = oldCP;

			System.setProperty("java.class.path", cp);
			compileSucceed = compiler.compile(_params, _generatedFiles);

			//Restore old classpath.
			System.setProperty("java.class.path", oldCP);
		}

		if (_keep)
			return compileSucceed;

		for (int i = 0; i < _generatedFiles.size(); ++i)
		{
			File file = (File) _generatedFiles.elementAt(i);
			info(Main._messages.get("xsd2java.verbose.deleting", file.getName()));
			file.delete();
		}

		return compileSucceed;
	}

	public String getTMSource()
	{
		return _tmsource;
	}

	private void writeTypeMappings() throws IOException
	{
		if (_typeMappings.size() == 0)
			return;

		int i = _xsdsource.lastIndexOf(File.separatorChar);
		String sourceName = i == -1 ? _xsdsource : _xsdsource.substring(i + 1);

		//Strip any URL path, and any query
		i = sourceName.lastIndexOf('/');
		sourceName = i == -1 ? sourceName : sourceName.substring(i + 1);
		i = sourceName.indexOf('?');
		sourceName = i == -1 ? sourceName : sourceName.substring(0, i);

		_tmsource = new StringBuffer(_destDir).append(sourceName).append(".xmlrpc.type.mappings").toString();
		FileOutputStream fos = new FileOutputStream(_tmsource);
		info(Main._messages.get("xsd2java.verbose.writing", _tmsource));
		PrintWriter writer = new PrintWriter(fos, true);

		String mapping = null;
		Iterator itor = _typeMappings.iterator();
		while (itor.hasNext())
		{
			mapping = (String) itor.next();
			writer.println(mapping);
		}
		writer.flush();
		writer.close();
	}

	private TypeMap getTypeMapping(QName qname)
	{
		TypeMap tm = _primMapper.get(qname);
		if (tm != null)
			return tm;

		return _mapper.get(qname);
	}

	String escape(String fileName)
	{
		return fileName.replace('\\', '/');
	}

	private void ensureDirExists(String dirName)
	{
		File dir = new File(dirName);
		if (dir.exists())
			return;

		if (!dir.mkdirs())
			error(Main._messages.get("xsd2java.error.unable.to.create.directory", dir));
	}

	/**
	 * Errors are unchecked and abort the whole compile.
	 */
	private static void error(String msg)
	{
		throw new RuntimeException(new StringBuffer("error: ").append(msg).toString());
	}

	private void info(String msg)
	{
		if (_verbose)
			_ps.println(msg);
	}

	private void warn(String msg)
	{
		if (_nowarn)
			return;
		_ps.println(new StringBuffer("warn: ").append(msg).toString());
	}

	/**
	 * External entities are turned off where the parser supports it; otherwise the default parser
	 * settings stay.
	 */
	private static DocumentBuilder getParser()
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			//Do not resolve external entities in the parsed schemas
			try
			{
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException unsupported)
			{
				//parser does not support these features
			}
			return dbf.newDocumentBuilder();
		}
		catch (ParserConfigurationException pce)
		{
			throw new RuntimeException("failed to instantiate parser: " + pce);
		}
	}

	public static String getPrefix(Attr a)
	{
		return getPrefix(a.getValue());
	}

	/**
	 * Splits on the last colon; no colon gives a null prefix.
	 */
	public static String getPrefix(String name)
	{
		int colon = name.lastIndexOf(COLON);
		return colon == -1 ? null : name.substring(0, colon);
	}

	public static String getLocalName(Attr a)
	{
		return getLocalName(a.getValue());
	}

	public static String getLocalName(String name)
	{
		int colon = name.lastIndexOf(COLON);
		return colon == -1 ? name : name.substring(colon + 1);
	}

	private boolean isSimpleType(String typeName)
	{
		return isSimpleType(getTypeQName(typeName));
	}

	/**
	 * Counts as simple only when built in or a simple type already parsed; a simple type defined
	 * later is not yet seen.
	 */
	public boolean isSimpleType(QName qname)
	{
		//Check built-in types
		if (_primMapper.get(qname) != null)
			return true;

		if (_simpleTypeMap.get(qname) != null)
			return true;

		return false;
	}

	/**
	 * Matches direct children by tag suffix, so prefixed and unprefixed tags both match; "element"
	 * also matches any tag ending in "element".
	 */
	public static NodeList getChildren(Element parent, String name)
	{
		return getChildren(parent, name, false);
	}

	public static NodeList getChildren(Element parent, String name,
									   boolean deep)
	{
		NodeList children = parent.getChildNodes();
		int len = children.getLength();
		ArrayList list = new ArrayList(len);
		for (int i = 0; i < len; i++)
		{
			if (children.item(i) instanceof Element)
			{
				Element child = (Element) children.item(i);
				if (child.getTagName().endsWith(name))
					list.add(child);
				if (deep)
					list.addAll(((NodeListImpl) getChildren(child, name, deep)).getList());
			}
		}
		return new NodeListImpl(list);
	}

	static final class NodeListImpl implements NodeList
	{
		private final ArrayList _list;

		public ArrayList getList()
		{
			return _list;
		}

		NodeListImpl(ArrayList list)
		{
			_list = list;
		}

		NodeListImpl(Element element)
		{
			_list = new ArrayList(1);
			_list.add(element);
		}

		public Node item(int i)
		{
			return (Node) _list.get(i);
		}

		public int getLength()
		{
			return _list.size();
		}
	}

	/**
	 * Makes class names unique per package by counting repeats of a base name: the first "Dog"
	 * stays "Dog", the second becomes "Dog1", the third "Dog2". Every call counts as a use, so a
	 * name asked for twice yields two different results.
	 */
	private String resolveClassName(String pkg, String name)
	{
		Map map = (Map) _classNames.get(pkg);
		if (map == null)
		{
			map = new HashMap();
			_classNames.put(pkg, map);
		}
		//Count uses per base name so each repeat gets a new suffix
		String baseName = name;
		Integer uses = (Integer) map.get(baseName);
		if (uses == null)
		{
			uses = new Integer(0);
		}
		else
		{
			int i = uses.intValue() + 1;
			uses = new Integer(i);
			name = name + i;
		}
		map.put(baseName, uses);
		return name;
	}

	private void setClassInfo(ASTClass ast)
	{
		QName name = ast.getXMLType();
		//TODO: report error if package not null
		String pkg = getPackage(name.getNamespaceURI());
		ast.setPackage(pkg);
		String className = JavaUtil.toClassName(name.getLocalPart());
		if (!ast.isSimple() && _excTypes.contains(name))
			ast.setException(true);

		ast.setName(resolveClassName(pkg, className));
		ast.setValidationRequired(_validationRequired);
	}

	/**
	 * Package order: explicit namespace mapping, then the package option, then a package derived
	 * from the URI.
	 */
	private String getPackage(String nsuri)
	{
		String pkg = (String) _ns2pack.get(nsuri);
		if (pkg == null)
			pkg = _package;
		if (pkg == null)
			pkg = XMLUtil.getPackageForURI(nsuri);
		return pkg;
	}

	public static ArrayList clone(ArrayList list)
	{
		if (list == null)
			return null;
		try
		{
			int size = list.size();
			ArrayList cloned = new ArrayList(size);
			for (int i = 0; i < size; ++i)
				cloned.add(((ASTObject) list.get(i)).clone());
			return cloned;
		}
		catch (CloneNotSupportedException cnse)
		{
			error("error occured while cloning:" + cnse.getMessage());
		}
		return null;
	}

	static
	{
		_constraintMap.put("maxInclusive", ASTMaxInclusive.class);
		_constraintMap.put("minInclusive", ASTMinInclusive.class);
		_constraintMap.put("maxExclusive", ASTMaxExclusive.class);
		_constraintMap.put("minExclusive", ASTMinExclusive.class);
		_constraintMap.put("totalDigits", ASTTotalDigits.class);
		_constraintMap.put("fractionDigits", ASTFractionDigits.class);
		_constraintMap.put("length", ASTLength.class);
		_constraintMap.put("minLength", ASTMinLength.class);
		_constraintMap.put("maxLength", ASTMaxLength.class);
		_constraintMap.put("pattern", ASTPattern.class);
		_constraintMap.put("whiteSpace", ASTWhiteSpace.class);
		_constraintMap.put("enumeration", ASTEnumeration.class);

		//Names that would clash with names used in the generated code
		_illegal_field_names.add("content");
		_illegal_field_names.add("value");
		_illegal_field_names.add("obj");
		_illegal_field_names.add("object");

		_illegal_field_names.add("qname");
		_illegal_field_names.add("fName");
		_illegal_field_names.add("os");
		_illegal_field_names.add("is");

		_illegal_field_names.add("javaType");

		_illegal_field_names.add("attVal");
		_illegal_field_names.add("attribs");
		_illegal_field_names.add("attrs");
		_illegal_field_names.add("sattrs");
		_illegal_field_names.add("attr");
		// These names are used by the generated code, so schema fields with them are renamed.
		_illegal_field_names.add("attributes");

		//Facets allowed on list types
		_listConstraints.add("length");
		_listConstraints.add("minLength");
		_listConstraints.add("maxLength");
		_listConstraints.add("enumeration");
		_listConstraints.add("pattern");
		_listConstraints.add("whiteSpace");
	}

	/**
	 * Checked failure for one schema construct; callers catch it and fall back to a String or
	 * java.lang.Object mapping instead of aborting. The element may be null when a referenced
	 * definition was not found.
	 */
	static final class CouldNotParseException extends Exception
	{
		private Element _element;

		CouldNotParseException(String msg, Element ele)
		{
			super(msg);
			_element = ele;
		}

		Element getElement()
		{
			return _element;
		}
	}

	private static class SchemaInfo
	{
		// <xsd:schema>
		//   <xsd:import>
		//   <xsd:include>
		//   <xsd:element>
		//   <xsd:attribute>
		//   <xsd:attributeGroup>
		//   <xsd:complexType>
		//   <xsd:simpleType>
		//   <xsd:group>
		//   <xsd:notation>
		//   <xsd:annotation>
		//  
		// targetNamespace           anyURI              optional 
		// version                   token               optional
		// xml:lang                  language            optional
		// blockDefault              #all | list of      optional
		//                           (extension |
		//                            restriction 
		//                            | substitution)
		// attributeFormDefault      qualified |         optional
		//                           unqualified         default=unqualified
		// elementFormDefault        qualified |         optional
		//                           unqualified         default=uqualified
		// finalDefault              #all | list of      optional
		//                          (extension |
		//                           restriction | list | union)
		// id                        ID                  optional  

		private String _namespace;          //The current namespace: supports targetNamespace
		private boolean _attributeQualified;
		private boolean _elementQualified;
		private String _finalDefault;       //Override with complexType:final
		private String _blockDefault;       //Override with complexType:block

		/**
		 * Form defaults are unqualified unless set to "qualified"; empty final/block values become
		 * null.
		 */
		SchemaInfo(Element schema, String ns)
		{
			_namespace = ns;
			String temp = schema.getAttribute("attributeFormDefault");
			_attributeQualified = temp == null || temp.length() == 0 ? false : "qualified".equals(temp);

			temp = schema.getAttribute("elementFormDefault");
			_elementQualified = temp == null || temp.length() == 0 ? false : "qualified".equals(temp);

			_finalDefault = schema.getAttribute("finalDefault");
			_finalDefault = _finalDefault == null || _finalDefault.length() == 0 ? null : _finalDefault;

			_blockDefault = schema.getAttribute("blockDefault");
			_blockDefault = _blockDefault == null || _blockDefault.length() == 0 ? null : _blockDefault;
		}

		public String getNamespace()
		{
			return _namespace;
		}

		boolean isAttributeQualified()
		{
			return _attributeQualified;
		}

		boolean isElementQualified()
		{
			return _elementQualified;
		}

		void setElementQualified(boolean elementQualified)
		{
			_elementQualified = elementQualified;
		}

		String getFinalDefault()
		{
			return _finalDefault;
		}

		String getBlockDefault()
		{
			return _blockDefault;
		}

		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			buf.append("attQ=").append(_attributeQualified);
			buf.append(",elemQ=").append(_elementQualified);
			buf.append(",final=").append(_finalDefault);
			buf.append(",block=").append(_blockDefault);
			return buf.toString();
		}
	}
}
