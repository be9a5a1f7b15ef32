package com.syrorio.jbroker.util.xml;

import java.io.IOException;

/**
 * Thrown by an XML reader for an href that names nothing in the document, such as
 * "cid:part1" for a MIME attachment.
 */
public class HREFNotFound extends IOException
{
    public HREFNotFound(String href)
    {
        super("href not found: " + href);
        // Kept apart from the message, so a caller gets the href without parsing text.
        _href = href;
    }

    public String getHREF()
    {
        return _href;
    }

    private final String _href;
}
