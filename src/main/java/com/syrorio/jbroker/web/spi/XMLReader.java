package com.syrorio.jbroker.web.spi;

import java.io.IOException;

/**
 * Pull reader over an XML document, one XMLScrap at a time.
 */
public interface XMLReader
{
    /**
     * Consumes the next scrap and returns it.
     */
    XMLScrap next() throws IOException;

    /** Reads up to and including the next scrap of the given type. */
    XMLScrap next(int type) throws IOException;

    /** The scrap next() would return; null at the end of the document. */
    XMLScrap peek() throws IOException;

    /**
     * Whether xmlns attributes are listed among a start tag's attributes.
     */
    boolean isNamespaceAttributesReporting();

    void setNamespaceAttributesReporting(boolean report);
}
