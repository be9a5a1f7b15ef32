package com.syrorio.jbroker.web.spi;

import com.syrorio.jbroker.web.QName;
import com.syrorio.jbroker.web.ServiceObject;
import com.syrorio.jbroker.web.portable.ClientRequest;
import com.syrorio.jbroker.web.portable.InvokeHandler;
import com.syrorio.jbroker.web.portable.ServerResponse;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * An interface for RPC protocols. Each supported protocol
 * must provide an implementation of this interface.
 *
 */
public interface ProtocolHandler
{
    /**
     * Gets the envelope qualified name of this protocol.
     * 
     * @return the envelope qualified name
     */
    QName getEnvelopeQName();

    /**
     * Creates a client request (outbound message) for the specified parameters.
     * 
     * @param target proxy object getting invoked
     * @param operation name of operation, guaranteed unique name in the proxy class
     * @param twoWay true if the request expects a reply
     * @param encodingStyle the encoding style of the request
     * 
     * @return a <code>ClientRequest</code> instance for the specified parameters
     */
    ClientRequest createRequest( ServiceObject target,
                                 String operation,
                                 boolean twoWay,
                                 String encodingStyle, 
                                 boolean isDocument,
                                 String soapAction);


    /**
     * Same as the previous overload, plus a set of extra properties for the request.
     */
    ClientRequest createRequest( ServiceObject target,
            String operation,
            boolean twoWay,
            String encodingStyle, 
            boolean isDocument,
            String soapAction,
            java.util.Properties props);
    
    
    /**
     * Same as the previous overload, plus the SOAP envelope URI.
     */
    ClientRequest createRequest( ServiceObject target,
            String operation,
            boolean twoWay,
            String encodingStyle, 
            boolean isDocument,
            String soapAction,
            java.util.Properties props,
            String soapEnvURI);
            
    /**
     * Creates a client request (outbound message) for the specified parameters.
     * 
     * @param map a map of arbitrary parameters used to create the request
     * 
     * @return a <code>ClientRequest</code> instance for the specified parameters
     */
    ClientRequest createRequest( Map map );

    /**
     * Called by the runtime after a client request ends in order to perform
     * any required cleanup.
     *
     * @param request the client request that has ended
     */
    void endRequest( ClientRequest request );

    /**
     * Invokes the specified service using the specified parameters.
     *
     * @param handler the service to invoke
     * @param rpc the input stream to read RPC from
     * @param encodingStyle the encoding style of the request
     * 
     * @return a <code>ServerResponse</code> containing any output parameters
     */
    ServerResponse invoke( InvokeHandler handler, 
                           XMLReader rpc, 
                           String encodingStyle,
                           boolean isDocument,
                           String soapAction );

    /**
     * Invokes the specified service using the specified parameters.
     *
     * @param handler the service to invoke
     * @param rpc the input stream to read RPC from
     * @param encodingStyle the encoding style of the request
     * @param mimeParts the MIME parts of the request, or null
     * 
     * @return a <code>ServerResponse</code> containing any output parameters
     */
    ServerResponse invoke( InvokeHandler handler, 
                           XMLReader rpc, 
                           String encodingStyle,
                           boolean isDocument,
                           String soapAction,
                           Map mimeParts, Set understoodHeaders, String charset );

    /**
     * Creates a server response (inbound message) for the specified parameters.
     *
     * @param data a byte array containing the response
     * 
     * @return a <code>ServerResponse</code> instance for the specified parameters
     */
    ServerResponse createServerResponse( byte[] data, String charset );
}
