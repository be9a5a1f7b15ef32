package com.syrorio.jbroker.web.core;

import com.syrorio.jbroker.web.Binding;
import com.syrorio.jbroker.web.QName;
import com.syrorio.jbroker.web.ServiceException;
import com.syrorio.jbroker.web.ServiceObject;
import com.syrorio.jbroker.web.portable.ApplicationException;
import com.syrorio.jbroker.web.portable.ClientRequest;
import com.syrorio.jbroker.web.portable.ClientResponse;
import com.syrorio.jbroker.web.portable.Delegate;
import com.syrorio.jbroker.web.portable.Stub;
import com.syrorio.jbroker.web.spi.ProtocolHandler;
import com.syrorio.jbroker.web.spi.TransportHandler;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.rpc.handler.HandlerChain;

/**
 * Client-side delegate for generated stubs: holds the call properties and
 * dispatches requests through the protocol and transport handlers of the
 * configured provider.
 */

public class DelegateImpl implements Delegate 
{
    // protocol name
    private static final String _SOAP="soap"; 
 
    transient private Binding _binding;
    transient private Provider _provider;
    transient private TransportHandler.TransportEndpoint _endpoint;
    transient private ProtocolHandler _protocolHandler;
    /**
     * Each delegate starts from its own copy of the provider defaults, so changes here leave
     * Provider.DEFAULT_PROPS untouched.
     */
    transient private HashMap _properties = new LinkedHashMap(Provider.DEFAULT_PROPS); 
    
    // MessageHandler System
    transient private HandlerChain _handlerChain;
    private ServiceObject _stub;

    /**
     * Names accepted by get/setProperty besides any name starting with "jbroker", "xmlrpc" or "jms.";
     * getPropertyNames returns only this list.
     */
    private static final ArrayList _propertyNames = new ArrayList();

    static {
        /*
         * java jaxrpc
         */
        _propertyNames.add("cookie");
        _propertyNames.add("set-cookie");
        _propertyNames.add("set-cookie2");
        _propertyNames.add("javax.xml.rpc.security.auth.username");
        _propertyNames.add("javax.xml.rpc.security.auth.password");
        _propertyNames.add("javax.xml.rpc.service.endpoint.address");
        _propertyNames.add("javax.xml.rpc.session.maintain");
        _propertyNames.add("javax.xml.rpc.soap.operation.style");
        _propertyNames.add("javax.xml.rpc.soap.http.soapaction.use");
        _propertyNames.add("javax.xml.rpc.soap.http.soapaction.uri");	
        _propertyNames.add("javax.xml.rpc.encodingstyle.namespace.uri");
        _propertyNames.add("xmlrpc.schema.uri");
        _propertyNames.add("http://www.w3.org/1999/XMLSchema");
        _propertyNames.add("xmlrpc.soap.operation.name");
        _propertyNames.add("xmlrpc.soap.operation.twoWay");
        _propertyNames.add("xmlrpc.soap.operation.isDocument");
        _propertyNames.add("xmlrpc.soap.mime.headers");

        /*
         *  jbroker
         */
        _propertyNames.add("version");
        _propertyNames.add("soapAction");
        _propertyNames.add(Constants.USER_ID);
        _propertyNames.add(Constants.USER_PASSWORD);
        _propertyNames.add(Constants.HTTP_CONTENT_TYPE);
        _propertyNames.add(Constants.HTTP_CONTENT_LOCATION);
        _propertyNames.add(Constants.ROOT);
    	_propertyNames.add("content-type");
    	_propertyNames.add("content-id");
    	_propertyNames.add("xmlrpc.provider");
    	_propertyNames.add("xmlrpc.provider.properties");
    	_propertyNames.add("xmlrpc.wsdl");

    	// Runs once at class load, before any constructor calls initializeProvider.
    	Provider.configure();
    }

    public DelegateImpl() {
    	// reload is false because _stub is not set yet, so no binding can be reset.
    	initializeProvider(false);
    }	

    /**
     * Sets the ServiceObject associated with this delegate.
     * @param owner The stub that owns this delegate.
     */
    public void setStub (Stub owner) {
    	_stub = owner;
    }

    /**
     * Sets the javax.xml.rpc.handler.HandlerChain of this delegate
     * @param hc  The handlerchain for this delegate instance.
     */
    public void setHandlerChain(HandlerChain hc) {
    	// Replacing a chain destroys the previous one.
    	if (_handlerChain != null) {
    		_handlerChain.destroy();
    	} 
    	_handlerChain = hc;
    }

	/*
     ============= Start ============
                Call HashMap Property access API 
     */

    public Object getProperty(String name) {
    	if (name == null) {
		throw new IllegalArgumentException("Property name not specified");
    	}
    	else if (!_propertyNames.contains(name) && !name.startsWith("jbroker") && !name.startsWith("xmlrpc") && !name.startsWith("jms.")) {
    		throw new IllegalArgumentException(name + " is an invalid Property");
    	}

    	// The address is taken from the stub's current binding, so _stub must be set. It goes
    	// through setProperty, which also rebinds the stub and updates the endpoint.
    	if (name.equals("javax.xml.rpc.service.endpoint.address")) {
    		Binding binding = _stub._getCurrentBinding();
    		if (binding != null) {
    			setProperty(name, binding.getURLStr());
    		}
    	}
        return _properties.get(name);
    }

    public QName getOperationName() {
		return (QName) _properties.get("xmlrpc.soap.operation.name");
    }

    public Map getProperties() {
    	return _properties;
    }

    /**
     * setProperty(String key, String value): returns the previous value as a string.
     */
    public String setProperty(String name, String value) {
    	// Read before the store, since the stored value is replaced.
    	Object oldValue = _properties.get(name);

        setProperty(name, (Object) value);

        if (oldValue == null)
            return null;
        return oldValue.toString();
    }
        
    /**
     * setProperty(String key, Object value): stores a property after checking
     * that its name is known. Setting the endpoint address rebinds the stub,
     * and setting the provider reloads it.
     * @param name - property name
     * @param value - property value
     */

    public void setProperty(String name, Object value) throws IllegalArgumentException {
    	if (name == null) {
    		throw new IllegalArgumentException("Property name not specified");
    	}
    	else if (!_propertyNames.contains(name) 
    					&& !name.startsWith("jbroker")
    					&& !name.startsWith("xmlrpc")
    					&& !name.startsWith("jms.") ) {
    		throw new IllegalArgumentException(name + " is an invalid Property");
    	}

    	// Only a String address rebinds. The protocol is kept from the current binding, or
    	// defaults to "soap". A malformed URL throws before the property is stored.
    	if ( name.equals("javax.xml.rpc.service.endpoint.address") && value instanceof String) {
    		Binding binding = _stub._getCurrentBinding();
    		String protocol = binding == null ? _SOAP : binding.getProtocol();
    		try {
    			_stub._setCurrentBinding(new Binding(protocol, (String)value));
    		} catch (MalformedURLException mle) {
    			mle.printStackTrace();
    			throw new IllegalArgumentException("invalid endpoint address: " + value + " (" + mle.getMessage() + ")");
    		}
    	}    	
    	
        _properties.put(name, value);
        // Stored first because initializeProvider reads the name back through getProperty.
        if (name.equals("xmlrpc.provider")) {
        	initializeProvider(true);
        }
        
        // Before a binding exists, setCurrentBinding copies the properties to the endpoint when it
        // is created.
        if (_endpoint != null) {
		_endpoint.setProperty(name, value);
	}
    }

    public Iterator getPropertyNames() {
    	return _propertyNames.iterator();
    }
    /* ============= End ================ */

    /**
     * request(): creates a request using the MIME headers property.
     * @param operationName 
     * @param twoWay
     * @param style
     * @param isDocument 
     * @param soapAction
     * @return ClientRequest
     */
    
    public ClientRequest request(
        String operationName,
        boolean twoWay,
        String style,
        boolean isDocument,
        String soapAction) {
        return request(operationName, twoWay, style, isDocument, soapAction, (Properties) getProperty("xmlrpc.soap.mime.headers"));
    }
    
 public ClientRequest request(
         String operationName,
   	 boolean twoWay,
   	 String style, 
   	 boolean isDocument,
   	 String soapAction, String soapEnvURI) 
   {
   	  return request(operationName, twoWay, style, isDocument, soapAction, (Properties) getProperty("xmlrpc.soap.mime.headers"), soapEnvURI);
   }

    public ClientRequest request(
        String operationName,
  			boolean twoWay,
        String style,
        boolean isDocument,
        String soapAction, Properties mime) {
    	return request(operationName, twoWay, style, isDocument, soapAction, mime, null);
    }
  			
    public ClientRequest request(
        String operationName,
        boolean twoWay,
        String style,
        boolean isDocument,
        String soapAction, Properties mime, String soapEnvURI) 
   {
        // Set by setCurrentBinding or soapRequest; without either, no request can be built.
        if (_protocolHandler == null) {
           throw new ServiceException("no binding set on stub");
        }
        return _protocolHandler.createRequest(_stub, operationName, twoWay, style, isDocument, soapAction, mime, soapEnvURI);
    }

    
    /**
     * soapRequest(HashMap hm): creates a request through the SOAP protocol handler.
     * @param hm 
     * @return ClientRequest 
     */
    
    public ClientRequest soapRequest(HashMap hm) {
        // for now, just set the protocol handler to use the SoapFactory.
        _protocolHandler = _provider.getProtocolHandler(_SOAP);
        return _protocolHandler.createRequest(hm);
       }
        
    /**
     * invoke(ClientRequest r): ends the request and sends it through the
     * message handlers to the transport endpoint.
     * @param r a ClientRequest
     * @return ClientResponse object
     */
    
    public ClientResponse invoke(ClientRequest r)
        throws ApplicationException {
  		ClientResponse response = null;
  	  
    	// The request must be ended before handlers or transport see it.
    	_protocolHandler.endRequest(r);
    	
        try {
            if (_handlerChain == null) {
                response = MessageHandlerInvoker.invokeClientMessageHandlers(r, null, _endpoint,this);
            } else {
                response = MessageHandlerInvoker.invokeClientMessageHandlers(r, _handlerChain, _endpoint, this);
            }

         try {
         response.lookForException();
         } catch (ApplicationException e) {
    	   // Without a "version" property, the fault body is read as a Throwable and wrapped.
    	   // Otherwise the ApplicationException propagates as is.
    	   if (getProperty("version") == null) {
	      throw new ServiceException((Throwable) response.readObject(null, null));
	   }
	   else {
	      throw e;
	   }
         }
         
        } // endof: try 
		catch (IOException ioe) {
			// Kept as target, so a server fault read as a RemoteException maps back to it.
			throw new ServiceException(ioe);
		}
       finally {
 	      	// MIME headers apply to one call only and are cleared on success or failure.
 	      	_properties.remove("xmlrpc.soap.mime.headers");
        }

        return response;
        
        }
        
    /**
     * releaseResponse(ClientResponse r): nothing to release.
     * @param r -- a jbroker ClientResponse instance object 
     */			      
    public void releaseResponse(ClientResponse r) {
    }

    /**
    * setCurrentBinding: sets the current binding and creates the appropriate
    * ProtocolHandler and transport endpoint.
    * @param binding 
    * @throws MalformedURLException
    */
    
    public void setCurrentBinding(Binding binding) throws MalformedURLException {
        // Assigned before the null check, so a null binding also clears _binding.
        _binding = binding;

        if (_binding == null) { 
        	throw new MalformedURLException("null binding");
        }

        String protocol = binding.getProtocol();
        _protocolHandler = _provider.getProtocolHandler(protocol);
        if (_protocolHandler == null) {
            throw new ServiceException("unable to find \"" + _provider.getName() 
            + "\" protocol handler for \"" + protocol + "\"");
        }
        
        String scheme = getURLScheme( binding.getURLStr());
        if (_provider.getTransportHandler(scheme) == null) {
	        throw new ServiceException("unable to find \"" + _provider.getName() 
	        		+ "\" transport handler for \"" + scheme + "\"");
        }
        _endpoint = _provider.getTransportHandler(scheme).createEndpoint(binding);
        // With no endpoint, properties are not copied and calls have no transport.
        if (_endpoint == null) {
	        return;
        }

		// Values of any type are copied, in the order they were set, as setProperty forwards them.
		for (Iterator i = _properties.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry)i.next();
			_endpoint.setProperty((String)e.getKey(), e.getValue());
		}
    }

	//
	// reset if property is changed
	//
    void initializeProvider(boolean reload) {
    	String name = (String) getProperty("xmlrpc.provider");
		// The same provider name means handlers stay as they are.
		if (_provider != null && _provider.getName().equals(name)) {
			return;
		}
		Provider provider =  Provider.getProvider(name);

		// An unknown name leaves the current provider in place.
		if (provider == null) {
			throw new ServiceException("no provider \"" + name + "\"");
		}
		_provider = provider;
		
		// On reload the current binding is rebuilt so handlers come from the new provider.
		// Failures are printed, not thrown, and the new provider stays in place.
		if (reload) {
			try {
				Binding b = _stub._getCurrentBinding();
				if (b != null) {
					// reset transport hander using new provider
					setCurrentBinding(b);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

    }
    
    private static String getURLScheme(String url) {
    	int c = url.indexOf(':');
    	int s = url.indexOf('/');
    	return (c > 0 && (s == -1 || c < s )) ? url.substring(0, c) : url;    
    }

    // A serialised stub (JNDI) keeps the serialisable properties; the provider is looked up again.
    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
    	out.defaultWriteObject();
    	HashMap props = new HashMap();
    	for (Iterator i = _properties.entrySet().iterator(); i.hasNext();) {
    		Map.Entry e = (Map.Entry) i.next();
    		if (e.getValue() instanceof java.io.Serializable) props.put(e.getKey(), e.getValue());
    	}
    	out.writeObject(props);
    }

    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
    	in.defaultReadObject();
    	_properties = (HashMap) in.readObject();
    	initializeProvider(false);
    }
        
}
