package com.syrorio.jbroker.web.core;

/**
 * Implemented by the handlers that read the runtime's property names; the names themselves
 * ("xmlrpc.schema.uri", "jbroker.web.charset", "xmlrpc.soap.env.uri", ...) are used as literals.
 */
public interface PropertyNames
{
}
