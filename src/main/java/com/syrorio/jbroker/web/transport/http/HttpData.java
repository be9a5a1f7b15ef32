/*
 * Holds one HTTP request: the URL, an already obtained connection, a method code, headers and a
 * body. writeTo copies the headers onto a given connection and, for POST, writes the body. Since
 * the instance keeps all of this, DigestAuthenticator can add an Authorization header and replay
 * the same request on a new connection.
 */
package com.syrorio.jbroker.web.transport.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class HttpData
{
    private URL _url;
    private HttpURLConnection _conn;
    private Properties _headers;
    /**
     * Written only when the method is POST.
     */
    private byte[] _body; // for POST
    private int _method;
    
    /**
     * Method codes. Any other value gets its headers set but no body written.
     */
    public final static int GET = 0;
    public final static int POST = 1;

    public HttpData(URL url, HttpURLConnection conn, int method, Properties headers, byte[] body)
    {
        this._url = url;
        this._conn = conn;
        this._headers = headers;
        this._body = body;
        this._method = method;
    }

    public URL getURL() 
    {
        return _url;
    }

    public HttpURLConnection getConnection() throws IOException
    {
        return _conn;        
    }

    public Properties getHeaders()
    {
        return _headers;
    }
    
    public byte[] getBody()
    {
        return _body;
    }
    
    public int getMethod() 
    {
        return _method;
    }

    public void writeTo( HttpURLConnection conn ) throws IOException
    {
        // A GET with no headers leaves the connection untouched.
        if( _headers == null && _method == GET ) {
            return;
        }
        
        if( _headers != null ) {
            for( Iterator i = _headers.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry e = (Map.Entry) i.next();
                String name = (String) e.getKey();
                // On a GET, content-type and content-length are skipped, matched ignoring case.
                // All other entries are copied, and their values must be Strings.
                if( _method == GET && name.equalsIgnoreCase("content-type") || 
                    _method == GET && name.equalsIgnoreCase("content-length") ) {
                    // content headers are not sent with a GET
                    continue;
                }            
                // Headers go on before the body, because HttpURLConnection refuses request
                // properties once getOutputStream has connected it.
                conn.setRequestProperty( name, (String) e.getValue() );
            }
        }
        if( _method == GET ) {
            return;
        }
        if( _method == POST ) {
            conn.getOutputStream().write( _body );
        }
    }
}
