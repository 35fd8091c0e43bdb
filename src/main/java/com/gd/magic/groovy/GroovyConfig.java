package com.gd.magic.groovy;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.ReloadableConfig;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * the helper class to load/reload groovy services
 * the config will be load from /conf/groovy.xml
 *
 */
public class GroovyConfig extends ReloadableConfig {
  static Logger logger = Logger.getLogger(GroovyConfig.class);
  public static final String CONF_FILE = "/conf/groovy.xml";
  
  /**
   * One reader is reused for every reload; its features are set again before each read.
   */
  SAXReader saxReader = new SAXReader();
  protected Map<String,String> services = new HashMap<String, String>();
  protected Set<String> entities = new HashSet<String>();
  
  /**
   * Without a deployed file, the workspace path it would take, so the file may be added later.
   */
  public File getConfigFile() {
    File file = MagicFactory.getDeployFile(CONF_FILE);
    return file != null ? file : MagicFactory.getPreferenceFile(CONF_FILE);
  }

  /**
   * Loads or reloads first; the returned set is the live field, which a reload replaces rather
   * than changes.
   */
  public Set<String> getEntities() {
    loadIfNeeded();
    return entities;
  }

  /**
   * return service name - class map
   */
  public Map<String,String> getServices() {
    loadIfNeeded();    
    return services;
  }


  /**
   * load config
   * 
   * <pre>
   * &lt;groovy>
   *     &lt;entity class="xxx.User" />
   *     &lt;service class="service.UserService" />
   * &lt;/groovy>
   * 
   * the service will be userService
   * </pre>
   */
  public void loadConf() {
    try {
      File file = getConfigFile();      
      // A missing file keeps the previous mapping, which starts empty.
      if (file != null && file.exists()) {
        // do not resolve external entities
        saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document configDoc = saxReader.read(file);
        logger.debug(CONF_FILE + " is loaded");

        // Entries are collected into new collections and assigned only after the whole file is
        // read, so a parse failure leaves the previous mapping in place.
        Set<String> set = new HashSet<String>();
        Map<String, String> map = new HashMap<String, String>();
        Element root = configDoc.getRootElement();
        for (Element entityNode : (List<Element>) root.selectNodes("entity")) {
          String s = entityNode.attributeValue("class");
          // Elements without a class attribute, or with an empty one, are skipped.
          if (s != null && !s.equals("")) {
            set.add(s);
          }
        }
        for (Element serviceNode : (List<Element>) root.selectNodes("service")) {
          String s = serviceNode.attributeValue("class");
          if (s != null && !s.equals("")) {
            // service name is the simple class name with a lower case first letter
            String serviceName = s;
            int i = serviceName.lastIndexOf(".");
            if(i>=0) serviceName = serviceName.substring(i+1);
            serviceName = serviceName.substring(0,1).toLowerCase()+serviceName.substring(1);
            map.put(serviceName, s);
          }
        }
        // replace class mapping
        this.entities = set;
        this.services = map;
      }
    } catch (MagicException me) {
      // MagicException passes through unchanged; any other failure is wrapped with the file name.
      throw me;
    } catch (Exception e) {
      throw new MagicException("fail to to load " + CONF_FILE, e);
    }
  }
}
