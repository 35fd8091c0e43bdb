/*
 * Reads the kernel configuration from XML on the classpath into in-memory definitions. It first
 * reads deploy metadata and schema and initDb actions from the deploy file. Next it reads the
 * server, remotes, properties, backends, services and bootstrap actions from the main config file.
 * Last, each plugin file found by the context class loader adds properties, backends, services and
 * bootstrap actions. The three stages share the maps and lists in the fields, so entries with the
 * same name in later files merge into ones created earlier. Many values can be overridden by JVM
 * system properties named after the entry.
 */
package com.gd.magic.kernel;

import com.gd.magic.MagicException;
import com.gd.magic.rmi.RemoteDef;
import com.gd.magic.rmi.RemoteServerDef;
import com.gd.magic.task.TaskServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class MagicConfig {

    static Logger logger = Logger.getLogger(MagicConfig.class);

    /**
     * Starts with a slash, so Class.getResourceAsStream resolves it from the classpath root rather
     * than from this class's package.
     */
    public final String DEPLOY_CONF_FILE = "/magicDeploy.xml";

    public final String CONF_FILE = "/conf/magicConf.xml";

    /**
     * Has no leading slash because ClassLoader.getResources takes root-relative paths; every
     * classpath entry that holds this path is read.
     */
    public final String PLUGIN_CONF_FILE = "conf/magicPlugin.xml";

    /**
     * Actions from the deploy file's <schema> elements, in document order.
     */
    protected List<String> schemas = new ArrayList<String>();

    /**
     * Actions from the deploy file's <initDb> elements, in document order.
     */
    protected List<String> initDbs = new ArrayList<String>();

    /**
     * Global name/value pairs from <property> elements across the main and plugin files; a later
     * file overwrites an earlier value for the same name.
     */
    protected Properties properties = new Properties();

    /**
     * Backend name to BackendDef; one definition can be built up from declarations spread over
     * several files.
     */
    protected Map backendDefs = new HashMap();

    protected ServerDef serverDef;

    /**
     * Filled only while reading the main config file, because plugin files skip parseServers.
     */
    protected Map<String, RemoteDef> remoteDefs = new HashMap<String, RemoteDef>();

    protected ServerDef currentServer;

    protected Map serviceDefs = new HashMap();

    protected DeployDef currentDeploy;

    /**
     * Root element of each plugin file, in the order getResources returned the URLs.
     */
    protected List pluginDomRoots = new ArrayList();

    /**
     * Bootstrap action names from the main file, then from each plugin, in load order.
     */
    protected List bootstrapActions = new ArrayList();

    /**
     * One reader is reused for every file this class reads.
     */
    SAXReader saxReader = new SAXReader();

    public Map getBackendDefs() {
        return backendDefs;
    }

    public DeployDef getCurrentDeploy() {
        return currentDeploy;
    }

    public ServerDef getCurrentServer() {
        return currentServer;
    }

    public List<String> getSchemas() {
        return schemas;
    }

    public List<String> getInitDbs() {
        return initDbs;
    }

    public List getPluginDomRoots() {
        return pluginDomRoots;
    }

    public Properties getProperties() {
        return properties;
    }

    public Map getServiceDefs() {
        return serviceDefs;
    }

    /**
     * The order matters: a service's remote attribute is resolved against remoteDefs, which only
     * the main file fills. Loading plugins first would reject plugin services that name a remote.
     * On VMs whose version starts with 1.5, the JDK's built-in XSLTC transformer factory is
     * selected through a system property first.
     */
    public void loadConf() {

        String vmVersion = System.getProperty("java.vm.version");
        if (vmVersion != null && vmVersion.startsWith("1.5")) {
            System.setProperty(
                    "javax.xml.transform.TransformerFactory",
                    "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
        }
        this.loadDeployConf();

        this.loadMagicConf();

        this.loadPluginConf();
    }

    private void loadDeployConf() {
        try {

            InputStream is = MagicConfig.class
                    .getResourceAsStream(DEPLOY_CONF_FILE);

            // A missing deploy file is skipped silently, which leaves currentDeploy null and
            // schemas and initDbs empty.
            if (is == null) {
                return;
            }
            Document document;
            // The stream is closed in finally, so it is released even when parsing throws.
            try {
                document = this.saxReader.read(is);
            } finally {
                is.close();
            }
            logger.debug(DEPLOY_CONF_FILE + " is loaded");
            Element root = document.getRootElement();

            this.parseDeploy(root);

            this.parseInitDb(root);

        } catch (MagicException me) {
            // MagicExceptions from the parsers pass through unchanged; any other failure is
            // wrapped with the file name.
            throw me;
        } catch (Exception e) {
            throw new MagicException("fail to to load " + DEPLOY_CONF_FILE, e);
        }
    }

    private void loadMagicConf() {
        // The magicConf system property replaces the default path. It goes through
        // getResourceAsStream, so a path without a leading slash is resolved against this class's
        // package.
        String confFile = System.getProperty("magicConf");
        if (confFile == null) {
            confFile = this.CONF_FILE;
        }
        try {
            InputStream is = MagicConfig.class.getResourceAsStream(confFile);

            // A missing main file is skipped silently, which leaves currentServer null and no
            // remotes defined.
            if (is == null) {
                return;
            }
            Document document;
            try {
                document = this.saxReader.read(is);
            } finally {
                is.close();
            }
            logger.debug(confFile + " is loaded");
            Element root = document.getRootElement();

            this.parseServers(root);

            this.parseProperties(root);
            this.parseBackends(root);
            this.parseServices(root);

            this.parseBootstraps(root);
        } catch (Exception e) {
            // Unlike the deploy stage, MagicExceptions thrown by the parsers are wrapped here as
            // well.
            throw new MagicException("fail to to load " + confFile, e);
        }
    }

    private void loadPluginConf() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {

            Enumeration<URL> resources = loader
                    .getResources(this.PLUGIN_CONF_FILE);
            while (resources.hasMoreElements()) {

                URL url = resources.nextElement();
                InputStream is = url.openStream();
                Document configDoc;
                try {
                    configDoc = this.saxReader.read(is);
                } finally {
                    is.close();
                }

                logger.debug("plugin " + url + " is loaded");
                Element root = configDoc.getRootElement();

                // Plugins go through the same parsers as the main file except parseServers, so a
                // plugin cannot declare the server or remotes.
                this.parseProperties(root);
                this.parseBackends(root);
                this.parseServices(root);
                this.parseBootstraps(root);

                this.pluginDomRoots.add(root);
            }
        } catch (Exception e) {
            throw new MagicException("fail to to load "
                    + this.PLUGIN_CONF_FILE, e);
        }
    }

    /**
     * Merges <backend> elements into backendDefs by name. The first occurrence creates the
     * definition. The class may be set only once across all files, and a second class attribute
     * throws. Enabled and port are rewritten by each occurrence that supplies them. Requires
     * accumulate. The taskServer definition is put last, so it replaces any XML backend of that
     * name on every call.
     */
    public void parseBackends(Element root) {

        List<Element> backendNodes = root.selectNodes("backend");

        for (Element backendNode : backendNodes) {

            String s = backendNode.attributeValue("name");
            if (s == null) {
                throw new MagicException("<backend>的name属性不能为空");
            }

            BackendDef backendDef = (BackendDef) this.backendDefs.get(s);

            if (backendDef == null) {
                backendDef = new BackendDef();
                backendDef.setName(s);
                this.backendDefs.put(backendDef.getName(), backendDef);
            }

            s = backendNode.attributeValue("class");

            if (s != null) {
                if (backendDef.getClassName() != null) {
                    throw new MagicException("重复定义backend的class");
                }
                backendDef.setClassName(s);
            }

            // Any value except the literal "false", including a missing attribute, enables the
            // backend. A later declaration without the attribute therefore re-enables it.
            backendDef.setEnabled(!"false".equals(backendNode
                    .attributeValue("enabled")));

            // The system property "<name>.port" wins over the XML. For example, -Ddb.port=5433
            // gives backend db port 5433 whatever the port attribute says. A non-numeric value
            // throws a MagicException that names the backend.
            String sPort = System.getProperty(backendDef.getName() + ".port");
            if (sPort == null) {
                sPort = backendNode.attributeValue("port");
            } else {
                logger.debug("use vm property defined port : "
                        + backendDef.getName() + ".port = " + sPort);
            }
            // When neither source gives a port, the port from an earlier occurrence, or the
            // BackendDef default, is kept.
            if (sPort != null) {
                try {
                    backendDef.setPort(Integer.parseInt(sPort));
                } catch (Exception e) {
                    throw new MagicException(backendDef.getName() + "的端口设置错误:"
                            + sPort);
                }
            }

            String sysPropValue = null;
            List<Element> propertyNodes = backendNode.selectNodes("property");
            // The properties are replaced only when this occurrence has <property> children, so a
            // later occurrence with properties discards all earlier ones.
            if (propertyNodes.size() > 0) {
                Properties properties = new Properties();
                for (Element propertyNode : propertyNodes) {
                    String name = propertyNode.attributeValue("name");
                    // The system property "<backend>.<prop>" overrides the value attribute, e.g.
                    // -Ddb.url=x sets url on backend db.
                    sysPropValue = System.getProperty(backendDef.getName()
                            + "." + name);
                    properties.put(name, sysPropValue != null ? sysPropValue
                            : propertyNode.attributeValue("value"));
                }
                backendDef.setProperties(properties);
            }

            s = backendNode.attributeValue("require");

            if (s != null) {
                // Both comma and space are delimiters, so require="db, cache" adds "db" and
                // "cache", and the empty token between them is skipped.
                StringTokenizer st = new StringTokenizer(s, ", ");
                while (st.hasMoreTokens()) {
                    backendDef.getRequires().add(st.nextToken());
                }
            }
        }

        // A fresh default definition is put after every call, so each file ends with taskServer
        // bound to TaskServer.
        BackendDef taskServerDef = new BackendDef();
        taskServerDef.setClassName(TaskServer.class.getName());
        taskServerDef.setName("taskServer");
        backendDefs.put(taskServerDef.getName(), taskServerDef);
    }

    private void parseDeploy(Element root) {
        Element deployNode = (Element) root.selectSingleNode("deploy");
        this.currentDeploy = new DeployDef();
        this.currentDeploy.setVendor(deployNode.attributeValue("vendor"));
        this.currentDeploy.setApplication(deployNode
                .attributeValue("application"));
        this.currentDeploy.setVersion(deployNode.attributeValue("version"));
        this.currentDeploy
                .setCopyright(deployNode.attributeValue("copyright"));
        System.out.println("*******************************");
        System.out.println("   " + currentDeploy.getApplication() + " "
                + currentDeploy.getVersion());
        System.out.println("   ");
        System.out.println("   " + currentDeploy.getVendor());
        System.out.println("   " + currentDeploy.getCopyright());
        System.out.println("*******************************");
    }

    private void parseInitDb(Element root) {

        // A <schema> without an action aborts loading with a MagicException.
        List<Element> schemaNodes = root.selectNodes("schema");
        for (Element schemaNode : schemaNodes) {
            String action = schemaNode.attributeValue("action");
            if (action == null) {
                throw new MagicException("schema的action不能为空");
            }
            this.schemas.add(action);
        }

        // A <initDb> without an action aborts loading with a MagicException.
        List<Element> initNodes = root.selectNodes("initDb");
        for (Element initNode : initNodes) {
            String action = initNode.attributeValue("action");
            if (action == null) {
                throw new MagicException("initDb的action不能为空");
            }
            this.initDbs.add(action);
        }
    }

    /**
     * Appends to the shared list, so actions from plugins follow those from the main file.
     */
    private void parseBootstraps(Element root) {
        List<Element> bootstrapNodes = root.selectNodes("bootstrap");
        for (Element node : bootstrapNodes) {
            String action = node.attributeValue("action");
            if (action == null) {
                throw new MagicException("bootstrap的action不能为空");
            }
            this.bootstrapActions.add(action);
        }
    }

    /**
     * Name and value are both required. A system property with the same name replaces the XML
     * value; for example, -Dfoo=1 makes foo 1 whatever the file says.
     */
    private void parseProperties(Element root) {
        List<Element> propNodes = root.selectNodes("property");
        String sysPropValue = null;
        for (Element propNode : propNodes) {
            String name = propNode.attributeValue("name");
            String value = propNode.attributeValue("value");
            if (name == null || value == null) {
                throw new MagicException("<property>的name和value属性不能为空");
            }
            sysPropValue = System.getProperty(name);
            properties.put(name, (sysPropValue != null ? sysPropValue : value));
        }
    }

    /**
     * Builds currentServer from the <server> element, which must have a name, then builds one
     * RemoteDef for each <remote> element.
     */
    @SuppressWarnings({ "unchecked" })
    private void parseServers(Element root) {

        Element serverNode = (Element) root.selectSingleNode("server");
        this.currentServer = new ServerDef();

        currentServer.setName(serverNode.attributeValue("name"));
        if (currentServer.getName() == null) {
            throw new MagicException("<server>的name属性不能为空");
        }

        // The port comes from the magicServer.port system property, else the port attribute, else
        // 9990. A non-numeric value throws a MagicException.
        String sPort = System.getProperty("magicServer.port");
        if (sPort == null) {
            sPort = serverNode.attributeValue("port", "9990");
        } else {
            logger.debug("use vm property defined port : magicServer.port = "
                    + sPort);
        }
        try {
            this.currentServer.setPort(Integer.parseInt(sPort));
        } catch (NumberFormatException nfe) {

            throw new MagicException("解析server的port属性出错", nfe);
        }

        // If the local address cannot be resolved, the IP is left unset and only a warning is
        // logged, so loading continues.
        try {
            currentServer.setIp(InetAddress.getLocalHost().getHostAddress());
        } catch (Exception e) {
            logger.warn("取当前服务器IP地址失败", e);
        }

        logger.warn("当前Magic服务器端口:" + currentServer.getPort());

        List<Element> remoteNodes = root.selectNodes("remote");

        String sysPropValue = null;
        for (Element remoteNode : remoteNodes) {
            RemoteDef remote = new RemoteDef();
            remote.setName(remoteNode.attributeValue("name"));
            remote.setInterceptor(remoteNode.attributeValue("interceptor"));
            // The pool size defaults to 0 and can be overridden by "<remote>.poolSize".
            sysPropValue = System.getProperty(remote.getName() + ".poolSize");
            remote.setPoolSize(Integer.parseInt(sysPropValue != null ? sysPropValue
                    : remoteNode.attributeValue("poolSize", "0")));

            sysPropValue = System.getProperty(remote.getName() + ".timeout");
            // The timeout is given in seconds and stored in milliseconds. The default of 60
            // becomes 60000, and -Dorders.timeout=5 gives 5000 for remote orders.
            remote.setTimeout(Integer.parseInt(sysPropValue != null ? sysPropValue
                    : remoteNode.attributeValue("timeout", "60")) * 1000);

            if (remote.getName() == null) {
                throw new MagicException("<remote>的name属性不能为空");
            }
            // Remote names must be unique within the main file.
            if (this.remoteDefs.containsKey(remote.getName())) {
                throw new MagicException("重复定义remote:" + remote.getName());
            }
            // Each nested <server> needs an ip and a numeric port. A missing port makes
            // parseInt(null) throw NumberFormatException, which is reported as a port parse error.
            List<Element> sNodes = remoteNode.selectNodes("server");
            for (Element sNode : sNodes) {
                RemoteServerDef rsd = new RemoteServerDef();
                rsd.setIp(sNode.attributeValue("ip"));
                if (rsd.getIp() == null) {
                    throw new MagicException("<remote><server>的ip属性不能为空");
                }
                try {
                    rsd.setPort(Integer.parseInt(sNode.attributeValue("port")));
                } catch (NumberFormatException nfe) {

                    throw new MagicException("解析<remote><server>的port属性出错",
                            nfe);
                }
                remote.getServers().add(rsd);
            }
            // Properties are written into the RemoteDef's own Properties object; each can be
            // overridden by "<remote>.<prop>".
            Properties properties = remote.getProperties();
            List<Element> propNodes = remoteNode.selectNodes("property");
            for (Element propNode : propNodes) {
                sysPropValue = System.getProperty(remote.getName() + "."
                        + propNode.attributeValue("name"));
                properties.put(propNode.attributeValue("name"),
                        sysPropValue != null ? sysPropValue : propNode
                                .attributeValue("value"));
            }
            this.remoteDefs.put(remote.getName(), remote);
        }
    }

    /**
     * Merges <service> elements into serviceDefs by name. An impl may be set only once across all
     * files. A remote attribute must name an already parsed remote, or loading fails. The same
     * rule applies to interceptor, which is only read when no remote attribute is given.
     */
    @SuppressWarnings("unchecked")
    private void parseServices(Element root) {
        List<Element> serviceNodes = root.selectNodes("service");
        for (Element serviceNode : serviceNodes) {
            String sTemp = serviceNode.attributeValue("name");
            if (sTemp == null) {
                throw new MagicException("magicConf中<service>的name属性不能为空");
            }

            ServiceDef sd = (ServiceDef) this.serviceDefs.get(sTemp);
            if (sd == null) {
                sd = new ServiceDef();
                sd.setName(sTemp);
                this.serviceDefs.put(sd.getName(), sd);
            }

            sTemp = serviceNode.attributeValue("impl");
            if (sTemp != null) {
                if (sd.getSImpl() != null)
                    throw new MagicException("重复定义service " + sd.getName() + "的impl");
                sd.setSImpl(sTemp);
            }

            sTemp = serviceNode.attributeValue("remote");
            if (sTemp != null) {
                RemoteDef md = this.remoteDefs.get(sTemp);
                if (md == null) {
                    throw new MagicException("service " + sd.getName()
                            + "定义出错,没有定义remote:" + sTemp);
                } else
                    sd.setRemote(md);
                // Skips the interceptor check for this element, so an interceptor attribute beside
                // remote has no effect.
                continue;
            }

            sTemp = serviceNode.attributeValue("interceptor");
            if (sTemp != null) {
                if (sd.getSInterceptor() != null)
                    throw new MagicException("重复定义service " + sd.getName()
                            + "的interceptor");
                sd.setSInterceptor(sTemp);
            }
        }
    }

    public Map<String, RemoteDef> getRemoteDefs() {
        return remoteDefs;
    }

    public List getBootstrapActions() {
        return bootstrapActions;
    }

    /**
     * Replaces the list wholesale; later parseBootstraps calls add to the new list.
     */
    public void setBootstrapActions(List bootstrapActions) {
        this.bootstrapActions = bootstrapActions;
    }
}
