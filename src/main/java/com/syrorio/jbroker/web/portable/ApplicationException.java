package com.syrorio.jbroker.web.portable;

import com.syrorio.jbroker.web.QName;

import java.io.IOException;

/**
 * A SOAP fault with a detail. The stream is left inside the detail, at its first child, whose
 * name is the QName.
 */
public class ApplicationException extends Exception {

    private final String _faultString;
    private final QName _qname;
    /**
     * The stream is positioned at the detail's first child. Reading from it before getDetail
     * changes what getDetail finds.
     */
    private final InputStream _is;
    private Object _detail;
    private boolean _detailRead;

    public ApplicationException(String faultCode, String faultString, QName qname, InputStream is) {
        super(faultString);
        _faultString = faultString;
        _qname = qname;
        _is = is;
    }

    public String getFaultString() {
        return _faultString;
    }

    public QName getQName() {
        return _qname;
    }

    public InputStream getInputStream() {
        return _is;
    }

    /**
     * Reads the detail's first child once; null when the detail is empty.
     */
    public Object getDetail() throws IOException {
        // The flag is set before the read, so the stream is read at most once, even if that read
        // fails.
        if (!_detailRead) {
            _detailRead = true;
            // A null QName means the detail has no child, so nothing is read and the detail stays
            // null.
            if (_qname != null) {
                _detail = _is.readObject();
            }
        }
        return _detail;
    }
}
