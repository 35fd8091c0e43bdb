/*
 * Reloads the configuration through loadConf whenever the file from getConfigFile shows a new
 * modification time.
 */
package com.gd.magic.kernel;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * 配置文件更改后自动重新加载
 */
public abstract class ReloadableConfig extends AbstractConfig {
    static Logger logger = Logger.getLogger(ReloadableConfig.class);

    private long lastModified;

    /**
     * getConfigFile runs while this class's fields initialize, which is before any subclass field
     * or constructor is set up.
     */
    private File configFile = getConfigFile();

    private Object lock = new Object();

    public abstract File getConfigFile();

    @Override
    public void loadIfNeeded() {
        // lastModified starts at 0, so a missing file never loads. It is stored only after
        // loadConf returns, so a failed load is tried again.
        if (lastModified != configFile.lastModified()) {
            synchronized (lock) {
                if (lastModified != configFile.lastModified()) {
                    logger.debug("reloading " + configFile.getAbsolutePath());
                    loadConf();
                    lastModified = configFile.lastModified();
                }
            }
        }
    }
}
