/*
 * Writes and reads an object as a run of named values, one for each public field that is neither
 * static nor final, through the stream's writeObject and readObject with the field name as the
 * element name. serialize uses the cached field array when the object's class is exactly the
 * configured type, and otherwise reflects the runtime class's public fields. deserialize builds
 * the instance with its no-argument constructor and then fills fields in the order their names
 * appear in the stream, stopping at the end of the elements or of the stream.
 */
package com.syrorio.jbroker.web.encoding;

import com.syrorio.jbroker.web.QName;
import com.syrorio.jbroker.web.ServiceException;
import com.syrorio.jbroker.web.portable.InputStream;
import com.syrorio.jbroker.web.portable.OutputStream;

import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class PublicFieldsMarshaler implements Marshaler {

    /**
     * With the no-argument constructor both fields stay null, so serialize always reflects the
     * runtime class.
     */
    private Field[] _fields;
    private Class _javaType;

    /**
     * PublicFieldsMarshaler constructor.
     */
    public PublicFieldsMarshaler() {
        super();
    }

    /**
     * @param javaType
     */
    public PublicFieldsMarshaler(Class javaType) {
        this(javaType,javaType.getFields());
    }

    /**
     * PublicFieldsMarshaler constructor.
     * @param javaType
     * @param fields
     */
    public PublicFieldsMarshaler(Class javaType,Field[] fields) {
        super();
        _fields = fields;
        _javaType = javaType;
    }

    /**
     * @param obj
     * @return Attribute[]
     */
    public Attribute[] getAttributes(Object obj) {
        return null;
    }

    /**
     * @return String
     */
    public String getMechanismType() {
        return null;
    }

    /**
     * @param stream 
     * @param obj 
     * @exception java.io.IOException 
     */
    public void serialize(OutputStream stream, Object obj) throws IOException {
        try {
            Class cls = obj.getClass();
            // An instance of a subclass also gets its extra public fields written, because the
            // cache is used only on an exact class match.
            Field[] fields = (cls != _javaType ? cls.getFields() : _fields);
            
            for (int i = 0; i < fields.length; ++ i) {
                Field field = fields[i];
                // Constants are no part of the object's state.
                if ((field.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == 0)
                    stream.writeObject(field.get(obj),field.getName());
            }
            

        } catch (Exception e) {
            // Every failure, including an IOException from the stream and an
            // IllegalAccessException, is rethrown as a ServiceException.
            throw new ServiceException(e);
        }
    }

    /**
     * @param stream 
     * @param type 
     * @return Object
     * @exception java.io.IOException 
     */
    public Object deserialize(InputStream stream, Class type) throws IOException {
        // n bounds the loop, so at most as many elements are read as the type has public fields,
        // static and final ones included; any extra elements are left in the stream.
        Field[] fields = type.getFields();
        int n = fields.length;

        try {
            Object obj = type.newInstance();
            for (int i = 0; i < n; ++ i) {

                // peek reports the next element's name without consuming it, and null ends the
                // read early with the fields read so far.
                QName q = stream.peek();

                if (q == null) {
                    break;
                }
                String name = q.getLocalPart();
                Field field = null;

                try {
                    // The element's local part must name a public field of the type, inherited
                    // ones included, or an IOException is thrown.
                    field = type.getField(name);
                } catch (NoSuchFieldException nsfe) {
                    throw new IOException("encountered "+name+" which is not a public field in "+obj.getClass());
                }

                Class fType = field.getType();

                Object value = null;
                try {
                    // Running out of input ends the read and returns the object as filled so far.
                    value = stream.readObject(fType, name);
                } catch (EOFException eof) {
                    break;
                }

                // Static and final fields, which serialize leaves out, are read but not set.
                if ((field.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == 0)
                    field.set(obj, value);
            }

            return obj;
        } catch (Exception e) {
            // IOExceptions, including the unknown-field one above, reach the caller unchanged;
            // anything else is wrapped in a ServiceException.
            if (e instanceof IOException)
                throw (IOException) e;
            throw new ServiceException(e);
        }
    }
}
