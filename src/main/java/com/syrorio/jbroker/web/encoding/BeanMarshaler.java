package com.syrorio.jbroker.web.encoding;

import com.syrorio.jbroker.web.QName;
import com.syrorio.jbroker.web.ServiceException;
import com.syrorio.jbroker.web.portable.InputStream;
import com.syrorio.jbroker.web.portable.OutputStream;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Maps a JavaBean to one element per read/write property, named after the property. The
 * properties of Throwable itself (message, cause, stack trace) are left out of an exception.
 */
public class BeanMarshaler implements Marshaler {

    /**
     * The cached properties are used only when the object's class is exactly _javaType.
     */
    private PropertyDescriptor[] _props;
    /**
     * The no-argument constructor leaves _javaType and _props null. deserialize must then be given
     * a type, and properties() introspects on every call.
     */
    private Class _javaType;

    public BeanMarshaler() {
        super();
    }

    public BeanMarshaler(Class javaType) {
        _javaType = javaType;
        // Introspected once here. properties() reuses the result only for this exact class.
        _props = getProperties(javaType);
    }

    public Attribute[] getAttributes(Object obj) {
        return null;
    }

    public String getMechanismType() {
        return null;
    }

    public void serialize(OutputStream stream, Object obj) throws IOException {
        // Stream IOExceptions pass through unchanged. Any other failure, including one thrown by a
        // getter, is wrapped in ServiceException.
        try {
            writeMembers(stream, obj);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Elements are matched to members by name, in any order, until the end of the element.
     */
    public Object deserialize(InputStream stream, Class type) throws IOException {
        // An explicit type wins over the constructor's class, so a subclass can be read through
        // this marshaler.
        Class cls = (type != null ? type : _javaType);

        try {
            // The class needs an accessible no-argument constructor.
            Object obj = cls.newInstance();
            QName q;

            // The loop ends when peek() returns null at the end tag, which is left unread for the
            // encoding style.
            while ((q = stream.peek()) != null) {
                if (!readMember(stream, obj, q.getLocalPart())) {
                    throw new IOException("encountered "+q.getLocalPart()+" which is not a property of "+cls);
                }
            }
            return obj;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    protected void writeMembers(OutputStream stream, Object obj) throws Exception {
        // Each property is written under its own name, in the order Introspector returns them. The
        // read side accepts any order.
        PropertyDescriptor[] props = properties(obj.getClass());

        for (int i = 0; i < props.length; ++ i) {
            stream.writeObject(props[i].getReadMethod().invoke(obj, new Object[0]), props[i].getName());
        }
    }

    /**
     * Reads the element named name into the property of that name; false when there is none.
     */
    protected boolean readMember(InputStream stream, Object obj, String name) throws Exception {
        PropertyDescriptor[] props = properties(obj.getClass());

        for (int i = 0; i < props.length; ++ i) {
            if (props[i].getName().equals(name)) {
                // The declared property type guides the read. For a primitive setter, invoke
                // unwraps the wrapper value.
                Object value = stream.readObject(props[i].getPropertyType(), name);
                props[i].getWriteMethod().invoke(obj, new Object[] { value });
                return true;
            }
        }
        return false;
    }

    private PropertyDescriptor[] properties(Class cls) {
        // This compares identity. A subclass of _javaType may have more properties, so it gets its
        // own introspection.
        return (cls != _javaType ? getProperties(cls) : _props);
    }

    static PropertyDescriptor[] getProperties(Class cls) {
        // For exceptions the search stops at Throwable, so message, cause and stackTrace are never
        // included. Other classes stop at Object, which drops getClass.
        Class stop = Throwable.class.isAssignableFrom(cls) ? Throwable.class : Object.class;
        ArrayList list = new ArrayList();

        try {
            PropertyDescriptor[] pds = Introspector.getBeanInfo(cls, stop).getPropertyDescriptors();
            for (int i = 0; i < pds.length; ++ i) {
                // Read-only properties are skipped because deserialize could not set them back.
                if (pds[i].getReadMethod() != null && pds[i].getWriteMethod() != null) {
                    list.add(pds[i]);
                }
            }
        } catch (IntrospectionException e) {
            throw new ServiceException(e);
        }
        return (PropertyDescriptor[]) list.toArray(new PropertyDescriptor[list.size()]);
    }
}
