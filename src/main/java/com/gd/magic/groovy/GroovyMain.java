/*
 * Command-line entry point: it sets MagicFactory's dynamic loader as the context class loader,
 * loads the class named by the first argument through it, and invokes that class's static main
 * with an empty array.
 */
package com.gd.magic.groovy;

import com.gd.magic.MagicFactory;

import java.lang.reflect.Method;

public class GroovyMain {
	public static void main(String[] args) throws Exception {
		if (args.length == 0)
		{
			System.out.println("must specify script");
			return;
		}
		String scriptName = args[0];
        Thread.currentThread().setContextClassLoader(MagicFactory.getDynaLoader());
        Class scriptClass = Thread.currentThread().getContextClassLoader().loadClass(scriptName);
	    Method main = scriptClass.getDeclaredMethod("main", String[].class);
	    main.invoke(null, new Object[]{new String[0]});
	}

}
