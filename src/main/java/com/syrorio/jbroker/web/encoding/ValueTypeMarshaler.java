package com.syrorio.jbroker.web.encoding;

import com.syrorio.jbroker.web.portable.InputStream;
import com.syrorio.jbroker.web.portable.OutputStream;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.rmi.Remote;

import javax.xml.namespace.QName;

/**
 * Marshaler of a JAX-RPC value type: its public fields, then its bean properties, one element
 * each. Used for application exceptions that have no mapping of their own.
 */
public class ValueTypeMarshaler extends BeanMarshaler {

    public ValueTypeMarshaler(Class javaType) {
        super(javaType);
    }

    /**
     * A public concrete class outside java.* and javax.* with a public no-argument constructor
     * that is not a remote interface implementation.
     */
    public static boolean isJAXRPCValueType(Class cls) {
        int mods = cls.getModifiers();

        if (cls.isPrimitive() || cls.isArray() || cls.isInterface()
            || !Modifier.isPublic(mods) || Modifier.isAbstract(mods)
            || Remote.class.isAssignableFrom(cls)
            || cls.getName().startsWith("java.") || cls.getName().startsWith("javax.")) {
            return false;
        }
        try {
            // The constructor is required because BeanMarshaler.deserialize creates the object
            // with newInstance.
            cls.getConstructor(new Class[0]);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * The XML type is named after the class, in the namespace rmi2wsdl derives from the package:
     * a.b.c.D becomes {http://www.b.a/c}D.
     */
    public static TypeMap getTypeMap(Class cls) {
        String name = cls.getName();
        int dot = name.lastIndexOf('.');
        // A class in the default package gets the empty namespace. dot is then -1, so dot + 1 is 0
        // and the whole name becomes the local part.
        String ns = "";

        if (dot != -1) {
            String pack = name.substring(0, dot);
            int d1 = pack.indexOf('.');
            int d2 = (d1 == -1) ? -1 : pack.indexOf('.', d1 + 1);
            if (d1 == -1) {
                ns = "http://www." + pack;
            } else if (d2 == -1) {
                ns = "http://www." + pack.substring(d1 + 1) + "." + pack.substring(0, d1);
            } else {
                ns = "http://www." + pack.substring(d1 + 1, d2) + "." + pack.substring(0, d1)
                    + "/" + pack.substring(d2 + 1).replace('.', '/');
            }
        }
        ValueTypeMarshaler m = new ValueTypeMarshaler(cls);
        // One marshaler serves both directions. A nested class keeps its $ in the local part.
        return new TypeMap(cls, m, m, new QName(ns, name.substring(dot + 1)));
    }

    protected void writeMembers(OutputStream stream, Object obj) throws Exception {
        // Public fields, inherited ones included, are written before the bean properties.
        Field[] fields = obj.getClass().getFields();

        for (int i = 0; i < fields.length; ++ i) {
            if (isValueField(fields[i])) {
                stream.writeObject(fields[i].get(obj), fields[i].getName());
            }
        }
        super.writeMembers(stream, obj);
    }

    protected boolean readMember(InputStream stream, Object obj, String name) throws Exception {
        Field field;

        try {
            // A public value field of that name takes precedence over a bean property. Static,
            // final or transient fields fall through to the properties.
            field = obj.getClass().getField(name);
        } catch (NoSuchFieldException e) {
            return super.readMember(stream, obj, name);
        }
        if (!isValueField(field)) {
            return super.readMember(stream, obj, name);
        }
        field.set(obj, stream.readObject(field.getType(), name));
        return true;
    }

    private static boolean isValueField(Field field) {
        // Fields with any of these modifiers are neither written nor read.
        return (field.getModifiers() & (Modifier.STATIC | Modifier.FINAL | Modifier.TRANSIENT)) == 0;
    }
}
