/*
 * Builds service and method definitions from the service classes that MetaService finds. loadConf
 * walks directory services first and then jar services. parseServiceDef derives each class's name
 * and default implementation, then registerServiceDef reuses or creates a ServiceDef and fills the
 * lookup maps through parseServiceMethod. A failure on any class stops loading with a
 * MagicException that names the class and, for a jar, the jar file.
 */
package com.gd.magic.kernel;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.groovy.DomainClassUtils;
import com.gd.magic.util.ReflectUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

public class ServiceConfLoader {
    static Logger logger = Logger.getLogger(ServiceConfLoader.class);

    /**
     * Keyed by service name; parseServiceDef rejects a second class that yields the same name.
     */
    HashMap<String, ServiceDef> serviceDefMap = new HashMap<String, ServiceDef>();

    /**
     * Keyed by the service class's fully qualified name.
     */
    HashMap<String, ServiceDef> serviceToDefMap = new HashMap<String, ServiceDef>();

    /**
     * Keyed by action name, which is the service name and method name joined by an underscore.
     */
    HashMap<String, MethodDef> methodDefMap = new HashMap<String, MethodDef>();

    HashMap methodToDefMap = new HashMap();

    private String decapitalize(String s) {
        return s.substring(0, 1).toLowerCase() + s.substring(1);
    }

    public void loadConf(MetaService metaService) {
        for (Class c : metaService.getServiceClasses()) {
            try {
                parseServiceDef(c);
            }
            catch (Exception me) {
                throw new MagicException("解析" + c.getName() + "出错", me);
            }
        }
        for (Map.Entry<JarFile, List<Class>> entry : metaService
                .getServiceZipEntries().entrySet()) {
            JarFile jarFile = entry.getKey();
            for (Class c : entry.getValue()) {
                try {
                    parseServiceDef(c);
                }
                catch (Throwable me) {
                    throw new MagicException("解析jar文件"+jarFile.getName()+"中的"+ c.getName() + "出错",me);
                }
            }
        }
    }

    private String getServiceName(Class serviceClass) {
        String className = serviceClass.getName();
        // com.x.UserService gives UserService and then userService; with no dot, lastIndexOf
        // returns -1 and the whole name is used.
        String s = className.substring(className.lastIndexOf(".") + 1);
        return decapitalize(s);
    }

    private void parseServiceDef(Class serviceClass) {
        String serviceName = getServiceName(serviceClass);
        if (serviceDefMap.containsKey(serviceName))
            throw new MagicException("服务" + serviceClass.getName() + "重复定义");
        HashMap<String, String> serviceProps = new HashMap<String, String>(1);
        // The static property named by DEFAULTIMPL must be a String or null, or the cast fails.
        serviceProps.put(ServiceDef.DEFAULTIMPL, (String) DomainClassUtils
                .getStaticProp(serviceClass, ServiceDef.DEFAULTIMPL));

        registerServiceDef(serviceClass, serviceProps);
    }

    private void parseServiceMethod(ServiceDef serviceDef) {
        for (Method method : serviceDef.getService().getDeclaredMethods()) {
            // Methods whose names contain $ are not recorded.
            if (method.getName().indexOf("$") >= 0)
                continue;
            MethodDef methodDef = new MethodDef();
            methodDef.setServiceDef(serviceDef);
            methodDef.setName(method.getName());
            methodDef.setMethod(method);
            // Overloaded methods share one action name, so only one of them stays in methodDefMap.
            methodDefMap.put(methodDef.getActionName(), methodDef);
            methodToDefMap.put(ReflectUtil.getMethodSimpleName(method),
                    methodDef);
        }
    }

    void registerServiceDef(Class serviceClass, Map<String, String> props) {
        String serviceName = getServiceName(serviceClass);
        // A definition the factory helper already holds under this name is reused, so values set
        // on it earlier are kept.
        ServiceDef serviceDef = (ServiceDef) MagicFactory.getHelper().getServiceDefs().get(
                serviceName);
        if (serviceDef == null) {
            serviceDef = new ServiceDef();
            serviceDef.setName(serviceName);
        }
        if (props != null) {
            // An existing sImpl takes precedence over the class's default. Clearing impl makes
            // getImpl resolve again from the current values.
            if (serviceDef.getSImpl() == null)
                serviceDef.setSImpl(props.get(ServiceDef.DEFAULTIMPL));
            serviceDef.setImpl(null);
        }
        serviceDef.setService(serviceClass);
        // Methods are recorded before the definition enters serviceDefMap.
        parseServiceMethod(serviceDef);
        serviceDefMap.put(serviceDef.getName(), serviceDef);
        serviceToDefMap.put(serviceClass.getName(), serviceDef);
    }
}
