/*
 * Compiles Groovy scripts under a root directory, keeps one ScriptCacheEntry per top-level script
 * class, and reloads scripts whose files change. startLoader fills the cache, either from the
 * configured entity list or by scanning root, and compiles every cached script in one unit.
 * searchAndUpdate later compares file timestamps. When exactly one script changed and the agent
 * enables hotswap, it tries to redefine the loaded classes in place through Instrumentation;
 * otherwise it recompiles the changed scripts together with every script reachable through their
 * affects maps. Collectors receive each generated class and record its bytes in the matching
 * entry, and registerComponent installs meta classes and service registrations for the top-level
 * classes.
 */
package com.gd.magic.groovy;

import com.gd.magic.MagicFactory;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.encrypt.TriDes;
import com.gd.magic.kernel.ServiceHelper;
import com.gd.magic.util.IntegerUtil;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;
import groovyjarjarasm.asm.ClassReader;
import groovyjarjarasm.asm.ClassWriter;
import groovyjarjarasm.asm.commons.RemappingClassAdapter;
import groovyjarjarasm.asm.commons.Remapper;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.codehaus.groovy.GroovyBugError;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.classgen.Verifier;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.Phases;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * GroovyClassLoader实现脚本动态加载，加入了hotswap功能，
 * 当hotswap无法使用时，再用重新载入脚本并搜索依赖的方式。
 */
public class GroovyLoader extends GroovyClassLoader {
	/**
	 * Collector for ordinary compiles: besides defining each class, it caches the class on this
	 * loader, links it to the cache entry of its top-level name, and picks the entry class
	 * returned by the public parseClass.
	 */
	public class MyClassCollector extends GroovyClassLoader.ClassCollector
	{
		/**
		 * Source unit this collector was made for; it is compared with each class's module context
		 * when choosing the entry class.
		 */
		SourceUnit su;
		protected MyClassCollector(InnerLoader cl, CompilationUnit unit, SourceUnit su)
		{
			super(cl, unit, su);
			this.su = su;
		}

		/**
		 * 自定义collector，去载入完整的脚本依赖关系图
		 */
		@Override
		protected Class createClass(byte[] code, ClassNode classNode) {
			Class cls = super.createClass(code, classNode);
			GroovyLoader.this.setClassCacheEntry(cls); //缓存
            String name = classNode.getName();
            // Inner classes are grouped under their outer class by cutting the name at the first
            // '$', e.g. "a.Foo$1" is looked up as "a.Foo".
            int dollarIndex = name.indexOf('$');
            if (dollarIndex >= 0) name = classNode.getName().substring(0, dollarIndex);
			ScriptCacheEntry entry = entryCache.get(name);  //检查缓存
			// For a class not yet cached, the dotted name maps to a file under root, e.g.
			// com.x.Foo to root/com/x/Foo.groovy, and an entry is created only if that file
			// exists.
			if (entry == null && root != null)
			{
				String fName = cls.getName().replace('.', File.separatorChar);
				File f = new File(root, fName+".groovy");
				if (f.exists())
				{
					entry = new ScriptCacheEntry(f, cls.getName());
					entryCache.put(entry.name, entry);
				}
			}
            if (entry != null)
            {
        		// A top-level class replaces the entry's class and bytes and marks the entry for
        		// dependency parsing. Inner classes are stored by full name, with their bytes
        		// keyed by Class, which is how SwapCollector and hotswap find them later.
        		if (dollarIndex < 0)
        		{
	    			entry.scriptClass = cls;
	    			entry.bytes = code;
	    			updatedEntries.add(entry);
        		}
        		else
        		{
        			entry.innerClasses.put(classNode.getName(), cls);
        			entry.innerBytes.put(cls, code);
        		}
            }
        	//入口class：当前源所在模块的第一个class
        	if (generatedClass==null) {
        		ModuleNode mn = classNode.getModule();
        		SourceUnit msu = null;
        		if (mn != null) msu = mn.getContext();
        		ClassNode main = null;
        		if (mn != null) main = mn.getClasses().get(0);
        		if (msu==su && main==classNode) {
        			generatedClass = cls;
        		}
        	}
	    	return cls;
		}
		/** Groovy declares the raw type; the collector only holds classes */
		@Override
		public Collection<Class> getLoadedClasses() {
			return super.getLoadedClasses();
		}
		/**
		 * Stays null when no generated class matched the rule above.
		 */
		private Class generatedClass; //入口class
        /**
         * Entries whose top-level class was regenerated in this compile, in generation order; both
         * parseClass methods hand them on for dependency parsing.
         */
        private List<ScriptCacheEntry> updatedEntries = new ArrayList<ScriptCacheEntry>();
	}
	
	/**
	 * Collector for hot-swap compiles: it defines nothing and returns null, only capturing the new
	 * bytes into the entry's swap fields for hotswap to apply to the classes already loaded.
	 */
	public class SwapCollector  extends GroovyClassLoader.ClassCollector
	{
		ScriptCacheEntry entry;
		protected SwapCollector(ScriptCacheEntry entry, InnerLoader cl, CompilationUnit unit, SourceUnit su)
		{
			super(cl, unit, su);
			this.entry = entry;
		}
		@Override
		protected Class createClass(byte[] code, ClassNode classNode) {
			// The top-level class is matched by the entry's name; an inner class is kept only if
			// the entry already knows it, so an inner class new in this compile gets no swap
			// bytes.
			if (entry.name.equals(classNode.getName()))
			{
				entry.swapBytes = code;
			}
			else
			{
				Class innerClass = entry.innerClasses.get(classNode.getName());
				if (innerClass != null) {
					entry.swapInnerBytes.put(innerClass, code);
				}
			}
			return null;
		}
		
	}
    
    Logger logger = Logger.getLogger(GroovyLoader.class);
    /**
     * When null, startLoader and searchAndUpdate return at once and parseClassName throws
     * ClassNotFoundException.
     */
    File root;  //脚本根路径
    ServiceHelper serviceHelper = MagicFactory.getService(ServiceHelper.class);
    /**
     * Keyed by dotted class name and read without locking; searchAndUpdate gives up on a
     * ConcurrentModificationException.
     */
    Map<String, ScriptCacheEntry> entryCache = new HashMap<String, ScriptCacheEntry>();  //脚本缓存
    /**
     * Set only by startLoader, from the agent class looked up by reflection.
     */
    boolean hotswapEnabled; //是否启用hotswap
    Instrumentation instrumentation;  //hotswap使用的Instrumentation
    /** 当前编译的collector的线程变量 */
    ThreadLocal<ClassCollector> collectorLocal = new ThreadLocal<ClassCollector>();
    /**
     * Shared by every CompilationUnit this loader creates, and by GroovyService when it turns
     * script text into bytes.
     */
    CompilerConfiguration config;   //编译配置（含脚本文件编码）
    /**
     * Set at the end of startLoader even after an error, so loading runs at most once.
     */
    boolean inited = false;
    GroovyConfig groovyConfig = new GroovyConfig(); //配置文件
    
    public GroovyLoader(File root, ClassLoader parentLoader) {
		// Each loader gets a fresh configuration, as the private constructor requires.
		this(root, parentLoader, new CompilerConfiguration());
	}

	/**
	 * Each loader has a configuration of its own, so setting its encoding leaves the JVM-wide
	 * default alone. The superclass gets the same one, so the streams it reads use that encoding.
	 */
	private GroovyLoader(File root, ClassLoader parentLoader, CompilerConfiguration config) {
		super(parentLoader, config);
		this.config = config;
		// The encoding is fixed before any compile, so every later CompilationUnit built from
		// config reads files with it.
		this.config.setSourceEncoding(MagicFactory.getHelper().getEncoding());
		this.root = root;
	}
    
    /**
     * Adds to m, recursively, every cached entry reachable through affects. The containsKey check
     * stops cycles: if A affects B and B affects A, with A already in m, B is added, and the
     * recursion on B finds A present and stops. Names missing from entryCache are skipped.
     */
    private void addAffects(Map<String, ScriptCacheEntry> m, ScriptCacheEntry entry)
    {
    	if (entry.affects.isEmpty()) return;
    	ScriptCacheEntry affectedEntry = null;
    	for (String affected: entry.affects.keySet())
    	{
    		if (m.containsKey(affected)) {
    			continue;
    		}
			affectedEntry = entryCache.get(affected);
    		if (affectedEntry == null) {
    			continue;
    		}
    		m.put(affected, affectedEntry);
    		addAffects(m, affectedEntry);
    	}
    }

    @Override
    protected MyClassCollector createCollector(CompilationUnit unit, final SourceUnit su) {
        // The InnerLoader is created inside doPrivileged, and each compile gets a new one whose
        // parent is this loader.
        InnerLoader loader = AccessController.doPrivileged(new PrivilegedAction<InnerLoader>() {
            public InnerLoader run() {
                return new InnerLoader(GroovyLoader.this);
            }
        });

        return new MyClassCollector(loader, unit, su);
    }
    
    protected ClassCollector createSwapCollector(ScriptCacheEntry entry, CompilationUnit unit, final SourceUnit su) {
        InnerLoader loader = AccessController.doPrivileged(new PrivilegedAction<InnerLoader>() {
            public InnerLoader run() {
                return new InnerLoader(GroovyLoader.this);
            }
        });

        // Same loader setup as createCollector, but the collector only captures bytes.
        return new SwapCollector(entry, loader, unit, su);
    }
    
    private boolean hotswap(ScriptCacheEntry entry)
    {
		// Without a loaded class or new top-level bytes, nothing is swapped and the caller falls
		// back to a full recompile.
		if (entry == null || entry.scriptClass == null || entry.swapBytes == null) return false;
		// Slot 0 holds the top-level class and the rest hold the inner classes, e.g. two swapped
		// inner classes give an array of length 3.
		ClassDefinition[] changes = new ClassDefinition [1 + entry.swapInnerBytes.size()];
		changes [0] = new ClassDefinition (entry.scriptClass, keepTimeStampField(entry.scriptClass, entry.swapBytes));
		Iterator iter = entry.swapInnerBytes.entrySet().iterator();
		// The iterator yields exactly swapInnerBytes.size() entries, one for each remaining slot.
		for (int i = 1; i < changes.length; i++) {
			Map.Entry<Class, byte[]> inner = (Map.Entry) iter.next();
			changes [i] = new ClassDefinition (inner.getKey(), keepTimeStampField(inner.getKey(), inner.getValue()));
		}
		try {
			instrumentation.redefineClasses (changes);
			// The new code numbers its call sites afresh, so the cached call site array is dropped.
			for (ClassDefinition change: changes) {
				for (Field f: change.getDefinitionClass().getDeclaredFields()) {
					// The field is static, hence set(null, null) after making it accessible.
					if (!f.getName().equals("$callSiteArray")) continue;
					f.setAccessible(true);
					f.set(null, null);
				}
			}
			logger.debug("hotswap "+entry.name+" successfully");
			return true;
		}
		catch (Exception e) {
			// Any exception here, including one while clearing fields after a successful
			// redefinition, yields false, and the caller then recompiles the script fully.
			return false;
		}
    }
	
    /**
     * Groovy names a field after the compile time; the new bytes keep the loaded class's name for
     * it, as a redefinition may not add or remove fields.
     */
    private static byte[] keepTimeStampField(Class c, byte[] code)
    {
    	String name = null;
    	// If several fields carry the timestamp prefix, the last one declared wins; with none, the
    	// bytes are returned unchanged.
    	for (Field f: c.getDeclaredFields()) {
    		if (f.getName().startsWith(Verifier.__TIMESTAMP__)) name = f.getName();
    	}
    	if (name == null) return code;
    	final String kept = name;
    	// Flag 0 means no frames or max values are recomputed, since only field names change.
    	ClassWriter cw = new ClassWriter(0);
    	new ClassReader(code).accept(new RemappingClassAdapter(cw, new Remapper() {
    		@Override
    		public String mapFieldName(String owner, String fieldName, String desc) {
    			// Every reference with the prefix, whatever its owner, is renamed to the loaded
    			// class's field name, so both the declaration and its uses match.
    			return fieldName.startsWith(Verifier.__TIMESTAMP__) ? kept : fieldName;
    		}
    	}), 0);
    	return cw.toByteArray();
    }

    /**
     * Parse the script and return the class representing the script
     */
    public Class parseClass(GroovyCodeSource codeSource, boolean shouldCacheSource) throws CompilationFailedException {
        // Compiles a single source, from its file or otherwise from its stream under its name. It
        // registers every top-level class produced, parses dependencies for the regenerated
        // entries, and hands domain classes to EjbService. It returns the entry class, which may
        // be null.
        CompilationUnit unit = new CompilationUnit(config, null, this);
        SourceUnit su = null;
        if (codeSource.getFile() == null) {
            su = unit.addSource(codeSource.getName(), codeSource.getInputStream());
        } else {
            su = unit.addSource(codeSource.getFile());
        }

        MyClassCollector collector = createCollector(unit, su);
        // The callback is set before compiling so every generated class passes through the
        // collector.
        unit.setClassgenCallback(collector);
        // Compilation stops after bytecode generation; classes are defined by the collector, not
        // written out.
        unit.compile(Phases.CLASS_GENERATION);

        Set<Class> updatedEntities = new HashSet<Class>();
        for (Class c: collector.getLoadedClasses())
        {
        	// Names containing '$' are inner classes and are not registered.
        	if (c.getName().indexOf('$')<0) registerComponent(c, updatedEntities);
        }
		DependencyParser.parseDependency(collector.updatedEntries, entryCache);
        if (!updatedEntities.isEmpty()) MagicFactory.getService(EjbService.class).initDynaClasses(updatedEntities);
        return collector.generatedClass;
    }

    /**
     * 同时解析几个文件
     * @param entries
     * @param updatedEntities
     */
    private Collection<ScriptCacheEntry> parseClass(Map<String, ScriptCacheEntry> entries, Set updatedEntities) throws CompilationFailedException {
        // All entries go into one CompilationUnit so scripts that refer to each other resolve
        // together.
        CompilationUnit unit = new CompilationUnit(config,null,this);
        SourceUnit su = null;
        for (ScriptCacheEntry entry: entries.values())
        {
            su = unit.addSource(entry.file);
        }

        // Only the last added source unit is passed on, which matters only for generatedClass, a
        // value this method does not return.
        MyClassCollector collector = createCollector(unit, su);
        unit.setClassgenCallback(collector);
        unit.compile(Phases.CLASS_GENERATION);
        for (Class c: collector.getLoadedClasses())
        {
        	if (c.getName().indexOf('$')<0) registerComponent(c, updatedEntities);
        }
        // Regenerated entries are returned; classes to hand to EjbService are added to
        // updatedEntities as a side effect.
        return collector.updatedEntries;
    }

    public Class parseClassName(String className) throws IOException, ClassNotFoundException
    {
    	if (root == null) throw new ClassNotFoundException(className);
		// The dotted name becomes a root-relative path, e.g. a.b.C becomes root/a/b/C.groovy.
		String fName = className.replace('.', File.separatorChar);
		File f = new File(root, fName+".groovy");
		return parseClass(f);
    }
    
    /**
     * 读取根路径中（递归）所有.groovy文件，相对路径作为className
     * @param dir
     * @param rootNameLen 根路径的名字长度+1 
     */
    private void recursiveFindGroovy(File dir, int rootNameLen)
    {
    	for (File f: dir.listFiles())
    	{
    		// Subdirectories are searched first, and their own names are then also tested against
    		// the suffix.
    		if (f.isDirectory()) recursiveFindGroovy(f, rootNameLen);
    		if (f.getName().endsWith(".groovy"))
    		{
	    		// The root prefix and the 7-character ".groovy" suffix are cut off, e.g. with root
	    		// "/app/groovy" (length 11, so rootNameLen 12), "/app/groovy/com/x/Foo.groovy"
	    		// becomes "com/x/Foo" and then "com.x.Foo".
	    		String script = f.getAbsolutePath().substring(rootNameLen, f.getAbsolutePath().length()-7);
    			script = script.replace(File.separatorChar, '.');
    			ScriptCacheEntry entry = new ScriptCacheEntry(f, script);
    			entryCache.put(script, entry);
    		}
    	}
    }
    
    /**
     * 注册实体和服务类
     * @param c
     */
    void registerComponent(Class c, Set updatedEntities)
    {
    	// Domain classes get an EntityMetaClass and are collected for EjbService. Every other
    	// class gets a ServiceMetaClass, and service classes are also registered with their static
    	// defImpl value as the "defImpl" property.
    	if (DomainClassUtils.isDomainClass(c))
    	{
    		InvokerHelper.getMetaRegistry().setMetaClass(c, new EntityMetaClass(c));
			updatedEntities.add(c);
    	}
    	else
    	{
    		ServiceMetaClass smc = new ServiceMetaClass(c);
    		InvokerHelper.getMetaRegistry().setMetaClass(c, smc);
    		if (DomainClassUtils.isServiceClass(c)) 
    		{
    			logger.debug("register dyna service "+c.getName());
    			HashMap<String, String> serviceProps = new HashMap<String, String>(1);
    			serviceProps.put("defImpl", (String)DomainClassUtils.getStaticProp(c, "defImpl"));
    			serviceHelper.registerServiceDef(c, serviceProps);
    		}
    	}
    }
    
    /**
     * 检查是否有过改变的脚本
     */
    void searchAndUpdate()
    {
		if (root == null) return;
        Map<String, ScriptCacheEntry> updated = new HashMap<String, ScriptCacheEntry>();
        try
        {
	        // A timestamp that differs in either direction counts as a change, and a deleted file
	        // reports 0, so it counts as changed too.
	        for (ScriptCacheEntry entry: entryCache.values())
	        {
	        	if (entry.file.lastModified() != entry.lastModified)
	        	{
	        		updated.put(entry.name, entry);
	        	}
	        }
        }
        catch (ConcurrentModificationException cme)
        {	//啥都不做
        	// No timestamp has been updated yet, so the next call sees the same changes again.
        	return;
        }
        if (updated.isEmpty()) return;
        boolean hotswaped = false;
        // Hotswap is tried only for a single changed script; two or more always go through a full
        // recompile.
        if (updated.size() == 1 && hotswapEnabled)
        {
        	ScriptCacheEntry entry = updated.values().iterator().next();
            try
            {
            	// The timestamp is recorded before the attempt, so the entry is not picked up
            	// again on the next poll.
            	entry.lastModified = entry.file.lastModified();
            	hotswaped = tryHotSwap(entry);
            }
            catch(GroovyBugError gbe)
            {
            	// The compiler's bug error wraps the underlying failure, and that cause is what
            	// gets logged.
            	Throwable t = gbe.getCause();
            	logger.warn("error while compilation: ", t);
            }
            catch (Exception ex) {
            	logger.warn("error while compilation: ", ex);
            }
        }
        if (!hotswaped)
        {
            Set updatedEntities = new HashSet();
            Map<String, ScriptCacheEntry> m = new HashMap<String, ScriptCacheEntry>();
            for (ScriptCacheEntry uEntry: updated.values())
            {
        		// Timestamps are stored before compiling, so a script that fails to compile is not
        		// retried until its file changes again.
        		uEntry.lastModified = uEntry.file.lastModified();
        		m.put(uEntry.name, uEntry);
        		// Scripts that the changed ones affect are compiled in the same unit.
        		addAffects(m, uEntry);
            }
            Collection<ScriptCacheEntry> entries = null;
            try
            {
            	entries = this.parseClass(m, updatedEntities);
            }
            catch(GroovyBugError gbe)
            {
            	Throwable t = gbe.getCause();
            	logger.warn("error while compilation: ", t);
            }
            catch (Exception ex) {
            	logger.warn("error while compilation: ", ex);
            }
            // A null result means the compile threw, so dependency parsing and EJB reconfiguration
            // are skipped.
            if (entries != null)
            {
				long begin = System.currentTimeMillis();
				// Dependencies are parsed again only for the scripts whose files changed.
				DependencyParser.parseDependency(updated.values(), entryCache);
				logger.debug("parse dependency cost "+(System.currentTimeMillis()-begin)+"ms");
	            if (!updatedEntities.isEmpty())
	            {
	            	EjbService ejbService = MagicFactory.getService(EjbService.class);
	            	ejbService.reconfig(updatedEntities);
	            }
            }
        }
    }
    
	public void startLoader() {
		if (inited) return;
		if (root == null) return;

        try {
        	// Any failure, such as a missing class or method, or a null result that cannot be
        	// unboxed, disables hotswap.
        	Class agentClass = Class.forName("com.gd.magic.Agent");
			hotswapEnabled = (Boolean)agentClass.getMethod("isHotswapEnabled").invoke(null);
			instrumentation = (Instrumentation)agentClass.getMethod("getInstrumentation").invoke(null);
		} catch (Exception cnfe) {
			hotswapEnabled = false;
			instrumentation = null;
		}
        if (hotswapEnabled) logger.debug("hotswap enabled");
        logger.debug("loading groovy script ...");
		try
		{
			// If either configured list is non-empty, only the listed entities are cached, each
			// mapped to root/<path>.groovy; otherwise the whole tree under root is scanned.
			if (!groovyConfig.getEntities().isEmpty() || !groovyConfig.getServices().isEmpty())
			{
				for (String entityName: groovyConfig.getEntities())
				{
					String fName = entityName.replace('.', File.separatorChar);
					File f = new File(root, fName+".groovy");
	    			ScriptCacheEntry entry = new ScriptCacheEntry(f, entityName);
	    			entryCache.put(entityName, entry);
				}
			}
			else
			{
				// The +1 skips the separator that follows the root path.
				recursiveFindGroovy(root, root.getAbsolutePath().length()+1);
			}
			serviceHelper.setDynaServices(groovyConfig.getServices());
            if (!entryCache.isEmpty())
            {
                Set updatedEntities = new HashSet();
                Collection<ScriptCacheEntry> entries = null;
                try
                {
                	// The whole cache is compiled as one unit.
                	entries = this.parseClass(entryCache, updatedEntities);
                }
                catch(GroovyBugError gbe)
                {
                	Throwable t = gbe.getCause();
                	logger.warn("error while compilation: ", t);
                }
                catch (Exception ex) {
                	logger.warn("error while compilation: ", ex);
                }
                if (entries != null)
                {
					long begin = System.currentTimeMillis();
					DependencyParser.parseDependency(entries, entryCache);
					logger.debug("parse dependency cost "+(System.currentTimeMillis()-begin)+"ms");
					MagicFactory.getService(EjbService.class).initDynaClasses(updatedEntities);
                }
            }
		}
		catch (Exception e) {
			logger.error("GroovyLoader init error ", e);
		}
		inited = true;
	}

	/**
	 * 尝试使用hotswap机制替换class接口
	 * @param entry
	 * @return true：已经使用hotswap机制替换， false：没有
	 * @throws CompilationFailedException 
	 */
	public boolean tryHotSwap(ScriptCacheEntry entry) throws CompilationFailedException
	{
		try {
			// Leftover bytes from an earlier attempt are cleared so they can't be applied with
			// this compile's result.
			entry.swapBytes = null;
			entry.swapInnerBytes.clear();
	        CompilationUnit unit = new CompilationUnit(config, null, this);
	        SourceUnit su = unit.addSource(entry.file);
	        ClassCollector collector = createSwapCollector(entry, unit, su);
	        unit.setClassgenCallback(collector);
	        // SwapCollector defines no class, so the loaded classes stay in use until hotswap
	        // redefines them.
	        unit.compile(Phases.CLASS_GENERATION);
	        return hotswap(entry);
		} catch (Exception e) {
			// A failed compile is logged and reported as false, which sends the caller to a full
			// recompile.
			logger.error("try to hotswap class "+entry.name+" error ", e);
		}
		return false;
	}

	public GroovyConfig getGroovyConfig() {
		return groovyConfig;
	}
	
    public Class defineAClass(String name, byte[] encrypted) throws ClassFormatError
    {
    	//格式约定：（最后4个字节为int，即key的长度）
    	//  【dataBytes】【keyBytes】【4bytes-keyLen】
    	int keyLength = IntegerUtil.bytesToInt(encrypted, encrypted.length-4, 4);
    	//取keybytes
    	byte[] key = new byte[keyLength];
    	// Example: with a total length of 100 and a key length of 24, the key is bytes 72 to 95,
    	// the data is bytes 0 to 71, and bytes 96 to 99 hold the length.
    	System.arraycopy(encrypted, encrypted.length-4-keyLength, key, 0, keyLength);
    	byte[] data = new byte[encrypted.length-4-keyLength];
    	System.arraycopy(encrypted, 0, data, 0, encrypted.length-4-keyLength);
    	//解密
    	byte[] decrypted = TriDes.decrypt(key, data);
    	//去后零
    	int end = 0;
    	// end stops at the last non-zero byte, so trailing zero bytes are not passed to
    	// defineClass, e.g. a result ending in three zeros defines length minus 3 bytes.
    	for (end = decrypted.length-1; end>=0 && decrypted[end]==0; end--);
    	//载入class
    	return defineClass(name, decrypted, 0, end+1);
    }
}
