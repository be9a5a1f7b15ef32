package com.syrorio.jbroker.web.transport.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

/**
 * Helpers shared by the HTTP transport and its authenticators.
 */
class Util
{
    /**
     * A missing java.version property counts as not 1.3.
     */
    static boolean isJDK13()
    {
        return System.getProperty("java.version", "").startsWith("1.3");
    }

    /**
     * A new connection for the given method (HttpData.GET or HttpData.POST); a POST connection is
     * ready for getOutputStream().
     */
    static HttpURLConnection getConnection(URL url, int method) throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Caching is turned off so every request reaches the server. A POST needs doOutput set
        // before getOutputStream may be called.
        conn.setUseCaches(false);
        conn.setDoInput(true);
        if (method == HttpData.POST)
        {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
        }
        else
        {
            conn.setRequestMethod("GET");
        }
        return conn;
    }

    /**
     * Parses the comma separated name=value list of an authentication challenge. Names are
     * lower-cased; values keep their quotes, and commas inside quotes do not split.
     */
    static Properties getAttributes(String params)
    {
        Properties props = new Properties();
        int start = 0;
        int len = params.length();
        // Example: realm="a,b", qop=auth gives realm → "a,b" with the quotes kept, and qop → auth.
        // A piece without '=' is dropped, and end + 1 skips the comma.
        while (start < len)
        {
            int end = start;
            boolean quoted = false;
            while (end < len && (quoted || params.charAt(end) != ','))
            {
                if (params.charAt(end) == '\"')
                    quoted = !quoted;
                end++;
            }
            String pair = params.substring(start, end);
            int eq = pair.indexOf('=');
            if (eq != -1)
            {
                props.setProperty(pair.substring(0, eq).trim().toLowerCase(), pair.substring(eq + 1).trim());
            }
            start = end + 1;
        }
        return props;
    }

    /**
     * Lowercase hex MD5 of the string's bytes in the platform default charset.
     */
    static String hexDigest(String s)
    {
        try
        {
            // getBytes uses the default charset, so a non-ASCII string can hash differently on
            // different platforms.
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes());
            StringBuffer buf = new StringBuffer(32);
            for (int i = 0; i < digest.length; i++)
            {
                // Two lowercase hex digits per byte, high nibble first, so 16 bytes give 32
                // characters.
                buf.append(Character.forDigit((digest[i] >> 4) & 0xF, 16));
                buf.append(Character.forDigit(digest[i] & 0xF, 16));
            }
            return buf.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide MD5.
            throw new RuntimeException(e.getMessage());
        }
    }
}
