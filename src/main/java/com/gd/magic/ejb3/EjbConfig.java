/*
 * Builds and caches the Hibernate configuration and SessionFactory for the current database.
 * loadConf creates a DynaConfiguration from the properties built by getProperties. It then
 * registers entity classes from MetaService, plus any classes handed to initDynaClasses before
 * that. Each public accessor calls loadIfNeeded first. getFactory builds the factory lazily under
 * the inherited lock, and reconfig adds updated entities and clears the factory, so the next
 * getFactory call builds a new one.
 */
package com.gd.magic.ejb3;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.db.DbDef;
import com.gd.magic.db.JdbcService;
import com.gd.magic.groovy.DynaConfiguration;
import com.gd.magic.kernel.AbstractConfig;
import com.gd.magic.kernel.MetaService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;

public class EjbConfig extends AbstractConfig {

    public static final Logger logger = Logger.getLogger(EjbConfig.class);
    /**
     * Volatile so that the unlocked null check in getFactory sees a factory published by another
     * thread, or the null set by reconfig.
     */
    private volatile SessionFactory sessionFactory;
    private DynaConfiguration configuration;
    /**
     * Classes gathered before loadConf runs; loadConf registers them with the configuration.
     */
    Collection<Class> dynaClasses = new ArrayList<Class>();

    public Class getClassBySimpleName(String classShort) {
        loadIfNeeded();
        return configuration.getClassBySimpleName(classShort);
    }

    public Configuration getConfiguration() {
        loadIfNeeded();
        return configuration;
    }

    public SessionFactory getFactory() {
        loadIfNeeded();
        if (sessionFactory == null) {
            // The second null check inside the lock means that when several threads see null, only
            // the first one builds the factory.
            synchronized (lock) {
                if (sessionFactory == null) {
                    // The build runs with MagicFactory's dynamic loader as this thread's context
                    // class loader.
                    Thread.currentThread().setContextClassLoader(
                            MagicFactory.getDynaLoader());
                    try {
                        long begin = System.currentTimeMillis();
                        logger.debug("开始初始化Hibernate引擎");
                        sessionFactory = configuration.buildFactory();
                        long end = System.currentTimeMillis();
                        logger.debug("初始化Hibernate引擎成功,耗时"+(end-begin)+"ms");
                    } catch (Throwable e) {
                        throw new MagicException("初始化Hibernate引擎失败", e);
                    }
                }
            }
        }
        if(sessionFactory==null){
        	logger.debug("return a null factory");
        }
        return sessionFactory;
    }

    private Properties getProperties() {
        Properties props = new Properties();
        // The classpath file is optional. Its values form the base, and the five connection
        // settings below always override them.
        InputStream stream = EjbConfig.class
                .getResourceAsStream("/hibernate.properties");
        if (stream != null) {
            try {
                props.load(stream);
            } catch (Exception e) {
                throw new RuntimeException("could not load hibernate.properties");
            }finally{
            	try{stream.close();}catch(IOException e){}
            }
        }
        JdbcService jdbcService = MagicFactory.getService(JdbcService.class);

        DbDef dbDef = jdbcService.getCurrentDb();
        props.setProperty(Environment.DIALECT, dbDef.getDialect());
        props.setProperty(Environment.DRIVER, dbDef.getDriver());
        props.setProperty(Environment.URL, dbDef.getUrl());
        props.setProperty(Environment.USER, dbDef.getUsername());
        props.setProperty(Environment.PASS, dbDef.getPassword());
        // For MySQL dialects only, isolation defaults to READ_COMMITTED unless the properties
        // already set a level.
        boolean isMysql = dbDef.getDialect().toLowerCase().contains("mysql");
        if (isMysql && props.getProperty(Environment.ISOLATION) == null) {
            props.setProperty(Environment.ISOLATION,
                    java.sql.Connection.TRANSACTION_READ_COMMITTED + "");
        }
        // The system property takes precedence: "none" removes hbm2ddl.auto, any other value
        // replaces it, and an absent property leaves the file's value.
        String s = System.getProperty("hibernate.hbm2ddl.auto");
        if ("none".equals(s)) {
            props.remove("hibernate.hbm2ddl.auto");
        } else if (s != null) {
            props.setProperty("hibernate.hbm2ddl.auto", s);
        }
        return props;
    }

    public Object getSingleObject(String classShort) {
        loadIfNeeded();
        return configuration.getSingleObject(classShort);
    }

    public void initDynaClasses(Collection<Class> dynaClasses) {
        // Once loadConf has created the configuration, late classes are only logged and not
        // registered.
        if (configuration != null) {
            logger.warn("no use adding dyna classes:");
            for (Class c : dynaClasses) {
                logger.warn("    " + c.getName());
            }
            return;
        }
        this.dynaClasses.addAll(dynaClasses);
    }

    @Override
    public void loadConf() {
        configuration = new DynaConfiguration();
        configuration.setProperties(getProperties());

        MetaService collector = MagicFactory.getService(MetaService.class);

        // Classes are added in three passes: MetaService's static entities, then those found in
        // jar entries, then the collected dynamic classes. Each pass uses addStatic.
        for (Class c : collector.getEntityClasses()) {
            configuration.addStatic(c);
        }
        for (Map.Entry<JarFile, List<Class>> entry : collector.getEntityZipEntries()
                .entrySet()) {
            for (Class c : entry.getValue()) {
                configuration.addStatic(c);
            }
        }

        for (Class dynaClass : dynaClasses) {
            configuration.addStatic(dynaClass);
        }

    }

    public void reconfig(Collection<Class> updatedEntities) {
        loadIfNeeded();
        // Clearing the factory makes the next getFactory call build a new one that includes the
        // added classes.
        configuration.addDynas(updatedEntities);
        sessionFactory = null;
    }
    
}
