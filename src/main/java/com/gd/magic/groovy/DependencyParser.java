/*
 * Works out, from compiled class bytes, which cached scripts depend on which. For each updated
 * entry, parseDependency passes its main class bytes and the bytes of every inner class to
 * parseClass. parseClass reads the constant pool and finds the class being defined. It also finds
 * each tracked entry that class refers to, either through a class constant or through a name the
 * extractor finds in a UTF-8 constant, and records the referring entry in that dependency's
 * affects map. Entries are looked up by class name with any inner-class suffix removed, and
 * classes not in the map are ignored.
 */
package com.gd.magic.groovy;

import com.gd.magic.MagicException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DependencyParser {
	
	/**
	 * Maps an inner class name to its outer class, so inner classes count as the script that
	 * contains them; for example, Foo$Bar$1 becomes Foo.
	 */
	private static String normalize(String name){
		int index = name.indexOf('$');
		if (index>=0) name = name.substring(0,index);
		return name;
	}

	private static void parseClass(byte[] bytes, Map<String, ScriptCacheEntry> entries) {
	    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
	    try {
			DataInputStream dataStream = new DataInputStream(bais);
	        Constant[] pool = Constant.extractConstantPool(dataStream);
	
	        // skip access flags, then read this class
	        dataStream.readUnsignedShort();
	        // After the pool come the access flags and then the pool index of this class's own
	        // class entry.
	        ClassConstant self = (ClassConstant) pool[dataStream.readUnsignedShort()];
			String name = normalize(self.getName());
	        ScriptCacheEntry entry = entries.get(name);
	        if (entry==null)
	        	return;
	
			for (int i = 0; i < pool.length; i++) {
	            Constant constant = pool[i];
	            if (constant instanceof ClassConstant) {
	                ClassConstant klas = (ClassConstant) constant;
	                String klasName = normalize(klas.getName());
					
					ScriptCacheEntry depend = entries.get(klasName);
		        	// Self-references are skipped, and because the affects map is keyed by entry
		        	// name, repeated references add nothing new.
		        	if (entry != depend && depend!=null) depend.affects.put(entry.name, entry);
	            } else if (constant instanceof UTF8Constant) {
	                UTF8Constant utf8const = (UTF8Constant) constant;
	                DependencyClassNameExtractor te = new DependencyClassNameExtractor(utf8const);
	                Set classNames = te.extract();
	                
	                for(Iterator iter = classNames.iterator();iter.hasNext();){
	                	String klasName = normalize((String)iter.next());
						ScriptCacheEntry depend = entries.get(klasName);
			        	if (entry != depend && depend!=null) depend.affects.put(entry.name, entry);
	                }
	            }
	        }
	    } catch (IOException ioe) {
	        throw new MagicException(ioe);
	    } finally {
	        try {
	            bais.close();
	        } catch (Exception e) {
	        	//do nothing
	        }
	    }
	}

	public static void parseDependency(Collection<ScriptCacheEntry> updated, Map<String, ScriptCacheEntry> entries) {
		for (ScriptCacheEntry updatedEntry : updated) {
			//main class
			if (updatedEntry.bytes!=null)
				parseClass(updatedEntry.bytes, entries);
			
			//inner classes
			for (byte[] b:updatedEntry.innerBytes.values())
				parseClass(b, entries);
		}		
	}

	static void parseUTF8Constant(UTF8Constant constant, List nodes, String className) {
		DependencyClassNameExtractor te = new DependencyClassNameExtractor(constant);
		Set classNames = te.extract();
		for (Iterator iter = classNames.iterator(); iter.hasNext();) {
			String element = (String) iter.next();
			if(className.equals(element))
				continue;
			nodes.add(element);
		}
	}
}
