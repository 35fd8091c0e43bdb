/*
 * Describes one service: its public class, how its implementation class and interceptor are found,
 * and its remote declaration. getImpl and getInterceptor each resolve on first call and cache the
 * result, using MagicFactory for the class loader and the ServiceHelper.
 */
package com.gd.magic.kernel;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.rmi.RemoteDef;

/**
 * 服务定义。
 */
public class ServiceDef {
    /**
     * Also the name of the static property that ServiceConfLoader reads from a service class to
     * fill sImpl.
     */
    public static final String DEFAULTIMPL = "defImpl";

    private String name;

    /** 远程声明 */
    private RemoteDef remote;

    /** 服务类(公共接口) */
    private Class service;

    /** 服务实现类名称,通过DynaLoader装载实现类 */
    private String sImpl;

    private String sClass;

    /** 服务实现类 */
    private Class impl;

    /** 服务拦截器配置名称 */
    private String sInterceptor;

    /** 服务拦截器 */
    private ServiceInterceptor interceptor;

    /**
     * 获取服务实现类。
     */
    public Class getImpl() {
        // With no sImpl, the service class serves as its own implementation; otherwise the named
        // class is loaded through MagicFactory's dyna loader. The result is cached until
        // setImpl(null) clears it.
        if (impl == null) {
            if (sImpl != null) {
                try {
                    impl = MagicFactory.getDynaLoader().loadClass(sImpl);
                }
                catch (ClassNotFoundException cnfe) {
                    throw new MagicException("服务" + getName()
                            + "的'impl'装载失败", cnfe);
                }
            }
            else {
                impl = service;
            }
        }
        return impl;
    }

    /**
     * 获取拦截器
     */
    public ServiceInterceptor getInterceptor() {
        // A remote declaration takes precedence over sInterceptor, and having neither gives the
        // default interceptor. The result is cached and no setter clears it, so changing remote or
        // sInterceptor after the first call has no effect.
        if (interceptor == null) {
            ServiceHelper serviceHelper = MagicFactory
                    .getService(ServiceHelper.class);
            if (getRemote() != null) {
                interceptor = serviceHelper.createRemoteInterceptor(getRemote());
            }
            else if (getSInterceptor() == null) {
                interceptor = serviceHelper.createDefaultInterceptor();
            }
            else {
                interceptor = serviceHelper.createInterceptor(getSInterceptor());
            }
        }
        return interceptor;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    void setRemote(RemoteDef remote) {
        this.remote = remote;
    }

    RemoteDef getRemote() {
        return remote;
    }

    public void setService(Class service) {
        this.service = service;
    }

    public Class getService() {
        return service;
    }

    public void setSImpl(String sImpl) {
        this.sImpl = sImpl;
    }

    public String getSImpl() {
        return sImpl;
    }

    public void setSClass(String sClass) {
        this.sClass = sClass;
    }

    public String getSClass() {
        return sClass;
    }

    public void setImpl(Class impl) {
        this.impl = impl;
    }

    public void setSInterceptor(String sInterceptor) {
        this.sInterceptor = sInterceptor;
    }

    public String getSInterceptor() {
        return sInterceptor;
    }
}
