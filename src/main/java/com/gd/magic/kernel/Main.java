/*
 * Entry point that starts the kernel server through MagicFactory.startServer.
 */
package com.gd.magic.kernel;

import com.gd.magic.MagicFactory;

public class Main {

    public static final void main(final String[] args) throws Exception {

        MagicFactory.startServer();
    }
}
