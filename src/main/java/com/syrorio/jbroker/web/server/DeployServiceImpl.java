/*
 * Client-side service factory for the deploy port. Static tables map the Deploy interface and the
 * DeployPort QName to a stub class name, and per-operation metadata (SOAP action, parameter names)
 * feeds the dynamic-proxy path when no stub is named. Construction builds one dynamic Call per
 * operation under its port, then registers an empty handler chain for each port in the port map.
 * Port requests go either through a stub class name or through a proxy built from the metadata;
 * getDeployPort tries the stub by port name first and falls back to lookup by interface. The proxy
 * flag is static, so every instance shares it.
 */
package com.syrorio.jbroker.web.server;

import com.syrorio.jbroker.web.Binding;
import com.syrorio.jbroker.web.xml.rpc.ServiceImpl;

import java.net.URL;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.rpc.Call;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;

/** JAX-RPC service implementation.
  */

public class DeployServiceImpl extends ServiceImpl implements DeployService {

  // Java class: com.syrorio.jbroker.web.server.Deploy
  // WSDL Port : {http://www.syrorio.com/jbroker/web/server}DeployPort

  static boolean _proxy = true;

  /**
   * Interface-keyed tables: the stub class name to instantiate, and an optional Binding; the two
   * port tables below do the same keyed by port QName. This class adds no entries to either
   * binding table, so the lookups below pass on whatever they hold, null when empty.
   */
  static final HashMap _intfMapping = new HashMap();
  static final HashMap _intfBinding = new HashMap();

  static final HashMap _portBinding = new HashMap();
  static final HashMap _portMapping = new HashMap();

  static {
      _intfMapping.put(Deploy.class, "com.syrorio.jbroker.web.server.Deploy_Stub");

      // The keys of this map are the ports that getPorts reports, so the constructor's handler
      // setup covers DeployPort alone.
      _portMapping.put(new QName("http://www.syrorio.com/jbroker/web/server", "DeployPort"), "com.syrorio.jbroker.web.server.Deploy_Stub");
  }

  /**
   * Nested metadata keyed by interface name, then operation name, read only on the dynamic-proxy
   * path of getPort.
   */
  static final HashMap _classInfo = new HashMap();

  static {
      HashMap methodInfo = new HashMap();

      HashMap paramInfo = new HashMap();
    // methodInfo maps each WSDL operation name to the Map of that operation's info (paramInfo)
    // entries in paramInfo:
    //   "Properties" key is a Properties object that holds
    //       "jbroker.web.soap.action" and WSDL soapAction value
    //   "ParamN" or "Result" key is a Properties object that holds
    //       "jbroker.web.parameter.name" and WSDL parameter name
    //       "jbroker.web.parameter.inout" and Input/Output indicator
      Properties props = new Properties();
      // The SOAP action keeps its surrounding double quotes; the same quoted string is set on the
      // dynamic Call and is a key in the server skeleton's action table.
      props.setProperty("jbroker.web.soap.action", "\"http://www.syrorio.com/jbroker/web/server/deploy\"");
      paramInfo.put("Properties", props);

      props = new Properties();
      props.setProperty("jbroker.web.parameter.name", "arg0");
      // Both deploy arguments carry inout "1", while the list result entry carries "2".
      props.setProperty("jbroker.web.parameter.inout", "1");
      paramInfo.put("Param0", props);

      props = new Properties();
      props.setProperty("jbroker.web.parameter.name", "arg1");
      props.setProperty("jbroker.web.parameter.inout", "1");
      paramInfo.put("Param1", props);

      methodInfo.put("deploy", paramInfo);
      
      paramInfo = new HashMap();
      props = new Properties();
      props.setProperty("jbroker.web.soap.action", "\"http://www.syrorio.com/jbroker/web/server/undeploy\"");
      paramInfo.put("Properties", props);

      props = new Properties();
      props.setProperty("jbroker.web.parameter.name", "arg0");
      props.setProperty("jbroker.web.parameter.inout", "1");
      paramInfo.put("Param0", props);

      methodInfo.put("undeploy", paramInfo);
      
      paramInfo = new HashMap();
      props = new Properties();
      props.setProperty("jbroker.web.soap.action", "\"http://www.syrorio.com/jbroker/web/server/list\"");
      paramInfo.put("Properties", props);

      props = new Properties();
      // list has no ParamN entries, only a Result named result, which is the element name the stub
      // reads the reply from.
      props.setProperty("jbroker.web.parameter.name", "result");
      props.setProperty("jbroker.web.parameter.inout", "2");
      paramInfo.put("Result", props);

      methodInfo.put("list", paramInfo);

      _classInfo.put("com.syrorio.jbroker.web.server.Deploy", methodInfo);
  }

  // dynamic invocation calls, per port

  private final HashMap _calls = new HashMap();

  /**
   * Passes the service QName to the base class, then runs createCalls, which relies on the base
   * createCall; a ServiceException there becomes an unchecked JAXRPCException, so construction
   * fails outright.
   */
  public DeployServiceImpl() {
     super(new QName("http://www.syrorio.com/jbroker/web/server", "DeployService"));

     try { 
         createCalls(); 
     }
     catch(ServiceException e) { 
         throw new JAXRPCException("failed to create the call objects: " + e.getMessage());
     }

     // One empty list instance is shared by all ports, so each port starts with no handlers.
     ArrayList handlers = new ArrayList();
     for(Iterator i = getPorts(); i.hasNext(); ) {
        getHandlerRegistry().setHandlerChain((QName)i.next(), handlers);
     }
  }

  /**
   * Ports come from the static port map, which holds only DeployPort.
   */
  public Iterator getPorts() {
    return _portMapping.keySet().iterator();
  }

  public boolean getProxyMode() {
    return _proxy;
  }

  /**
   * Writes a static field, so the mode changes for every instance and for later two-argument
   * getPort calls.
   */
  public void setProxyMode( boolean mode ) {
    _proxy = mode;
  }

  /**
   * No WSDL location is held; the service runs entirely from its static tables.
   */
  public URL getWSDLDocumentLocation() {
    return null;
  }

  public Remote getPort(Class proxyClass) 
    throws javax.xml.rpc.ServiceException
  {
    if (proxyClass == null) {
        throw new ServiceException("No Service class specified.");
    }

    if (!Remote.class.isAssignableFrom(proxyClass)) {
      throw new ServiceException("Class is not a valid Interface.");
    }

    // With Deploy.class a stub name is found and the stub path is used; any other Remote interface
    // has no stub and gets a proxy built from _classInfo with no port name.
    String stubName = (String)_intfMapping.get(proxyClass);
    Binding binding = (Binding)_intfBinding.get(proxyClass);

    if (stubName == null) {
    	return getPort(proxyClass, binding, _classInfo, _typeMappingRegistry, null);
    } 

    return getPort(stubName, binding, _typeMappingRegistry);
  }

  public Remote getPort(final QName portName, final Class proxyClass) 
    throws javax.xml.rpc.ServiceException
  {
    return getPort(portName, proxyClass, getProxyMode());
  }

  public Remote getPort(final QName portName, final Class proxyClass, boolean proxy) 
    throws javax.xml.rpc.ServiceException
  {
    // The stub-by-port path runs when proxying is off or no interface was given, and only if a
    // port name is present; otherwise control drops to the interface checks below.
    if (!proxy||(proxyClass==null)) {
	    if (portName != null) {
		    String stubName = (String)_portMapping.get(portName);
		    Binding binding = (Binding)_portBinding.get(portName);

		    if (stubName != null) {
	    		try {
			    	return getPort(stubName, binding, portName, _typeMappingRegistry);
            }
            catch (final Exception e) {
			    	// Falls back through the two-argument overload with a null port, which skips
			    	// the stub branch and so needs proxyClass; with proxyClass null it throws "No
			    	// Service class specified."
			    	return getPort(null, proxyClass);
            }
		    } 

      	return getPort(null, proxyClass);
	    }
    }   

    if (proxyClass == null) {
    	throw new ServiceException("No Service class specified.");
    }

    if (!Remote.class.isAssignableFrom(proxyClass)) {
      throw new ServiceException("Class is not a valid Interface.");
    }

    Binding binding = (Binding)_intfBinding.get(proxyClass);

    // Proxy path: the port name, possibly null, is handed to the base proxy builder.
    return getPort(proxyClass, binding, _classInfo, _typeMappingRegistry, portName);
  }

  /**
   * Throws for a null or unregistered port instead of returning empty; for DeployPort the array
   * holds deploy, undeploy and list in the order createCalls added them.
   */
  public Call [] getCalls(QName portName) throws javax.xml.rpc.ServiceException {
    if (portName == null) {
	throw new ServiceException("PortName not specified");
    }
    if (!_calls.containsKey(portName)) {
	throw new ServiceException("Invalid PortName");
    }
    ArrayList list = (ArrayList) _calls.get(portName);
    if (list == null) {
	return null;
    }
    return (Call []) list.toArray(new Call[list.size()]);
  }

  /**
   * Creates the per-port list on the first call filed for that port.
   */
  private void addCall(QName portName, Call call) {
    ArrayList list = (ArrayList) _calls.get(portName);
    if (list == null) {
	list = new ArrayList();
	_calls.put(portName, list);
    }
    list.add(call);
  }

  /**
   * The stub lookup for DeployPort normally succeeds; if it throws, its inner fallback calls
   * getPort(null, null), which throws too, so this catch retries by interface and gets Deploy_Stub
   * through _intfMapping.
   */
  public Deploy getDeployPort() throws javax.xml.rpc.ServiceException {
     try {
        return (Deploy) getPort(new QName("http://www.syrorio.com/jbroker/web/server", "DeployPort"), null, false);
     }
     catch (final Exception e){
        return (Deploy) getPort(Deploy.class);
     }
  }

  /**
   * Each Call mirrors one operation: rpc style, SOAP encoding and the same quoted SOAP action as
   * the metadata; all three are filed under DeployPort.
   */
  private void createCalls() throws javax.xml.rpc.ServiceException {
    Call _call = null;

    _call = createCall(new QName("http://www.syrorio.com/jbroker/web/server", "DeployPort"), new QName("http://www.syrorio.com/jbroker/web/server", "deploy"));
    _call.addParameter( "arg0", 
                        new QName("http://www.w3.org/2001/XMLSchema", "string"),
		                String.class, ParameterMode.IN);
    // arg1 uses the XML Schema base64 type QName and maps to byte[], matching what the stub
    // writes.
    _call.addParameter( "arg1", 
                        new QName("http://www.w3.org/2001/XMLSchema", "base64"),
		                byte[].class, ParameterMode.IN);
    _call.setProperty(Call.OPERATION_STYLE_PROPERTY, "rpc");
    _call.setProperty(Call.ENCODINGSTYLE_URI_PROPERTY, "http://schemas.xmlsoap.org/soap/encoding/");
    _call.setProperty(Call.SOAPACTION_URI_PROPERTY, "\"http://www.syrorio.com/jbroker/web/server/deploy\"");
    addCall(new QName("http://www.syrorio.com/jbroker/web/server", "DeployPort"), _call);

    _call = createCall(new QName("http://www.syrorio.com/jbroker/web/server", "DeployPort"), new QName("http://www.syrorio.com/jbroker/web/server", "undeploy"));
    _call.addParameter( "arg0", 
                        new QName("http://www.w3.org/2001/XMLSchema", "string"),
		                String.class, ParameterMode.IN);
    _call.setProperty(Call.OPERATION_STYLE_PROPERTY, "rpc");
    _call.setProperty(Call.ENCODINGSTYLE_URI_PROPERTY, "http://schemas.xmlsoap.org/soap/encoding/");
    _call.setProperty(Call.SOAPACTION_URI_PROPERTY, "\"http://www.syrorio.com/jbroker/web/server/undeploy\"");
    addCall(new QName("http://www.syrorio.com/jbroker/web/server", "DeployPort"), _call);

    _call = createCall(new QName("http://www.syrorio.com/jbroker/web/server", "DeployPort"), new QName("http://www.syrorio.com/jbroker/web/server", "list"));
    // list takes no parameters; its return type QName has the same namespace and local name the
    // skeleton uses when writing the result.
    _call.setReturnType(new QName("http://www.lang.java", "String"), String[].class);
    _call.setProperty(Call.OPERATION_STYLE_PROPERTY, "rpc");
    _call.setProperty(Call.ENCODINGSTYLE_URI_PROPERTY, "http://schemas.xmlsoap.org/soap/encoding/");
    _call.setProperty(Call.SOAPACTION_URI_PROPERTY, "\"http://www.syrorio.com/jbroker/web/server/list\"");
    addCall(new QName("http://www.syrorio.com/jbroker/web/server", "DeployPort"), _call);

  }
}
