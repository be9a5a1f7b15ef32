package com.syrorio.jbroker.web.core;

import com.syrorio.jbroker.web.soap.SOAPEncodingStyle;
import com.syrorio.jbroker.web.soap.SOAPHandler;
import com.syrorio.jbroker.web.spi.EncodingStyle;
import com.syrorio.jbroker.web.spi.ProtocolHandler;
import com.syrorio.jbroker.web.spi.TransportHandler;

import java.util.HashMap;
import java.util.Properties;

/**
 * The registry of protocol handlers ("soap"), transport handlers (by URL scheme) and encoding
 * styles. Handlers are made on first use, one per provider, each with the provider's properties.
 */
public class Provider
{
    /**
     * Defaults every delegate starts its properties from.
     */
    public static final Properties DEFAULT_PROPS = new Properties();

    private static final String DEFAULT_NAME = "jBroker";

    /**
     * Guarded by the class lock that configure and getProvider take.
     */
    private static final HashMap _providers = new HashMap();

    /**
     * Transport handler classes by scheme, made by name so that one that cannot be loaded
     * leaves the others usable.
     */
    private static final String[][] _transports = {
	{ "http", "com.syrorio.jbroker.web.transport.http.HttpHandler" },
	{ "https", "com.syrorio.jbroker.web.transport.http.HttpsHandler" },
	{ "jms", "com.syrorio.jbroker.web.transport.jms.JmsHandler" } };

    /**
     * Both styles are shared by all providers.
     */
    private static final EncodingStyle _soapEncoding = new SOAPEncodingStyle(true);
    private static final EncodingStyle _literal = new SOAPEncodingStyle(false);

    private final String _name;
    private final Properties _props;
    private final HashMap _handlers = new HashMap();

    private Provider(String name, Properties props) {
	_name = name;
	_props = props;
    }

    /**
     * Registers the default provider; later calls do nothing.
     */
    public static synchronized void configure() {
	if(!_providers.containsKey(DEFAULT_NAME)) {
	    // The defaults are a fallback: later changes to DEFAULT_PROPS show through unless the
	    // provider sets the same key.
	    _providers.put(DEFAULT_NAME, new Provider(DEFAULT_NAME, new Properties(DEFAULT_PROPS)));
	}
    }

    public static Provider getProvider() {
	return getProvider(null);
    }

    /**
     * The provider of that name, the default one for null; null when there is none.
     */
    public static synchronized Provider getProvider(String name) {
	// Only the default provider is registered, so any other name gives null.
	configure();
	return (Provider) _providers.get(name == null ? DEFAULT_NAME : name);
    }

    public String getName() {
	return _name;
    }

    /**
     * A SOAPHandler for "soap" (any case); null for other protocols.
     */
    public synchronized ProtocolHandler getProtocolHandler(String protocol) {
	if(protocol == null || !protocol.equalsIgnoreCase("soap")) return null;
	// Stored under "soap" whatever case is passed, so all spellings share one handler.
	ProtocolHandler h = (ProtocolHandler) _handlers.get("soap");
	if(h == null) {
	    h = new SOAPHandler(_props);
	    _handlers.put("soap", h);
	}
	return h;
    }

    /**
     * The handler for "http", "https" or "jms"; null for another scheme or when its class cannot
     * be made.
     */
    public synchronized TransportHandler getTransportHandler(String scheme) {
	if(scheme == null) return null;
	// "HTTP" and "http" share one handler.
	scheme = scheme.toLowerCase();
	TransportHandler h = (TransportHandler) _handlers.get(scheme);
	// Runs only when nothing is cached for the scheme.
	for(int i = 0; h == null && i < _transports.length; i++) {
	    if(!_transports[i][0].equals(scheme)) continue;
	    try {
		h = (TransportHandler) Class.forName(_transports[i][1])
		    .getConstructor(new Class[] { Properties.class })
		    .newInstance(new Object[] { _props });
		_handlers.put(scheme, h);
	    } catch(Throwable t) {
		return null;
	    }
	}
	return h;
    }

    /**
     * SOAP section 5 encoding for its URI (SOAP 1.1 or 1.2) or the name "soap" (any case);
     * literal for "LITERAL", null and anything else.
     */
    public EncodingStyle getEncodingStyle(String key) {
	// The name "soap" matches in any case, the URIs only exactly; nothing here is synchronized, as
	// only static styles are read.
	if(key != null && (key.equalsIgnoreCase("soap")
			   || key.equals("http://schemas.xmlsoap.org/soap/encoding/")
			   || key.equals("http://www.w3.org/2002/06/soap-encoding"))) {
	    return _soapEncoding;
	}
	return _literal;
    }
}
