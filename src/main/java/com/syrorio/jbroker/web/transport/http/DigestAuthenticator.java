package com.syrorio.jbroker.web.transport.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Properties;

public class DigestAuthenticator implements HttpClientAuthenticator
{
    private static DigestAuthenticator _singleton = null;

    static private String _OPAQUE = "opaque";
    static private String _QOP = "qop";
    
    static private String _AUTH = "auth";
    static private String _AUTH_INT = "auth-int";
    
    static private String _POST = "POST";
    
    static private String _DIGEST = "Digest";
    static private String _USERNAME = "username";
    static private String _PASSWORD = "password";
    static private String _REALM = "realm";
    
    static private String _MD5 = "MD5";
    static private String _MD5_SESS = "MD5-sess";
    static private String _ALGORITHM = "algorithm";

    static private String _URI = "uri";
    
    static private String _NC = "nc";
    static private String _NC_FIXED = "00000001";
    
    static private String _NONCE = "nonce";
    static private String _CNONCE = "cnonce";
    static private String _CNONCE_FIXED = "FFFFFFFF";
    
    static private String _WWW_Authenticate = "WWW-Authenticate";
    static private String _Authorization = "Authorization";
    static private final SecureRandom _random = new SecureRandom();
        

    public static DigestAuthenticator getInstance()
    {
        if( _singleton != null ) {
            return _singleton;
        }
        
        // The null check above sits outside the lock and is not repeated inside, so two threads
        // that race here can each build an instance; the later one stays in the field.
        synchronized( Object.class ) {
            _singleton = new DigestAuthenticator();
        }
        
        return _singleton;
    }

    private DigestAuthenticator()
    {
    }

    /*
     * Approach here is self-learning - given a URL, try and access the
     * resource the URL references. If the server replies with a 401/403
     * error code, search through the HTTP headers for "WWW-Authenticate"
     * header value, parse out the authentication challenge details and
     * initiate a new URL request using supplied credentials (the app
     * knows which credentials, if any, a priori).
     */
    public HttpURLConnection authenticate(HttpData req, Map ctx) throws IOException {
    	HttpURLConnection rc;
    	
        String username = (String) ctx.get( "javax.xml.rpc.security.auth.username" );
        String password = (String) ctx.get( "javax.xml.rpc.security.auth.password" );

        rc = req.getConnection(); 
        req.writeTo( rc );        
        // Only 401 and 403 lead to a retry; any other code returns the first connection as it is.
        switch (rc.getResponseCode ()) {
        case HttpURLConnection.HTTP_OK:
            break;
        case HttpURLConnection.HTTP_UNAUTHORIZED:
        case HttpURLConnection.HTTP_FORBIDDEN:
            //
            // If we got 401/403 are we being told to perform HTTP
            // Digest Auth? If so, answer with the caller's credentials.
            //
            String wsha = rc.getHeaderField( _WWW_Authenticate );
            
            // A refusal without a challenge header is passed back to the caller unchanged.
            if (wsha == null) {
            	return rc;
            }
            
            wsha = wsha.trim();
            
            // Only Digest challenges are answered; any other scheme aborts with a runtime error.
            if( !startsWithIgnoreCase( wsha, _DIGEST) ) {
                throw new RuntimeException( "Resource not protected by Digest Authentication:" + req.getURL() );
            }
                        
            String authzHeader = getAuthorizationHeader(req, username, password, wsha);
            // Stored in the request's own headers, so any later write of this request also carries
            // it.
            req.getHeaders().setProperty( _Authorization, authzHeader );

            // The first connection has already been used, so the credentials go out on a new one
            // with the same URL and method.
            rc = Util.getConnection( req.getURL(), req.getMethod() );
            req.writeTo( rc );        
            break;
        }
        
        return rc;			
    }
    

    private static String getAuthorizationHeader(HttpData req, String username, String password, String wsha) {
        // The challenge parameters, with the "Digest" prefix cut off, become the base for building
        // the reply.
        Properties props = Util.getAttributes( wsha.substring( _DIGEST.length() ).trim() );

        props.setProperty( _USERNAME, username );
        props.setProperty( _PASSWORD, password );
        
        // The challenge may offer several qop tokens, quoted or not; the reply names one, unquoted,
        // and prefers auth.
        String qop = unq( props.getProperty( _QOP ) );
        if (qop != null) {
            String[] offered = qop.split( "," );
            qop = offered[0].trim();
            for (int i = 0; i < offered.length; i++) {
                if (offered[i].trim().equalsIgnoreCase( _AUTH )) qop = _AUTH;
            }
            props.setProperty( _QOP, qop );
        }

        // The digest URI is the request-URI: the path and any query.
        props.setProperty( _URI, req.getURL().getFile() );
        // The nonce count is always 00000001, because each challenge is answered exactly once.
        props.setProperty( _NC, _NC_FIXED);
        props.setProperty( _CNONCE, newClientNonce() ); // random client nonce

        return (_DIGEST +  " " + getDigestResponse(props, req));
    }

    private static String newClientNonce() {
        // 16 random bytes become 32 lowercase hex digits, high nibble first; for example 0x3A
        // gives "3a".
        byte[] bytes = new byte[16];
        _random.nextBytes( bytes );
        StringBuffer buf = new StringBuffer( 32 );
        for (int i = 0; i < bytes.length; i++) {
            buf.append( Character.forDigit( (bytes[i] >> 4) & 0xF, 16 ) );
            buf.append( Character.forDigit( bytes[i] & 0xF, 16 ) );
        }
        return buf.toString();
    }


    /**
     * This method filters the encoded parameters for the response and
     * returns the formatted Digest response.
     * The response can vary depending on the QOP and Algorithm
     * RFC 2617 format:
     * Authorization: Digest username="user",
     * realm="realm@host.example",
     * nonce="...",
     * uri="/dir/index.html",
     * qop=auth,
     * nc=00000001,
     * cnonce="...",
     * response="...",
     * opaque="..."
     *
     */
    private static String getDigestResponse(Properties props, HttpData req) {

        String username = props.getProperty(_USERNAME);
        String realm = props.getProperty(_REALM);        
        String nonce = props.getProperty(_NONCE);
        String uri = props.getProperty(_URI);
        String response = getRequestDigest( props, req );
        String algorithm = props.getProperty(_ALGORITHM);
        String cnonce = props.getProperty(_CNONCE);
        String opaque = props.getProperty(_OPAQUE);
        String qop = props.getProperty(_QOP);
        String nc = props.getProperty(_NC);
        
        // Written with quotes when defaulted, whereas a value from the challenge is copied through
        // as it came.
        if (algorithm == null){
            //default to MD5
            algorithm = "\"" + _MD5 + "\"";
        }
        
        StringBuffer theResponseBuff = new StringBuffer(128);

        theResponseBuff.append(_USERNAME).append("=");
        theResponseBuff.append("\"").append(username).append("\"").append(", ");
        if (realm != null) {
            theResponseBuff.append(_REALM).append("=");
            // Realm, nonce and opaque are copied as they came from the challenge, so any quotes
            // are kept.
            theResponseBuff.append(realm).append(", ");
        }
        if (nonce != null) {
            theResponseBuff.append(_NONCE).append("=");
            theResponseBuff.append(nonce).append(", ");
        }
        if (uri != null) {
            theResponseBuff.append(_URI).append("=");
            theResponseBuff.append("\"").append(uri).append("\"").append(", ");
        }
        if (response != null) {
            theResponseBuff.append("response").append("=");
            theResponseBuff.append(response).append(", ");
        }
        if (algorithm != null) {
            theResponseBuff.append(_ALGORITHM).append("=");
            theResponseBuff.append(algorithm).append(", ");
        }
        if (cnonce != null) {
            theResponseBuff.append(_CNONCE).append("=");
            theResponseBuff.append("\"").append(cnonce).append("\"").append(", ");
        }
        if (nc != null) {
            theResponseBuff.append(_NC).append("=");
            theResponseBuff.append(nc).append(", ");
        }
        if (opaque != null) {
            theResponseBuff.append(_OPAQUE).append("=");
            theResponseBuff.append(opaque).append(", ");
        }
        if (qop != null) {
            theResponseBuff.append(_QOP).append("=");
            theResponseBuff.append(qop).append(", ");
        }

        //remove the last comma and white spaces
        theResponseBuff.deleteCharAt(theResponseBuff.length() - 1);
        // Each field ends in ", ", so removing two characters strips the last separator. Username
        // is always written, so the buffer is never empty here.
        theResponseBuff.deleteCharAt(theResponseBuff.length() - 1);

        return new String(theResponseBuff);
    }


    /**
     * This method returns the digested request-digest
     */
    private static String getRequestDigest(Properties props, HttpData req) {

        String response = null;
        String ha1 = getHA1Value(props);
        String ha2 = getHA2Value( props, req );
        String nonce = unq( props.getProperty( _NONCE ) );
        String qop = props.getProperty( _QOP );
        
        // if qop is missing, default to old algorithm
        if (qop == null) {
        	// RFC 2069 mode
            response = getDigest( ha1 + ":" + nonce + ":" + ha2 );
        }
        else {
            // qop is the one token chosen from the challenge
            if( qop.equalsIgnoreCase( _AUTH) || qop.equalsIgnoreCase( _AUTH_INT) ) {
                String cnonce = unq(props.getProperty(_CNONCE));
                String nc = props.getProperty(_NC);
            
                String tmpVal = new StringBuffer().append( ha1 ).append( ':' ).append( nonce ).append( ':' ).
                                    append( nc ).append( ':' ).append( cnonce ).append( ':' ).
                                    append( qop ).append( ':' ).append( ha2 ).toString();
                // A qop value other than auth or auth-int leaves the response null, and the
                // response field is then left out.
                response = "\"" + getDigest( tmpVal ) + "\"";
            }
        }
        return response;
    }


    /**
     *  This method returns HA1 value
     *  HA1 = MD5(username:realm:password)
     *  HA1 = MD5(MD5(username:realm:password):nonce:cnonce)  {MD5-sess}
     *
     */
    private static String getHA1Value(Properties props) {
        
        String username = props.getProperty(_USERNAME);
        String password = props.getProperty(_PASSWORD);
        String realm = unq(props.getProperty(_REALM));
        String algorithm = unq(props.getProperty(_ALGORITHM));

        String toDigest =  username + ":" + realm + ":" + password;
        
        // MD5-sess hashes the first hash with nonce and cnonce; any other algorithm than MD5 or
        // MD5-sess is rejected.
        if (algorithm != null && !algorithm.equalsIgnoreCase(_MD5)) {
            //if the md5 is not the default specifically checking for md5-sess
            if (algorithm.equalsIgnoreCase(_MD5_SESS)) {
                String nonce = unq(props.getProperty(_NONCE));
                String cnonce = unq(props.getProperty(_CNONCE));
                toDigest = getDigest(toDigest) + ":" + nonce + ":" + cnonce;
            }
            else {
                throw new RuntimeException("Invalid algorithm value:" + algorithm);
            }
        }
        
        return getDigest(toDigest);
    }


    /**
     *  This method returns HA2 value
     *  HA2 = MD5(method:digestURI)      {for qop missing or qop=auth}
     *  HA2 = MD5(method:digestURI:H(entityBody)) {for qop=auth-int}
     *
     */
    private static String getHA2Value(Properties props, HttpData req) {

        String toDigest = null;
        String uri = props.getProperty(_URI);
        String qop = props.getProperty(_QOP);
        // The method in the digest is the request's own method.
        String method = req.getMethod() == HttpData.GET ? "GET" : _POST;

         
        // If qop is missing, use the RFC 2069 form.
        if (qop == null) {
            return getDigest(new StringBuffer().append(method).append(':').append(uri).toString());
        }

        // qop is the one token chosen from the challenge
        if (qop.equals(_AUTH)) {
            toDigest = new StringBuffer().append(method).append(':').append(uri).toString();
        }
        else if (qop.equals(_AUTH_INT)) {
            // For auth-int the body is hashed as text in the platform default charset; a null body
            // fails here.
            toDigest = new StringBuffer().append(method).append(':').append(uri).append(':').append(getDigest(new String(req.getBody()))).toString();
        }
        else {
        	throw new RuntimeException("Invalid qop value:" + qop);
        }

        return getDigest(toDigest);
    }


    private static String unq(String str) {

        if (str == null) {
            return null;
        }

        // Strings shorter than 2 characters cannot be wrapped in quotes, so they come back as they
        // are.
        if (str.length() < 2) {
            return str;
        }

        if ( (str.charAt(0) == '\"') &&
             (str.charAt(str.length() - 1) == '\"')) {
            return str.substring(1, str.length() - 1);
        }
        else {
            return str;
        }
    }


    private static String getDigest(String in) {
    	
        return Util.hexDigest(in);
    }
    
    /**
     * Case-insensitive prefix test; the length check keeps a longer prefix from matching.
     */
    public static boolean startsWithIgnoreCase(String str, String val) {
        boolean ret = false;
        String sVal = val.toLowerCase();
        String sStr = str.toLowerCase();

        if (sStr.length() >= sVal.length()) {
            ret = sStr.startsWith(sVal);
        }
        
        return ret;
    }
}
