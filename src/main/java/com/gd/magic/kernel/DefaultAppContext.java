package com.gd.magic.kernel;

import com.gd.magic.AppContext;

import java.io.File;

/**
 * Paths under the magichome system property, or under the working directory without it.
 */
public class DefaultAppContext implements AppContext {

    public String getRealPath(String path) {
        String home = System.getProperty("magichome", System.getProperty("user.dir"));
        return new File(home, path).getAbsolutePath();
    }
}
