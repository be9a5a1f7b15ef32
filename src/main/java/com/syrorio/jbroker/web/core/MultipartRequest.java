package com.syrorio.jbroker.web.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Properties;

/**
 * A multipart/related message split into its root part (the SOAP envelope) and the other parts
 * (attachments), keyed by content id.
 */
public class MultipartRequest
{
    /**
     * The name=value parameters of a header value such as
     * 'multipart/related; type="text/xml"; boundary=xyz', with lower-case names and unquoted
     * values. Tokens without '=' are left out.
     */
    public static Properties getAttributes(String value, String separator) {
	Properties p = new Properties();
	if(value == null) return p;
	int i = 0, n = value.length();
	// i <= n lets a trailing separator yield one more, empty token, which is then skipped.
	while(i <= n) {
	    int j = i;
	    boolean quoted = false;
	    // Separators inside double quotes do not split: boundary="a;b" stays one value.
	    while(j < n && (quoted || !value.startsWith(separator, j))) {
		if(value.charAt(j) == '"') quoted = !quoted;
		j++;
	    }
	    String tok = value.substring(i, j);
	    int eq = tok.indexOf('=');
	    // eq > 0 skips tokens without '=' and tokens starting with '=', which have no name.
	    if(eq > 0) {
		String v = tok.substring(eq + 1).trim();
		// The length check keeps a lone '"' from being stripped, which would throw.
		if(v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
		    v = v.substring(1, v.length() - 1);
		}
		p.setProperty(tok.substring(0, eq).trim().toLowerCase(), v);
	    }
	    i = j + separator.length();
	}
	return p;
    }

    public static boolean isMultipart(String contentType) {
	return contentType != null &&
	    contentType.trim().toLowerCase().startsWith("multipart/related");
    }

    /**
     * Reads the whole body. The root part is the one the start parameter names, or else the
     * first part.
     */
    public static MultipartRequest createMultipartRequest(InputStream in,
		String contentType, String contentLocation) throws IOException {
	Properties p = getAttributes(contentType, ";");
	String boundary = p.getProperty("boundary");
	if(boundary == null) {
	    throw new IOException("no boundary in " + contentType);
	}
	// The whole body is held in memory.
	byte[] data = in.readAllBytes();
	// ISO-8859-1 turns each character up to U+00FF into one byte, so the delimiter compares with
	// the raw body bytes.
	byte[] delim = ("--" + boundary).getBytes("ISO-8859-1");
	ArrayList parts = new ArrayList();
	// Bytes before the first delimiter are never read.
	int pos = find(data, delim, 0);
	while(pos >= 0) {
	    pos += delim.length;
	    // "--" right after the delimiter closes the body; anything after it is ignored.
	    if(pos + 1 < data.length && data[pos] == '-' && data[pos + 1] == '-') break;
	    while(pos < data.length && data[pos] != '\n') pos++;
	    // Skips the rest of the delimiter line and its line feed; without a line feed pos passes
	    // the end and no closing boundary is found.
	    pos++;
	    int next = find(data, delim, pos);
	    if(next < 0) throw new IOException("multipart body without closing boundary");
	    int end = next;
	    // The CRLF before a delimiter belongs to it: "body\r\n--b" gives the part "body".
	    if(end > pos && data[end - 1] == '\n') end--;
	    if(end > pos && data[end - 1] == '\r') end--;
	    parts.add(MIMEContent.parse(data, pos, end));
	    pos = next;
	}
	if(parts.isEmpty()) throw new IOException("no parts in multipart body");

	MultipartRequest mr = new MultipartRequest();
	String start = MIMEContent.stripId(p.getProperty("start"));
	mr._root = (MIMEContent) parts.get(0);
	// When several parts carry the start id, the last one becomes the root.
	for(int i = 0; start != null && i < parts.size(); i++) {
	    MIMEContent mc = (MIMEContent) parts.get(i);
	    if(start.equals(mc._id)) mr._root = mc;
	}
	for(int i = 0; i < parts.size(); i++) {
	    MIMEContent mc = (MIMEContent) parts.get(i);
	    // Parts are keyed by content id, else by Content-Location; parts with neither are dropped,
	    // and a later part with the same key replaces an earlier one.
	    String key = mc._id != null ? mc._id : mc._location;
	    if(mc != mr._root && key != null) mr._parts.put(key, mc);
	}
	mr._charset = p.getProperty("charset");
	return mr;
    }

    /** The root part, read with its own charset (else the message's, else UTF-8). */
    public Reader getRoot() throws IOException {
	// The part's own charset comes before the message's.
	String cs = getAttributes(_root._contentType, ";").getProperty("charset");
	if(cs == null) cs = _charset;
	return new InputStreamReader(new ByteArrayInputStream(_root._bytes),
				     cs == null ? "UTF-8" : cs);
    }

    /** Content id (without "cid:" and angle brackets) to MIMEContent, root part excluded. */
    public HashMap getMIMEParts() {
	return _parts;
    }

    /** The index of the delimiter at the start of a line, at or after from; -1 if none. */
    private static int find(byte[] data, byte[] delim, int from) {
	outer:
	for(int i = from; i <= data.length - delim.length; i++) {
	    // Only a delimiter at the very start or right after a line feed counts, so the boundary
	    // text inside a line does not split.
	    if(i > 0 && data[i - 1] != '\n') continue;
	    for(int k = 0; k < delim.length; k++) {
		if(data[i + k] != delim[k]) continue outer;
	    }
	    return i;
	}
	return -1;
    }

    /** One body part of a multipart message. */
    public static class MIMEContent {
	MIMEContent(String contentType, byte[] bytes) {
	    _contentType = contentType;
	    _bytes = bytes;
	}

	public String getContentType() {
	    return _contentType;
	}

	public byte[] getBytes() {
	    return _bytes;
	}

	public Reader getReader() throws IOException {
	    String cs = getAttributes(_contentType, ";").getProperty("charset");
	    return new InputStreamReader(new ByteArrayInputStream(_bytes),
					 cs == null ? "UTF-8" : cs);
	}

	/** Parses headers and body of the part held in data[from, to). */
	static MIMEContent parse(byte[] data, int from, int to) throws IOException {
	    Properties headers = new Properties();
	    String last = null;
	    int pos = from;
	    while(pos < to) {
		int eol = pos;
		while(eol < to && data[eol] != '\n') eol++;
		String line = new String(data, pos, eol - pos, "ISO-8859-1");
		pos = eol + 1;
		if(line.endsWith("\r")) line = line.substring(0, line.length() - 1);
		// A blank line ends the headers.
		if(line.length() == 0) break;
		// A line starting with space or tab continues the previous header.
		if((line.charAt(0) == ' ' || line.charAt(0) == '\t') && last != null) {
		    headers.setProperty(last, headers.getProperty(last) + " " + line.trim());
		    continue;
		}
		int colon = line.indexOf(':');
		// Lines without a colon are ignored.
		if(colon < 0) continue;
		last = line.substring(0, colon).trim().toLowerCase();
		headers.setProperty(last, line.substring(colon + 1).trim());
	    }
	    // With no blank line, pos can end at to + 1; max and min then give an empty body.
	    byte[] body = new byte[Math.max(0, to - pos)];
	    System.arraycopy(data, Math.min(pos, to), body, 0, body.length);
	    if("base64".equalsIgnoreCase(headers.getProperty("content-transfer-encoding"))) {
		// The MIME decoder ignores line breaks and other bytes outside the base64 alphabet.
		body = Base64.getMimeDecoder().decode(body);
	    }
	    MIMEContent mc = new MIMEContent(headers.getProperty("content-type", "text/plain"), body);
	    mc._id = stripId(headers.getProperty("content-id"));
	    mc._location = headers.getProperty("content-location");
	    return mc;
	}

	static String stripId(String id) {
	    if(id == null) return null;
	    id = id.trim();
	    // Brackets go before "cid:", so "<cid:x>" gives "x" and start="cid:x" matches Content-ID
	    // <x>.
	    if(id.startsWith("<") && id.endsWith(">")) id = id.substring(1, id.length() - 1);
	    if(id.startsWith("cid:")) id = id.substring(4);
	    return id;
	}

	private final String _contentType;
	private final byte[] _bytes;
	private String _id;
	private String _location;
    }

    private MIMEContent _root;
    private final HashMap _parts = new HashMap();
    private String _charset;
}
