package com.syrorio.jbroker.web;

import java.io.Serializable;

/**
 * A protocol ("soap") and the endpoint URL it is reached at. The URL may be empty or null.
 */
public class Binding implements Serializable {

    private final String _protocol;
    private final String _urlStr;

    public Binding(String protocol, String urlStr) {
        _protocol = protocol;
        _urlStr = urlStr;
    }

    public String getProtocol() {
        return _protocol;
    }

    public String getURLStr() {
        return _urlStr;
    }

    public String toString() {
        // A null URL prints as "null": new Binding("soap", null) gives "soap:null".
        return _protocol + ":" + _urlStr;
    }
}
