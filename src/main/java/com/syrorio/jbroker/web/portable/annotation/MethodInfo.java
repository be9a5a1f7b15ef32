package com.syrorio.jbroker.web.portable.annotation;

import java.lang.reflect.Method;

/**
 * Per-method metadata kept by ClassInfo.
 */
public final class MethodInfo {

    public MethodInfo(Method method) {
    }
}
