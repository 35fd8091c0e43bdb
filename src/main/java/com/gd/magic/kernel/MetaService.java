/*
 * Finds entity and service classes through the context class loader and registers Groovy
 * metaclasses for them. collectConfigFiles locates every resource named by SIGN and treats each
 * one as marking either a jar or a class directory. It hands each location to searchFromJar or
 * searchFromPath, which load each .class file, sort it with DomainClassUtils and record its
 * ZipEntry or File in physicalMap. Directory finds go into entityClasses and serviceClasses, while
 * jar finds go into per-JarFile lists in the two zip-entry maps. The public getters start the scan
 * on first use; getPhysicalFile and getLastModified only see classes recorded by a scan that has
 * already run.
 */
package com.gd.magic.kernel;

import com.gd.magic.MagicException;
import com.gd.magic.Service;
import com.gd.magic.groovy.DomainClassUtils;
import com.gd.magic.groovy.EntityMetaClass;
import com.gd.magic.groovy.ServiceMetaClass;

import groovy.lang.GroovyObject;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.apache.log4j.Logger;
import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * 元数据抓取服务程序
 */
public class MetaService implements Service {
    /** 标志位名称 */
    public static final String SIGN = "magic.sign";

    static Logger logger = Logger.getLogger(MetaService.class);
    /** 实体类集合 */
    public List entityClasses = new ArrayList();

    /** 服务类集合 */
    public List serviceClasses = new ArrayList();

    /** 存放jar包中的实体， key为java.util.jar.JarFile实例，值为该jar包中的所有实体类的集合java.util.List */
    public Map entityZipEntries = new HashMap();

    /** 存放jar包中的服务， key为java.util.jar.JarFile实例，值为该jar包中的所有服务类的集合java.util.List */
    public Map serviceZipEntries = new HashMap();

    /** 是否已经扫描过 */
    private volatile boolean collected = false;

    /** 实体或服务类的文件信息 {key:实体或服务Class,value:jar包中的类为ZipEntry,一般文件为File} */
    private Map<Class, Object> physicalMap = new HashMap<Class, Object>();

    /**
     * 搜索实体和服务
     */
    synchronized void collectConfigFiles() {
        // The flag is checked again under the method's lock because the getters read it without
        // locking, so a thread that waited here returns instead of scanning a second time.
        if (collected)
            return;
        entityClasses = new ArrayList();
        serviceClasses = new ArrayList();
        entityZipEntries = new HashMap();
        serviceZipEntries = new HashMap();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();

        Enumeration e;
        try {
            e = loader.getResources(SIGN);
            // The set drops identical path strings, so a location reported by more than one URL is
            // scanned once.
            Set<String> set = new HashSet<String>();
            String s = null;
            while (e.hasMoreElements()) {
                s = ((URL) e.nextElement()).getFile();
                // Only encoded spaces are decoded; any other percent escapes stay in the path.
                s = s.replaceAll("%20", " ");
                set.add(s);
            }

            for (String name : set) {
                // For a jar the file part looks like file:/opt/app/lib/x.jar!/magic.sign; cutting
                // at the last '!' and dropping "file:" leaves /opt/app/lib/x.jar.
                int index = name.lastIndexOf("!");
                if (index > 0) {
                    name = name.substring(0, index);
                    if (name.startsWith("file:")) {
                        if (name.length() >= 5)
                            name = name.substring(5);
                    }
                    logger.info("在jar文件中寻找配置文件: " + name);
                    int i = searchFromJar(name);
                    logger.debug("共找到" + i + "个配置文件");
                }
                else {
                    if (name.startsWith("file:")) {
                        if (name.length() >= 5)
                            name = name.substring(5);
                    }
                    // For a directory the path ends in /magic.sign; removing SIGN.length() + 1 =
                    // 11 characters (the name plus its separator) turns
                    // /opt/app/classes/magic.sign into /opt/app/classes.
                    name = name.substring(0, name.length() - SIGN.length() - 1);
                    logger.debug("在目录中寻找配置文件:" + name);
                    File file = new File(name);
                    // The extra 1 skips the separator after the root, so searchFromPath can cut
                    // each class file down to its package-relative path.
                    int i = searchFromPath(file.getAbsolutePath().length() + 1, file);
                    logger.debug("共找到" + i + "个配置文件");
                }

            }

        }
        catch (IOException e2) {
            throw new MagicException("搜寻配置文件发生错误", e2);
        }
        // The flag is set only after the whole scan returns; if anything throws, it stays false
        // and the next getter call scans again.
        collected = true;
    }

    /**
     * Holds only classes found in directories; classes from jars are listed per jar by
     * getEntityZipEntries.
     */
    public List<Class> getEntityClasses() {
        if (!collected) {
            collectConfigFiles();
        }
        return entityClasses;
    }

    public Map<JarFile, List<Class>> getEntityZipEntries() {
        if (!collected) {
            collectConfigFiles();
        }
        return entityZipEntries;
    }

    /**
     * Returns -1 when c was not recorded by a scan.
     */
    public long getLastModified(Class c) {
        Object o = getPhysicalFile(c);
        if (o instanceof ZipEntry) {
            return ((ZipEntry) o).getTime();
        }
        if (o instanceof File) {
            return ((File) o).lastModified();
        }
        return -1;
    }

    /**
     * 获取实体或服务的物理文件，如果是jar包中的类，则返回ZipEntry，一般文件返回File
     */
    public Object getPhysicalFile(Class c) {
        return physicalMap.get(c);
    }

    public List<Class> getServiceClasses() {
        if (!collected) {
            collectConfigFiles();
        }
        return serviceClasses;
    }

    public Map<JarFile, List<Class>> getServiceZipEntries() {
        if (!collected) {
            collectConfigFiles();
        }
        return serviceZipEntries;
    }

    /**
     * 从jar包中搜寻服务和实体
     * @param path  资源路径
     * @throws IOException
     */
    private int searchFromJar(String path) throws IOException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        int result = 0;
        JarFile rsrc;
        try {
            rsrc = new JarFile(path);
        }
        catch (IOException ioe) {
            logger.error("在jar文件中寻找配置文件失败", ioe);
            throw new MagicException(ioe);
        }

        if (rsrc == null) {
            throw new MagicException("Resource: " + path + " not found");
        }
        List services = new ArrayList();
        List entitys = new ArrayList();
        // Both lists are registered before any entry is read, so a jar with no matching classes
        // still appears, with empty lists.
        serviceZipEntries.put(rsrc, services);
        entityZipEntries.put(rsrc, entitys);

        Enumeration entries = rsrc.entries();
        while (entries.hasMoreElements()) {
            ZipEntry z = (ZipEntry) entries.nextElement();

            if (z.getName().endsWith(".class")) {
                String s = z.getName();
                // Removes the 6 characters of ".class", so com/x/Foo.class becomes com.x.Foo.
                s = s.substring(0, s.length() - 6);
                s = s.replace('/', '.');
                Class c = null;
                try {
                    // Any failure while loading, including linkage errors, skips the entry without
                    // logging.
                    c = loader.loadClass(s);
                }
                catch (Throwable e) {
                    continue;
                }
                if (DomainClassUtils.isDomainClass(c)) {
                    if (GroovyObject.class.isAssignableFrom(c)) {
                        InvokerHelper.getMetaRegistry().setMetaClass(c,
                                new EntityMetaClass(c));
                    }
                    physicalMap.put(c, z);
                    entitys.add(c);
                }
                else {
                    // Every Groovy class that is not an entity gets a ServiceMetaClass, even when
                    // the next check finds it is not a service.
                    if (GroovyObject.class.isAssignableFrom(c)) {
                        InvokerHelper.getMetaRegistry().setMetaClass(c,
                                new ServiceMetaClass(c));
                    }
                    if (DomainClassUtils.isServiceClass(c)) {
                        physicalMap.put(c, z);
                        services.add(c);
                    }
                    else {
                        continue;
                    }
                }
                // Only entities and services reach this line, so result counts just those.
                result++;
            }
        }
        return result;
    }

    /**
     * 从目录中搜寻服务和实体
     * @param rootLength  根目录绝对路径的长度加1，用于截取类文件相对于根目录的路径
     * @param resource  资源路径
     * @throws IOException
     */
    private int searchFromPath(int rootLength, File resource) throws IOException {
        int result = 0;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // A resource that is not a directory yields 0.
        if (resource.isDirectory()) {
            File[] files = resource.listFiles();
            String s;
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                // Subdirectories reuse the same rootLength, so class names stay relative to the
                // scan root.
                if (file.isDirectory())
                    result += searchFromPath(rootLength, file);

                if (file.getName().endsWith(".class")) {
                    // With root /opt/app/classes (rootLength 17), /opt/app/classes/com/x/Foo.class
                    // gives com/x/Foo.class, and then com.x.Foo.
                    s = file.getAbsolutePath().substring(rootLength);
                    s = s.substring(0, s.length() - 6);
                    s = s.replace(File.separatorChar, '.');
                    Class c = null;
                    try {
                        c = loader.loadClass(s);
                    }
                    catch (Throwable e) {
                        continue;
                    }
                    if (DomainClassUtils.isDomainClass(c)) {
                        if (GroovyObject.class.isAssignableFrom(c)) {
                            InvokerHelper.getMetaRegistry().setMetaClass(c,
                                    new EntityMetaClass(c));
                        }
                        physicalMap.put(c, file);
                        entityClasses.add(c);
                    }
                    else {
                        if (GroovyObject.class.isAssignableFrom(c)) {
                            InvokerHelper.getMetaRegistry().setMetaClass(c,
                                    new ServiceMetaClass(c));
                        }
                        if (DomainClassUtils.isServiceClass(c)) {
                            physicalMap.put(c, file);
                            serviceClasses.add(c);
                        }
                        else {
                            continue;
                        }
                    }
                    result++;
                }
            }
        }
        return result;
    }
}
