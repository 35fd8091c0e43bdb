/*
 * Plain holder for one backend definition: its name, adapter class name, enabled flag (true unless
 * set), port, properties and the names of the backends it requires.
 */
package com.gd.magic.kernel;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A &lt;backend&gt; of magicConf.xml: a server started by BackendService.
 */
public class BackendDef {

    String name;

    String className;

    boolean enabled = true;

    int port;

    /**
     * BackendService hands this same object to the adapter's setProperties.
     */
    Properties properties = new Properties();

    /**
     * There is no setter, so names are added through the list that getRequires returns;
     * BackendService looks each one up by name.
     */
    List<String> requires = new ArrayList<String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public List<String> getRequires() {
        return requires;
    }
}
