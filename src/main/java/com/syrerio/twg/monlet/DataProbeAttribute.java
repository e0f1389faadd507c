package com.syrerio.twg.monlet;

import java.lang.reflect.Method;

/**
 * The definition of one DataProbe attribute: its get_ method. The attribute name is the method
 * name without "get_", and the return type is the method's.
 */
public class DataProbeAttribute implements MonletAttributeDef {
    Method method;

    public DataProbeAttribute(Method method) {
        this.method = method;
    }

    public Method getMethod() {
        return method;
    }

    public String getName() {
        return method.getName().substring("get_".length());
    }

    public Class getReturnType() {
        return method.getReturnType();
    }
}
