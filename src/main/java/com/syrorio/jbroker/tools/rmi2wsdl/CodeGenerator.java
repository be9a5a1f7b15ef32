/*
 * Generates a WSDL 1.1 description, plus XML Schema for the Java types it needs, from a Java
 * remote interface class. createDocument reads the options table and builds an ASTDocument from
 * the class. generateWSDL then maps each input and output part's Java class to a schema name
 * through mapJavaType, and writes all messages before all portTypes. generateSoapBinding adds
 * binding and service when the soap option is set. mapJavaType tries primitives, the _types cache
 * and the type mapping registry, otherwise generating complexType or SOAP array schemas inline
 * under types or into imported .xsd files. Prefixes are assigned as first used and declared on
 * definitions last, and the caches are never cleared.
 */
package com.syrorio.jbroker.tools.rmi2wsdl;

import com.syrorio.jbroker.tools.wsdlast.ASTDocument;
import com.syrorio.jbroker.tools.wsdlast.ASTMessage;
import com.syrorio.jbroker.tools.wsdlast.ASTOperation;
import com.syrorio.jbroker.tools.wsdlast.ASTPart;
import com.syrorio.jbroker.tools.wsdlast.ASTPortType;
import com.syrorio.jbroker.util.CodeGenUtil;
import com.syrorio.jbroker.web.core.mapping.TypeMappingBase;
import com.syrorio.jbroker.web.encoding.BeanMarshaler;
import com.syrorio.jbroker.web.encoding.DefaultTypeMappingRegistry;
import com.syrorio.jbroker.web.encoding.Deserializer;
import com.syrorio.jbroker.web.encoding.PublicFieldsMarshaler;
import com.syrorio.jbroker.web.encoding.Serializer;
import com.syrorio.jbroker.web.encoding.TypeMap;
import com.syrorio.jbroker.web.encoding.XMLType;
import com.syrorio.jbroker.web.soap.Constants;
import com.syrorio.jbroker.web.soap.PrimitiveTypeMapper;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.rpc.encoding.TypeMappingRegistry;

import org.apache.xml.serialize.BaseMarkupSerializer;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <B>jBroker Application Server component</B>
 * <BR>
 * This is the main class of the RMI2WSDL compiler engine<p>
 */

public class CodeGenerator {

    /**
     * Counter behind generated prefixes: a namespace seen for the first time gets "ns" plus the
     * current value and the counter goes up, so the first such namespace is ns0 and the next ns1.
     */
    private int _nsCount;
    private int _faultCount;
    /**
     * Simple name of the compiled class, with the package cut off; it names the .wsdl file, the
     * definitions element, the default service and the main port and its binding reference.
     */
    private String _portName;
    /**
     * Options table kept from createDocument so the schema writers can read destDir when they
     * write stand-alone .xsd files.
     */
    private Hashtable _params;
    /**
     * The types element under definitions; inline schemas, copied library schemas, fault types and
     * literal elements for built-in types are appended here, so it must exist before any type is
     * mapped.
     */
    private Element _typeTag;
    /**
     * Root definitions element; generateWSDL(ASTDocument) creates it, and bindings, the service
     * and import elements are appended to it.
     */
    private Element _defs;
    private Document _document;
    /**
     * Namespace given by the xmlns option; when set it is used for every package with no entry in
     * _pack2ns, both for the target namespace and for generated types.
     */
    private String _xmlns;
    /**
     * Namespace URI used for XML Schema, Constants.XSD_URI unless the xsd option replaces it; it
     * is paired with the prefix xsd, and the primitive mapper is asked for types in this
     * namespace.
     */
    private String _xsd;
    /**
     * Set by the literal option; it switches soap:body use and the element or type attribute of
     * parts, and makes mapJavaType wrap built-in types in global elements.
     */
    private boolean _isLiteral;
    /**
     * Set by the document option; createDocument accepts it only together with literal, and rpc
     * only with encoded.
     */
    private boolean _isDocument;
    /**
     * Set by the notypes option; generateSchema then returns xsd:anyType instead of building a
     * schema for a class.
     */
    private boolean _noTypes;
    private String _serviceName;

    /**
     * Class names of fault parts whose messages were already produced, so a fault declared by
     * several operations yields one message.
     */
    private HashSet    _faultSet    = new HashSet ();

    /**
     * Filled from the pkgns option pairs; consulted by packageNS and when choosing the target
     * namespace of definitions.
     */
    private final HashMap _pack2ns = new HashMap (); // Map Java package to NS
    /**
     * Kept in step with _revNamespaces: each new pair is put into both maps, so a prefix taken
     * from a type name can be turned back into its URI.
     */
    private final HashMap _namespaces = new HashMap(); // Map NS to prefix
    private final HashMap _revNamespaces = new HashMap(); // Map prefix to NS
    /**
     * Imported XMLType to the prefix of its namespace; a repeat lookup returns the cached prefix
     * without inlining or importing the schema again.
     */
    private final HashMap _importedTypes = new HashMap();
    /**
     * Read by importNamespace to set schemaLocation; keys are qualified names such as ns0:Foo.
     */
    private final HashMap _schemaFiles = new HashMap(); // Map generated type to its .xsd file
    /**
     * Names of message elements already written; operation messages and fault messages share it,
     * so two messages with one name produce a single element.
     */
    private final HashSet _genMessages   = new HashSet();

    final private static Class _remoteExc = java.rmi.RemoteException.class;
    /**
     * Type mapping registry; null until setTypeMapper runs, which createDocument does itself when
     * no registry was supplied.
     */
    private DefaultTypeMappingRegistry _mapper = null;
    /**
     * Static, so set by whichever instance last ran createDocument and read by info, warn and the
     * schema writers of all instances.
     */
    private static boolean _verbose;
    private static boolean _nowarn;
    /**
     * True unless the noinline option is given; chooses between schemas inside types and separate
     * .xsd files.
     */
    private static boolean _embed;
    private static boolean _debug = false;

    private HashSet    _generatedSchema = new HashSet ();
    /**
     * Classes whose schema declaration was already written; generateXML(Class, Element) returns
     * null for these, and mapJavaType writes a literal element once per class.
     */
    private HashSet    _generatedTypes = new HashSet ();
    /**
     * Java class to qualified XML type name, such as xsd:int or ns0:Foo. The generators store the
     * name before walking a class's members, so a member of the same class type finds it here
     * instead of recursing.
     */
    HashMap            _types       = new HashMap ();

    /**
     * Checked first by mapJavaType; a class it maps becomes "xsd:" plus the local name of its XML
     * type.
     */
    static PrimitiveTypeMapper _primitive  = PrimitiveTypeMapper.getSingleton();

    /**
     * Stays null when StackTraceElement can't be loaded, and isStackTraceElement then answers
     * false.
     */
    private static Class _stackTraceElementClass = null;

    static {
        // Let's look for Java 2 exception classes
        try {
            // Loaded by name so this class still initializes on a runtime without it; the
            // exception is ignored and the field stays null.
            _stackTraceElementClass = Class.forName("java.lang.StackTraceElement");
        } catch (Exception x) {
        }
    }

    /**
     * Mapping classes that setTypeMapper instantiates when it builds the default registry; each
     * needs a public no-argument constructor and must extend TypeMappingBase, and every TypeMap it
     * returns is put into the registry.
     */
    private static Class[] _nonPrimitiveMappings = new Class[] {
                                                        com.syrorio.jbroker.web.core.mapping.SetMapping.class,
                                                        com.syrorio.jbroker.web.core.mapping.ListMapping.class,
                                                        com.syrorio.jbroker.web.core.mapping.MapMapping.class,
                                                        com.syrorio.jbroker.web.core.mapping.MapEntryMapping.class,
                                                        com.syrorio.jbroker.web.core.mapping.ClassMapping.class,
                                                        com.syrorio.jbroker.web.core.mapping.QNameMapping.class,
                                                        com.syrorio.jbroker.web.core.mapping.BindingMapping.class,
                                                        com.syrorio.jbroker.web.core.mapping.ServiceObjectMapping.class,
                                                        com.syrorio.jbroker.web.soap.mapping.ElementMapping.class,
                                                        com.syrorio.jbroker.web.soap.mapping.StackTraceMapping.class,

                                                    };

    public CodeGenerator () {
    }

    /**
     * Installs the registry used for Java-to-XML lookups. With null it builds a
     * DefaultTypeMappingRegistry, loads the xmlrpc.type.mappings resource through this class's
     * loader and then the mappings of each class in _nonPrimitiveMappings; otherwise the given
     * registry is cast, so it must be a DefaultTypeMappingRegistry.
     */
    public void setTypeMapper (TypeMappingRegistry coreMappings) {
        if (coreMappings == null) {
            // User didn't give us one, so create one
            // Do this automatically when we're generating WSDL
            _mapper = new DefaultTypeMappingRegistry();

            // Load up the standard primitive mappings from the jbroker library
            try {
                // Any failure to load the resource is ignored silently, leaving only the
                // class-based mappings below.
                ClassLoader loader = getClass().getClassLoader();
                _mapper.importTypeMappings("xmlrpc.type.mappings", loader);
            } catch (Throwable ex) {
            }

            // Load up the other standard mappings from individual mapping classes
            for (int i = 0; i < _nonPrimitiveMappings.length; i++) {
                // Each class is tried on its own: a failure becomes a warning and the loop goes
                // on, so one bad mapping class doesn't stop the others.
                try {
                    TypeMappingBase mapping = (TypeMappingBase) _nonPrimitiveMappings[i].newInstance();
                    TypeMap[] maps = mapping.getTypeMappings();
                    for (int j = 0; j < maps.length; j++) {
                        _mapper.put(maps[j]);
                    }
                } catch (Throwable ex) {
                    warn(Main._messages.get("rmi2wsdl.warning.loading.mappings.fail", ex.toString()));
                }
            }
        } else {
            _mapper = (DefaultTypeMappingRegistry) coreMappings;
        }
    }
    /**
     * Builds the WSDL with createDocument and serializes it, indented by one with lines of 60, to
     * destDir/<simple class name>.wsdl. Any exception, including those thrown by error(), is
     * caught and handed to error(), which throws a RuntimeException carrying only the message, so
     * callers still see the failure.
     */
    public void compile(Class clazz, Hashtable params) {
        try {
            createDocument(clazz, params);
            // destDir must hold a File; a separator is appended when missing, so destDir out and
            // class com.acme.Foo give out/Foo.wsdl on a slash-separated file system.
            String s = ((File)params.get("destDir")).toString();
            if (!s.endsWith(File.separator))
                s += File.separator;
            File file = new File(s + _portName + ".wsdl");
            FileOutputStream fos = new FileOutputStream(file);
            OutputFormat f = new OutputFormat(_document);
            f.setIndent(1);
            f.setLineWidth(60);
            BaseMarkupSerializer ser = new XMLSerializer(fos, f);
            ser.asDOMSerializer();
            ser.serialize(_document.getDocumentElement());
            fos.close();

            info(Main._messages.get("rmi2wsdl.verbose.writing", file.toString()));
        } catch (Exception e) {
            if (_debug) e.printStackTrace();
            // Falls back to toString() when the exception carries no message.
            error((e.getMessage()==null?e.toString():e.getMessage()));
        }
    }

    /**
     * Reads the options, checks that document goes with literal and rpc with encoded, sets up the
     * registry, namespace and service-name options and extra mapping files, and builds the AST
     * from the class. It then creates a new DOM, fills it through generateWSDL and optionally
     * generateSoapBinding, and declares the prefixes last. Returns the same Document held in
     * _document.
     */
    public Document createDocument (Class clazz, Hashtable params) throws Exception {
        // Flag options count by presence alone: any value stored under the key turns the flag on.
        _verbose = params.get("verbose") != null;
        _nowarn = params.get("nowarn") != null;
        _embed = params.get("noinline") == null;
        _noTypes = params.get("notypes") != null;
        _params = params;
        _isLiteral = params.get("literal") != null;
        _isDocument = params.get("document") != null;

        // error() throws, so document with encoded, or rpc with literal, stops here before any
        // output.
        if (_isDocument) {
            if (!_isLiteral) {
                error(Main._messages.get("rmi2wsdl.error.document.encoded"));
            }
        } else if (_isLiteral) {
            error(Main._messages.get("rmi2wsdl.error.rpc.literal"));
        }

        // A registry set earlier through setTypeMapper is kept; only a missing one is replaced by
        // the default.
        if (_mapper == null) {
            // User didn't give us one, so create one
            // Do this automatically when we're generating WSDL
            setTypeMapper(null);
        }

        Object obj;

        // pkgns is a flat array read in pairs of package name and namespace: {"com.acme",
        // "urn:acme"} maps package com.acme to urn:acme. An odd length makes the last read go past
        // the end.
        String[] mappings = (String[])params.get("pkgns");
        if (mappings != null) {
            for (int i = 0; i < mappings.length; i+=2) {
                // The map is from Java package to a namespace
                _pack2ns.put(mappings[i], mappings[i+1]);
            }
        }

        // xmlns may be a String or a String[], of which only the first element counts; values of
        // other types are ignored.
        obj = params.get("xmlns");
        if (obj != null) {
            if (obj instanceof String) {
                _xmlns = (String)obj;
            } else if (obj instanceof String[]) {
                _xmlns = ((String[])obj)[0];
            }
        }

        // Cleared first so a name from a previous call doesn't carry over.
        obj = params.get("servicename");
        _serviceName = null;
        if (obj != null) {
            if (obj instanceof String) {
                _serviceName = (String)obj;
            } else if (obj instanceof String[]) {
                _serviceName = ((String[])obj)[0];
            }
        }

        // If a type mapping file was given, load it.
        mappings = (String[])params.get("typemapping");
        if (mappings != null) {
            ClassLoader loader = getClass().getClassLoader();
            for (int i = 0; i < mappings.length; i++) {
                // Mapping files are imported in the order given; these imports aren't wrapped in a
                // try, so a failure ends createDocument.
                _mapper.importTypeMappingsFromFile(mappings[i], loader);
                info(Main._messages.get("rmi2wsdl.verbose.loading.mappings", mappings[i]));
            }
        }

        // Keeps the text after the last dot: com.acme.Foo gives Foo, and a name with no dot is
        // used as is.
        _portName = clazz.getName();
        if (_portName.indexOf(".") != -1) {
            int dotpos = _portName.lastIndexOf(".");
            _portName = _portName.substring(dotpos + 1, _portName.length());
        }

        ASTDocument doc = new ASTDocument();

        String targetNamespace = packageNS(clazz.getName());

        if ( targetNamespace != null ) {
            if ( targetNamespace.length() == 0 )
                targetNamespace = null;
        }

        doc.generateASTFromClass(clazz, false, _xmlns);

        // Sanity check
        String[] invalid = doc.findInvalidRMI();
        // A non-null result aborts through error(), with its first two entries placed in the
        // message.
        if (invalid != null) {
            error(Main._messages.get("rmi2wsdl.error.invalid.rmi", invalid[0], invalid[1]));
        }

        // A new DOM for each call; generateWSDL appends the definitions element as its root.
        _document = getParser().newDocument();

        // The XSD namespace and the xsd prefix are registered before generateWSDL, because mapping
        // part types turns the xsd prefix back into this URI through _revNamespaces.
        _xsd = Constants.XSD_URI;
        obj = params.get("xsd");
        if (obj != null) {
            if (obj instanceof String) {
                _xsd = (String)obj;
            } else if (obj instanceof String[]) {
                _xsd = ((String[])obj)[0];
            }
        }

        _namespaces.put( _xsd, "xsd" );
        _revNamespaces.put("xsd", _xsd );

        // Must precede generateSoapBinding: it creates _defs and _typeTag and writes the messages
        // and port types that the binding then walks.
        generateWSDL(doc);

        _defs = _document.getDocumentElement();

        // The soap option's value must be a String[]; its first element becomes the address
        // location.
        if (params.get("soap") != null) {
            generateSoapBinding(doc, ((String[])params.get("soap"))[0], clazz);
        }

        // putin namespaces
        declarePrefixes(_defs);

        // Set default namespace
        _defs.setAttribute("xmlns", "http://schemas.xmlsoap.org/wsdl/");
        // The wsdl prefix is declared as well, since array schemas give their item type in a
        // wsdl:arrayType attribute.
        _defs.setAttribute("xmlns:wsdl", "http://schemas.xmlsoap.org/wsdl/");

        return _document;
    }

    /**
     * Sets the XML QName of each input and output part of each operation by calling
     * mapJavaType(ASTPart), which also generates or imports the schemas those classes need. Fault
     * parts are left to the message pass. Must run after the types element exists.
     */
    private void fixXMLTypes(ASTDocument doc) {

        if (doc == null)
            return;

        ASTPortType[] portTypes = doc.getPortTypes();
        if (portTypes != null && portTypes.length != 0) {
            for (int i = 0; i < portTypes.length; i++) {

                ASTPortType portType = portTypes[i];
                if (portType == null)
                    continue;

                ASTOperation[] operations = portType.getOperations();
                if (operations == null || operations.length == 0)
                    continue;

                for (int j = 0; j < operations.length; j++) {

                    ASTOperation operation = operations[j];
                    if (operation == null)
                        continue;

                    ASTMessage message = operation.getInput ();

                    if (message != null) {

                        ASTPart[] parts = message.getParts();
                        if (parts == null)
                            break;

                        for (int k = 0; k < parts.length; k++) {
                            ASTPart part = parts[k];
                            if (part == null)
                                continue;
                            mapJavaType(part);
                        }
                    }

                    message = operation.getOutput ( );
                    if (message != null) {
                        ASTPart[] parts = message.getParts();
                        if (parts == null)
                            break;

                        for (int k = 0; k < parts.length; k++) {
                            ASTPart part = parts[k];
                            if (part == null)
                                continue;

                            mapJavaType(part);
                        }
                    }
                }
            }
        }
    }

    /**
     * Spells arrays with brackets rather than the JVM form: int[][] gives "int[][]" and
     * com.acme.Foo[] gives "com.acme.Foo[]"; other classes give getName().
     */
    public static String getClassName (Class c) {
        if (c.isArray())
            return getClassName(c.getComponentType()) + "[]";
        else
            return c.getName();
    }

    // get all public fields, including inherited ones
    private final Map
    getPublicFields (Class clazz) {
        // Class.getFields returns the public fields of the class, its superclasses and interfaces,
        // static ones included; a later field with a name already seen replaces the earlier type
        // in the map.
        Map map = new HashMap();
        Field[] fields = clazz.getFields();
        for (int i = 0; i < fields.length; i++) {
            map.put(fields[i].getName(), fields[i].getType());
        }
        return map;
    }

    /**
     * With recurse false, only fields declared by clazz itself that are public and not static are
     * kept, leaving inherited fields to the superclass's own type.
     */
    private final Map
    getPublicFields (Class clazz, boolean recurse) {

        // Allow subclass public fields
        if (recurse) {
            return getPublicFields(clazz);
        }

        HashMap map = new HashMap();
        Field[] fields = clazz.getDeclaredFields();

        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];

            if (!Modifier.isStatic(field.getModifiers()) &&
                Modifier.isPublic(field.getModifiers())) {
                map.put(fields[i].getName(), fields[i].getType());
            }
        }
        return map;
    }

    /**
     * Introspects clazz, stopping before stopClass when one is given so the superclass's
     * properties are excluded, and returns read-write property names with their types. Other
     * properties are left out with a warning; an introspection failure gives a warning and an
     * empty map.
     */
    private final Map
    getBeanProperties (Class clazz, Class stopClass) {
        HashMap map = new HashMap();

        try {
            BeanInfo beanInfo = (stopClass == null ?
                                    Introspector.getBeanInfo(clazz) :
                                    Introspector.getBeanInfo(clazz, stopClass));

            PropertyDescriptor[] beans = beanInfo.getPropertyDescriptors();
            for (int i = 0; i < beans.length; i++) {
                if (!isReadWrite(beans[i])) {
                    warn(Main._messages.get("rmi2wsdl.warning.bean.read.only.prop", beans[i].getName(), clazz.getName()));
                } else {
                    map.put(beans[i].getName(), beans[i].getPropertyType());
                }
            }

            return map;
        } catch (IntrospectionException e) {
            warn(Main._messages.get("rmi2wsdl.warning.bean.introspection", clazz ));
        }
        return map;
    }

    /**
     * Appends to definitions one binding per port type that has operations, then one service. Each
     * binding holds a soap:binding and, per operation, a soap:operation, a soap:body for input and
     * output, and a named fault with a soap:fault per non-remote fault part. Does nothing when the
     * document or location is null.
     */
    private final void
    generateSoapBinding (ASTDocument doc, String location, Class clazz) {

        if (doc == null || location == null)
            return;

        ASTPortType[] portTypes = doc.getPortTypes();

        if (portTypes == null)
            return;

        for (int i = 0; i < portTypes.length; i++) {
            if (portTypes[i] == null)
                continue;

            ASTOperation[] ops = portTypes[i].getOperations();
            // Port types without operations, or whose first operation is null, get no binding.
            if (ops == null || ops.length < 1 || ops[0] == null)
                continue;

            Element binding = _document.createElement("binding");
            _defs.appendChild(binding);
            String name = portTypes[i].getName();
            int pos = name.lastIndexOf(".");
            if (pos > 0) {
                name = name.substring(pos + 1);
            }
            info(Main._messages.get("rmi2wsdl.verbose.generating.something", "soap:binding", name));
            // From the simple port type name Foo come binding FooBinding and type tns:Foo, which
            // matches the portType name that generateWSDL(ASTPortType, ...) writes.
            binding.setAttribute("name", name + "Binding");
            binding.setAttribute("type", "tns:" + name);

            // soap:binding
            Element soapBinding = _document.createElement("soap:binding");
            // Style follows _isDocument; the transport is SOAP over HTTP.
            soapBinding.setAttribute("style", _isDocument? "document" : "rpc");

            soapBinding.setAttribute("transport", "http://schemas.xmlsoap.org/soap/http");

            binding.appendChild(soapBinding);

            for (int j = 0; j < ops.length; j++) {
                if (ops[j] == null)
                    continue;
                String methodName = ops[j].getName();

                Element op = _document.createElement("operation");
                op.setAttribute("name", methodName);
                binding.appendChild(op);

                Element soapOp = _document.createElement("soap:operation");

                // soapAction joins the namespace derived from the first port type's name, a slash
                // and the operation's mangled name: with namespace urn:acme and mangled name
                // getFoo the action is urn:acme/getFoo.
                soapOp.setAttribute("soapAction", packageNS(portTypes[0].getName()) + "/" + ops[j].getMangledName());
                op.appendChild(soapOp);

                if (ops[j].getInput() != null) {
                    Element input = _document.createElement("input");
                    // The input is named only when the message name contains "__" after its first
                    // character; other inputs stay unnamed.
                    if (ops[j].getInput().getName().indexOf("__") > 0) {
                        input.setAttribute("name", ops[j].getInput().getName());
                    }
                    op.appendChild(input);
                    Element body = _document.createElement("soap:body");
                    input.appendChild(body);
                    body.setAttribute("use", _isLiteral ?  "literal" : "encoded");

                    // Encoded bodies carry the namespace and the SOAP encoding style; literal
                    // bodies carry neither.
                    if (!_isLiteral) {
                        body.setAttribute("namespace", packageNS(portTypes[0].getName()));
                        body.setAttribute("encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
                    }
                }

                if (ops[j].getOutput() != null) {
                    Element output = _document.createElement("output");
                    // Same naming rule as for the input.
                    if (ops[j].getOutput().getName().indexOf("__") > 0) {
                        output.setAttribute("name", ops[j].getOutput().getName());
                    }
                    op.appendChild(output);

                    Element body = _document.createElement("soap:body");
                    output.appendChild(body);
                    body.setAttribute("use", _isLiteral ? "literal" : "encoded");

                    if (!_isLiteral) {
                        body.setAttribute("namespace", packageNS(portTypes[0].getName()));
                        body.setAttribute("encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
                    }
                }

                ASTMessage[] faults = ops[j].getFaults();
                Element fault;
                String fname;
                for (int k = 0; k < faults.length; k++) {
                    if (faults[k] == null)
                        continue;

                    ASTPart[] fparts = faults[k].getParts();

                    if (fparts == null)
                        continue;

                    for (int l = 0; l < fparts.length; l++) {
                        if (fparts[l] == null)
                            continue;

                        // Remote parts are skipped, as in the portType pass, so binding faults
                        // line up with portType faults.
                        if (fparts[l].isRemote())
                            continue;

                        fault = _document.createElement("fault");
                        op.appendChild(fault);
                        String cname = fparts[l].getClassName();
                        int dot = cname.lastIndexOf(".");
                        fname = dot == -1 ? cname : cname.substring(dot + 1, cname.length());

                        // Drops a trailing Exception, nine characters: FooException becomes Foo,
                        // the same name the portType fault gets; a name without the suffix is kept
                        // whole.
                        if (fname.endsWith("Exception")) {
                            fname = fname.substring(0, fname.length() - 9);
                            fault.setAttribute("name", fname);
                        } else {
                            fault.setAttribute("name", fname);
                        }

                        // WSDL 1.1 section 3.6: use and encodingStyle go on a soap:fault child
                        Element soapFault = _document.createElement("soap:fault");
                        fault.appendChild(soapFault);
                        soapFault.setAttribute("name", fname);
                        soapFault.setAttribute("use", _isLiteral ? "literal" : "encoded");
                        if (!_isLiteral) {
                            soapFault.setAttribute("encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
                        }
                    }
                }

            }
        }

        // service
        Element service = _document.createElement("service");
        // The service is named by the servicename option when it is non-empty, else by the simple
        // class name plus Service.
        _defs.appendChild(service);
        if (_serviceName != null && _serviceName.length() > 0) {
            service.setAttribute("name", _serviceName);
        } else {
            service.setAttribute("name", _portName + "Service");
        }

        //
        // We need to expose all of the implemented service interfaces such that a client that
        // uses one of the super interfaces can create a stub or dynamic proxy and still be able to communicate
        // with the service.
        // If the URL that is used for the service differs from the urls that is associated with each class that is
        // explictly defined. The last part of the URL is replaced by the name of the implemented interface.
        // In order to determine the last part of the pathe we strip the trailing slash (if one is specified) then
        // strip off the last part of the URL path up to but not including the trailing slash.
        //
        Class[] classes = CodeGenUtil.getAllRemoteInterfaces(clazz);
        // With more than one remote interface, each interface name not yet used gets its own port.
        // The set starts with _portName so the class's own port, added after this block, isn't
        // duplicated, and a name seen twice gets one port.
        if (classes.length > 1) {


            // We need to make sure that there are not duplicate port names
            // created. We will maintain a HashSet of used port names. In addition,
            // the porttype gets one of the port names as well.
            HashSet hs = new HashSet();
            hs.add(_portName);

            String basePath = "";
            String trailingPath = "";
            String intfName = "";
            int index;

            // For /ctx/app/Foo/ the last slash is the trailing one, so the search steps back to
            // the slash before Foo; basePath becomes /ctx/app and trailingPath /, and interface
            // Bar gets /ctx/app/Bar/. For /ctx/app/Foo, basePath is /ctx/app and trailingPath
            // stays empty.
            index = location.lastIndexOf('/');

            // Strip off the last portion if there is a trailing slash
            if ( index != -1 && location.length() - 1 == index ) {
                index = location.lastIndexOf('/', index-1);
            }

            // With no slash at all the whole location is the base path.
            if ( index != -1 ) {
                basePath = location.substring(0,index);
            } else {
                if ( location.endsWith( "/") )
                    basePath = location.substring( 0, location.length() - 1 );
                else
                    basePath = location;
            }

            if ( location.endsWith( "/") ) {
                trailingPath = "/";
            }

            for (int i = 0; i < classes.length; i++) {
                intfName = classes[i].getName();
                if (intfName.indexOf(".") != -1) {
                    intfName = intfName.substring(intfName.lastIndexOf(".") + 1, intfName.length());
                }
                if (!hs.contains(intfName)) {
                    Element port = _document.createElement("port");
                    service.appendChild(port);
                    port.setAttribute("name", intfName + "Port");
                    port.setAttribute("binding", "tns:" + intfName + "Binding");
                    Element address = _document.createElement("soap:address");
                    port.appendChild(address);
                    address.setAttribute("location", basePath + "/" + intfName + trailingPath);
                    hs.add(intfName);
                }
            }
        }

        // The class's own port comes last and uses the location exactly as given.
        Element port = _document.createElement("port");
        service.appendChild(port);
        port.setAttribute("name", _portName + "Port");
        port.setAttribute("binding", "tns:" + _portName + "Binding");
        Element address = _document.createElement("soap:address");
        port.appendChild(address);
        address.setAttribute("location", location);
    }

    private String packageNS (String className) {
        if (className.indexOf(".") == -1)
            return "";

        String nextNS;

        String packName = className.substring(0, className.lastIndexOf("."));

        if ( _pack2ns.containsKey(packName) ) {
            // Someone specified a specific namespace for this package

            nextNS = (String)_pack2ns.get(packName);
            info(Main._messages.get("rmi2wsdl.verbose.mapped.pkg.to.ns", packName, nextNS));

        } else {

            if ( _xmlns != null )
                return _xmlns;

            nextNS = "http://www.";

            int dot = packName.indexOf(".");
            if (dot != -1) {
                int dot2 = packName.indexOf(".", dot + 1);
                if (dot2 == -1)
                    dot2 = packName.length();
                nextNS += packName.substring(dot + 1, dot2);
                nextNS += "." + packName.substring(0, dot);
                if (dot2 != -1 && dot2 != packName.length()) {
                    nextNS += "/" + packName.substring(dot2 + 1, packName.length()).replace('.', '/');
                }
            } else {
                nextNS += packName;
            }
        }
        return nextNS;
    }

    /**
     * Never returns: it throws an unchecked exception with the message, which is how the checks in
     * this class abort generation.
     */
    private static void error (String s) {
        throw new RuntimeException(s);
    }

    /**
     * Prints only in verbose mode.
     */
    private static void info (String s) {
        if (_verbose) {
            System.out.println(s);
        }
    }

    /**
     * Printed unless nowarn was given.
     */
    private static void warn (String s) {
        if (!_nowarn)
            System.out.println("warn: " + s);
    }

    /**
     * Builds a fresh JAXP DocumentBuilder on each call; a configuration failure is rethrown
     * unchecked.
     */
    private static DocumentBuilder getParser () {
        try {
            // Use JAXP for parsing
            DocumentBuilderFactory factory
                = DocumentBuilderFactory.newInstance();
            return factory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e) {
            throw new RuntimeException("failed to instantiate parser: " + e);
        }
    }

    private String generateSchema (XMLType xmlType, Element schemaRef) {
        return generateSchema(_mapper.get(xmlType.getQName()).getJavaType(),
                              Object.class, schemaRef);
    }

    /**
     * Returns xsd:anyType under notypes and sends arrays straight to generateXML. Otherwise it
     * takes the superclass list from CodeGenUtil.getSuperclasses, checks that their marshalers
     * agree, generates each in order and returns the name of the last. generateXML(Class, Element)
     * aborts when a superclass has no name in _types, so ancestors must come before the class in
     * that list.
     */
    private String generateSchema (Class clazz, Class baseClass, Element schemaRef) {

        if (_noTypes)
            return "xsd:anyType";

        if (clazz.isArray()) {
            return generateXML(clazz, false, schemaRef);
        }

        // We need to find the superclass that has the type mapping.
        // Bottom-out at Object

        Class[] superClasses = (Class[])CodeGenUtil.getSuperclasses(clazz, baseClass).toArray(new Class[0]);
        int numberSuperClasses = superClasses.length;

        // Verify that the various marshalers are the same
        checkForMarshalerDifferences(superClasses);

        String tname = null;

        for (int i = 0; i < numberSuperClasses; i++) {
            Class sc = superClasses[i];
            info("generating schema for " + sc.getName());
            tname = generateSchema(sc, schemaRef);
        }

        return tname;
    }

    /**
    * Verify that all the marshalers are the same.
    */
    private void checkForMarshalerDifferences(Class[] superClasses) {
        if (superClasses == null || superClasses.length == 0)
            return;

        int numberSuperClasses = superClasses.length;
        // The last class in the list is the reference: when it has no mapping nothing is checked;
        // otherwise every class must have a mapping whose serializer and deserializer classes
        // match it, or generation aborts.
        Class last = superClasses[numberSuperClasses - 1];
        TypeMap lastTypeMap = getMapping(last);
        if (lastTypeMap == null)
            return;

        for (int i = 0; i < numberSuperClasses; i++) {
            Class sc = superClasses[i];
            TypeMap stm = getMapping(sc);

            if (stm == null)
                error("incompatible mapping for superclasses of " + last.getName());

            if (!isSameClass(stm.getSerializer(), lastTypeMap.getSerializer()) ||
                !isSameClass(stm.getDeserializer(), lastTypeMap.getDeserializer())) {
                error("incompatible mapping for superclasses of " + last.getName());
            }
        }
    }

    /**
     * Compares class names, so equal names from different class loaders count as the same.
     */
    private boolean isSameClass(Object first, Object second) {
        if (first.getClass().getName().equals(second.getClass().getName())) {
            return true;
        }
        return false;
    }

    private TypeMap getMapping(Class clazz) {
        return _mapper.get(clazz);
    }

    /**
     * Resolves one class to a type name: a cached name wins, arrays and unmapped classes go to a
     * generator, and a mapped class takes the prefix of its imported XML type. importType returns
     * null only when a location outside the library namespace can't be opened as a file; only then
     * do the marshaler checks choose a public-field or bean schema, and any other marshaler gives
     * null.
     */
    private String generateSchema (Class clazz, Element schemaRef) {

        String tname = null;

        tname = (String)_types.get(clazz);

        if (tname != null) {
            // we've already resolved this type, just reuse it
            return tname;
        }

        if (clazz.isArray()) {
            return generateXML(clazz, false, schemaRef);
        }

        TypeMap map = _mapper.get(clazz);

        if (map == null) {
            // No registry entry: the two-argument generateXML builds a type from bean properties
            // and public fields.
            return generateXML(clazz, schemaRef);
        }
        else {
            tname = importType(map.getXMLType());
            if (tname != null) {
                // imported an imported type mapping
                tname = tname + ":" + map.getXMLType().getQName().getLocalPart();
                // Cached so later lookups of the class skip importType.
                _types.put(clazz, tname);
                return tname;
            }
            else {

                Serializer ser = map.getSerializer();
                Deserializer der = map.getDeserializer();

                // If we have a PublicFieldsMarshaler or BeanMarshaler then we
                // need to generate the schema, otherwise we have a simple
                // type, and won't generate a schema

                if ((ser instanceof PublicFieldsMarshaler) ||
                    (der instanceof PublicFieldsMarshaler) ||
                    (ser instanceof com.syrorio.jbroker.web.mapping.PublicFieldsMarshaler) ||
                    (der instanceof com.syrorio.jbroker.web.mapping.PublicFieldsMarshaler) ) {
                    // Public-field marshalers: the type lists only the public non-static fields
                    // the class declares.
                    return generateXML(clazz, false, schemaRef);
                }
                else if ((ser instanceof BeanMarshaler) ||
                         (der instanceof BeanMarshaler) ||
                         (ser instanceof com.syrorio.jbroker.web.mapping.BeanMarshaler) ||
                         (der instanceof com.syrorio.jbroker.web.mapping.BeanMarshaler)) {

                    // Bean marshalers: the type is built from the mapping's Java type and its bean
                    // properties below its superclass.
                    return generateXML(map.getJavaType(), true, schemaRef);
                }
            }
        }

        info("unknown mapping for " + map);
        return null;
    }

    /**
     * Returns a new set of the elements of first that are also in second; neither argument is
     * changed.
     */
    private Set getCommon(Set first, Set second) {
        HashSet set = new HashSet();

        for (Iterator iter = first.iterator(); iter.hasNext();) {
            Object obj = iter.next();
            if (second.contains(obj)) {
                set.add(obj);
            }
        }

        return set;
    }

    /**
     * Writes an element and a named complexType for a class the registry doesn't map, taking the
     * namespace from a mapping if present, else from the package. Bean properties below the
     * superclass and public fields declared by the class become the members, and a superclass
     * other than Object becomes a complexContent extension. Returns the prefixed name, or null if
     * the class was already written.
     */
    private String generateXML(Class clazz, Element schema) {
        boolean generate = false;
        Document doc = null;
        String tnsPack = null;
        String name = null;

        TypeMap map = _mapper.get(clazz);
        if (map == null) {
            tnsPack = null;
        } else {
            tnsPack = map.getQName().getNamespaceURI();
        }

        if ( tnsPack == null) {
            tnsPack = packageNS(getClassName(clazz));
        }

        name = clazz.getName();

        // Strip package, if it exists
        if (name.indexOf(".") != -1) {
            name = name.substring(name.lastIndexOf(".") + 1, name.length());
        }

        // A null schema means this is a top-level type: in inline mode, it reuses the <schema>
        // already under <types> with the same target namespace; otherwise it writes its own .xsd
        // file. A type of another namespace than the schema's is a top-level type too.
        if (schema != null && !tnsPack.equals(schema.getAttribute("targetNamespace")))
            schema = null;
        // generate marks a schema this call set up at top level; only such a schema is appended to
        // types or written to its own file at the end.
        if (schema == null) {
            generate = true;

            // First try to reuse an existing types tag
            // If a schema is already defined for the tnsPack, then reuse it.
            // Otherwise create a new schema element
            if (_embed) {
                _generatedSchema.add(clazz);
                doc = _document;    // use global document
                // getSchema looks for a types child with the same targetNamespace, so the
                // top-level types of one namespace share one schema.
                schema = getSchema(_typeTag, tnsPack);
                if (schema == null) {
                    schema = (Element) _typeTag.appendChild(doc.createElement("schema"));
                }
            } else {
                // Without inlining each top-level type gets a fresh Document and schema, written
                // out below as <name>.xsd.
                doc = getParser().newDocument();
                schema = doc.createElement("schema");
                doc.appendChild(schema);
            }

        } else {
            // We're inside a schema
            doc = schema.getOwnerDocument();
        }

        String nsPrefix = null;

        // An empty or null namespace gets no prefix, no targetNamespace and no xmlns on the
        // schema.
        if (tnsPack != null && tnsPack.length() > 0) {
            nsPrefix = (String)_namespaces.get(tnsPack);

            if (nsPrefix == null) {
                // A new namespace takes the next nsN prefix, recorded in both directions.
                nsPrefix = "ns" + _nsCount++;
                _namespaces.put(tnsPack, nsPrefix);
                _revNamespaces.put(nsPrefix, tnsPack);
            }

            schema.setAttribute("targetNamespace", tnsPack);
            schema.setAttribute("xmlns", _xsd);

            // Only a stand-alone file needs its own xsd declaration; inline schemas rely on the
            // one on definitions.
            if (!_embed) {
                schema.setAttribute("xmlns:xsd", _xsd);
            }
        }

        // Stored before the members are walked, so a field of this same class resolves through
        // _types instead of recursing; with no prefix the cached form is tns:Name.
        String cname = (nsPrefix == null) ? "tns:" +  name : nsPrefix + ":" + name;
        // put this type to table, so we don't generate again
        _types.put(clazz, cname);

        if (clazz.isPrimitive()) {
        // we should have been caught above
            return cname;
        }

        // Don't generate the same type twice
        if (_generatedTypes.contains(clazz)) {
            return null;
        }

        info("generating schema for " + clazz.getName());
        Element element = doc.createElement("element");
        schema.appendChild(element);

        // Gotta replace any $ signs
        if (Modifier.isStatic(clazz.getModifiers())) {
            // For a static nested class the written names use _ in place of $: Outer$Inner becomes
            // Outer_Inner.
            name = name.replace('$', '_');
            cname = cname.replace('$', '_');
        }

        element.setAttribute("name", name);
        element.setAttribute("type", cname);

        // The complexType is a sibling of the element, and the element refers to it by the
        // prefixed name.
        Element compType = doc.createElement("complexType");
        schema.appendChild(compType);

        compType.setAttribute("name", name);

        // If we have an inheritance hierarchy then we must add in some
        // additional text
        Element extension = null;

        // A superclass other than Object must already have a name in _types, else error() aborts;
        // the members then go inside the extension, which takes the place of compType.
        if (clazz.getSuperclass() != null &&
            clazz.getSuperclass().getName().equals(Object.class.getName()) == false) {
            String value = (String) _types.get(clazz.getSuperclass());

            if (value == null) {
                error("No complexType defined for " + clazz.getSuperclass().getName());
            }

            Node complexContent = doc.createElement("complexContent");
            compType.appendChild(complexContent);

            extension = doc.createElement("extension");
            complexContent.appendChild(extension);
            extension.setAttribute("base", value);
            // The base may live in another namespace, so the schema imports that namespace when
            // needed.
            importNamespace(schema, value);
            compType = extension;
        }

        Node all = doc.createElement("all");
        compType.appendChild(all);

        // can't mix public fields and bean style, -- arg!!

        Map props = getBeanProperties(clazz, clazz.getSuperclass());
        // Introspection stops at the superclass and only fields the class itself declares are
        // read, so inherited members come from the base type.
        Map flds = getPublicFields(clazz, false);
        String ambiguous = "";

        // Names shared by bean properties and public fields are collected, and more than one of
        // them aborts; putAll then lets a public field's type replace a property of the same name.
        if (props.size() > 0) {
            Object[] set = getCommon(props.keySet(),
                                     flds.keySet()).toArray();
            if (set.length > 1) {
                for (int i = 0; i < set.length; i++) {
                    ambiguous += set[i] + " ";
                }
                error(name + " has " + ambiguous +
                      " bean properties which have the same name as that of public fields!");
            }
        }

        props.putAll(flds);

        // Iterate over all beans
        Iterator iter = props.entrySet().iterator();
        // Each member becomes an element of the all group, typed through mapJavaType with this
        // schema so nested types of the same namespace are written into it.
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            Class value = (Class) entry.getValue();
            Element field = doc.createElement("element");
            all.appendChild(field);
            field.setAttribute("name", key);
            String type = mapJavaType (value, schema);
            importNamespace(schema, type);

            field.setAttribute("type",  type);
        }
        // Inline: the schema is appended to types, which moves an already attached schema to the
        // end. Otherwise the file declares every known prefix, is written to destDir/<name>.xsd,
        // its complexTypes are recorded for schemaLocation, and definitions gets an import of the
        // file.
        if (generate) {
            if (_embed) {
                _typeTag.appendChild(schema);
            } else {
                // A stand-alone file declares every prefix, as the WSDL does.
                declarePrefixes(schema);
                String s = ((File)_params.get("destDir")).toString();
                if (!s.endsWith(File.separator)) {
                    s += File.separator;
                }
                File file = new File(s + name + ".xsd");
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    OutputFormat f = new OutputFormat(doc);
                    f.setIndent(1);
                    f.setLineWidth(60);
                    BaseMarkupSerializer ser = new XMLSerializer(fos, f);
                    ser.asDOMSerializer();
                    ser.serialize(doc.getDocumentElement());
                    fos.close();

                    info(Main._messages.get("rmi2wsdl.verbose.writing", file.toString()));
                }
                catch (IOException e) {
                    // A write failure only warns; the import below is still added, pointing at the
                    // file name.
                    warn(Main._messages.get("rmi2wsdl.warning.unable.to.write.file", file.toString()));
                }

                // An empty namespace still gets an import, with namespace "" and a warning.
                if (tnsPack == null || tnsPack.length() == 0) {
                    tnsPack = "";
                    warn(Main._messages.get("rmi2wsdl.warning.import.null", file.toString()));
                }

                recordSchemaFile(schema, nsPrefix, file.getName());
                Element imp = _document.createElement("import");
                _defs.appendChild(imp);
                imp.setAttribute("namespace", tnsPack);
                imp.setAttribute("location", file.getName());
            }
        }

        // Returned without prefix when the namespace is empty, whereas _types then holds tns: plus
        // the name.
        String typeName = (nsPrefix == null)? name : nsPrefix + ":" + name;
        _generatedTypes.add(clazz);
        return typeName;
    }

    /**
     * Finds a direct child of typeRoot whose node name ends with schema, so xsd:schema matches
     * too, and whose targetNamespace equals tns ignoring case. Returns null when none does,
     * including when tns is null.
     */
    private Element
    getSchema (Element typeRoot, String tns) {

        NodeList nodes = typeRoot.getChildNodes();
        int len = nodes.getLength();

        // Iterate over all children looking for a schema element

        Element n;

        for (int i = 0; i < len; i++) {
            if (nodes.item(i).getNodeName().endsWith("schema") == false)
                continue;
            n = (Element)nodes.item(i);

            String s = n.getAttribute("targetNamespace");
            if (s != null && s.equalsIgnoreCase(tns)) {
                return n;
            }
        }

        return null;
    }

    /**
     * Generates the schema for a new element schema, complex type, or array type
     */
    private String generateXML (Class clazz, boolean isBean, Element schema) {
        // Flag for when we generate a new schema
        boolean generate = false;
        // Serves arrays and classes with a registry mapping; generateSchema reaches the non-array
        // path only after finding a mapping.
        Document doc = null;
        Class baseClass = null;
        String tnsPack = null;
        String name = null;
        // Number of array dimensions, 0 when not an array
        int dim = 0;

        // dim counts the brackets and baseClass ends as the innermost component: String[][] gives
        // dim 2 and baseClass String.
        if (clazz.isArray()) {
            dim = 1;

            baseClass = clazz.getComponentType();
            while (baseClass.isArray()) {
                baseClass = baseClass.getComponentType();
                dim++;
            }

            tnsPack = packageNS(getClassName(baseClass));
            // A primitive has no package: its array goes in the target namespace, where the
            // parts name it.
            if (tnsPack.length() == 0)
                tnsPack = (String) _revNamespaces.get("tns");

            // An Object base gets xsd:anyType with a warning, and no schema is written.
            if (baseClass == Object.class) {
                warn(Main._messages.get("rmi2wsdl.warning.object.array"));
                return "xsd:anyType";
            }

            name = baseClass.getName();
        } else {

            // The mapping's namespace is used unless it is null, in which case the package gives
            // it.
            TypeMap map = _mapper.get(clazz);

            tnsPack = map.getQName().getNamespaceURI();

            if ( tnsPack == null) {
                tnsPack = packageNS(getClassName(clazz));
            }

            name = clazz.getName();
        }

        // First try to reuse an existing types tag
        // If a schema is already defined for the tnsPack, then reuse it.
        // Otherwise create a new schema element. A schema keeps its own targetNamespace.
        if (schema != null && !tnsPack.equals(schema.getAttribute("targetNamespace")))
            schema = null;
        // Same choice as in generateXML(Class, Element): a schema of this namespace under types
        // when inlining, else a fresh stand-alone document.
        if (schema == null) {
            generate = true;
            if (_embed) {
                _generatedSchema.add(clazz);
                doc = _document;    // use global document
                schema = getSchema(_typeTag, tnsPack);
                if (schema == null) {
                    schema = (Element) _typeTag.appendChild(doc.createElement("schema"));
                }
            } else {
                doc = getParser().newDocument();
                schema = doc.createElement("schema");
                doc.appendChild(schema);
            }

        } else {
            doc = schema.getOwnerDocument();
        }

        // Strip package, if it exists
        if (name.indexOf(".") != -1) {
            name = name.substring(name.lastIndexOf(".") + 1, name.length());
        }

        String nsPrefix = null;

        if (tnsPack != null && tnsPack.length() > 0) {
            nsPrefix = (String)_namespaces.get(tnsPack);

            if (nsPrefix == null) {
                nsPrefix = "ns" + _nsCount++;
                _namespaces.put(tnsPack, nsPrefix);
                _revNamespaces.put(nsPrefix, tnsPack);

            }

            schema.setAttribute( "targetNamespace", tnsPack );
            schema.setAttribute("xmlns", _xsd);

            if (!_embed){
                schema.setAttribute("xmlns:xsd", _xsd);
            }
        }

        String cname = null;

        // One complexType per dimension, innermost first: for String[][], i 0 names String[]
        // ArrayOfString and i 1 names String[][] ArrayOfArrayOfString. Each restricts
        // soapenc:Array and gives its item type in wsdl:arrayType, and a dimension already in
        // _types is skipped.
        if (dim > 0) {
            // This is an array

            // this is an element containing an array
            // %% Hack: special case for byte arrays
            for (int i = (baseClass == byte.class) ? 1 : 0; i < dim; i++) {

                // For byte the loop starts at 1, so byte[] itself gets no ArrayOf type; the first
                // one built is for byte[][], whose items take the mapped name of byte[].
                String tname = "ArrayOf";
                int ii;

               for (ii = 0; ii < i; ii++) {
                    tname += "ArrayOf";
                }

                tname += (Character.toUpperCase(name.charAt(0)) + name.substring(1));

                // aclazz steps dim - i - 1 components down: with dim 2, i 0 gives the
                // one-dimension array and i 1 the full class.
                Class aclazz = clazz;

                for (ii = 0; ii < (dim - i - 1); ii++) {
                    aclazz = aclazz.getComponentType();
                }

                if (_types.get(aclazz) == null) {
                    cname = (nsPrefix == null) ? tname : nsPrefix + ":" + tname;
                    _types.put(aclazz, cname);

                    // we need to generate this type (array)
                    Element compTypeTag = doc.createElement("complexType");

                    compTypeTag.setAttribute("name", tname);

                    Node complexContent = doc.createElement("complexContent");
                    compTypeTag.appendChild(complexContent);
                    Element restriction = doc.createElement("restriction");
                    complexContent.appendChild(restriction);
                    restriction.setAttribute("base", "soapenc:Array");

                    Element attribute = doc.createElement("attribute");
                    restriction.appendChild(attribute);

                    attribute.setAttribute("ref", "soapenc:arrayType");

                    String s;

                    // the element type is the array type with one dimension less
                    if (i == 0) {
                        // Innermost items use the base class's mapped name, importing its
                        // namespace if foreign; outer ones name the previous ArrayOf type with
                        // this schema's prefix, or tns when there is none.
                        s = mapJavaType(baseClass, schema);
                        importNamespace(schema, s);
                    } else {
                        s = tname.substring("ArrayOf".length());
                    }

                    if (i > 0) {
                        s = (nsPrefix == null) ? "tns:" + s : nsPrefix + ":" + s;
                    }

                    // %%-- byte array hack
                    if ((i == 1) && (baseClass == byte.class)) {
                        s = mapJavaType(byte[].class,
                                        schema) +
                            "[]";
                    } else {
                        // The [] suffix marks the value as an array of the item type, e.g.
                        // xsd:string[].
                        s += "[]";
                    }

                    attribute.setAttribute("wsdl:arrayType", s);
                    schema.appendChild(compTypeTag);
                }
            }

            // A stand-alone array schema declares soapenc, wsdl and xsd itself and, for a base the
            // primitive mapper doesn't know, the prefix of the base type, found by searching
            // _namespaces for the URI holding that prefix.
            if (! _embed) {
                schema.setAttribute("xmlns:soapenc", "http://schemas.xmlsoap.org/soap/encoding/");
                schema.setAttribute("xmlns:wsdl", "http://schemas.xmlsoap.org/wsdl/");
                schema.setAttribute("xmlns:xsd", _xsd);

                if (!isSimple(baseClass)) {
                    String prefix = getPrefix(mapJavaType(baseClass, schema));

                    if (prefix != null) {
                        Iterator iter = _namespaces.keySet().iterator();
                        while (iter.hasNext()) {
                            String uri = (String) iter.next();
                            if (_namespaces.get(uri).equals(prefix)) {
                                schema.setAttribute( "xmlns:" + prefix, uri );
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            // This is not an array so build out the compound type
            cname = (nsPrefix == null) ? name : nsPrefix + ":" + name;

            // Cached before the members are walked, for the same recursion reason as in
            // generateXML(Class, Element). Unlike that method, the type here is anonymous, nested
            // inside a global element named after the class.
            _types.put(clazz, cname);

            Element element = doc.createElement("element");
            schema.appendChild(element);
            element.setAttribute("name", name);

            Node compType = doc.createElement("complexType");
            element.appendChild(compType);
            Node all = doc.createElement("all");
            compType.appendChild(all);
            Iterator iter = null;

            Map props;
            if (isBean) {
                // bean properties declared below the superclass
                props = getBeanProperties(clazz, clazz.getSuperclass());
            } else {
                // only the public fields declared by this class
                props = getPublicFields(clazz, false);
            }

            iter = props.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String key = (String) entry.getKey();
                Class value = (Class) entry.getValue();
                Element field = doc.createElement("element");
                all.appendChild(field);
                field.setAttribute("name", key);

                String type = mapJavaType(value, schema);
                importNamespace(schema, type);

                field.setAttribute("type", type);
            }
        }

        if (generate) {
            if (_embed) {
                _typeTag.appendChild(schema);
            } else {
                // A stand-alone file declares every prefix, as the WSDL does.
                declarePrefixes(schema);
                String s = ((File)_params.get("destDir")).toString();
                if (!s.endsWith(File.separator))
                    s += File.separator;
                // Array files are named after the outermost ArrayOf type, e.g.
                // ArrayOfArrayOfString.xsd; others after the simple class name.
                File file = new File(s + (dim > 0 ? getLocalName(cname) : name) + ".xsd");
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    OutputFormat f = new OutputFormat(doc);
                    f.setIndent(1);
                    f.setLineWidth(60);
                    BaseMarkupSerializer ser = new XMLSerializer(fos, f);
                    ser.asDOMSerializer();
                    ser.serialize(doc.getDocumentElement());
                    fos.close();

                    info(Main._messages.get("rmi2wsdl.verbose.writing", file.toString()));
                } catch (IOException e) {
                    warn(Main._messages.get("rmi2wsdl.warning.unable.to.write.file", file.toString()));
                }
                if (tnsPack == null || tnsPack.length() == 0) {
                    tnsPack = "";
                    warn(Main._messages.get("rmi2wsdl.warning.import.null", file.toString()));
                }
                // recordSchemaFile sees only direct complexType children, so ArrayOf types are
                // recorded while an element's anonymous type is not.
                recordSchemaFile(schema, nsPrefix, file.getName());
                Element imp = _document.createElement("import");
                _defs.appendChild(imp);
                imp.setAttribute("namespace", tnsPack);
                imp.setAttribute("location", file.getName());
            }
        }
        return cname;
    }

    /**
     * Splits at the last colon: ns0:Foo gives ns0, and a name without a colon gives null.
     */
    public static String getPrefix (String s) {
        int pos = s.lastIndexOf(":");
        return (pos == -1) ? null : s.substring(0, pos);
    }

    /**
     * ns0:Foo gives Foo; without a colon the whole string comes back.
     */
    public static String getLocalName (String s) {
        int pos = s.lastIndexOf(":");
        return (pos == -1) ? s : s.substring(pos + 1, s.length());
    }

    /**
     * Returns the prefix for an imported XML type's namespace, allocating nsN when the namespace
     * is new, and pulls in its schema once per XMLType: inline under types when embedding, else as
     * a WSDL import of its location. Without a location it only warns. Returns null only when a
     * location outside the library namespace can't be opened as a file; the prefix is cached
     * first, so a repeat call returns it.
     */
    private String importType (XMLType xmlType) {

        String prefix = (String)_importedTypes.get(xmlType);

        if (prefix != null) {
            return prefix;
        }

        QName qname = xmlType.getQName();

        prefix = (String)_namespaces.get(qname.getNamespaceURI());

        if (prefix == null) {
            prefix = "ns" + _nsCount++;
            _namespaces.put(qname.getNamespaceURI(), prefix);
            _revNamespaces.put(prefix, qname.getNamespaceURI());
        }

        _importedTypes.put(xmlType, prefix);

        if (xmlType.getLocationURLStr() == null) {
            // We know about an imported type, but not the location of
            // that type, just return the prefix.

            warn(Main._messages.get("rmi2wsdl.warning.missing.location", qname));
            return prefix;
        }

        boolean pullInline = false;

        if (_embed) {
            // We strive to have types embedded (of course we can't always
            // do this without running into namespace conflicts).
            InputStream is = null;

            // The primary use case of inlining is to grab schemas that
            // we include in the jbroker jar file.  In this case we only
            // have to handle the jBroker namespace.
            try {
                URL urlSchema = null;

                // For the library's own namespace the location is taken to start with the
                // namespace string; the rest, appended to schemas, is looked up as a class-path
                // resource. A missing resource leaves is null, parse then throws, and the catch
                // falls back to an import.
                if (qname.getNamespaceURI().equals( "http://schemas.silverstream.com/jBroker" )) {
                    int pos = "http://schemas.silverstream.com/jBroker".length();
                    String name = xmlType.getLocationURLStr().substring(pos);

                    urlSchema = getClass().getClassLoader().getResource("schemas" + name);
                    if (urlSchema != null) {
                        is = urlSchema.openStream();
                    }
                } else {
                    // Any other location is opened as a local file path.
                    try {
                        is = new FileInputStream(xmlType.getLocationURLStr());
                    } catch (FileNotFoundException ex) {
                        warn(Main._messages.get("rmi2wsdl.warning.location.wrong", qname, xmlType.getLocationURLStr()));
                        return null;
                    }
                }

                DocumentBuilder builder = getParser();
                Document doc = builder.parse(is);
                Element root = doc.getDocumentElement();

                // Only a root named exactly schema, unprefixed, is copied; otherwise nothing is
                // inlined or imported and the prefix is still returned.
                if (!root.getTagName().equals("schema")) {
                    // Looks like a malformed XMLType mapping.
                    warn(Main._messages.get("rmi2wsdl.warning.not.schema", qname, xmlType.getLocationURLStr()));
                    return prefix;
                }

                Node node = root.cloneNode(true);
                // importNode yields a copy owned by the WSDL document, which DOM requires before
                // it can be appended there.
                node = _document.importNode(node, true);
                _typeTag.appendChild(node);
            } catch (Throwable ex) {
                if (_debug) {
                    ex.printStackTrace();    // show debug stack trace.
                }
                warn(Main._messages.get("rmi2wsdl.warning.inline.failed", qname, xmlType.getLocationURLStr(), ex.toString()));
                pullInline = true;
            }

        }

        // If we either are in non-inline mode, or we had
        // a failure with inline, then just generate an
        // import element.
        if (!_embed || pullInline) {
            Element imp = _document.createElement("import");
            _defs.appendChild(imp);
            imp.setAttribute("namespace", qname.getNamespaceURI());
            imp.setAttribute("location", xmlType.getLocationURLStr());
        }

        return prefix;
    }

    /**
     * Sets a part's QName from the prefixed name mapJavaType gives, turning the prefix back into
     * its URI through _revNamespaces; a null result counts as xsd:anyType, and $ in the local name
     * becomes a dot. generateWSDL(ASTPart, ...) later turns the URI back into tns, xsd or the
     * registered prefix.
     */
    public void mapJavaType (ASTPart part) {
        String next = mapJavaType(part.getJavaClass(), null);

        if (next == null) {
            next = "xsd:anyType";
        }

        String prefix = getPrefix(next);
        if (prefix == null) {
            prefix = "";
        }

        String local = getLocalName(next);
        if (local == null) {
            prefix = "xsd";
            local = "anyType";
        }
        local = local.replace('$', '.');

        part.setQName(new QName((String)_revNamespaces.get(prefix), local));
        part.setElement(false);
    }

    /**
     * Resolves a Java class to a prefixed XML type name in this order: primitive mapper, _types
     * cache, char as xsd:string with a warning, registry mapping through importType, then a
     * generated schema. schema is the schema being filled, or null at top level. In literal mode
     * xsd names are wrapped: int, mapped to xsd:int, gets a global element int of type xsd:int in
     * the tns schema, and tns:int is returned.
     */
    public String mapJavaType (Class clazz, Element schema) {
        String next = null;
        QName qname;
        TypeMap map;

        // first, check for primitives
        map = _primitive.get(clazz, _xsd);
        if (map != null ) {
            next = "xsd:" + map.getQName().getLocalPart();
        } else {
            // check for imported, declared types
            next = (String)_types.get(clazz);
        }

        if (next == null) {
            if (clazz.equals(char.class)) {
                warn(Main._messages.get("rmi2wsdl.warning.char.not.supported"));
                next = "xsd:string";
            } else {
                // now see if it's a mapped thingy
                map = _mapper.get(clazz);

                if (map != null) {
                    XMLType type = map.getXMLType ();
                    qname = type.getQName();

                    String prefix = importType (type);

                    // A null prefix here means the location file couldn't be opened, so the class
                    // is built as if it had no imported type.
                    if (prefix == null) {
                        // looks like it's a user-defined type
                        next = generateSchema (clazz, Object.class, schema);
                    }
                    else {
                        // imported a namespace, now create the QName
                        next = prefix + ":" + qname.getLocalPart();
                    }
                    _types.put(clazz, next);
                }
            }
        }

        // Unmapped classes get a generated schema, and the resulting name is cached.
        if (next == null) {
            next = generateSchema (clazz, Object.class, schema);
            _types.put(clazz, next);
        }

        // Literal defs
        if (_isLiteral) {
            String prefix = getPrefix(next);
            if (prefix != null && prefix.equals("xsd")) {
                // Built-in XSD type: declare a global element for it under tns
                if (!_generatedTypes.contains(clazz)) {
                    boolean generate = false;
                    Document doc = null;

                    // Built-in types are declared in the schema of the target namespace registered
                    // under tns.
                    String tns = (String)_revNamespaces.get("tns");

                    // A schema of another namespace keeps it: the element goes under <types>.
                    if (schema != null && !tns.equals(schema.getAttribute("targetNamespace")))
                        schema = null;
                    if (schema == null) {
                        generate = true;
                        _generatedSchema.add(clazz);
                        doc = _document;    // use global document
                        schema = getSchema(_typeTag, tns);

                        if (schema == null) {
                            // A new schema is created in the WSDL document and appended to types
                            // below; a schema found by getSchema is appended again, which moves it
                            // to the end.
                            schema = doc.createElement("schema");
                        }

                    } else {
                        // Looks like we're generating inside a schema element
                        doc = schema.getOwnerDocument();
                    }

                    schema.setAttribute("targetNamespace", tns);
                    schema.setAttribute("xmlns", _xsd);
                    // xsd is declared on this schema even when inline.
                    schema.setAttribute("xmlns:xsd", _xsd);

                    Element element = doc.createElement("element");
                    schema.appendChild(element);
                    element.setAttribute("name", getLocalName(next));
                    element.setAttribute("type", next);

                    if (generate) {
                        _typeTag.appendChild(schema);
                    }

                    _generatedTypes.add(clazz);
                }
                // In literal mode an xsd name always comes back as tns: plus its local part,
                // whether or not the element was written in this call.
                next = "tns:" + getLocalName(next);
            }
        }
        return next;
    }

    /**
     * True when the primitive mapper has a mapping for the class; unlike mapJavaType it doesn't
     * pass _xsd.
     */
    private boolean isSimple (Class clazz) {
        return _primitive.get(clazz) != null;
    }

    /** Notes the .xsd file that defines each type of the given stand-alone schema. */
    private void recordSchemaFile (Element schema, String prefix, String file) {
        // Keys are prefix:name for each complexType that is a direct child, so importNamespace can
        // find schemaLocation from a type name such as ns0:Foo.
        for (Node n = schema.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals("complexType")) {
                _schemaFiles.put(prefix + ":" + ((Element) n).getAttribute("name"), file);
            }
        }
    }

    /**
     * Has the schema import, once, the namespace of a type it names, unless that namespace is its
     * own, XML Schema's or SOAP encoding's. Without inlining, the import names the .xsd file
     * defining the type.
     */
    private void importNamespace (Element schema, String type) {
        // The location lookup uses the full prefixed type name; a type defined inline has no
        // entry.
        String ns = (String) _revNamespaces.get(getPrefix(type));
        String location = (String) _schemaFiles.get(type);

        if (ns == null || ns.equals(_xsd) || ns.equals(Constants.SOAP_ENC_URI)
            || ns.equals(schema.getAttribute("targetNamespace")))
            return;
        // An existing import with the same namespace and the same schemaLocation, empty when none,
        // makes this call do nothing.
        for (Node n = schema.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals("import") && ns.equals(((Element) n).getAttribute("namespace"))
                && ((Element) n).getAttribute("schemaLocation").equals(location == null ? "" : location))
                return;
        }
        Element imp = schema.getOwnerDocument().createElement("import");
        imp.setAttribute("namespace", ns);
        if (location != null)
            imp.setAttribute("schemaLocation", location);
        // Inserted first, since XML Schema requires import declarations before the schema's other
        // components.
        schema.insertBefore(imp, schema.getFirstChild());
    }

    /** Declares on e the prefix of every namespace in use. */
    private void declarePrefixes(Element e) {
        // Each namespace in _namespaces is declared, including tns and xsd, whether or not e uses
        // it.
        Iterator iter = _namespaces.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String uri = (String) entry.getKey();
            String prefix = (String) entry.getValue();
            e.setAttribute("xmlns:" + prefix, uri);
        }
    }

    /**
     * For modes 1 to 3 writes one part into the given message element; for mode 4 writes a whole
     * fault message and appends it to elem. Other modes and a null part write nothing.
     */
    public void generateWSDL (ASTPart part, Element elem) {
        if (part == null)
            return;

        Element node = null;
        String simpleName = null;
        String ns = null;

        switch (part.getMode()) {

        case 1:
        case 2:
        case 3:

            node = _document.createElement("part");
            node.setAttribute("name", part.getName());

            QName qname = part.getQName();

            String uri = qname.getNamespaceURI();
            String type;

            // The part's namespace URI becomes a prefix again: empty means tns, the XSD URI means
            // xsd, anything else its registered prefix.
            if (uri == null || uri.length() == 0) {
                type = "tns";
            }
            else if ( _xsd.equals( uri ) ) {
                type = "xsd";
            }
            else {
                type = (String) _namespaces.get( uri );
            }

            // Literal parts point at an element, encoded ones at a type, with the same prefixed
            // name; for a built-in type in literal mode mapJavaType already created the tns
            // element, e.g. tns:int.
            node.setAttribute(_isLiteral ? "element" : "type",
                type + ":" + qname.getLocalPart());
            elem.appendChild(node);
            return;

        case 4:
            // generate a wsdl:message element
            // construct message name from
            // ASTPart.className, where package names are
            // stripped out.
            String cname = part.getClassName();
            // The message is named after the simple class name, FooException for
            // com.acme.FooException, and written once; _genMessages also holds operation message
            // names.
            int dot = cname.lastIndexOf(".");
            simpleName = dot == -1 ? cname : cname.substring(dot + 1, cname.length());

            // only generate fault message once
            if (_genMessages.contains(simpleName)) {
                return;
            }
            _genMessages.add(simpleName);

            // see if the message contains only one
            // property.  If yes, inline as part.
            Element msg = _document.createElement("message");
            msg.setAttribute("name", simpleName);

            // get the properties for this bean
            Map map = getBeanProperties(part.getJavaClass(), Throwable.class);
            // Introspection stops at Throwable, so only properties added below Throwable are seen.
            Iterator iter = map.entrySet().iterator();

            // look if there is only one property
            if (map.size() == 1) {
                // A single property of a type the primitive mapper knows becomes the message's
                // only part, named with a lower-case first letter: a lone int property code gives
                // part code typed xsd:int, or tns:int in literal mode.
                Map.Entry entry = (Map.Entry) iter.next();
                String next = (String) entry.getKey();

                Class nextClazz = (Class) entry.getValue();
                if (isSimple(nextClazz)) {
                    Element partElem = _document.createElement("part");
                    msg.appendChild(partElem);
                    partElem.setAttribute("name", Character.toLowerCase(next.charAt(0)) + next.substring(1, next.length()));
                    next = mapJavaType(nextClazz, null);

                    partElem.setAttribute(_isLiteral ? "element" : "type", next);
                    elem.appendChild(msg);
                    return;
                }
            }
            // Put the fault type in the schema for its package namespace
            ns = packageNS(part.getClassName());
            // Otherwise the fault becomes a complexType in the schema for its package namespace,
            // created under types when missing.
            Element element = getSchema(_typeTag, ns);
            if (element == null) {
                element = _document.createElement("schema");
                element.setAttribute("targetNamespace", ns);
                element.setAttribute("xmlns", _xsd);
                _typeTag.appendChild(element);
            }

            // set up namespace for the schema
            String prefix = (String) _namespaces.get( ns );

            // A namespace not yet known gets the next nsN prefix.
            if (prefix == null) {
                prefix = "ns" + _nsCount++;
                _namespaces.put(ns, prefix);
                _revNamespaces.put(prefix, ns);
            }

            // create an element with the type of the fault
            // for the part
            if (_isLiteral) {
                // In literal mode a global element FooExceptionPart of the fault type is added for
                // the part to refer to.
                Element e2 = _document.createElement("element");
                element.appendChild(e2);
                e2.setAttribute("name", simpleName + "Part");
                e2.setAttribute("type", prefix + ":" + simpleName);
            }

            Element compType = _document.createElement("complexType");
            element.appendChild(compType);
            compType.setAttribute("name", simpleName);

            // add all properties
            Node seq = _document.createElement("sequence");
            // Properties go into a sequence, each named with its first letter lower-cased and
            // typed by mapJavaType with no enclosing schema.
            compType.appendChild(seq);

            // Generate bean properties inside compType
            iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String next = (String) entry.getKey();
                Element prop = _document.createElement("element");
                seq.appendChild(prop);
                prop.setAttribute("name", Character.toLowerCase(next.charAt(0)) + next.substring(1, next.length()));
                next = mapJavaType ( (Class) entry.getValue(), null);
                // Member types from other namespaces are imported into this fault schema.
                importNamespace(element, next);

                prop.setAttribute("type", next);
            }

            // generate the fault part
            Element part2 = _document.createElement("part");
            msg.appendChild(part2);

            part2.setAttribute("name", part.getName());
            // The part keeps the AST part's name and refers to prefix:FooExceptionPart as element
            // in literal mode, else to prefix:FooException as type.
            String s = _isLiteral ? prefix + ":" + simpleName + "Part" : prefix + ":" + simpleName;

            part2.setAttribute(_isLiteral ? "element" : "type", s);

            elem.appendChild(msg);
            return;

        default:
            return;
        }
    }

    /**
     * Handles one message in one of two passes. In the message pass, input and output messages are
     * written once per name, and a fault's non-remote parts produce fault messages once per class
     * name. In the portType pass, input and output reference tns:<message name> and each
     * non-remote fault part gives a fault element. A null message or pass does nothing.
     */
    public void generateWSDL (ASTMessage msg, String pass, Element elem) {
        if (msg == null || pass == null) {
            return;
        }

        int mode = msg.getMode();
        ASTPart[] parts = msg.getParts();

        if (pass.equals("message")) {
            Element message = null;
            String mName = msg.getName();

            switch (mode) {

            case 1: // input
            case 2: // output
                break;

            case 4: // fault
                if (parts == null)
                    return;

                for (int i = 0; i < parts.length; i++) {
                    if (parts[i] == null)
                        continue;

                    if (parts[i].isRemote())
                        continue;

                    if (!_faultSet.contains(parts[i].getClassName())) {
                        _faultSet.add(parts[i].getClassName());
                        generateWSDL(parts[i], elem);
                    }
                }
                return;

            default:
                return;
            }

            // Shared with fault messages, so a name used by either is written once.
            if (_genMessages.contains(mName)) {
                return;
            }

            _genMessages.add(mName);

            message = _document.createElement("message");
            message.setAttribute("name", mName);
            elem.appendChild(message);

            // Each part, null ones included, goes to generateWSDL(ASTPart, ...), which ignores
            // null.
            if (parts != null) {
                for (int i = 0; i < parts.length; i++) {
                    generateWSDL (parts[i], message);
                }
            }
        } else if (pass.equals("portType")) {
            Element input = null;
            Element output = null;
            Element fault = null;

            switch (mode) {

            case 1: // input
                input = _document.createElement("input");
                input.setAttribute("message", "tns:" + msg.getName());
                elem.appendChild(input);
                break;

            case 2: // output
                output = _document.createElement("output");
                output.setAttribute("message", "tns:" + msg.getName());
                elem.appendChild(output);
                break;

            case 4: // fault
                if (parts == null)
                    break;

                for (int i = 0; i < parts.length; i++) {
                    if (parts[i] == null)
                        continue;

                    if (parts[i].isRemote())
                        continue;

                    fault = _document.createElement("fault");

                    String cname = parts[i].getClassName();
                    int dot = cname.lastIndexOf(".");

                    String fname = dot == -1 ? cname : cname.substring(dot + 1, cname.length());
                    // The fault message is the simple class name, as in the message pass, and the
                    // fault name drops a trailing Exception: FooException gives name Foo.
                    fault.setAttribute("message", "tns:" + fname);

                    if (fname.endsWith("Exception")) {
                        fault.setAttribute("name", fname.substring(0, fname.length() - 9));
                    } else {
                        fault.setAttribute("name", fname);
                    }

                    elem.appendChild(fault);
                }
                break;

            default:
                break;
            }
        }

    }

    /**
     * In the portType pass an operation element with its parameterOrder is appended to elem and
     * the messages go inside it; in the message pass they go straight into elem, the definitions
     * element.
     */
    public void generateWSDL (ASTOperation op, String pass, Element elem) {
        if (op == null) {
            return;
        }
        Element nextElem = null;

        if (pass != null && pass.equals("portType")) {
            nextElem = _document.createElement("operation");
            nextElem.setAttribute("name", op.getName());

            if (op.hasInput()) {
                ASTPart[] parts = op.getInput().getParts();
                if (parts.length > 0) {
                    // parameterOrder lists the input part names separated by single spaces: parts
                    // a and b give "a b"; with no parts no attribute is set.
                    String parameterOrder = "";
                    for (int i = 0; i < parts.length; i++) {
                        parameterOrder += parts[i].getName();
                        if (i != parts.length - 1) {
                            parameterOrder += " ";
                        }
                    }
                    nextElem.setAttribute("parameterOrder", parameterOrder);
                }
            }

            elem.appendChild(nextElem);
        } else {
            nextElem = elem;
        }

        generateWSDL(op.getInput(), pass, nextElem);
        generateWSDL(op.getOutput(), pass, nextElem);
        // Fault messages follow input and output, with the pass handed on unchanged.
        ASTMessage[] messages = op.getFaults();
        if (messages != null) {
            for (int i = 0; i < messages.length; i++) {
                if (pass.equals("message")) {
                    generateWSDL (messages[i], pass, nextElem);
                } else if (pass.equals("portType")) {
                    generateWSDL (messages[i], pass, nextElem);
                }
            }
        }
    }

    /**
     * In the portType pass a portType element named after the simple interface name is appended to
     * definitions; in the message pass operations write straight into definitions; any other pass
     * hands a null element on.
     */
    public void generateWSDL (ASTPortType portType, String pass) {
        if (portType == null)
            return;

        Element elem = null;

        if (pass!= null && pass.equals("portType")) {
            elem = _document.createElement("portType");
            _document.getDocumentElement().appendChild(elem);

            String tname = portType.getName();
            int pos = tname.lastIndexOf(".");
            if (pos > 0) {
                tname = tname.substring(pos + 1);
            }

            elem.setAttribute("name", tname);
            info(Main._messages.get("rmi2wsdl.verbose.generating.something", "portType", tname));
        } else if (pass!= null && pass.equals("message")) {
            elem = _document.getDocumentElement();
        }
        ASTOperation[] operations = portType.getOperations();
        if (operations != null) {
            for (int i = 0; i < operations.length; i++) {
                generateWSDL(operations[i], pass, elem);
            }
        }
    }

    /**
     * Creates definitions with its namespaces and the types element, maps every part's Java type
     * through fixXMLTypes, then writes messages for all port types before any portType, so every
     * message precedes every portType; bindings and service are added afterwards. _portName must
     * already be set.
     */
    public void generateWSDL (ASTDocument doc) {
        if (doc == null)
            return;

        _defs = _document.createElement("definitions");

        _defs.setAttribute("name", _portName + "Service");

        // Determine the namespace for the document
        // If an explicit namespace has been indicated then use it
        // otherwise derive it from the class

        ASTPortType[] portTypes = doc.getPortTypes();
        // Only the first non-null port type decides the target namespace: its package's pkgns
        // entry, else the xmlns option, else the first port type's own namespace URI.
        if (portTypes != null) {
            String name, tnsPack = null;
            for (int i = 0; i < portTypes.length; i++) {
                if (portTypes[i] == null)
                    continue;

                name = portTypes[i].getName();
                int pos = name.lastIndexOf(".");
                if (pos > 0) {
                    tnsPack = (String) _pack2ns.get( name.substring(0, pos) );
                }
                if (tnsPack == null) {
                    if ( _xmlns != null )
                        tnsPack = _xmlns;
                    else
                        tnsPack = portTypes[0].getNsURI();
                }
                // Set up namespace info
                if (tnsPack != null && tnsPack.length() > 0 && !tnsPack.equals("none")) {

                    // Reached only for a non-empty namespace other than none; in those two cases
                    // definitions has no target namespace and no tns prefix is registered.
                    _defs.setAttribute("targetNamespace", tnsPack);
                    _defs.setAttribute("xmlns:tns", tnsPack);

                    _namespaces.put(tnsPack, "tns");
                    _revNamespaces.put("tns", tnsPack);
                }
                break;
            }
        }

        // Add the XSD namespace definition
        _defs.setAttribute("xmlns:xsd", _xsd);

        // Add the SOAP namespace definition
        _defs.setAttribute("xmlns:soap", "http://schemas.xmlsoap.org/wsdl/soap/");

        // Go ahead and set the default namespace for wsdl
        _defs.setAttribute("xmlns", "http://schemas.xmlsoap.org/wsdl/");

        // Add the SOAP encoding definition
        _defs.setAttribute("xmlns:soapenc", "http://schemas.xmlsoap.org/soap/encoding/");

        // Attach the definition to the document
        _document.appendChild(_defs);

        // <types> is created in both modes: without inlining, generated types go to separate .xsd
        // files, but fault types and literal elements of built-in types are still written here.
        _typeTag = _document.createElement("types");
        _defs.appendChild(_typeTag);

        // Part types must be mapped before messages are written, since generateWSDL(ASTPart, ...)
        // reads each part's QName.
        fixXMLTypes(doc);

        if (portTypes != null) {
            for (int i = 0; i < portTypes.length; i++) {

                // first generate all the messages
                generateWSDL(portTypes[i], "message");
            }
            for (int i = 0; i < portTypes.length; i++) {

                // now generate the portTypes
                generateWSDL(portTypes[i], "portType");
            }
        }
    }
    /**
     * A property is kept for schema generation when it has both a read and a write method, among
     * the other tests, and isn't Throwable's stackTrace array.
     */
    private static boolean isReadWrite (PropertyDescriptor pd) {
        return pd.getReadMethod() != null &&
               pd.getWriteMethod() != null &&
               pd.getName() != "class" &&
               !isStackTraceElement(pd);
    }

    /**
    * A stack trace element array is not bean-style
    * returns true if the stack element array field has bean-like readers
    * and writers
    */
    private static boolean isStackTraceElement (PropertyDescriptor pd) {
        // True only for a property named stackTrace whose type is an array of StackTraceElement,
        // and false whenever that class couldn't be loaded.
        return ((_stackTraceElementClass != null) &&
                pd.getPropertyType().isArray() &&
                pd.getPropertyType().getComponentType().equals(_stackTraceElementClass) &&
                pd.getName().equals("stackTrace"));
    }
}
