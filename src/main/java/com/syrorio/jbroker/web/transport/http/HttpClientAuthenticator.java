/*
 * Contract for sending an HttpData request with credentials taken from a context map.
 */
package com.syrorio.jbroker.web.transport.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

public interface HttpClientAuthenticator
{
    HttpURLConnection authenticate( HttpData req, Map ctx ) throws IOException;
}
