/*
 * Maps a DOM Element to and from the message stream. Serialize hands the element to DOMSerializer.
 * Deserialize builds a new DOM document from the reader's scraps, walking start tags, end tags and
 * text until the element it began with is closed. While reading, it switches on
 * namespace-attribute reporting and mixed content. Afterwards it puts the reporting flag back to
 * its old value and switches mixed content off. getAttributes marks every value with the literal
 * encoding style.
 */
package com.syrorio.jbroker.web.soap.mapping;

import com.syrorio.jbroker.util.xml.DOMSerializer;
import com.syrorio.jbroker.web.ServiceException;
import com.syrorio.jbroker.web.encoding.Attribute;
import com.syrorio.jbroker.web.portable.InputStream;
import com.syrorio.jbroker.web.portable.OutputStream;
import com.syrorio.jbroker.web.soap.Constants;
import com.syrorio.jbroker.web.spi.XMLReader;
import com.syrorio.jbroker.web.spi.XMLScrap;

import java.io.IOException;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Mapping for org.w3c.dom.Element.
 *
 */
public class ElementMapping extends TypeMappingBase
    implements Constants
{
    /**
     * The one attribute given for any element: the SOAP 1.1 encodingStyle, set to the literal
     * encoding URI.
     */
    private static final Attribute[] _attributes =
    { new Attribute( new QName(SOAP11_ENV_URI, ENCODING_STYLE), LITERAL_ENC_URI ) };

    public ElementMapping()
    {
        super( Element.class,
               JBROKER_NS, "element",
               com.syrorio.jbroker.web.core.mapping.TypeMappingBase.getLocation( "Element" ) );
    }

    public Attribute[] getAttributes( Object object )
    {
        return (_attributes);
    }

    public void serialize( OutputStream oStream, Object object )
        throws IOException
    {
        DOMSerializer.serialize( (Element)object, getWriter( oStream ) );
    }

    public Object deserialize( InputStream iStream, Class clazz )
        throws IOException
    {
        XMLReader xReader = getXMLReader( iStream );
        int         depth = 0;
        Document    doc;
        Node        parent;

        // The reader's current setting is saved here so it can be set back once the element has
        // been read.
        boolean report_ns_attrs = xReader.isNamespaceAttributesReporting();
        xReader.setNamespaceAttributesReporting( true );
        // Text between tags is reported as content scraps. This is switched off at the end,
        // whatever it was before.
        iStream.setMixedContent( true );

        try
        {
            // The new document owns every node created below. Parent starts at the document, so
            // the first start tag becomes the document element.
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            parent = doc;
        }
        catch (ParserConfigurationException e)
        {
            throw new ServiceException( "unable to create new XML document " + e );
        }

        // Depth starts at 0 and each start tag raises it, so the loop stops at the end tag
        // matching the first start tag. For example, <a><b/>x</a> gives a→1, b→2, /b→1, text x,
        // /a→0, then stop.
        do
        {
            XMLScrap scrap = xReader.next();

            switch( scrap.type() )
            {
            case 2: // start tag
                ++depth;
                String uri = scrap.getURI();
                // Without a namespace URI the element is created by local name only. With one, it
                // is created namespace-aware under its qualified name, so the prefix is kept.
                Element elem = uri == null ? doc.createElement( scrap.getLocalName() )
                        : doc.createElementNS( uri, scrap.getQName() );

                int len = scrap.getLength();
                for (int i = 0; i < len; ++i)
                {
                    String val = scrap.getValue(i);
                    // Attributes are set by qualified name through the non-namespace setter.
                    elem.setAttribute( scrap.getQName(i), val );
                }
                parent.appendChild( elem );
                parent = elem;
                break;

            case 3: // end tag
                --depth;
                // Climbs back to the enclosing node, so later siblings attach at the right level.
                parent = parent.getParentNode();

                break;

            case 4: // content
                // Text is added as a child of the element that is open at this point.
                parent.appendChild( doc.createTextNode( scrap.getContent() ) );
                break;
            }
        }
        while (depth != 0);

        xReader.setNamespaceAttributesReporting( report_ns_attrs );
        iStream.setMixedContent( false );

        // The element built from the first start tag read.
        return (doc.getDocumentElement());
    }
}
