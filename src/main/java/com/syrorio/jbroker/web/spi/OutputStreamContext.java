package com.syrorio.jbroker.web.spi;

import com.syrorio.jbroker.web.encoding.TypeMappingRegistry;
import com.syrorio.jbroker.web.portable.OutputStream;

import java.io.Writer;

/**
 * The view of an output stream that encoding styles write through: the raw writer, the
 * namespace prefixes in scope, the registry and the multi-reference ids of the message.
 */
public interface OutputStreamContext
{
    /**
     * Elements written without a namespace go into uri (null: no namespace), under prefix,
     * declared on each such element.
     */
    void setNamespace(String uri, String prefix);

    /**
     * A new prefix for uri, taken as in scope from now on; the caller declares it.
     */
    String createPrefix(String uri);

    /**
     * The prefix of uri ("" for no namespace). When uri is not in scope a prefix is made and
     * its declaration appended to decls, to be written on the element at hand.
     */
    String getPrefix(String uri, StringBuffer decls);

    /**
     * The namespace set by setNamespace.
     */
    String getNamespace();

    /**
     * Whether values written from now on carry their XML type even in a style that leaves it
     * out (values a container reads back without knowing their type); returns the old setting.
     */
    boolean setTyped(boolean typed);

    /**
     * The id under which value was written in this message, or null.
     */
    String getId(Object value);

    /**
     * Records value as written in this message and returns its new id.
     */
    String newId(Object value);

    /**
     * The character writer the encoded XML of this message is written to, shared by every encoding
     * style writing into it.
     */
    Writer getWriter();

    /**
     * The portable output stream this context belongs to.
     */
    OutputStream getOutputStream();

    /**
     * The registry in which serializers for nested values are looked up.
     */
    TypeMappingRegistry getTypeMappingRegistry();
}
