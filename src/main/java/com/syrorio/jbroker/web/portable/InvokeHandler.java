package com.syrorio.jbroker.web.portable;

import java.io.IOException;

/**
 * The server side of a service: reads a request and writes its reply.
 */
public interface InvokeHandler {

    ServerResponse _invoke(ServerRequest request) throws IOException;

    /**
     * The SOAPAction alone decides document style, so the answer can differ per operation.
     */
    boolean isDocument(String soapAction);
}
