package com.syrorio.jbroker.web.portable;

import java.io.IOException;

/**
 * The reply to a ClientRequest.
 */
public interface ClientResponse extends InputStream {

    /**
     * Throws an ApplicationException when the reply is a fault with a detail, or the mapped
     * remote exception for other faults.
     */
    void lookForException() throws ApplicationException, IOException;
}
