package com.syrorio.jbroker.web.spi;

import com.syrorio.jbroker.web.Binding;
import com.syrorio.jbroker.web.portable.ClientRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Properties;

/**
 * A transport (http, https, jms) that carries requests to the endpoints it creates.
 */
public interface TransportHandler {

    /**
     * Makes an endpoint for the binding's URL. A URL this transport cannot parse is reported as
     * MalformedURLException.
     */
    TransportEndpoint createEndpoint(Binding binding) throws MalformedURLException;

    /**
     * One endpoint URL. invoke sends the request with the given headers and returns the reply
     * body; the reply headers are written back into the same Properties.
     */
    interface TransportEndpoint {

        /**
         * Sets a named transport setting on this endpoint.
         */
        void setProperty(String name, Object value);

        InputStream invoke(ClientRequest request, Properties headers) throws IOException;
    }
}
