package com.syrorio.jbroker.util.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes a DOM element as XML text. Element and text content are escaped; comments and
 * processing instructions are left out.
 */
public class DOMSerializer
{
    /**
     * Starts with an empty scope, so the element's own namespace is always declared on it unless
     * its attributes already do so.
     */
    public static void serialize( Element elem, Writer writer ) throws IOException
    {
        serialize( elem, writer, new HashMap() );
    }

    /**
     * scope maps the prefixes declared so far ("" for the default namespace) to their URIs; a
     * namespace-aware element whose own namespace is not in scope gets a declaration.
     */
    private static void serialize( Node node, Writer writer, HashMap scope ) throws IOException
    {
        // CDATA sections are written as escaped text, not as CDATA, so the text content reads back
        // the same.
        if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
        {
            writer.write( escapeString( node.getNodeValue() ) );
            return;
        }
        if (node.getNodeType() != Node.ELEMENT_NODE)
            return;

        Element elem = (Element)node;
        // A copy, so declarations made on this element reach its children but never its siblings
        // or parent.
        HashMap inner = new HashMap( scope );
        String name = elem.getTagName();
        writer.write( "<" + name );

        NamedNodeMap attrs = elem.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
        {
            Attr attr = (Attr)attrs.item( i );
            String aname = attr.getName();
            // Namespace attributes are recorded so the element's own namespace below is not
            // declared a second time.
            if (aname.equals( "xmlns" ))
                inner.put( "", attr.getValue() );
            else if (aname.startsWith( "xmlns:" ))
                inner.put( aname.substring( 6 ), attr.getValue() );
            writer.write( " " + aname + "=\"" + escapeString( attr.getValue() ) + "\"" );
        }

        // Elements made without namespace support have a null local name and get no declaration.
        if (elem.getLocalName() != null)
        {
            String prefix = elem.getPrefix() == null ? "" : elem.getPrefix();
            String uri = elem.getNamespaceURI() == null ? "" : elem.getNamespaceURI();
            Object bound = inner.get( prefix );
            // An unbound prefix counts as "", so a no-namespace element under a default namespace
            // gets xmlns="".
            if (!uri.equals( bound == null ? "" : bound ))
            {
                inner.put( prefix, uri );
                writer.write( (prefix.length() == 0 ? " xmlns" : " xmlns:" + prefix)
                              + "=\"" + escapeString( uri ) + "\"" );
            }
        }

        Node child = elem.getFirstChild();
        if (child == null)
        {
            writer.write( "/>" );
            return;
        }
        writer.write( ">" );
        for (; child != null; child = child.getNextSibling())
            serialize( child, writer, inner );
        writer.write( "</" + name + ">" );
    }

    /**
     * Replaces &amp;, &lt;, &gt;, &quot; and carriage return with character references, so the
     * text reads back unchanged.
     */
    public static String escapeString( String str )
    {
        // A null str throws NullPointerException.
        StringBuffer buf = new StringBuffer( str.length() );

        for (int i = 0; i < str.length(); i++)
        {
            char c = str.charAt( i );
            switch (c)
            {
            case '&': buf.append( "&amp;" ); break;
            case '<': buf.append( "&lt;" ); break;
            case '>': buf.append( "&gt;" ); break;
            case '"': buf.append( "&quot;" ); break;
            // A bare carriage return would be read back as a line feed by an XML parser.
            case '\r': buf.append( "&#13;" ); break;
            default: buf.append( c );
            }
        }
        return (buf.toString());
    }
}
