package com.syrorio.jbroker.web.portable;

import java.io.IOException;
import java.util.Properties;

/**
 * The server side of a service: reads a request and writes its reply.
 */
public interface InvokeHandler {

    ServerResponse _invoke(ServerRequest request) throws IOException;

    ServerResponse _invoke(Properties headers, java.io.InputStream in) throws IOException;

    boolean isDocument(String soapAction);
}
