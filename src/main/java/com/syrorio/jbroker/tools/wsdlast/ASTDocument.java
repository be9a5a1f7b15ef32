package com.syrorio.jbroker.tools.wsdlast;

import com.syrorio.jbroker.util.CodeGenUtil;
import com.syrorio.jbroker.web.encoding.TypeMap;
import com.syrorio.jbroker.web.soap.PrimitiveTypeMapper;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.rpc.holders.Holder;

/**
 * The WSDL model of a Java remote interface: one port type for the interface (first) and one for
 * each of its other remote interfaces, operations in source order, and, for SOAP, one service
 * whose ports bind every port type in rpc style with SOAP encoding.
 */
public class ASTDocument {
    private Class _clazz;
    private Method[] _methods;
    private String _xmlns;
    private String _location;
    private ASTPortType[] _portTypes;
    private ASTService[] _services;
    /**
     * Package names are stored without the trailing dot, e.g. javax.xml.rpc.holders for IntHolder.
     */
    private final HashSet _pkgsWithHolders = new HashSet();
    /**
     * Keyed as loaded from the mapping files; only the values are read.
     */
    private final Hashtable _typeMappings = new Hashtable();

    /**
     * The endpoint address of the SOAP port of the interface; the ports of its other remote
     * interfaces get the same address with the last path step replaced by their own name.
     */
    public void setLocation(String location) {
        _location = location;
    }

    /**
     * Type mappings (values "javaType serializer deserializer nsURI localPart location") that the
     * generated classes import; they also give the XML types of the Java types they name.
     */
    public void addTypeMappings(Properties mappings) {
        _typeMappings.putAll(mappings);
    }

    /**
     * Builds the model of clazz. With soap set, the parts get their XML types and the service,
     * ports and bindings are built too. The namespace of everything is xmlns, or else the one
     * derived from the interface's package.
     */
    public void generateASTFromClass(Class clazz, boolean soap, String xmlns) {
        _clazz = clazz;
        _xmlns = xmlns;
        String tns = namespace(clazz);

        Vector intfs = new Vector();
        // clazz stays at index 0; its other remote interfaces follow, each once.
        intfs.addElement(clazz);
        Class[] remotes = CodeGenUtil.getAllRemoteInterfaces(clazz);
        for (int i = 0; i < remotes.length; i++) {
            if (!intfs.contains(remotes[i]))
                intfs.addElement(remotes[i]);
        }

        // Overloading is judged over all methods of clazz, so a message name always stands for
        // the same parameters in every port type.
        _methods = methods(clazz);
        HashSet names = new HashSet();
        HashSet overloaded = new HashSet();
        for (int i = 0; i < _methods.length; i++) {
            // A name seen twice marks every method of that name as overloaded, including the first
            // one.
            if (!names.add(_methods[i].getName()))
                overloaded.add(_methods[i].getName());
        }

        _portTypes = new ASTPortType[intfs.size()];
        for (int i = 0; i < _portTypes.length; i++) {
            Class intf = (Class) intfs.elementAt(i);
            // Port type 0 gets all of clazz's methods, inherited ones included; the others get
            // only their own and their super-interfaces' methods.
            Method[] ms = (i == 0) ? _methods : methods(intf);
            ASTOperation[] ops = new ASTOperation[ms.length];
            for (int j = 0; j < ms.length; j++)
                ops[j] = operation(ms[j], overloaded.contains(ms[j].getName()), tns, soap);
            _portTypes[i] = new ASTPortType(intf.getName(), namespace(intf), ops);
        }

        // Without soap no service is built, and getServices returns null.
        if (soap)
            _services = new ASTService[] { service(tns) };
    }

    /**
     * Null when clazz is an interface extending java.rmi.Remote whose methods all throw
     * java.rmi.RemoteException (or a superclass of it); otherwise the interface's name and the
     * offending class or method.
     */
    public String[] findInvalidRMI() {
        if (!_clazz.isInterface() || !Remote.class.isAssignableFrom(_clazz))
            return new String[] { _clazz.getName(), _clazz.getName() };
        for (int i = 0; i < _methods.length; i++) {
            Class[] exs = _methods[i].getExceptionTypes();
            boolean remote = false;
            for (int j = 0; j < exs.length; j++)
                remote |= exs[j].isAssignableFrom(RemoteException.class);
            if (!remote) {
                Class[] params = _methods[i].getParameterTypes();
                String s = _methods[i].getDeclaringClass().getName() + "." + _methods[i].getName() + "(";
                for (int j = 0; j < params.length; j++)
                    s += (j > 0 ? ", " : "") + sourceName(params[j]);
                // For example, example.Demo.reverse(int[]) when that method lacks the clause.
                return new String[] { _clazz.getName(), s + ")" };
            }
        }
        return null;
    }

    public ASTPortType[] getPortTypes() {
        return _portTypes;
    }

    public ASTService[] getServices() {
        return _services;
    }

    /** The packages of the holder classes the operations use. */
    public HashSet getPkgsWithHolders() {
        return _pkgsWithHolders;
    }

    public boolean hasTypeMappings() {
        return !_typeMappings.isEmpty();
    }

    public Hashtable getTypeMappings() {
        return _typeMappings;
    }

    /** A model built from a class has no WSDL document. */
    public Object getWSDLDocument() {
        return null;
    }

    private ASTService service(String tns) {
        String name = simpleName(_clazz);
        Vector ports = new Vector();
        HashSet used = new HashSet();
        // The interface's own name is reserved, so another interface with the same simple name
        // gets no port.
        used.add(name);
        // As in rmi2wsdl's service: the other interfaces' ports first, the interface's own last.
        for (int i = 1; i < _portTypes.length; i++) {
            String iname = simpleName(_portTypes[i].getName());
            // Of two other interfaces with the same simple name, only the first gets a port.
            if (used.add(iname))
                ports.addElement(port(_portTypes[i], tns, subLocation(iname)));
        }
        // The interface's own port gets the address exactly as given, which may be null.
        ports.addElement(port(_portTypes[0], tns, _location));
        // Named after the interface: Demo gives DemoService in package example.
        return new ASTService(name + "Service", packagePrefix(_clazz.getName()), tns,
                              (ASTPort[]) ports.toArray(new ASTPort[ports.size()]));
    }

    private ASTPort port(ASTPortType portType, String tns, String location) {
        String name = simpleName(portType.getName());
        // The binding and port are named after the port type's simple name, e.g. DemoBinding and
        // DemoPort.
        ASTBinding binding = new ASTSoapBinding(name + "Binding", packagePrefix(portType.getName()),
                                                name, portType.getOperations(), tns);
        return new ASTSoapPort(tns, name + "Port", binding, location);
    }

    private String subLocation(String name) {
        if (_location == null)
            return null;
        String trail = _location.endsWith("/") ? "/" : "";
        String base = _location.substring(0, _location.length() - trail.length());
        int slash = base.lastIndexOf('/');
        if (slash != -1)
            base = base.substring(0, slash);
        return base + "/" + name + trail;
    }

    private ASTOperation operation(Method m, boolean overloaded, String tns, boolean soap) {
        String name = m.getName();
        String mangled = name;
        Class[] params = m.getParameterTypes();
        if (overloaded) {
            // Overloaded names carry their parameter types: add(int, int) gives add__int_int,
            // f(int[][]) gives f__intArrayArray, and f() gives f__void.
            mangled += "__";
            for (int i = 0; i < params.length; i++) {
                Class c = params[i];
                String dims = "";
                for (; c.isArray(); c = c.getComponentType())
                    dims += "Array";
                mangled += (i > 0 ? "_" : "") + simpleName(c) + dims;
            }
            if (params.length == 0)
                mangled += "void";
        }

        Vector in = new Vector();
        Vector out = new Vector();
        Class rt = m.getReturnType();
        // Mode 2 marks output parts; a void method has an empty response message.
        if (rt != void.class)
            out.addElement(part("result", 2, rt, rt, null, false, soap));
        for (int i = 0; i < params.length; i++) {
            // A Holder is described by the type of its value field, in mode 3: IntHolder gives
            // int.
            Class value = holderValueType(params[i]);
            if (value == null) {
                // Mode 1 marks plain input parts, named by position: arg0, arg1, and so on.
                in.addElement(part("arg" + i, 1, params[i], params[i], null, false, soap));
            } else {
                // An INOUT holder is part of both messages.
                ASTPart p = part("arg" + i, 3, value, params[i], value, false, soap);
                in.addElement(p);
                out.addElement(p);
                // A holder in the default package adds no package name.
                String pkg = packagePrefix(params[i].getName());
                if (pkg.length() > 0)
                    _pkgsWithHolders.add(pkg.substring(0, pkg.length() - 1));
            }
        }

        Class[] exs = m.getExceptionTypes();
        ASTMessage[] faults = new ASTMessage[exs.length];
        for (int i = 0; i < exs.length; i++)
            faults[i] = fault(exs[i], tns, soap);

        return new ASTSoapOperation(name, mangled, tns,
                                    new ASTSoapBodyMessage(mangled, 1, (ASTPart[]) in.toArray(new ASTPart[in.size()])),
                                    new ASTSoapBodyMessage(mangled + "Response", 2, (ASTPart[]) out.toArray(new ASTPart[out.size()])),
                                    faults, tns + "/" + mangled, sourceName(rt));
    }

    /**
     * An application exception with exactly one simple read-write bean property of its own and a
     * constructor taking that property is a simple fault carrying the property; any other
     * exception is sent whole, in a part named after its class, so that the stub tells the
     * declared exceptions apart.
     */
    private ASTMessage fault(Class ex, String tns, boolean soap) {
        boolean remote = RemoteException.class.isAssignableFrom(ex);
        ASTPart part = null;
        if (!remote) {
            try {
                // Properties declared on Throwable or above are ignored, so Throwable's own
                // getters never count.
                PropertyDescriptor[] pds = Introspector.getBeanInfo(ex, Throwable.class).getPropertyDescriptors();
                Vector rw = new Vector();
                for (int i = 0; i < pds.length; i++) {
                    if (pds[i].getReadMethod() != null && pds[i].getWriteMethod() != null)
                        rw.addElement(pds[i]);
                }
                // Any number of read-write properties other than exactly one makes the fault
                // complex.
                PropertyDescriptor pd = (rw.size() == 1) ? (PropertyDescriptor) rw.elementAt(0) : null;
                if (pd != null && PrimitiveTypeMapper.getSingleton().get(pd.getPropertyType()) != null) {
                    Class type = pd.getPropertyType();
                    // Throws when the constructor is missing, which makes the fault complex;
                    // DemoException has no String constructor and is sent whole.
                    ex.getConstructor(new Class[] { type });
                    String n = pd.getName();
                    // A property Introspector names "URL" becomes part "uRL"; "message" stays
                    // "message".
                    part = part(Character.toLowerCase(n.charAt(0)) + n.substring(1), 4, ex, type, null, false, soap);
                }
            } catch (Exception e) {
                // no simple fault
            }
        }
        boolean complex = part == null;
        // A complex part is named after the exception class and typed as it; remote exceptions are
        // flagged.
        if (complex)
            part = part(simpleName(ex), 4, ex, ex, null, remote, soap);
        return new ASTSoapFaultMessage(simpleName(ex), new ASTPart[] { part }, sourceName(ex), complex, tns);
    }

    private ASTPart part(String name, int mode, Class javaClass, Class dataType, Class inOutType,
                         boolean remote, boolean soap) {
        ASTPart p = new ASTSoapPart(name, mode, javaClass, sourceName(dataType),
                                    inOutType == null ? null : sourceName(inOutType), remote);
        if (soap)
            p.setQName(xmlType(mode == 4 ? dataType : javaClass));
        return p;
    }

    /**
     * A built-in XSD type (byte[] as "base64"), else the type a type mapping gives, else
     * {namespace of the (array element) class's package}SimpleName.
     */
    private QName xmlType(Class c) {
        TypeMap map = PrimitiveTypeMapper.getSingleton().get(c);
        if (map != null)
            return (c == byte[].class) ? new QName(map.getQName().getNamespaceURI(), "base64") : map.getQName();
        for (Iterator i = _typeMappings.values().iterator(); i.hasNext(); ) {
            StringTokenizer st = new StringTokenizer((String) i.next(), " ");
            // Values with fewer than five tokens are skipped; the first token must be the class's
            // binary name, e.g. a.Outer$Inner.
            if (st.countTokens() >= 5 && st.nextToken().equals(c.getName())) {
                // Skips the serializer and deserializer names.
                st.nextToken();
                st.nextToken();
                return new QName(st.nextToken(), st.nextToken());
            }
        }
        while (c.isArray())
            c = c.getComponentType();
        return new QName(namespace(c), simpleName(c));
    }

    private String namespace(Class c) {
        // An explicit xmlns replaces every derived namespace, the interface's and each type's.
        return (_xmlns != null) ? _xmlns : packageNS(c.getName());
    }

    /**
     * The namespace rmi2wsdl derives from a package: a.b.c.D gives http://www.b.a/c, a.D gives
     * http://www.a, and the default package "".
     */
    static String packageNS(String className) {
        int last = className.lastIndexOf('.');
        if (last == -1)
            return "";
        String pkg = className.substring(0, last);
        int dot = pkg.indexOf('.');
        if (dot == -1)
            return "http://www." + pkg;
        int dot2 = pkg.indexOf('.', dot + 1);
        if (dot2 == -1)
            return "http://www." + pkg.substring(dot + 1) + "." + pkg.substring(0, dot);
        return "http://www." + pkg.substring(dot + 1, dot2) + "." + pkg.substring(0, dot) + "/"
            + pkg.substring(dot2 + 1).replace('.', '/');
    }

    /** "a.b.C" gives "a.b.", "C" gives "". */
    private static String packagePrefix(String className) {
        // A name without a dot gives "", since lastIndexOf returns -1.
        return className.substring(0, className.lastIndexOf('.') + 1);
    }

    private static String simpleName(Class c) {
        return simpleName(c.getName());
    }

    private static String simpleName(String className) {
        // A nested class a.Outer$Inner gives Outer_Inner.
        return className.substring(className.lastIndexOf('.') + 1).replace('$', '_');
    }

    /** The Java type as written in source, e.g. "java.lang.String[]" or "a.Outer.Inner". */
    static String sourceName(Class c) {
        String s = c.getCanonicalName();
        // Anonymous and local classes have no canonical name and keep their binary name.
        return (s == null) ? c.getName() : s;
    }

    private static Class holderValueType(Class c) {
        if (!Holder.class.isAssignableFrom(c))
            return null;
        try {
            // A Holder without a public value field is treated as a plain parameter.
            return c.getField("value").getType();
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    /**
     * The public instance methods of c, each signature once, in source order: c's own methods
     * first, then those of its super-interfaces. The order is read from the class files;
     * methods whose class file cannot be read come last, by name.
     */
    private static Method[] methods(Class c) {
        final Vector order = new Vector();
        declarationOrder(c, order, new HashSet());
        Method[] all = c.getMethods();
        Vector list = new Vector();
        for (int i = 0; i < all.length; i++) {
            // Static interface methods and synthetic bridges are not operations.
            if (!Modifier.isStatic(all[i].getModifiers()) && !all[i].isSynthetic())
                list.addElement(all[i]);
        }
        Collections.sort(list, new Comparator() {
            public int compare(Object a, Object b) {
                // Positions are looked up with the declaring class, so an inherited method sorts
                // where its own interface declared it.
                int ia = order.indexOf(key((Method) a, true));
                int ib = order.indexOf(key((Method) b, true));
                // Methods missing from the order, including those whose class file could not be
                // read, sort by name and parameter descriptor.
                if (ia == ib)
                    return key((Method) a, false).compareTo(key((Method) b, false));
                // When one position is known and the other is not, the known one comes first.
                return (ia == -1) ? 1 : (ib == -1) ? -1 : ia - ib;
            }
        });
        HashSet seen = new HashSet();
        for (Iterator i = list.iterator(); i.hasNext(); ) {
            // The first of equal signatures survives, so a method clazz redeclares counts once, in
            // clazz's place.
            if (!seen.add(key((Method) i.next(), false)))
                i.remove();
        }
        return (Method[]) list.toArray(new Method[list.size()]);
    }

    private static String key(Method m, boolean withClass) {
        String d = MethodType.methodType(m.getReturnType(), m.getParameterTypes()).toMethodDescriptorString();
        // For example, example.Demo.add(II); the return type is cut off, so signatures compare by
        // name and parameters only.
        return (withClass ? m.getDeclaringClass().getName() + "." : "") + m.getName() + d.substring(0, d.indexOf(')') + 1);
    }

    private static void declarationOrder(Class c, Vector order, HashSet done) {
        // Each interface is read once, even when it is reached along two inheritance paths.
        if (!done.add(c))
            return;
        String res = c.getName().replace('.', '/') + ".class";
        // Bootstrap classes have a null loader and are looked up through the system loader.
        InputStream is = (c.getClassLoader() == null) ? ClassLoader.getSystemResourceAsStream(res)
                                                      : c.getClassLoader().getResourceAsStream(res);
        if (is != null) {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(is));
                // Walks the class file layout, starting by skipping the magic number and version.
                in.skipBytes(8);
                // The constant pool count is one more than the number of entries; index 0 is
                // unused.
                String[] utf = new String[in.readUnsignedShort()];
                for (int i = 1; i < utf.length; i++) {
                    int tag = in.readUnsignedByte();
                    // Only UTF-8 entries are kept, because method names and descriptors are read
                    // from them.
                    if (tag == 1)
                        utf[i] = in.readUTF();
                    else if (tag == 5 || tag == 6) {
                        in.skipBytes(8);
                        i++;    // a long or double takes two slots
                    } else
                        in.skipBytes((tag == 7 || tag == 8 || tag == 16 || tag == 19 || tag == 20) ? 2 : (tag == 15) ? 3 : 4);
                }
                // Skips the access flags, this class and super class.
                in.skipBytes(6);
                // Skips the interface indexes, two bytes each.
                in.skipBytes(2 * in.readUnsignedShort());
                for (int n = in.readUnsignedShort(); n > 0; n--) {
                    // Skips each field's access flags, name and descriptor, then its attributes.
                    in.skipBytes(6);
                    skipAttributes(in);
                }
                for (int n = in.readUnsignedShort(); n > 0; n--) {
                    // Skips the method's access flags; its name and descriptor indexes follow.
                    in.skipBytes(2);
                    String name = utf[in.readUnsignedShort()];
                    String desc = utf[in.readUnsignedShort()];
                    // Each entry has the same shape as key(m, true), e.g. example.Demo.add(II).
                    order.addElement(c.getName() + "." + name + desc.substring(0, desc.indexOf(')') + 1));
                    skipAttributes(in);
                }
            } catch (IOException e) {
                // the rest of this class's methods keep no order
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        // Super-interfaces are read after c, so c's own methods come first.
        Class[] supers = c.getInterfaces();
        for (int i = 0; i < supers.length; i++)
            declarationOrder(supers[i], order, done);
    }

    private static void skipAttributes(DataInputStream in) throws IOException {
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            in.skipBytes(2);
            // Each attribute is a name index, then a four-byte length and that many bytes.
            in.skipBytes(in.readInt());
        }
    }
}
