/*
 * Service that owns the GroovyLoader. onCreate builds it over the script path, with the script and
 * test paths on a URL class loader as its parent. startLoader loads scripts only when the root
 * exists and the "dynagroovy" system property is "true", and checkScripts polls for changed files
 * once loading has run. Script text is compiled once per distinct text, cached, and run against a
 * Binding.
 */
package com.gd.magic.groovy;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.Service;
import com.gd.magic.ServiceLifecyle;

import groovy.lang.Binding;
import groovy.lang.Script;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.runtime.InvokerHelper;

public class GroovyService implements ServiceLifecyle, Service {
    Logger logger = Logger.getLogger(GroovyService.class);
    File        root;
    GroovyLoader loader;
    /**
     * Keyed by the full script text; no shown code removes entries.
     */
    Map<String, Class> scripts = new ConcurrentHashMap<String, Class>();
    
    public void checkScripts()
    {
    	if (loader.inited) loader.searchAndUpdate();
    }
    
    private Class getScriptClass(String text)
    {
        Class scriptClass = scripts.get(text);
        if (scriptClass == null)
        {
        	// The second lookup under the lock keeps two threads from compiling the same text
        	// twice; the first lookup needs no lock on the concurrent map.
        	synchronized (scripts) {
		        scriptClass = scripts.get(text);
		        if (scriptClass == null)
		        {
			        try {
			        	// The text is encoded with the loader's source encoding, which is the one
			        	// the compiler uses to decode it.
			        	scriptClass = loader.parseClass(new ByteArrayInputStream(text.getBytes(loader.config.getSourceEncoding())));
					} catch (CompilationFailedException e) {
						throw new MagicException(e);
					} catch (UnsupportedEncodingException e) {
						throw new MagicException(e);
					}
			        scripts.put(text, scriptClass);
		        }
			}
        }
        return scriptClass;
    }

    /** 获取脚本对象 */
    public Script createScriptObj(String text)
    {
        return InvokerHelper.createScript(getScriptClass(text), new Binding());
    }
    
    public Object createStubForEntity(Class entityClass)
    {
    	try {
	    	// Each call compiles a new empty class; its behavior comes only from the
	    	// EntityMetaClass of the given entity class installed on it.
	    	Class entityStubClass = loader.parseClass("public class EntityStub{}");
	    	InvokerHelper.getMetaRegistry().setMetaClass(entityStubClass, new EntityMetaClass(entityClass));
	    	return entityStubClass.newInstance();
    	}
    	catch (Exception e)
    	{
    		throw new MagicException(e);
    	}
    }
    
    public GroovyLoader getGroovyLoader()
    {
    	return loader;
    }
    
    public void onCreate() {
    	try {
			URL[] urls = new URL[2];
	    	String rootStr = MagicFactory.getHelper().getProperty("groovy_path");
	    	// Relative defaults are resolved to real paths through the application context.
	    	if (rootStr == null) rootStr = "../groovy";
	        root = new File(MagicFactory.getAppContext().getRealPath(rootStr));  //脚本路径
			urls[0] = root.toURI().toURL();
	    	rootStr = MagicFactory.getHelper().getProperty("groovy_test_path");
	    	if (rootStr == null) rootStr = "../../test/groovy";
			urls[1] = new File(MagicFactory.getAppContext().getRealPath(rootStr)).toURI().toURL();
			URLClassLoader parent = new URLClassLoader(urls, this.getClass().getClassLoader());
	        loader = new GroovyLoader(root, parent);
		} catch (MalformedURLException mue) {
			throw new MagicException(mue);
		}
    }
    public void onShutdown() {
    }

	public Object runScript(String text) {
		return runScript(text, new Binding());
	}

	public Object runScript(String text, Binding binding) {
		// A null binding is replaced by an empty one.
		if (binding == null) binding = new Binding();
		Script script = InvokerHelper.createScript(getScriptClass(text), binding);
		return script.run();
	}

	public void startLoader() {
		if (root.exists() && "true".equals(System.getProperty("dynagroovy"))) loader.startLoader();
	}

}
