/*
 * Holds one method of a service: its name, its reflected Method and the ServiceDef it belongs to.
 */
package com.gd.magic.kernel;

import java.lang.reflect.Method;

public class MethodDef {
    private String name;

    private ServiceDef serviceDef;

    private Method method;

    /**
     * serviceDef must be set first; for service userService and method save the result is
     * userService_save.
     */
    public String getActionName() {
        return serviceDef.getName() + "_" + name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setServiceDef(ServiceDef serviceDef) {
        this.serviceDef = serviceDef;
    }

    public ServiceDef getServiceDef() {
        return serviceDef;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public Method getMethod() {
        return method;
    }
}
