/*
 * Implements the encoding-style contract in two modes fixed at construction, reading and writing
 * one element per value through the stream contexts. On the read side, readObject makes sure a
 * type 2 scrap comes next and consumes it; readValue then picks a mapping from the requested
 * class, the element's xsi:type or a declared type and runs its deserializer on the content, and
 * skipToEnd consumes what is left. On the write side, writeObject gathers namespace declarations
 * from the context while building the start tag, chooses a mapping by type name or class
 * hierarchy, adds xsi:type, arrayType, id and serializer attributes, then writes the content and
 * the end tag. Shared across instances and threads are one built-in registry, a cache of
 * value-type mappings by class and an id table per reader; per message, the output context holds
 * ids and a typed flag.
 */
package com.syrorio.jbroker.web.soap;

import com.syrorio.jbroker.web.ObjectWrapper;
import com.syrorio.jbroker.web.encoding.Attribute;
import com.syrorio.jbroker.web.encoding.DefaultTypeMappingRegistry;
import com.syrorio.jbroker.web.encoding.Deserializer;
import com.syrorio.jbroker.web.encoding.Serializer;
import com.syrorio.jbroker.web.encoding.TypeMap;
import com.syrorio.jbroker.web.encoding.TypeMappingRegistry;
import com.syrorio.jbroker.web.encoding.ValueTypeMarshaler;
import com.syrorio.jbroker.web.portable.InputStream;
import com.syrorio.jbroker.web.soap.mapping.TypeMappingBase;
import com.syrorio.jbroker.web.spi.EncodingStyle;
import com.syrorio.jbroker.web.spi.InputStreamContext;
import com.syrorio.jbroker.web.spi.OutputStreamContext;
import com.syrorio.jbroker.web.spi.XMLReader;
import com.syrorio.jbroker.web.spi.XMLScrap;

import java.io.EOFException;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.namespace.QName;

/**
 * SOAP section 5 encoding (encoded) or literal XML. Encoded values carry xsi:type, arrays are
 * SOAP-ENC:Array with SOAP-ENC:arrayType, and an object written twice in a message is written
 * once with an id and then referred to by href. Literal values carry no xsi:type, except where
 * they are read back without a declared type (members of collections and Object[], values in an
 * ObjectWrapper, exceptions), and arrays are an element with one "item" child per member. Both write null as xsi:nil and read what either writes.
 * A class without a mapping is marshaled as a value type (public fields and bean properties).
 */
public class SOAPEncodingStyle implements EncodingStyle, Constants
{
    /**
     * The mode applies to every value this instance writes: encoded adds xsi:type everywhere,
     * multi-references and SOAP-ENC:arrayType, while literal leaves these out except where noted
     * in writeObject.
     */
    public SOAPEncodingStyle( boolean encoded )
    {
        _encoded = encoded;
    }

    /**
     * The SOAP 1.1 encoding URI; for literal the literal-XML URI.
     */
    public String getURI()
    {
        return (_encoded ? SOAP11_ENC_URI : LITERAL_ENC_URI);
    }

    public DefaultTypeMappingRegistry getDefaultTypeMappingRegistry()
    {
        // One registry is shared by every instance in both modes and is built on the first call;
        // locking on the class object makes concurrent first calls build it only once, so mappings
        // put into it later are seen by all instances.
        synchronized (SOAPEncodingStyle.class)
        {
            if (_registry == null)
                _registry = PrimitiveTypeMapper.createDefaultTypeMappingRegistry();
            return (_registry);
        }
    }

    //-------------------------------------------------------------------
    // Reading
    //-------------------------------------------------------------------

    public byte readByte( InputStreamContext ctx ) throws IOException
    {
        // Each primitive reader asks for the primitive class, which readValue boxes to find the
        // built-in mapping, and then converts through Number, so any numeric result narrows or
        // widens to the type asked for.
        return (((Number)readObject( ctx, byte.class )).byteValue());
    }

    public byte readByte( InputStreamContext ctx, String name ) throws IOException
    {
        return (((Number)readObject( ctx, byte.class, name )).byteValue());
    }

    public boolean readBoolean( InputStreamContext ctx ) throws IOException
    {
        return (((Boolean)readObject( ctx, boolean.class )).booleanValue());
    }

    public boolean readBoolean( InputStreamContext ctx, String name ) throws IOException
    {
        return (((Boolean)readObject( ctx, boolean.class, name )).booleanValue());
    }

    public int readInt( InputStreamContext ctx ) throws IOException
    {
        return (((Number)readObject( ctx, int.class )).intValue());
    }

    public int readInt( InputStreamContext ctx, String name ) throws IOException
    {
        return (((Number)readObject( ctx, int.class, name )).intValue());
    }

    public short readShort( InputStreamContext ctx ) throws IOException
    {
        return (((Number)readObject( ctx, short.class )).shortValue());
    }

    public short readShort( InputStreamContext ctx, String name ) throws IOException
    {
        return (((Number)readObject( ctx, short.class, name )).shortValue());
    }

    public long readLong( InputStreamContext ctx ) throws IOException
    {
        return (((Number)readObject( ctx, long.class )).longValue());
    }

    public long readLong( InputStreamContext ctx, String name ) throws IOException
    {
        return (((Number)readObject( ctx, long.class, name )).longValue());
    }

    public float readFloat( InputStreamContext ctx ) throws IOException
    {
        return (((Number)readObject( ctx, float.class )).floatValue());
    }

    public float readFloat( InputStreamContext ctx, String name ) throws IOException
    {
        return (((Number)readObject( ctx, float.class, name )).floatValue());
    }

    public double readDouble( InputStreamContext ctx ) throws IOException
    {
        return (((Number)readObject( ctx, double.class )).doubleValue());
    }

    public double readDouble( InputStreamContext ctx, String name ) throws IOException
    {
        return (((Number)readObject( ctx, double.class, name )).doubleValue());
    }

    public Object readObject( InputStreamContext ctx, Class javaType ) throws IOException
    {
        // The shorter forms pass null for what they lack; the element name is used only in the
        // EOFException message.
        return (readObject( ctx, javaType, null, null, null, null ));
    }

    public Object readObject( InputStreamContext ctx, Class javaType, String name )
        throws IOException
    {
        return (readObject( ctx, javaType, null, name, null, null ));
    }

    public Object readObject( InputStreamContext ctx, Class javaType, String ns, String name )
        throws IOException
    {
        return (readObject( ctx, javaType, ns, name, null, null ));
    }

    /**
     * The element's name is not checked. A class, the element's xsi:type or the given type name
     * choose the mapping; an ObjectWrapper is read as the value it wraps.
     */
    public Object readObject( InputStreamContext ctx, Class javaType, String ns, String name,
                              String typeNS, String typeName ) throws IOException
    {
        XMLReader reader = ctx.getXMLReader();
        XMLScrap scrap = reader.peek();

        // Peeking first means that when no type 2 scrap comes next, the scrap that does come is
        // left unread for the caller while the EOFException is raised.
        if (scrap == null || scrap.type() != 2)
            throw new EOFException( "no element left to read for " + name );
        scrap = reader.next();
        // Object and ObjectWrapper say nothing about the content, so they are dropped and the
        // element's xsi:type or the given type name choose the mapping on their own; with neither,
        // the content comes back as text.
        if (javaType == ObjectWrapper.class || javaType == Object.class)
            javaType = null;

        // A type name without a namespace becomes a QName in no namespace; with no type name there
        // is no declared type, and only xsi:type or the class can decide.
        QName type = (typeName == null) ? null : new QName( typeNS == null ? "" : typeNS, typeName );
        Object value = readValue( ctx, scrap, javaType, type );
        // readValue stops before the element's end; skipToEnd consumes that end together with any
        // children a deserializer left unread, so the next read starts at the following sibling.
        skipToEnd( reader );
        return (value);
    }

    /**
     * Each child of the element is read as a reference to a MIME part.
     */
    public Object readAttachmentArray( InputStreamContext ctx, Class arrayType, String ns,
                                       String name ) throws IOException
    {
        XMLReader reader = ctx.getXMLReader();
        XMLScrap scrap = reader.next();

        if (scrap.type() != 2)
            throw new EOFException( "no element left to read for " + name );
        // A nil array reads as null, not as an empty array, and its end still has to be consumed.
        if (isNil( scrap ))
        {
            skipToEnd( reader );
            return (null);
        }
        InputStream is = ctx.getInputStream();
        ArrayList items = new ArrayList();
        // One member per child until peek reports no more, each read under the name "item" in no
        // namespace, so three children give an array of length three.
        while (is.peek() != null)
            items.add( is.readAttachment( null, "item", arrayType.getComponentType() ) );
        skipToEnd( reader );
        return (toArray( items, arrayType.getComponentType() ));
    }

    public boolean isNil( XMLScrap scrap )
    {
        if (scrap == null || scrap.type() != 2)
            return (false);
        // Three spellings are accepted: nil under the 2001 instance namespace and null under the
        // 1999 and 2000 ones. Null and any scrap other than type 2 are never nil.
        return (isTrue( scrap.getValue( XSI_URI_2001, "nil" ) )
                || isTrue( scrap.getValue( XSI_URI_1999, "null" ) )
                || isTrue( scrap.getValue( XSI_URI_2000, "null" ) ));
    }

    private static boolean isTrue( String s )
    {
        // Only "true" or "1" count after trimming, so "TRUE", "yes" or an empty value are false.
        return (s != null && (s.trim().equals( "true" ) || s.trim().equals( "1" )));
    }

    /**
     * Reads the content of the element whose start tag is scrap, leaving its end tag.
     */
    private Object readValue( InputStreamContext ctx, XMLScrap scrap, Class javaType,
                              QName declared ) throws IOException
    {
        // Nil is checked before the id, so a nil element that carries an id is never recorded
        // under it.
        if (isNil( scrap ))
            return (null);

        // a second reference to a value read before gives the same object
        String id = scrap.getValue( "", "id" );
        Map ids = getIds( ctx.getXMLReader() );
        // An id seen before in this message returns the stored object without reading the content,
        // and the caller's skipToEnd discards whatever the repeated element holds. containsKey is
        // used because the stored value may itself be null.
        if (id != null && ids.containsKey( id ))
            return (ids.get( id ));

        // The element's own xsi:type, looked for under the 2001, then the 1999, then the 2000
        // instance namespace, wins over the caller's declared type. Its prefix is resolved in the
        // element's scope, so xsi:type='xsd:int' with xsd bound to U gives {U}int.
        QName xsiType = resolve( scrap, scrap.getValue( XSI_URI_2001, XSI_TYPE ) );
        if (xsiType == null)
            xsiType = resolve( scrap, scrap.getValue( XSI_URI_1999, XSI_TYPE ) );
        if (xsiType == null)
            xsiType = resolve( scrap, scrap.getValue( XSI_URI_2000, XSI_TYPE ) );
        if (xsiType == null)
            xsiType = declared;

        // Boxing lets primitive requests match the wrapper mappings and the isAssignableFrom tests
        // below; a null class stays null.
        Class cls = wrap( javaType );
        TypeMap tm = findForRead( ctx, cls, xsiType );
        Object value;

        // char has no built-in mapping, so a Character is taken from the text: its first
        // character, or null for empty content, and "abc" reads as 'a'. Next, with no mapping, an
        // array is read member by member when an array class was asked for or, with no class, when
        // the element's type or arrayType marks it as an array.
        if (cls == Character.class)
        {
            String s = TypeMappingBase.readText( ctx.getInputStream() );
            value = (s.length() == 0) ? null : new Character( s.charAt( 0 ) );
        }
        else if (tm == null && (cls == null ? isArrayType( xsiType, scrap ) : cls.isArray()))
            value = readArray( ctx, scrap, cls );
        else
        {
            // An unmapped class falls back to a value type built from its public fields and bean
            // properties; with neither class nor mapping the content is plain text, so an untyped
            // <a>5</a> read as Object gives the String "5".
            if (tm == null && cls != null)
                tm = getValueTypeMap( cls );
            if (tm == null)
                value = TypeMappingBase.readText( ctx.getInputStream() );
            else
            {
                Deserializer d = tm.getDeserializer();
                // When the mapping's class is the class asked for or a subtype of it, the
                // mapping's class is built, so a more specific xsi:type wins; otherwise the class
                // asked for is handed to the deserializer.
                Class target = (cls == null || cls.isAssignableFrom( wrap( tm.getJavaType() ) ))
                    ? tm.getJavaType() : cls;
                value = d.deserialize( ctx.getInputStream(), target );
            }
        }
        // Recorded per reader, so a later element in the same message that carries this id gets
        // this very object back.
        if (id != null)
            ids.put( id, value );
        return (value);
    }

    private Object readArray( InputStreamContext ctx, XMLScrap scrap, Class arrayClass )
        throws IOException
    {
        // The component type comes from the requested array class, else from the part of
        // SOAP-ENC:arrayType before '[' looked up in the stream's registry and then the built-in
        // one, else Object. So arrayType='xsd:string[3]' gives the string mapping's class, while
        // an unknown type, "[3]" with nothing before it, or a literal array without the attribute
        // gives Object.
        Class component = Object.class;

        if (arrayClass != null && arrayClass.isArray())
            component = arrayClass.getComponentType();
        else
        {
            String at = scrap.getValue( SOAP11_ENC_URI, SOAP_ARRAYTYPE );
            if (at != null && at.indexOf( '[' ) > 0)
            {
                QName ct = resolve( scrap, at.substring( 0, at.indexOf( '[' ) ) );
                TypeMap tm = find( ctx.getTypeMappingRegistry(), ct );
                if (tm == null)
                    tm = find( getDefaultTypeMappingRegistry(), ct );
                if (tm != null)
                    component = tm.getJavaType();
            }
        }
        ArrayList items = new ArrayList();
        InputStream is = ctx.getInputStream();
        // The length written in arrayType is not used: the array gets as many members as there are
        // children, each read through readObject, so each member may carry its own xsi:type, nil
        // or id.
        while (is.peek() != null)
            items.add( readObject( ctx, component ) );
        return (toArray( items, component ));
    }

    private static Object toArray( ArrayList items, Class component )
    {
        // Array.set unwraps boxed values into a primitive array, so Integer items fill an int[]; a
        // null or mismatched item makes it throw IllegalArgumentException.
        Object array = Array.newInstance( component, items.size() );
        for (int i = 0; i < items.size(); i++)
            Array.set( array, i, items.get( i ) );
        return (array);
    }

    private static boolean isArrayType( QName type, XMLScrap scrap )
    {
        // True for an xsi:type of Array in the SOAP 1.1 or 1.2 encoding namespace, or for any
        // element carrying a SOAP 1.1 arrayType attribute, whatever its xsi:type; it is consulted
        // only when no class was requested.
        return ((type != null && type.getLocalPart().equals( ARRAY )
                 && (type.getNamespaceURI().equals( SOAP11_ENC_URI )
                     || type.getNamespaceURI().equals( SOAP12_ENC_URI )))
                || scrap.getValue( SOAP11_ENC_URI, SOAP_ARRAYTYPE ) != null);
    }

    /**
     * Consumes the end tag of the element being read, and whatever of its content is left.
     */
    private static void skipToEnd( XMLReader reader ) throws IOException
    {
        // Each type 2 scrap adds a level and each type 3 scrap closes one; the first type 3 scrap
        // met at depth 0 is consumed and ends the loop, and other scrap types are passed over. For
        // scraps 2, 3, 3, depth goes to 1 and back to 0, and the second 3 returns.
        int depth = 0;

        while (true)
        {
            XMLScrap s = reader.next();
            if (s.type() == 2)
                depth++;
            else if (s.type() == 3 && depth-- == 0)
                return;
        }
    }

    /**
     * The XML type takes precedence when it maps to the class asked for or to a subclass.
     */
    private TypeMap findForRead( InputStreamContext ctx, Class cls, QName type )
    {
        TypeMappingRegistry own = ctx.getTypeMappingRegistry();
        DefaultTypeMappingRegistry builtIn = getDefaultTypeMappingRegistry();
        TypeMap tm;

        // The stream's own registry is searched before the built-in one, so an application mapping
        // for the same XML type takes precedence.
        if (type != null)
        {
            tm = find( own, type );
            if (tm == null)
                tm = find( builtIn, type );
            // A type-name mapping that does not fit the requested class is dropped and the class
            // decides, so asking for String while xsi:type says xsd:int gives the String mapping.
            if (tm != null && (cls == null || cls.isAssignableFrom( wrap( tm.getJavaType() ) )))
                return (tm);
        }
        // With no class, an unmapped XML type may still name a value-type class through the
        // namespace rule; a null result sends readValue to the array or text path.
        if (cls == null)
            return (type == null ? null : getValueTypeMap( type ));
        // By class only the exact class is tried, in the stream's registry and then the built-in
        // one; unlike findForWrite, no superclasses or interfaces are searched.
        tm = (own == null) ? null : own.get( cls );
        return (tm != null ? tm : builtIn.get( cls ));
    }

    private static TypeMap find( TypeMappingRegistry registry, QName type )
    {
        // A missing registry or type gives null instead of a lookup.
        return (registry == null || type == null ? null : registry.get( type ));
    }

    /**
     * "p:local" resolved in the scope of scrap; null when s is null.
     */
    private static QName resolve( XMLScrap scrap, String s )
    {
        if (s == null)
            return (null);
        s = s.trim();
        int colon = s.indexOf( ':' );
        // An unprefixed name takes the default namespace in scope, and a prefix for which the
        // scrap reports no URI gives the empty namespace rather than failing; so 'int' with no
        // default namespace becomes {}int.
        String uri = scrap.getNamespaceURI( colon < 0 ? "" : s.substring( 0, colon ) );
        return (new QName( uri == null ? "" : uri, s.substring( colon + 1 ) ));
    }

    /**
     * The values read so far under an id, per reader (that is, per message).
     */
    private static Map getIds( XMLReader reader )
    {
        // The WeakHashMap is keyed by the reader, so a message's id table goes away once its
        // reader is no longer referenced; the lock guards the shared map across threads.
        synchronized (_ids)
        {
            Map m = (Map)_ids.get( reader );
            if (m == null)
                _ids.put( reader, m = new HashMap() );
            return (m);
        }
    }

    //-------------------------------------------------------------------
    // Writing
    //-------------------------------------------------------------------

    public void writeObject( OutputStreamContext ctx, Object value, String ns, String name,
                             String typeNS, String typeName ) throws IOException
    {
        Writer w = ctx.getWriter();
        StringBuffer tag = new StringBuffer();
        StringBuffer decls = new StringBuffer();
        // The instance namespace is the stream's schema URI with "-instance" appended, and the
        // 2001 schema is used when the stream names none.
        String xsd = ctx.getOutputStream().getSchemaURI();
        String xsi = (xsd == null ? XSD_URI_2001 : xsd) + "-instance";

        // The flag is kept because a wrapped value carries xsi:type even in literal mode.
        boolean wrapped = (value instanceof ObjectWrapper);
        if (wrapped)
            value = ((ObjectWrapper)value).getValue();
        // a char travels as a one-character string
        if (value instanceof Character)
            value = value.toString();
        // A null namespace takes the context's current one; array members pass "" and are written
        // as "item".
        if (ns == null)
            ns = ctx.getNamespace();
        // getPrefix may append namespace declarations to decls, which are written inside this
        // start tag, so every prefix the tag or its attributes need has to be fetched before the
        // tag is written.
        String p = ctx.getPrefix( ns, decls );
        tag.append( p.length() == 0 ? "" : p + ":" ).append( name == null ? "item" : name );

        // Null becomes an empty element with nil='true' under the 2001 instance namespace and
        // null='1' under any other; isNil reads both spellings back.
        if (value == null)
        {
            String xp = ctx.getPrefix( xsi, decls );
            w.write( "<" + tag + decls + " " + xp + ":"
                     + (xsi.equals( XSI_URI_2001 ) ? "nil='true'/>" : "null='1'/>") );
            return;
        }

        // Only in encoded mode, and never for strings, numbers, booleans or characters: when the
        // context already has an id for the value, an empty element with href='#id' and no content
        // is written; otherwise a new id is taken and goes on the start tag.
        String id = null;
        if (_encoded && !isSimple( value ))
        {
            String ref = ctx.getId( value );
            if (ref != null)
            {
                w.write( "<" + tag + decls + " href='#" + ref + "'/>" );
                return;
            }
            id = ctx.newId( value );
        }

        // A given type name is tried first; an array with no mapping is written member by member,
        // and anything else without a mapping becomes a value type keyed by its class.
        TypeMap tm = findForWrite( ctx, value.getClass(), typeNS, typeName );
        boolean array = (tm == null && value.getClass().isArray());
        if (tm == null && !array)
            tm = getValueTypeMap( value.getClass() );

        // members of collections are read back without a declared type, so they carry theirs
        boolean typed = ctx.setTyped( array ? value.getClass().getComponentType() == Object.class
                                      : isContainer( tm.getJavaType() ) );
        // The flag set just above applies to the values written inside this one (members of an
        // Object[] or of a collection, map or entry), while the value setTyped returned is kept in
        // typed, decides this value's xsi:type and is put back at the end.
        StringBuffer attrs = new StringBuffer();
        String arrayType = null;

        if (array)
        {
            // arrayType is "prefix:component[length]": with the built-in mappings an int[3] gives
            // the 2001 int name with length 3, and an Object[] uses anyType.
            QName ct = componentType( ctx, value.getClass().getComponentType() );
            arrayType = prefixed( ctx, ct, decls ) + "[" + Array.getLength( value ) + "]";
        }
        // so are wrapped values and exceptions (fault details)
        if (_encoded || typed || wrapped || value instanceof Throwable)
        {
            // The type written is SOAP-ENC:Array for arrays, else the caller's type name, else the
            // mapping's own name; in literal mode it appears only for typed members, wrapped
            // values and exceptions.
            QName type = array ? new QName( SOAP11_ENC_URI, ARRAY )
                : (typeName != null ? new QName( typeNS, typeName ) : tm.getQName());
            attrs.append( " " + ctx.getPrefix( xsi, decls ) + ":" + XSI_TYPE + "='"
                          + prefixed( ctx, type, decls ) + "'" );
        }
        // arrayType goes out only in encoded mode, so a literal array is a plain element of "item"
        // children, and readArray then falls back to the requested class or Object.
        if (array && _encoded)
            attrs.append( " " + ctx.getPrefix( SOAP11_ENC_URI, decls ) + ":" + SOAP_ARRAYTYPE
                          + "='" + arrayType + "'" );
        if (id != null)
            attrs.append( " id='" + id + "'" );

        // Attributes the serializer asks for are escaped for single-quoted values, and their
        // prefixes also land in decls, which is why they are gathered before the start tag is
        // written.
        Serializer ser = array ? null : tm.getSerializer();
        Attribute[] extra = array ? null : ser.getAttributes( value );
        for (int i = 0; extra != null && i < extra.length; i++)
        {
            QName an = extra[i].getName();
            String ap = ctx.getPrefix( an.getNamespaceURI(), decls );
            attrs.append( " " + (ap.length() == 0 ? "" : ap + ":") + an.getLocalPart() + "='"
                          + escape( extra[i].getValue() ) + "'" );
        }

        w.write( "<" + tag + decls + attrs + ">" );
        if (array)
        {
            int n = Array.getLength( value );
            // Members are written through writeObject as "item" in namespace "" with no type name,
            // so nulls become nil items, repeated objects get href in encoded mode, and primitives
            // arrive boxed from Array.get. A non-array value is written by its mapping's
            // serializer instead.
            for (int i = 0; i < n; i++)
                writeObject( ctx, Array.get( value, i ), "", "item", null, null );
        }
        else
            ser.serialize( ctx.getOutputStream(), value );
        w.write( "</" + tag + ">" );
        // Puts back the flag setTyped returned before this value's members were written, so what
        // was set for them does not reach this value's siblings.
        ctx.setTyped( typed );
    }

    private String prefixed( OutputStreamContext ctx, QName type, StringBuffer decls )
    {
        String p = ctx.getPrefix( type.getNamespaceURI(), decls );
        // An empty prefix gives the bare local name, so {U}int is written as "int" when U is the
        // default namespace and as "xsd:int" when U is bound to xsd.
        return (p.length() == 0 ? type.getLocalPart() : p + ":" + type.getLocalPart());
    }

    /**
     * The XML type of an array's members: xsd:anyType for Object.
     */
    private QName componentType( OutputStreamContext ctx, Class component )
    {
        if (component == Object.class)
            return (new QName( XSD_URI_2001, "anyType" ));
        // Primitive components are boxed for the lookup, and a nested array without its own
        // mapping is SOAP-ENC:Array, so a two-row int[][] declares Array[2], while byte[][] uses
        // byte[]'s base64 mapping.
        TypeMap tm = findForWrite( ctx, wrap( component ), null, null );
        if (tm == null && component.isArray())
            return (new QName( SOAP11_ENC_URI, ARRAY ));
        return (tm != null ? tm : getValueTypeMap( component )).getQName();
    }

    /**
     * By the given XML type, else by the class, its superclasses and their interfaces, in the
     * stream's registry and then in the built-in one.
     */
    private TypeMap findForWrite( OutputStreamContext ctx, Class cls, String typeNS,
                                  String typeName )
    {
        TypeMappingRegistry own = ctx.getTypeMappingRegistry();
        DefaultTypeMappingRegistry builtIn = getDefaultTypeMappingRegistry();

        if (typeName != null)
        {
            // With a type name, the lookup takes the class and the type together; if neither
            // registry answers, the name is ignored and the class decides.
            QName type = new QName( typeNS, typeName );
            TypeMap tm = (own == null) ? null : own.get( cls, type );
            if (tm == null)
                tm = builtIn.get( cls, type );
            if (tm != null)
                return (tm);
        }
        // Walks from the class up through its superclasses, and at each level findByClass tries
        // that class and then its interfaces depth first; for an ArrayList the order is ArrayList,
        // List, Collection, Iterable, RandomAccess, Cloneable, Serializable, then AbstractList and
        // upwards.
        for (Class c = cls; c != null; c = c.getSuperclass())
        {
            TypeMap tm = findByClass( own, builtIn, c );
            if (tm != null)
                return (tm);
        }
        // Null means neither registry maps the class or any of its supertypes; writeObject then
        // takes the array or value-type path.
        return (null);
    }

    private static TypeMap findByClass( TypeMappingRegistry own, DefaultTypeMappingRegistry builtIn,
                                        Class c )
    {
        // Each class or interface is tried in the stream's registry before the built-in one, and
        // the recursion into super-interfaces stops at the first hit.
        TypeMap tm = (own == null) ? null : own.get( c );
        if (tm == null)
            tm = builtIn.get( c );
        Class[] intfs = c.getInterfaces();
        for (int i = 0; tm == null && i < intfs.length; i++)
            tm = findByClass( own, builtIn, intfs[i] );
        return (tm);
    }

    private static TypeMap getValueTypeMap( Class cls )
    {
        // One TypeMap and ValueTypeMarshaler per class, built on first use and shared across
        // threads under the map's lock, so bean introspection runs once for each class.
        synchronized (_valueTypes)
        {
            TypeMap tm = (TypeMap)_valueTypes.get( cls );
            if (tm == null)
                _valueTypes.put( cls, tm = ValueTypeMarshaler.getTypeMap( cls ) );
            return (tm);
        }
    }

    /**
     * The value type whose class the XML type names by ValueTypeMarshaler's rule
     * ({http://www.b.a/c}D for a.b.c.D), when that class can be loaded; else null.
     */
    private static TypeMap getValueTypeMap( QName type )
    {
        String ns = type.getNamespaceURI();
        String name = type.getLocalPart();

        if (ns.startsWith( "http://www." ))
        {
            String rest = ns.substring( 11 );
            int slash = rest.indexOf( '/' );
            String[] host = (slash < 0 ? rest : rest.substring( 0, slash )).split( "\\." );
            StringBuffer pkg = new StringBuffer();
            for (int i = host.length - 1; i >= 0; i--)
                pkg.append( host[i] ).append( '.' );
            if (slash >= 0)
                pkg.append( rest.substring( slash + 1 ).replace( '/', '.' ) ).append( '.' );
            name = pkg + name;
        }
        else if (ns.length() > 0)
            return (null);
        try
        {
            // The class is loaded and initialised through the thread's context class loader, and
            // any failure, a missing class included, gives null.
            Class cls = Class.forName( name, true, Thread.currentThread().getContextClassLoader() );
            TypeMap tm = getValueTypeMap( cls );
            return (tm.getQName().equals( type ) ? tm : null);
        }
        catch (Exception e)
        {
            return (null);
        }
    }

    /**
     * Values that are never written as multi-references.
     */
    private static boolean isSimple( Object value )
    {
        return (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character);
    }

    private static boolean isContainer( Class cls )
    {
        // Collections, maps and map entries: their members are written with xsi:type even in
        // literal mode.
        return (Collection.class.isAssignableFrom( cls ) || Map.class.isAssignableFrom( cls )
                || Map.Entry.class.isAssignableFrom( cls ));
    }

    private static Class wrap( Class c )
    {
        // Primitives map to their wrappers, while null and reference classes pass through; void
        // comes back unchanged.
        if (c == null || !c.isPrimitive())
            return (c);
        if (c == int.class) return (Integer.class);
        if (c == long.class) return (Long.class);
        if (c == boolean.class) return (Boolean.class);
        if (c == double.class) return (Double.class);
        if (c == float.class) return (Float.class);
        if (c == short.class) return (Short.class);
        if (c == byte.class) return (Byte.class);
        if (c == char.class) return (Character.class);
        return (c);
    }

    private static String escape( String s )
    {
        // Only &, < and the single quote are replaced, which covers an attribute value in single
        // quotes; the value must not be null.
        StringBuffer sb = new StringBuffer( s.length() );
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt( i );
            switch (c)
            {
            case '&': sb.append( "&amp;" ); break;
            case '<': sb.append( "&lt;" ); break;
            case '\'': sb.append( "&apos;" ); break;
            default: sb.append( c );
            }
        }
        return (sb.toString());
    }

    private final boolean _encoded;
    /**
     * Built lazily by getDefaultTypeMappingRegistry and touched only under the class lock.
     */
    private static DefaultTypeMappingRegistry _registry;
    /**
     * Value-type mappings by class, guarded by the map's own monitor.
     */
    private static final HashMap _valueTypes = new HashMap();
    /**
     * Id tables per reader; weak keys let each one go along with its reader.
     */
    private static final WeakHashMap _ids = new WeakHashMap();
}
