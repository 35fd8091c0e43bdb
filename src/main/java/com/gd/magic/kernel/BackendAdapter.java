/*
 * Base lifecycle for a named server with a port and properties: start and stop set the isStop flag
 * first, then call the subclass's doStart or doStop. Any failure other than MagicException is
 * wrapped in a MagicException that names the server, while a MagicException passes through
 * unchanged.
 */
package com.gd.magic.kernel;

import com.gd.magic.MagicException;

import java.util.Properties;

/**
 * Base of the servers that BackendService starts and stops.
 */
public abstract class BackendAdapter {

    protected String name;

    protected int port;

    protected Properties properties = new Properties();

    protected volatile boolean isStop = true;

    public abstract void doStart() throws Exception;

    public abstract void doStop() throws Exception;

    public void start() {
        // The flag is cleared before doStart, so it reads false even if doStart throws.
        this.isStop = false;
        try {
            doStart();
        } catch (MagicException me) {
            throw me;
        } catch (Exception e) {
            throw new MagicException(name + " failed to start", e);
        }
    }

    public void stop() {
        // The flag is set before doStop, so isStop() is already true while doStop runs and stays
        // true if doStop fails.
        this.isStop = true;
        try {
            doStop();
        } catch (MagicException me) {
            throw me;
        } catch (Exception e) {
            throw new MagicException(name + " failed to stop", e);
        }
    }

    public boolean isStop() {
        return isStop;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }
}
