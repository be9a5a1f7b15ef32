/*
 * Generates Java source for each service in a parsed WSDL model: a service interface extending
 * javax.xml.rpc.Service with one getter per port, and a class extending the runtime ServiceImpl
 * that implements it. generate reads the options and then writes, for each named service, the
 * interface and, only if that file was new, the implementation. Both writers share the
 * _serviceName and _fileName fields and overwrite them on every call, so these fields only hold
 * the file currently being written. The implementation is assembled in a fixed order: constructor,
 * JAX-RPC methods and port getters, createCalls, static field declarations, and then a static
 * initializer that fills the lookup maps those members read. setASTDoc must be called before
 * generate.
 */
package com.syrorio.jbroker.tools.rmi2soap.generic;

import com.syrorio.jbroker.tools.rmi2soap.Util;
import com.syrorio.jbroker.tools.wsdlast.ASTBinding;
import com.syrorio.jbroker.tools.wsdlast.ASTDocument;
import com.syrorio.jbroker.tools.wsdlast.ASTHttpPort;
import com.syrorio.jbroker.tools.wsdlast.ASTOperation;
import com.syrorio.jbroker.tools.wsdlast.ASTPart;
import com.syrorio.jbroker.tools.wsdlast.ASTPort;
import com.syrorio.jbroker.tools.wsdlast.ASTService;
import com.syrorio.jbroker.tools.wsdlast.ASTSoapBinding;
import com.syrorio.jbroker.tools.wsdlast.ASTSoapBodyMessage;
import com.syrorio.jbroker.tools.wsdlast.ASTSoapOperation;
import com.syrorio.jbroker.tools.wsdlast.ASTSoapPort;
import com.syrorio.jbroker.util.Formatter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * Holds per-run state in instance fields that generate sets and every writer reads, so one
 * instance should not run two generate calls at the same time.
 */
public class ServiceGenerator implements com.syrorio.jbroker.tools.rmi2soap.CodeGenerator, Constants
{
    /**
     * Maps an encoding URI to its short name.
     */
    static HashMap	encodingURIMapping = new HashMap();

    /**
     * Parsed WSDL model that supplies the services, ports, WSDL location and type mappings; it
     * stays null until setASTDoc is called.
     */
    protected ASTDocument		_astdoc;
    /**
     * Fully qualified name of the file being written: package plus service file name, with the
     * implementation suffix added for the class.
     */
    protected String			_serviceName;
    /**
     * Short class name that Util.fileName derives from _serviceName; the implementation writer
     * also uses it to recover the interface name.
     */
    protected String			_fileName;
    /**
     * True unless the "localnocopy" option is present; only the key's presence matters.
     */
    protected boolean			_copyOnLocal;
    /**
     * Selects the stub naming scheme: for package P, port type T and binding file F, old style
     * gives P_T_ServiceStub, otherwise P F_Stub with no space.
     */
    protected boolean			_oldstyle;
    /**
     * Suffix that turns a service name into its implementation class name; it defaults to "Impl".
     */
    protected String			_servimplext;

    static
    {
	encodingURIMapping.put("http://schemas.xmlsoap.org/soap/encoding/","soap");
    }

    private static final boolean _debug = false;


    public ServiceGenerator ()
    {
    }

    public void setASTDoc (ASTDocument astdoc)
    {
	_astdoc = astdoc;
    }

    public boolean generate (Hashtable options,Vector outFiles)
    {
	boolean 		success = true;
	ASTService[]	services;

	_copyOnLocal = options.get("localnocopy") == null;

	// Like "localnocopy", "oldstyle" acts as a flag: any value switches it on.
	_oldstyle = options.get("oldstyle") != null;

	// The option may come as a String or a String[], in which case the first element is used; for
	// example {"Svc"} gives "Svc". Any other type is ignored.
	Object o = options.get("servimplext");
	_servimplext = null;
	if (o != null)
	{
	    if ( o instanceof String)
		_servimplext = (String) o;
	    else if ( o instanceof String[] )
		_servimplext = ((String[])o)[0];
	}
	// An empty suffix is treated as absent, so the implementation name never equals the interface
	// name.
	if ( ( _servimplext == null ) || ( _servimplext.length() == 0 ))
	    _servimplext = "Impl";


	services = _astdoc.getServices();
	// A model with no services counts as a success and writes nothing.
	if (services == null)
	    return (success);

	// The first exception stops the remaining services and the result becomes false; files written
	// earlier stay on disk and stay listed in outFiles.
	try
	{
	    for (int i=0;i < services.length;i++)
	    {
		if (services[i] == null || services[i].getName() == null)
		    continue;

		// The implementation is written only when the interface was newly written, so a service
		// whose interface is already in outFiles gets neither file.
		if (generateServiceInterface(services[i],options,outFiles))
		    generateServiceImpl(services[i],options,outFiles);
	    }
	}
	catch (Exception ex)
	{
	    ex.printStackTrace();
	    success = false;
	}

	return (success);
    }

    public boolean generateServiceInterface (ASTService service,
											 Hashtable options,Vector outFiles)
	throws Exception
    {
	// The package string is concatenated directly, with no separator added here.
	_serviceName = service.getPackage() + service.getFileName();
	_fileName = Util.fileName( _serviceName );

	// outFiles doubles as the record of files already produced; contains relies on File.equals,
	// which compares paths, so a second service with the same name is skipped.
	File outfile = Util.getFile((File) options.get("destDir"),_serviceName);
	if (outFiles.contains(outfile))
	    return false;


	if ( options.get("verbose") != null )
	{
	    System.out.println("creating: "+outfile.getPath());
	}

	FileOutputStream fileOS = new FileOutputStream(outfile);
	Formatter	fmter = new Formatter("    ",fileOS);

	Util.generateHeader(fmter,_serviceName);

	fmter.println("public interface " + _fileName);
	fmter.println("    extends javax.xml.rpc.Service");
	fmter.println("{");

	// false makes generateBody emit only port getter signatures, each ending in a semicolon, which
	// is valid inside an interface.
	generateBody(service,options,fmter,false);

	fmter.println("}");

	fmter.flush();
	fileOS.close();

	// A file is recorded only after it has been fully written and closed.
	outFiles.addElement(outfile);

	return true;
    }


    public boolean generateServiceImpl (ASTService service,
										Hashtable options,Vector outFiles)
	throws Exception
    {
	String			intfname;

	// For example, service file StockService with suffix Impl becomes StockServiceImpl, prefixed
	// by the package.
	_serviceName = service.getPackage() + service.getFileName() + _servimplext;
	// Both intfname and _fileName hold the short implementation name; intfname keeps it for the
	// implements clause below.
	intfname = _fileName = Util.fileName( _serviceName );

	File outfile = Util.getFile((File) options.get("destDir"),_serviceName);
	if (outFiles.contains(outfile))
	    return false;


	if ( options.get("verbose") != null )
	{
	    System.out.println("creating: "+outfile.getPath());
	}

	FileOutputStream fileOS = new FileOutputStream(outfile);
	Formatter	fmter = new Formatter("    ",fileOS);

	Util.generateHeader(fmter,_serviceName);

	generateStandardImports(fmter);

	fmter.println("public class "+ _fileName );
	fmter.startBlock();
	fmter.println("extends com.syrorio.jbroker.web.xml.rpc.ServiceImpl ");
	// The interface name is recovered by cutting at the last occurrence of the suffix, so
	// StockServiceImpl gives StockService even if "Impl" also appears earlier in the name.
	fmter.println("implements "+intfname.substring(0,intfname.lastIndexOf(_servimplext)));
	fmter.endBlock();
	fmter.println("{");

	generateConstructor(service,options,_fileName,fmter);
	generateBody(service,options,fmter,true);
	// The declarations must be emitted before the static section, because Java rejects a static
	// initializer that uses a static field declared after it by its simple name.
	generateDeclaration(fmter);
	generateStaticSection(service,fmter);

	fmter.println("}");

	fmter.flush();
	fileOS.close();

	outFiles.addElement(outfile);

	return true;
    }

    /**
     * Emits the static lookup maps shared by every instance of the generated class, plus the
     * per-instance _calls map that createCalls and addCall fill.
     */
    void generateDeclaration (Formatter fmter)
    {
	fmter.startBlock();
		
	// _proxy is static, so setProxyMode on one instance changes the default mode for all
	// instances.
	fmter.println("static boolean _proxy = true;");
	fmter.println("static final java.util.HashMap _intfMapping = new java.util.HashMap();");
	fmter.println("static final java.util.HashMap _intfBinding = new java.util.HashMap();");
	fmter.println("static final java.util.HashMap _portBinding = new java.util.HashMap();");
	fmter.println("static final java.util.HashMap _portMapping = new java.util.HashMap();");
	fmter.println("static final java.util.HashMap _classInfo = new java.util.HashMap();");
	
	// _tmprops is declared under the same condition that the constructor and generateTypeMappings
	// test, so the generated code only refers to it when it exists.
	if (_astdoc.hasTypeMappings())
	{
		fmter.println("static final java.util.Properties _tmprops = new java.util.Properties();");
	}
	
	fmter.println("private final java.util.HashMap _calls = new java.util.HashMap();");

	fmter.endBlock();
	fmter.println();
    }

    /**
     * Emits the class's static initializer: for each port it maps port-type classes and port
     * QNames to stub class names and, when a location is known, to a runtime Binding.
     */
    void generateStaticSection (ASTService service,Formatter fmter)
    {
	String		stubname;
	ASTPort[]	ports = service.getPorts();


	    fmter.startBlock();   // start the whole static block.

	    fmter.println("static {");

	    fmter.startBlock();   // start the block

	    if (ports != null)
	    {
		for (int i=0;i < ports.length;i++)
		{
		    // Ports without a binding get no entries at all; ports with a binding but no location
		    // still get stub mappings, only without a Binding.
		    if (ports[i] == null || ports[i].getBinding() == null)
				continue;

		    // retrieve the location
		    String location = null;

		    // Only HTTP and SOAP ports carry a location; any other port type leaves location null.
		    if (ports[i] instanceof ASTHttpPort)
				location = ((ASTHttpPort)ports[i]).getLocation();
		    else if (ports[i] instanceof ASTSoapPort)
				location = ((ASTSoapPort)ports[i]).getLocation();


		    if (location != null)
		    {
				// _intfBinding is keyed by the port-type class, so when two ports share a port
				// type the later port's location replaces the earlier one; _portBinding is keyed
				// by port QName and keeps both.
				fmter.println("_intfBinding.put("+ports[i].getBinding().getPortTypeClassName()+
						   ".class"+", "+"new " + " com.syrorio.jbroker.web.Binding(\"soap\""+","+" \""+location+"\"));");

				fmter.println("_portBinding.put(new javax.xml.namespace.QName(\""+ports[i].getNsURI()+"\", \""+ports[i].getLocalName()+"\"), "+
						   "new com.syrorio.jbroker.web.Binding(\"soap\", \""+location+"\")"+");");
		    }


		    if ( _oldstyle )
		    {
				stubname = ports[i].getBinding().getPackage()+"_"+ports[i].getBinding().getPortTypeClassName()+"_ServiceStub";
		    }
		    else
		    {
				stubname = ports[i].getBinding().getPackage()+ports[i].getBinding().getFileName()+"_Stub";
		    }

		    if ( _oldstyle )
				fmter.println("_intfMapping.put("+ports[i].getBinding().getPortTypeClassName()+".class"+", \""+stubname+"\");");
		    else
				fmter.println("_intfMapping.put("+ports[i].getBinding().getPortTypeClassName()+".class"+", \""+stubname+"\");");
		    // write the port name
		    fmter.println("_portMapping.put(new QName(\""+ports[i].getNsURI()+"\","+
							   "");
		    fmter.println("\""+ports[i].getLocalName()+"\"), \""+stubname+"\");");
		}
	    }

	    // Class info and type mappings are written into the same static block after the port maps,
	    // so all of them are filled before any constructor runs.
	    generateServiceClassInfo(service,fmter);

		generateTypeMappings(fmter);

	    fmter.endBlock();   // end the block

	    fmter.println("}");

	    fmter.endBlock();     // end the whole block
    }

    /**
     * Emits the public no-argument constructor. It passes the service QName to the superclass,
     * imports type mappings if there are any, builds the Call objects, and installs one handler
     * list on every port. Failures in the first two steps are rethrown as JAXRPCException.
     */
    void generateConstructor (ASTService service, Hashtable options, String serviceName, Formatter fmter)
    {
	fmter.startBlock();
	fmter.println("public "+serviceName+"()");
	fmter.println("{");
	fmter.startBlock();
	fmter.println("super(new QName(\""+service.getNsURI()+
			"\", \""+service.getLocalName()+"\"));");
	// _tmprops is filled by the static initializer, which runs before any constructor, so the
	// import always sees the complete properties.
	if ( _astdoc.hasTypeMappings() )
	{
		fmter.println("try {");
		fmter.startBlock();
		fmter.println("_typeMappingRegistry.importTypeMappings(_tmprops);");
		fmter.endBlock();
		fmter.println("} catch (java.lang.Exception ex) {");
		fmter.startBlock();
		fmter.println("throw new JAXRPCException(\"failed to populate default type \" +");
		fmter.println("    \"mapping registry: \" + ex.getMessage());");
		fmter.endBlock();
		fmter.println("}");
	}

	fmter.println("try {");
	fmter.startBlock();
	fmter.println("createCalls();");
	fmter.endBlock();
	fmter.println("} catch (javax.xml.rpc.ServiceException ex) {");
	fmter.startBlock();
	fmter.println("throw new JAXRPCException(\"failed to create the call objects: \" +");
	fmter.println("    ex.getMessage());");
	fmter.endBlock();
	fmter.println("}");
	
	fmter.println("java.util.ArrayList handlers = new java.util.ArrayList();");

	// Unlike servimplext, this option is cast straight to String[], so it must be supplied in that
	// form. Each entry is emitted as a class literal, so it must name a compiled handler class.
	String[] clientHandlers = (String[]) options.get("clienthandler");
	if (clientHandlers != null)
	{
		for (int i=0; i < clientHandlers.length; i++)
		{
			fmter.println("handlers.add(new javax.xml.rpc.handler.HandlerInfo("+clientHandlers[i]+".class, null, null));");
		}
	}

	// getPorts iterates the keys of _portMapping, so only ports registered in the static block
	// receive a handler chain; every port gets the same handlers list instance.
	fmter.println("java.util.Iterator ports = getPorts();");
	fmter.println("while (ports.hasNext()) {");
	fmter.startBlock();
	fmter.println("getHandlerRegistry().setHandlerChain("+
				  "(QName) ports.next(), handlers);");
	fmter.endBlock();
	fmter.println("}");
	fmter.endBlock();
	fmter.println("}");
	fmter.endBlock();
    }


    /**
     * Shared by both files: with implClass true it first adds the JAX-RPC method implementations,
     * then the port getters, and finally createCalls.
     */
    void generateBody (ASTService service, Hashtable options, Formatter fmter, boolean implClass)
    {
	ASTPort[]		ports = service.getPorts();

	fmter.startBlock();
	
	if (implClass)
	{
	    generateImplMethods(fmter,options);
	}

	if (ports != null)
	{
	    // loop through the ports
	    for (int i=0;i < ports.length;i++)
	    {
				if (ports[i] != null)
				{
					generatePort(ports[i],fmter,implClass);

					// The blank line is skipped only after the last index, so a null final entry
					// can still leave a trailing blank line.
					if (i != ports.length-1)
					    fmter.println();
				}
	    }
	}

	if (implClass)
	    generateGetCalls(service,fmter);

	fmter.endBlock();
    }

    /**
     * Emits the ServiceImpl overrides and helpers: port enumeration, proxy mode, WSDL location,
     * the getPort overloads that choose between generated stubs and the class-info path, getCalls
     * and addCall.
     */
    void generateImplMethods (Formatter fmter,Hashtable options)
    {
		
	fmter.println();
	fmter.println("public java.util.Iterator getPorts()");
	fmter.println("{");
	fmter.println("    return _portMapping.keySet().iterator();");
	fmter.println("}");

	fmter.println();
	fmter.println("public void setProxyMode(boolean proxy) { _proxy = proxy; }");

	fmter.println();
	fmter.println("public boolean getProxyMode() { return _proxy; }");

	fmter.println();
	fmter.println("public java.net.URL getWSDLDocumentLocation()");
	fmter.println("{");
	
	// An explicit "wsdllocation" option takes precedence over the model's WSDL document. Either
	// value is pasted into a URL string literal, and a malformed URL makes the generated method
	// return null at run time.
	Object o  = options.get("wsdllocation");
	String location = null;
	if ( o != null )
	{
	    if ( o instanceof String)
		location = (String) o;
	    else if ( o instanceof String[] )
		location = ((String[])o)[0];
	}


	if ( location != null )
	{
	    fmter.println("    try {");
	    fmter.println("        return new java.net.URL(\"" + location + "\");");
	    fmter.println("    } catch (java.net.MalformedURLException mex) {");
	    fmter.println("        return null;");
	    fmter.println("    }");
	}
	else if (_astdoc.getWSDLDocument() == null)
	{
	    fmter.println("    return null;");
	}
	else
	{
	    fmter.println("    try {");
	    fmter.println("        return new java.net.URL(\"" +
			   _astdoc.getWSDLDocument().toString() + "\");");
	    fmter.println("    } catch (java.net.MalformedURLException mex) {");
	    fmter.println("        return null;");
	    fmter.println("    }");
	}	

	fmter.println("}");

	fmter.println();
	fmter.println("public java.rmi.Remote getPort(java.lang.Class serviceDefInterface)");
	fmter.println("    throws javax.xml.rpc.ServiceException");
	fmter.println("{");
	
	fmter.startBlock();
	
	// Generated getPort(Class) rejects a null class and any class that is not a java.rmi.Remote
	// subtype. It then uses the mapped stub class when there is one, or otherwise the overload
	// that takes _classInfo and a null port name.
	fmter.println("if (serviceDefInterface == null)");
	fmter.println("    throw new ServiceException(\"No Service class specified.\");");
	fmter.println("if (!java.rmi.Remote.class.isAssignableFrom(serviceDefInterface))");
	fmter.println("    throw new ServiceException(\"Class is not a valid Interface.\");");
	fmter.println();
	fmter.println("java.lang.String stubName = (java.lang.String) _intfMapping.get(serviceDefInterface);");

	fmter.println("Binding binding = (Binding) _intfBinding.get(serviceDefInterface);");
	fmter.println();
	fmter.println("if (stubName == null)");
	fmter.println("    return getPort(serviceDefInterface, binding, ");
	fmter.println("        _classInfo, _typeMappingRegistry, null);");
	fmter.println("else");
	fmter.println("    return getPort(stubName, binding, _typeMappingRegistry);");
	
	fmter.endBlock();
	fmter.println("}");

	fmter.println();
	fmter.println("public java.rmi.Remote getPort(QName portName, java.lang.Class serviceDefInterface) ");
	fmter.println("    throws javax.xml.rpc.ServiceException");
	fmter.println("{");
	
	fmter.startBlock();
	// Generated two-argument getPort delegates using the current static proxy mode.
	fmter.println("return getPort(portName, serviceDefInterface, getProxyMode());");
	fmter.endBlock();
	fmter.println("}");

	fmter.println();
	fmter.println("public java.rmi.Remote getPort(QName portName, java.lang.Class serviceDefInterface, boolean proxy) ");
	fmter.println("    throws javax.xml.rpc.ServiceException");
	fmter.println("{");

	fmter.startBlock();
	// Generated three-argument getPort takes the stub path only when a port name is given and
	// either proxy is false or no interface is passed. Otherwise it checks the interface and uses
	// the class-info path with the port name.
	fmter.println("if (((proxy==false) || (serviceDefInterface == null)) && ");
	fmter.println("    (portName != null)) {");
	fmter.startBlock();
	fmter.println("java.lang.String stubName = (java.lang.String) _portMapping.get(portName);");

	fmter.println("Binding binding = (Binding) _portBinding.get(portName);");
	fmter.println();
	// An unknown port name or a failed stub creation falls back to getPort(null, iface). That call
	// re-enters the three-argument form with a null port name and so takes the else branch, which
	// throws ServiceException if iface is also null.
	fmter.println("if (stubName == null) return getPort(null, serviceDefInterface);");
	fmter.println();
	fmter.println("try {");
	fmter.startBlock();
	fmter.println("return getPort(stubName, binding, portName,");
	fmter.println("   _typeMappingRegistry);");
	fmter.endBlock();
	fmter.println("} catch (java.lang.Exception ex) {");
	fmter.startBlock();
	fmter.println("return getPort(null, serviceDefInterface);");
	fmter.endBlock();
	fmter.println("}");
	fmter.endBlock();
	fmter.println("} else {");
	fmter.startBlock();
	fmter.println("if (serviceDefInterface == null)");
	fmter.println("    throw new ServiceException(\"No Service class specified.\");");
	fmter.println("if (!java.rmi.Remote.class.isAssignableFrom(serviceDefInterface))");
	fmter.println("    throw new ServiceException(\"Class is not a valid Interface.\");");
	fmter.println();
	fmter.println("Binding binding = (Binding) _intfBinding.get(serviceDefInterface);");
	fmter.println("return getPort(serviceDefInterface, binding, _classInfo,");
	fmter.println("   _typeMappingRegistry, portName);");
	fmter.endBlock();
	fmter.println("}");
	
	fmter.endBlock();
	fmter.println("}");

	fmter.println();
	fmter.println("public javax.xml.rpc.Call[] getCalls(QName portName)");
	fmter.println("    throws javax.xml.rpc.ServiceException");
	fmter.println("{");
	
	fmter.startBlock();
	
	// Generated getCalls rejects a null name and any port that createCalls did not register, then
	// copies that port's list into a new array so callers cannot change the stored list.
	fmter.println("if (portName == null)");
	fmter.println("    throw new javax.xml.rpc.ServiceException(\"PortName not specified\");");
	
	fmter.println("if (!_calls.containsKey(portName))");
	fmter.println("    throw new javax.xml.rpc.ServiceException(\"Invalid PortName\");");
	
	fmter.println("java.util.ArrayList callslist = (java.util.ArrayList) _calls.get(portName);");
	fmter.println("if (callslist == null) return null;");
	
	fmter.println("javax.xml.rpc.Call[] calls = new javax.xml.rpc.Call[callslist.size()];");

	fmter.println("return (javax.xml.rpc.Call[]) callslist.toArray(calls);");

	fmter.endBlock();
	fmter.println("}");

	fmter.println();
	// Generated addCall creates each port's list on first use and appends calls in the order
	// createCalls emits them.
	fmter.println("private void addCall(QName portName, javax.xml.rpc.Call call)");
	fmter.println("{");

	fmter.startBlock();
	fmter.println("java.util.ArrayList callslist = (java.util.ArrayList) _calls.get(portName);");
	fmter.println("if (callslist == null) {");
	fmter.println("    callslist = new java.util.ArrayList();");
	fmter.println("    _calls.put(portName, callslist);");
	fmter.println("}");
	fmter.println("callslist.add(call);");
	fmter.endBlock();
	
	fmter.println("}");
	fmter.println();
    }

    /**
     * Emits the statements that configure the generated variable call for one SOAP operation:
     * parameters, return type, operation style, encoding style and SOAPAction.
     */
    void generateSoapCallParameters (ASTSoapOperation operation,Formatter fmter)
    {
	QName			qname;
	String			property;
	ASTSoapBodyMessage		input = (ASTSoapBodyMessage)operation.getInput();
	ASTSoapBodyMessage		output = (ASTSoapBodyMessage)operation.getOutput();

	if (input != null)
	{
	    ASTPart[]	parts = input.getParts();

	    for (int i=0;i < parts.length;i++)
	    {
		// get the qname associated with this part
		qname = parts[i].getQName() != null ? parts[i].getQName() : 
		    new QName(operation.getNsURI(),parts[i].getName());

		// Mode 1 is emitted as ParameterMode.IN with the part's data type; every other input mode
		// becomes INOUT with the in/out type.
		property = parts[i].getMode() == 1 ? "javax.xml.rpc.ParameterMode.IN" :
		    "javax.xml.rpc.ParameterMode.INOUT";

		String datatypeparm;

		if ( parts[i].getMode() == 1 )
		{
		    datatypeparm = parts[i].getDataType();
		}
		else
		{
		    datatypeparm = parts[i].getInOutType();
		}

		String	parmname = "";
		// Document-style operations name parameters with QName.toString, which gives the
		// "{namespace}local" form, while rpc style uses the part's javafied name.
		if ( operation.isDocument() )
		{
		    parmname = qname.toString();
		}
		else
		{
		    parmname = parts[i].getJavafiedName();
		}


		fmter.println("call.addParameter(\""+parmname+"\", new QName(\""+
		    qname.getNamespaceURI()+"\", \""+qname.getLocalPart()+
		    "\"), "+datatypeparm+".class, "+property+");");
	    }
	}

	// Output parts become OUT parameters only when the message reports out parameters; parts with
	// mode 3 are skipped here.
	if (output != null && output.hasOutParameters())
	{
	    ASTPart[]	parts = output.getParts();

	    for (int i=0;i < parts.length;i++)
	    {
		if (parts[i].getMode() == 3)
		    continue;

		// get the qname associated with this part
		qname = parts[i].getQName() != null ? parts[i].getQName() : 
		    new QName(operation.getNsURI(),parts[i].getName());

		String parmname = "";
		if ( operation.isDocument() )
		{
		    parmname = qname.toString();
		}
		else
		{
		    parmname = parts[i].getJavafiedName();
		}

		fmter.println("call.addParameter(\""+parmname+"\", new QName(\""+
		    qname.getNamespaceURI()+"\", \""+qname.getLocalPart()+
		    "\"), "+parts[i].getInOutType()+".class, "+
		    "javax.xml.rpc.ParameterMode.OUT);");
	    }
	}

	if (output != null && !output.isVoid())
	{
	    ASTPart[]	parts = output.getParts();

	    for (int i=0;i < parts.length;i++)
	    {
		// Only the first output part with mode 2 sets the return type, and the break stops the
		// search after it.
		if (parts[i].getMode() != 2)
		    continue;

		// get the qname associated with this part
		qname = parts[i].getQName() != null ? parts[i].getQName() :
		    new QName(operation.getNsURI(),parts[i].getName());

		String parmname = "";
		if ( operation.isDocument() )
		{
		    parmname = qname.toString();
		}
		else
		{
		    parmname = parts[i].getJavafiedName();
		}

		fmter.println("call.setReturnType(new QName(\""+qname.getNamespaceURI()+
		    "\", \""+qname.getLocalPart()+"\"), "+
		    parts[i].getDataType()+".class);");

		break;
	    }
	}

	property = operation.isDocument() ? "document" : "rpc";
	fmter.println("call.setProperty(Call.OPERATION_STYLE_PROPERTY, \""+
	    property+"\");");

	// Document style explicitly sets the encoding property to null; rpc style sets it only when
	// the operation declares a non-empty encoding style.
	if ( property.equals("document"))
	{
	    // clear the default value for ENCODINGSTYLE_URI_PROPERTY
	    // for document-style operation
	    fmter.println("call.setProperty(Call.ENCODINGSTYLE_URI_PROPERTY, null);");
	}
	else
	{
	    property = operation.getEncodingStyle();
	    if (property != null && property.length() > 0)
	    {
		fmter.println("call.setProperty(Call.ENCODINGSTYLE_URI_PROPERTY, \""+property+"\");");
	    }
	}

	// An action without surrounding quotes is turned into a Java literal whose value keeps the
	// quotes: urn:x becomes the source text "\"urn:x\"". An action that already starts and ends
	// with quotes is pasted as the literal itself, and a null action emits null.
	property = operation.getAction();
	if (property != null && !property.startsWith("\"") && !property.endsWith("\""))
	    property = "\"\\\""+property+"\\\"\"";

	fmter.println("call.setProperty(Call.SOAPACTION_URI_PROPERTY, "+property+");");
    }

  
    /**
     * Emits createCalls, which builds one Call for each operation of each bound port, in port
     * order and then operation order, and registers each one under its port QName.
     */
    void generateGetCalls (ASTService service,Formatter fmter)
    {
	ASTPort[]	ports;
	ASTOperation[]	operations;
	ASTBinding	binding;

	fmter.println();
	fmter.println("private void createCalls()");
	fmter.println("    throws javax.xml.rpc.ServiceException");
	fmter.println("{");
	fmter.startBlock();
	fmter.println("javax.xml.rpc.Call call = null;");
	fmter.println();

	ports = service.getPorts();
	if (ports != null)
	{
	    for (int i=0;i < ports.length;i++)
	    {
		// The binding is assigned inside the test, so ports without a binding or operations are
		// skipped before anything is emitted.
		if (ports[i] == null || (binding = ports[i].getBinding()) == null)
		    continue;

		if ((operations = binding.getOperations()) == null)
		    continue;

		for (int j=0;j < operations.length;j++)
		{
		    // write a call for the operation
		    fmter.println("call = createCall(new QName(\""+ports[i].getNsURI()+
			"\", \""+ports[i].getLocalName()+"\"), new QName(\""+operations[j].getNsURI()+
			"\", \""+operations[j].getName()+"\"));");

		    // Operations that are not SOAP operations get a bare call that carries only the
		    // endpoint.
		    if (operations[j] instanceof ASTSoapOperation)
			generateSoapCallParameters((ASTSoapOperation)operations[j],fmter);

		    // set the endpoint url from the port location, if any
		    String location = null;
		    if ( ports[i] instanceof ASTHttpPort)
			location = ((ASTHttpPort)ports[i]).getLocation();
		    else if ( ports[i] instanceof ASTSoapPort )
			location = ((ASTSoapPort)ports[i]).getLocation();


		    // The endpoint is set on each call separately because the location belongs to the
		    // port, not the operation.
		    if ( location != null )
		    {
			fmter.println("call.setTargetEndpointAddress(\""+location+"\");");
		    }

		    fmter.println("addCall(new QName(\""+ports[i].getNsURI()+"\", \""+ports[i].getLocalName()+
				   "\"), call);");

		    if (j != operations.length-1)
			fmter.println();
		}
	    }
	}

	fmter.endBlock();
	fmter.println("}");
	fmter.println();
    }

    /**
     * Emits one getter per port, named "get" plus the port's local name. In the interface it is a
     * bare signature. In the implementation it first tries the generated stub through
     * getPort(QName, null, false) and falls back to getPort on the port-type class if any
     * exception occurs.
     */
    void generatePort (ASTPort port, Formatter fmter,boolean implClass)
    {
	if (port.getBinding() == null)
	    return;

	// retrieve the binding
	ASTBinding binding = port.getBinding();

	// retrieve the location if it does exist
	String location = null;

	if ( port instanceof ASTHttpPort)
	    location = ((ASTHttpPort)port).getLocation();
	else if ( port instanceof ASTSoapPort )
	    location = ((ASTSoapPort)port).getLocation();

	String stubClassName = null;
	if ( _oldstyle )
	{
	    stubClassName = binding.getPackage()+"_"+binding.getPortTypeClassName()+"_ServiceStub";
	}
	else
	{
	    stubClassName = binding.getPackage()+binding.getFileName()+"_Stub";
	}
	
	// The return type uses the short port-type name that Util.removePackageName gives.
	fmter.println("public "+Util.removePackageName( binding.getPortTypeClassName() ) 
		+ " " + "get"+ Util.removePackageName(port.getLocalName())+"()");
	// print leaves the line open, so either the semicolon or the method body follows the throws
	// clause.
	fmter.print("    throws javax.xml.rpc.ServiceException");

	if ( implClass )
	{
	    fmter.println();
	    fmter.println("{");
	    fmter.startBlock();
	    fmter.println("try {");
	    fmter.startBlock();
	    fmter.println("return ("+Util.removePackageName( binding.getPortTypeClassName() )+
			   ") "+"getPort(new javax.xml.namespace.QName(");
	    fmter.println("    \""+port.getNsURI()+"\", \""+port.getLocalName()+
			   "\"), null, false);");
	    fmter.endBlock();
	    fmter.println("} catch (java.lang.Exception ex) {");
	    fmter.startBlock();
	    // The fallback class literal is built from the binding package and the port-type class
	    // name, the same key used for _classInfo.
	    fmter.println("return ("+Util.removePackageName( binding.getPortTypeClassName() )+
			   ") getPort("+port.getBinding().getPackage()+
			   port.getBinding().getPortTypeClassName()+".class);");
	    fmter.endBlock();
	    fmter.println("}");
	    fmter.endBlock();
	    fmter.println("}");
	}
	else
	{
	    fmter.println(";");
	}
    }

    /**
     * Emits statements that fill _methodInfo for one port type and store it in _classInfo. The
     * binding is cast to ASTSoapBinding and each operation to ASTSoapOperation, so this must only
     * be called for SOAP bindings.
     */
    void generatePortClassInfo (ASTPort port, Formatter fmter)
    {
	ASTSoapBinding	binding = (ASTSoapBinding)port.getBinding();

	if (binding.hasOperations() == false)
	    return;
    
	// This key must match the dedup key in generateServiceClassInfo and the class literal used by
	// generatePort.
	String	portname = binding.getPackage()+binding.getPortTypeClassName();
    
	fmter.println("_methodInfo = new java.util.HashMap();");

	// write the processing instructions for the binding
	ASTOperation[] 	operations = binding.getOperations();
	for (int i=0;i < operations.length;i++)
	{
	    ASTSoapOperation oper = (ASTSoapOperation)operations[i];
	
	    // An operation with no action, no input, no out parameters and a void result adds nothing
	    // and gets no method entry.
	    if ( (oper.getAction() == null) && (oper.getInput() == null ) &&
		!oper.hasOutParameters() && oper.isVoid() )
		continue;

	    fmter.println("_paramInfo = new java.util.HashMap();");

	    // write out the properties
	    String action = oper.getAction();
	    if ( action != null )
	    {
		if ( !action.startsWith("\"") && !action.endsWith("\"") )
		    action = "\"\\\""+action+"\\\"\"";

		// add the action element
		fmter.println("_props = new java.util.Properties();");
		fmter.println("_props.setProperty(\"jbroker.web.soap.action\","+
			       action+");");
		fmter.println("_paramInfo.put(\"Properties\", _props);");
	    }

	    // Parameters are numbered across input and output parts together: inputs a and b followed
	    // by out part c give Param0, Param1 and Param2.
	    int paramCount = 0;
	
	    ASTSoapBodyMessage input = (ASTSoapBodyMessage)oper.getInput();
	    ASTSoapBodyMessage output = (ASTSoapBodyMessage)oper.getOutput();

	    if (input != null)
	    {
		ASTPart[]		parts = input.getParts();

		for (int j=0;j < parts.length;j++)
		{
		    fmter.println("_props = new java.util.Properties();");
		    fmter.println("_props.setProperty(\"jbroker.web.parameter.name\", \""+parts[j].getName()+"\");");
		    fmter.println("_props.setProperty(\"jbroker.web.parameter.inout\", \""+parts[j].getMode()+"\");");
		    fmter.println("_paramInfo.put(\"Param"+paramCount++ + "\", _props);");
		}
	    }

	    if ( output != null && output.hasOutParameters())
	    {
		ASTPart[]		parts = output.getParts();

		for (int j=0;j < parts.length;j++)
		{
		    if (parts[j].getMode() == 3)
			continue;

		    fmter.println("_props = new java.util.Properties();");
		    fmter.println("_props.setProperty(\"jbroker.web.parameter.name\", \""+parts[j].getName()+"\");");
		    fmter.println("_props.setProperty(\"jbroker.web.parameter.inout\", \""+parts[j].getMode()+"\");");
		    fmter.println("_paramInfo.put(\"Param"+paramCount++ + "\", _props);");
		}
	    }

	    // The Result entry is written only for non-void operations that actually return a part.
	    if (!oper.isVoid())
	    {
		ASTPart returnPart = oper.getReturnPart();
		if (returnPart != null)
		{
		    fmter.println("_props = new java.util.Properties();");
		    fmter.println("_props.setProperty(\"jbroker.web.parameter.name\", \""
						    +returnPart.getName()+"\");");
		    fmter.println("_props.setProperty(\"jbroker.web.parameter.inout\", \"" 
						    +returnPart.getMode()+"\");");
		    fmter.println("_paramInfo.put(\"Result\", _props);");       
		}
	    }

	    // add the method info
	    fmter.println("_methodInfo.put(\""+oper.getMangledName()+"\", _paramInfo);");
	}

	// The map is stored even when every operation was skipped, leaving an empty method map for the
	// port type.
	fmter.println("_classInfo.put(\""+(portname)+"\", _methodInfo);");
    }


    /**
     * Declares the scratch variables _methodInfo, _paramInfo and _props, then writes class info
     * once for each distinct port type. Ports that share a port type produce a single _classInfo
     * entry.
     */
    void generateServiceClassInfo (ASTService service, Formatter fmter)
    {
	ASTPort[]		ports = service.getPorts();
	HashMap			map = new HashMap();

	fmter.println();
	// These declarations are emitted inside the static block, so they are local variables of the
	// initializer and not fields of the class.
	fmter.println("java.util.HashMap _methodInfo;");
	fmter.println("java.util.HashMap _paramInfo;");
	fmter.println("java.util.Properties _props;");

	if (ports == null)
	    return;

	for (int i=0;i < ports.length;i++)
	{
	   if (ports[i] == null || ports[i].getBinding() == null)
	       continue;

	   String pkg = ports[i].getBinding().getPackage();
	   String portname = pkg + ports[i].getBinding().getPortTypeClassName();

	   // The map only serves as a set of port-type keys that have already been written.
	   if (map.containsKey(portname))
	       continue;

	   fmter.println();
	   generatePortClassInfo(ports[i],fmter);

	   map.put(portname,portname);
	}
    }

	/**
	 * These imports let the generated code use the short names Call, JAXRPCException,
	 * ServiceException, QName and Binding; a subclass may override this method.
	 */
	protected void generateStandardImports (Formatter fmter)
	{
		fmter.println("import javax.xml.rpc.Call;");
		fmter.println("import javax.xml.rpc.JAXRPCException;");
		fmter.println("import javax.xml.rpc.ServiceException;");
		fmter.println();
		fmter.println("import javax.xml.namespace.QName;");
		fmter.println();
		fmter.println("import com.syrorio.jbroker.web.Binding;");
		fmter.println();
	}

	/**
	 * Copies each type-mapping entry into a _tmprops.put statement in the static block. Keys and
	 * values are pasted into string literals unchanged, and the order follows Hashtable iteration,
	 * which does not matter for a Properties target.
	 */
	void generateTypeMappings (Formatter fmter)
	{
		if (_astdoc.hasTypeMappings())
		{
			Hashtable tm = _astdoc.getTypeMappings();
			Iterator it;
			Map.Entry entry;
			
			fmter.println();
		
			for (it=tm.entrySet().iterator();it.hasNext();)
			{
				entry = (Map.Entry) it.next();
			
				fmter.println("_tmprops.put(\""+entry.getKey()+
								"\", \""+entry.getValue()+"\");");
			}
		}
	}
}
