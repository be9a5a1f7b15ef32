package com.syrorio.jbroker.web.transport.http;

/**
 * SSL set-up for https URLs. The VM's own https handler and its default SSLContext (configured
 * through the javax.net.ssl.* system properties) do the work, so there is nothing to prepare.
 */
class SSLUtil
{
    /**
     * Callers may call this before opening https connections; it has no effect.
     */
    static void init()
    {
    }
}
