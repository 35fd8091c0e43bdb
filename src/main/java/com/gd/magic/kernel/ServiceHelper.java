/*
 * Keeps one instance per implementation class in implMap and one proxy per requested class in
 * proxyImplMap, both built lazily under one shared lock with a second check inside it. create
 * resolves a ServiceDef by class name, falls back to the requested class, instantiates it through
 * its no-arg constructor and calls onCreate on lifecycle services. createProxy wraps that instance
 * with a cglib proxy whose callback is the def's interceptor or a default one. Dynamic services
 * (id to class name) are loaded on the first lookup by id. onCreate must run first, since it loads
 * the config that every lookup reads.
 */
package com.gd.magic.kernel;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.MagicHelper;
import com.gd.magic.ServiceLifecyle;
import com.gd.magic.rmi.RemoteDef;
import com.gd.magic.rmi.RemoteInterceptor;
import com.gd.magic.rmi.RemoteServerDef;
import com.gd.magic.transaction.TxInterceptor;

import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.Factory;

import org.apache.log4j.Logger;

/**
 * 服务助手，采用cglib创建服务代理
 * 服务单子，所有注册到magic.service中的服务class都有且仅有唯一一个单子实例
 * 
 * 支持动态服务，启动后再动态注册
 */
public class ServiceHelper implements ServiceLifecyle {
    static Logger           logger      = Logger.getLogger(ServiceHelper.class);

    /**
     * Maps a class to its single instance. The key is the implementation class from create, or
     * whatever class registerImpl was given; the concurrent map lets the unlocked first read in
     * create run safely.
     */
    Map                     implMap     = new ConcurrentHashMap();

    /**
     * Keyed by the class passed to createProxy(Class), not by the implementation class, so an
     * interface and its implementing class each get their own cached proxy.
     */
    Map                     proxyImplMap= new ConcurrentHashMap();

    /**
     * Holds serviceDefMap (by service id), serviceToDefMap (by class name) and methodDefMap; all
     * are empty until onCreate calls loadConf.
     */
    ServiceConfLoader       config      = new ServiceConfLoader();

    /**
     * One monitor shared by create and createProxy; createProxy calls create while already holding
     * it, which works because Java monitors are reentrant.
     */
    Object                  lock        = new Object();

    /**
     * Passed to loadConf and then registered as the MetaService instance, so
     * create(MetaService.class) returns this object.
     */
    MetaService             metaService = new MetaService();

    //不在magic.xml中的动态服务
    Map<String, String>         dynaServices    =new ConcurrentHashMap<String, String>(0);

    /**
     * 创建服务,有可能是被拦截的服务就使用createProxy创建，如果传递过来一个注册接口，
     * 那么有可能是一个真实服务
     * 
     * @param serviceClass
     *            服务的class，有可能是接口，有可能是类，强烈建议采用接口
     * @return 服务的实现对象
     */
    public <T> T create(Class<T> serviceClass) {
        ServiceDef sd = findServiceDef(serviceClass);
        // With no ServiceDef for the class name, the requested class itself becomes the
        // implementation.
        Class serviceImpl = sd == null ? serviceClass : sd.getImpl();
        if (serviceImpl == void.class) {
            //如果找到了服务定义，但服务定义没有真实的实现类，那么就会回到传递进来的接口或抽象类，寻找真实的实现类
            serviceImpl = serviceClass;
        }
        // 查询服务注册中心，检查是否已经创建
        T impl = (T) implMap.get(serviceImpl);

        // Fast path: once an instance is cached, callers never take the lock.
        if (impl == null) {
            synchronized (lock) {
                //1双检查机制，可进一步提高性能
                //检查是否是抽象类型，如果是抽象类型，说明用作拦截切面，无服务实现
                impl = (T) implMap.get(serviceImpl);
                if (impl == null) {
                    // For an interface or abstract class with no registered instance, nothing is
                    // built and create returns null.
                    if (!serviceImpl.isInterface() && !Modifier.isAbstract(serviceImpl.getModifiers())) {
                        try {
                            // 如果magic.xml未定义服务，就使用service本身作为真实的服务
                            impl = (T) serviceImpl.newInstance();
                            // magic.xml中登记的服务对象，如果是生命周期服务对象将回调onCreate
                            if (impl instanceof ServiceLifecyle) {
                                ((ServiceLifecyle) impl).onCreate();
                            }
                            // The instance is cached only after onCreate returns, so threads on
                            // the fast path never see a half-initialised service.
                            implMap.put(serviceImpl, impl);
                        } catch (Exception e) {
                            // Failures in construction or onCreate leave nothing cached, so the
                            // next call tries again.
                            throw new MagicException("服务对象" + serviceImpl + "初始化失败", e);
                        }
                    }
                }
            }
        }
        return impl;
    }

    /**
     * 根据服务的class名，直接实例化服务对象
     * 
     * @param serviceName
     * @return
     */
    public Object createByName(String serviceName) {
        try {
            // Loads by the thread's context class loader, so the name must be visible to it.
            return create(Thread.currentThread().getContextClassLoader().loadClass(serviceName));
        } catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
            throw new MagicException(cnfe);
        }
    }

    /**
     * 创建默认的interceptor
     * 
     * @return
     */
    public ServiceInterceptor createDefaultInterceptor() {
        // The defaultInterceptor property, when set, replaces TxInterceptor as the interceptor for
        // classes with no ServiceDef.
        String s = MagicFactory.getProperty("defaultInterceptor");
        if (s == null)
            s = TxInterceptor.class.getName();
        return createInterceptor(s);
    }

    public ServiceInterceptor createInterceptor(String str) {
        try {
            // The class needs a public no-arg constructor and must extend ServiceInterceptor; a
            // ClassCastException is wrapped like any other failure.
            return (ServiceInterceptor) Thread.currentThread().getContextClassLoader().loadClass(str).newInstance();
        } catch (Exception e) {
            throw new MagicException("initiate Interceptor failed", e);
        }
    }

    /**
     * 创建服务代理,有可能是被拦截的服务就使用 createProxy创建，如果传递过来一个注册接口，那么有可能是一个真实服务
     * 使用单例提升效率，代理类与事务拦截器都不保存事务状态，因此都可单例
     * 
     * @param serviceClass
     * @return
     */
    public <T> T createProxy(Class<T> serviceClass) {
        T proxy = (T) proxyImplMap.get(serviceClass);
        // As in create, the second read inside the lock stops two threads from both building a
        // proxy and rebinding the shared interceptor.
        if (proxy == null) {
            synchronized (lock) {
                proxy = (T) proxyImplMap.get(serviceClass);
                if (proxy == null) {
                    ServiceDef sd = findServiceDef(serviceClass);
                    // A ServiceDef's interceptor is used as is; if it is null, createProxy returns
                    // the plain instance and that is what gets cached.
                    ServiceInterceptor interceptor = sd == null ? createDefaultInterceptor() : sd.getInterceptor();
                    // Runs create while holding the lock, so the target is built in the same
                    // critical section.
                    proxy = createProxy(serviceClass, interceptor);
                    proxyImplMap.put(serviceClass, proxy);
                }
            }
        }

        return proxy;
    }

    /**
     * 为已有的服务实例使用指定的拦截器创建代理，拦截器为null时直接返回服务实例
     * 
     * @param serviceClass
     * @param impl
     * @param interceptor
     * @return
     */
    public <T> T createProxy(Class<T> serviceClass, Object impl, ServiceInterceptor interceptor) {
        // No interceptor means no proxy: callers get the target itself.
        if (interceptor == null)
            return (T) impl;

        Factory factory = null;
        // The interceptor carries the target and service class, so calls through the proxy reach
        // whichever target was last set on that interceptor object.
        interceptor.setServiceClass(serviceClass);
        interceptor.setTarget(impl);
        // For an interface the proxy implements it on top of Object; for a class cglib generates a
        // subclass, which needs a non-final class with an accessible no-arg constructor. Enhanced
        // classes implement Factory, which is why the cast holds.
        if (serviceClass.isInterface()) {
            factory = (Factory) Enhancer.create(null, new Class[] { serviceClass }, interceptor);
        } else {
            factory = (Factory) Enhancer.create(serviceClass, null, interceptor);
        }
        return (T) factory;
    }

    /**
     * 为指定的服务添加代理增强为具体的interceptor
     * 
     * @param serviceClass
     * @param interceptor
     */
    public <T> T createProxy(Class<T> serviceClass, ServiceInterceptor interceptor) {
        // create may return null for an interface or abstract class with no registered instance;
        // the proxy then has a null target.
        return createProxy(serviceClass, create(serviceClass), interceptor);

    }

    /**
     * 根据服务的class名，直接实例化服务的代理对象
     * 
     * @param serviceName
     * @return
     */
    public Object createProxyByName(String serviceName) {
        try {
            return createProxy(Thread.currentThread().getContextClassLoader().loadClass(serviceName));
        } catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
            throw new MagicException(cnfe);
        }
    }

    /**
     * 创建远程服务代理
     * 
     * @param serviceClass
     * @param interceptorCls
     *            拦截器类
     * @param ip
     *            服务器IP地址
     * @param port
     *            服务器port
     * @param properties
     *            拦截器属性
     * @return 远程服务代理
     */
    public <T> T createRemote(Class<T> serviceClass, Class interceptorCls, String ip, int port, Properties properties) {
        // Builds a one-server remote definition from the arguments.
        RemoteDef rd = new RemoteDef();
        rd.setInterceptorClass(interceptorCls);
        rd.setProperties(properties);
        RemoteServerDef rsd = new RemoteServerDef();
        rsd.setIp(ip);
        rsd.setPort(port);
        rd.getServers().add(rsd);

        RemoteInterceptor remoteInterceptor = createRemoteInterceptor(rd);
        // This proxy is not cached in proxyImplMap; each call builds a new interceptor and proxy.
        return createProxy(serviceClass, remoteInterceptor);
    }

    /**
     * 创建远程调用的拦截器
     * 
     * @param rd
     * @return
     */
    public RemoteInterceptor createRemoteInterceptor(RemoteDef rd) {
        if (rd.getInterceptorClass() == null)
            throw new MagicException("remote cluster " + rd.getName() + " not provide a interceptor");
        try {
            RemoteInterceptor ro = (RemoteInterceptor) (rd.getInterceptorClass().newInstance());
            // This check sits inside the try, so its MagicException is caught and wrapped again as
            // "initiate RmiInterceptor failed".
            if (rd.getServers().isEmpty()) {
                throw new MagicException("remote cluster not define any servers");
            }
            ro.setRemoteDef(rd);
            return ro;
        } catch (Exception e) {
            throw new MagicException("initiate RmiInterceptor failed", e);
        }
    }

    /**
     * 寻找magic.method定义，如果没有可使用默认定义找到处理程序
     * 
     * @param actionName
     *            格式为 <service Id>_<method Name>
     * @return
     */
    public MethodDef findMethodDef(String actionName) {
        // Example: "order_save" misses, prefix "order" is looked up as a service id, which may
        // load a dynamic service and its methods, then the map is read again. Names with no
        // underscore or a leading one return null.
        MethodDef md = config.methodDefMap.get(actionName);
        if (md == null) {
            // 不是服务的业务方法直接返回
            int i = actionName.indexOf("_");
            if (i > 0) {
                String name = actionName.substring(0, i);
                // 查找服务定义时可能装载动态服务，之后再次查找方法定义
                ServiceDef sd = findServiceDef(name);
                if (sd != null) {
                    md = config.methodDefMap.get(actionName);
                }
            }
        }
        return md;
    }

    /**
     * 找到所有注册的服务，如果执行过register(Class)需要找到自动注册的服务
     * 
     * @param serviceClass
     * @return
     */
    public ServiceDef findServiceDef(Class serviceClass) {
        // Looked up by class name only; a dynamic service that has not been loaded yet is not
        // found here.
        return config.serviceToDefMap.get(serviceClass.getName());
    }
    
    /**
     * 所有注册的服务
     * @return
     */
    public int getServiceCount(){
    	// Dynamic services are counted before they load; loading moves them from dynaServices into
    	// serviceDefMap, so the total stays the same.
    	return config.serviceDefMap.size()+dynaServices.size();
    }

    /**
     * 根据服务id找到所服务的定义
     * 
     * @param serviceId
     * @return
     */
    public ServiceDef findServiceDef(String serviceId) {
        ServiceDef sd = config.serviceDefMap.get(serviceId);
        if (sd==null){
            String serviceClass=dynaServices.get(serviceId);
            if (serviceClass!=null){
                //double-check机制
                synchronized(dynaServices){
                    serviceClass=dynaServices.get(serviceId);
                    if (serviceClass!=null){
                        try{
                            // The shown code reads serviceDefMap again afterwards, so the loader
                            // is expected to register the definition under the same id.
                            MagicFactory.getDynaLoader().parseClassName(serviceClass);
                        }catch(Exception cnfe){
                            throw new MagicException("动态服务"+serviceClass+"装载失败",cnfe);
                        }finally{
                            //无论异常成功失败，都要移除
                            dynaServices.remove(serviceId);
                        }
                    }
                    // Also reached by a thread that lost the race: the id is gone from
                    // dynaServices, but the definition the winner loaded is found here.
                    sd=config.serviceDefMap.get(serviceId);
                }
            }
            
        }
        return sd;
    }

    /**
     * 找到magic.method定义，该定义必须在magic.xml已经定义，如果没有抛出异常
     * @param actionName
     * @return
     */
    public MethodDef getMethodDef(String actionName) {
        MethodDef md = findMethodDef(actionName);
        if (md == null)
            throw new MagicException("未定义magic.method:" + actionName);

        return md;
    }

    /**
     * 根据服务class找到服务定义，如果没有抛出异常
     * 
     * @param serviceClass
     * @return
     */
    public ServiceDef getServiceDef(Class serviceClass) {
        ServiceDef sd = findServiceDef(serviceClass);
        if (sd == null) {
        	throw new MagicException("未定义magic.service:" + serviceClass);
        }
        return sd;
    }

    /**
     * Same as the class version but by id, and so may trigger loading of a dynamic service.
     */
    public ServiceDef getServiceDef(String serviceId) {
        ServiceDef sd = findServiceDef(serviceId);
        if (sd == null) {
        	throw new MagicException("未定义magic.service:" + serviceId);
        }
        return sd;
    }

    /**
     * 找到所有注册到magic.service中的服务
     * 
     * @return
     */
    public Collection<ServiceDef> getServiceDefs() {
        // Only the loaded definitions; dynamic services that have not been loaded yet are left
        // out.
        return config.serviceDefMap.values();
    }

    public boolean isServiceAction(String actionName) {
        // Same rule findMethodDef uses: "a_b" counts, "_b" and "ab" do not.
        if (actionName.indexOf("_") > 0)
            return true;
        return false;
    }

    /**
     * 初始化，加载所有的服务
     */
    public void onCreate() {
        config.loadConf(metaService);
        // Registered after loadConf so that create on these classes returns these existing objects
        // instead of building new ones.
        registerImpl(this.getClass(), this);
        registerImpl(MagicHelper.class, MagicFactory.getHelper());
        registerImpl(MetaService.class, metaService);
    }

    public void onShutdown() {
    }

    /**
     * 将某个服务的的注册到所有的实现Map中
     * 
     * @param serviceClass
     *            接口或类
     * @param impl
     *            服务实例
     */
    public void registerImpl(Class serviceClass, Object impl) {
        // Replaces any cached instance without calling onCreate on the new one or onShutdown on
        // the old one.
        implMap.put(serviceClass, impl);
    }

    /**
     * 
     * 运行期动态注册服务
     * 
     * @param serviceClass
     * @param props
     */
    public void registerServiceDef(Class serviceClass, Map<String, String> props) {
        config.registerServiceDef(serviceClass, props);
        // Dropping both caches makes the next create or createProxy use the new definition; an
        // instance cached under a different implementation class stays in implMap.
        implMap.remove(serviceClass);
        proxyImplMap.remove(serviceClass);
    }

    /**
     * 设置非传统方式定义的动态服务，在初始化后加载动态服务
     * @param servieMap
     */
    public void setDynaServices(Map<String,String> servieMap){
       // Entries with existing ids are overwritten.
       this.dynaServices.putAll(servieMap);     
    }

    /**
     * 逐个关闭满足ServiceLifecyle接口的服务
     */
    public void shutdownServices() {
        logger.debug(" shutdown all living services ");
        // Iterating a ConcurrentHashMap view cannot throw ConcurrentModificationException. This
        // helper is itself in implMap, so its own empty onShutdown is called too.
        Iterator iter = implMap.values().iterator();
        while (iter.hasNext()) {
            Object impl = iter.next();
            if (impl instanceof ServiceLifecyle) {
                try {
                    ((ServiceLifecyle) impl).onShutdown();
                } catch (Exception e) {
                    // A failing service is logged and the loop goes on, so one error does not stop
                    // the others from shutting down.
                    logger.error("shutdown service " + impl + " error:", e);
                }
            }
        }
    }
}
