package com.syrorio.jbroker.web.spi;

import org.xml.sax.Attributes;

/**
 * One piece of an XML document as handed out by an XMLReader: a start tag (type 2, with its
 * attributes), an end tag (type 3) or character content (type 4).
 */
public interface XMLScrap extends Attributes
{
    /**
     * 2 for a start tag, 3 for an end tag, 4 for content.
     */
    int type();

    /** The element's namespace URI, null when it has none; null for content. */
    String getURI();

    /**
     * The element's name without its prefix; meaningful only for tags.
     */
    String getLocalName();

    /** The element's prefixed name as written. */
    String getQName();

    /** The character content; null for tags. */
    String getContent();

    /** The namespace URI bound to prefix ("" or null: the default namespace) at this element. */
    String getNamespaceURI(String prefix);
}
