/*
 * Builds a JUnit suite from Groovy files under a directory tree. suite() takes the directory from
 * a system property or a default path, and searchDir walks it recursively, collecting every file
 * whose name ends in Test.groovy. Each file is compiled through the shared Groovy loader and added
 * either as a wrapped script or as a test class. A compilation or I/O failure aborts the whole
 * suite, and the error names the file that was being loaded.
 */
package com.gd.magic.groovy;

import com.gd.magic.MagicFactory;

import groovy.lang.Script;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.apache.log4j.Logger;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.runtime.ScriptTestAdapter;

public class AllTestSuite extends TestSuite {
    static Logger logger = Logger.getLogger(AllTestSuite.class);

    public static final String SYSPROP_TEST_DIR="groovy.test.dir";
    private static final String[] EMPTY_ARGS = {};

    /**
     * Depth-first: the contents of a subdirectory are added before the siblings that follow it in
     * the listing.
     */
    private static void searchDir(File dir,List filenames){
		for(File f:dir.listFiles()){
			if(f.isDirectory())
				searchDir(f,filenames);
			if(f.getName().endsWith("Test.groovy"))
				filenames.add(f);
		}
	}
    
    public static Test suite() {
    	String basedir = System.getProperty(SYSPROP_TEST_DIR,"./src/test/groovy/");
    	return AllTestSuite.suite(basedir);
    }
    
    public static Test suite(String basedir) {
    	AllTestSuite suite = new AllTestSuite();
        File file  = null;
        // Declared outside the loop so the catch blocks can name the file that failed; it stays
        // empty if the failure happens before the first file.
        String fileName = "";
        try {
			List filenames = new ArrayList();
			File root = new File(basedir);
			searchDir(root,filenames);
			Iterator iter = filenames.iterator();
			while (iter.hasNext()) {
				file = (File) iter.next();
				fileName = file.getName();
			    logger.debug("trying to load " + file.getName());
				suite.loadTest(file);
			}
			return suite;
        } catch (CompilationFailedException e) {
			e.printStackTrace();
			throw new RuntimeException("CompilationFailedException when loading " + fileName, e);
        } catch (IOException e) {
            throw new RuntimeException("IOException when loading " + fileName, e);
        }
    }

    protected GroovyLoader loader = MagicFactory.getService(GroovyService.class).getGroovyLoader();

    /**
    * Compiles the given file
    */
    protected Class compile(File file) throws CompilationFailedException, IOException {
		return this.loader.parseClass(file);
    }

    protected void loadTest(File file) throws CompilationFailedException, IOException {
        Class type = compile(file);
        // A plain script has no test methods, so it runs as one test through ScriptTestAdapter
        // with no arguments; any other class goes to addTestSuite as a test class.
        if (! Test.class.isAssignableFrom(type) && Script.class.isAssignableFrom(type)) {
            addTest(new ScriptTestAdapter(type, EMPTY_ARGS));
        } else {
            addTestSuite(type);
        }
    }
}
