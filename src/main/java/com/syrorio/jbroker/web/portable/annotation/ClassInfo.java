package com.syrorio.jbroker.web.portable.annotation;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Caches a MethodInfo for every public method of a class, inherited ones included, plus free-form
 * named properties.
 */
public final class ClassInfo {

    private final Class _cls;

    private final HashMap _props = new HashMap();

    private final HashMap _methods = new HashMap();

    /**
     * Constructor
     * @param cls Class
     */
    public ClassInfo(Class cls) {
        _cls = cls;
        // Primitive classes get no method entries, so getMethods is empty for them.
        if (!_cls.isPrimitive()) {
            // get all public methods
            Method[] ms = cls.getMethods();
            for (int i = 0; i < ms.length; i++) {
                // Keyed by Method, whose equality compares declaring class, name, parameter and
                // return types. A Method obtained elsewhere for the same declaration therefore
                // finds its entry.
                _methods.put(ms[i], new MethodInfo(ms[i]));
            }
        }
    }

    /**
     * @return Class
     */
    public Class getClassObject() {
        return _cls;
    }

    /**
     * @param name String
     * @return Object
     */
    public Object getProperty(String name) {
        // Null both for an unset name and for one set to null.
        return _props.get(name);
    }

    /**
     * @param name String
     * @param val Object
     */
    public void setProperty(String name, Object val) {
        _props.put(name, val);
    }

    /**
     * @param method Method
     * @return MethodInfo
     */
    public MethodInfo getMethodInfo(Method method) {
        return(MethodInfo)_methods.get(method);
    }

    /**
     * @return Iterator
     */
    public Iterator getMethods() {
        // Iteration order is unspecified.
        return _methods.keySet().iterator();
    }
}
