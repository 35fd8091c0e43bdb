/*
 * Base class for the cglib callbacks that ServiceHelper.createProxy installs: it sets serviceClass
 * and target on an instance before handing it to Enhancer. cglib calls the four-argument intercept
 * for every proxied method; that method passes Object methods and getMetaClass straight to the
 * superclass implementation, makes the method accessible, and delegates the rest to the abstract
 * three-argument intercept. Any throwable is passed through ExceptionUtil.trimInvocationException
 * before being rethrown, so callers see the business exception rather than its wrapper.
 */
package com.gd.magic.kernel;

import com.gd.magic.util.ExceptionUtil;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * 服务拦截器基类，继承该类必须关注线程安全
 *
 */
public abstract  class ServiceInterceptor implements MethodInterceptor {
        //当前类定义的服务对象,有可能不等于target.getClass()
        protected Class serviceClass;

        /**
         * The object proxied calls are meant for; subclasses read it in their three-argument
         * intercept.
         */
        protected Object target;
        
        public Class getServiceClass(){
          return serviceClass;
        }

        public Object getTarget(){
            return target;
        }

        /**
         * 执行被拦截方法时的拦截行为
         * @param method 被执行的方法
         * @param args 该方法的参数
         * @param proxy cglib 代理
         * @return 方法的返回值
         * @throws Throwable
         */
        public abstract Object intercept(Method method,Object[] args,MethodProxy proxy) throws Throwable;

        public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
            Class theClass = method.getDeclaringClass();
            // 跳过Object和groovy的方法,就直接调用原生被代理类的方法
            if (theClass == Object.class || method.getName().equals("getMetaClass")){
                   // invokeSuper runs the proxy's own superclass code, not the target's; for an
                   // interface proxy that is Object's implementation.
                   return proxy.invokeSuper(obj, args);
            }

            if (!method.isAccessible()) {
                // Changes the shared Method object, so the flag stays set for later calls.
                method.setAccessible(true);
            }

            try {
                return intercept(method,args,proxy);
            } catch (Throwable t) {
                //剥离调用异常的包装，交给应用系统处理业务异常
                throw ExceptionUtil.trimInvocationException(t);
            }
        }

        public void setServiceClass(Class serviceClass){
           this.serviceClass=serviceClass;
        }

        public void setTarget(Object target){
           this.target=target;
        }
        
        
}
