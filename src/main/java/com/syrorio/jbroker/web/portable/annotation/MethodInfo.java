package com.syrorio.jbroker.web.portable.annotation;

import java.lang.reflect.Method;

/**
 * Per-method metadata kept by ClassInfo.
 */
public final class MethodInfo {

    private final Method _method;

    public MethodInfo(Method method) {
        _method = method;
    }

    public Method getMethod() {
        return _method;
    }
}
