/*
 * Reads the whole stream into a byte array on construction, so each getInputStream call returns a
 * fresh stream over the same bytes. Writing is refused.
 */
package com.syrorio.jbroker.saaj;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * A read-only DataSource over bytes held in memory; the stream given is read whole.
 */
public class DataSourceImpl implements DataSource
{
    public DataSourceImpl(InputStream in, String name, String contentType, String contentId)
	throws IOException {
	// A null stream gives zero bytes; a given stream is read to its end but left open.
	_bytes = in == null ? new byte[0] : in.readAllBytes();
	// When no name is given, the content id serves as the name.
	_name = name != null ? name : contentId;
	_contentType = contentType;
    }

    public InputStream getInputStream() {
	return new ByteArrayInputStream(_bytes);
    }

    public OutputStream getOutputStream() throws IOException {
	throw new IOException("read-only data source");
    }

    public String getContentType() {
	return _contentType;
    }

    public String getName() {
	return _name;
    }

    private final byte[] _bytes;
    private final String _name;
    private final String _contentType;
}
