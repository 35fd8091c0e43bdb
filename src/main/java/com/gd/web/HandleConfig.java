/*
 * Reads the deployed handle XML into two lookup structures: an ordered list of path/extension
 * rules that name a handler, and a map from a URL extension to its template settings. loadConf
 * must run before getHandles or getTemplateDef return anything but the empty defaults. The list
 * keeps the document order of the handle elements, which decides which rule a caller meets first.
 */
package com.gd.web;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.AbstractConfig;
import com.gd.web.template.TemplateDef;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class HandleConfig extends AbstractConfig{
    public static final String CONF_FILE = "/conf/handle.xml";
    static Logger logger = Logger.getLogger(HandleConfig.class);

    // empty until a config file is read, so a missing file leaves no handles rather than null
    List<HandleDef> handles = new ArrayList<HandleDef>();
    SAXReader saxReader = new SAXReader(); 
    Map<String,TemplateDef> templateMapping = new HashMap<String,TemplateDef>();
    
    public File getConfigFile(){
        return MagicFactory.getDeployFile(CONF_FILE);
    }
    public List<HandleDef> getHandles() {
        return handles;
    }
    
    @Override
    public void loadConf() {
        try {
            List handles = new ArrayList();
            
            File configFile = getConfigFile();
            // With no file the method returns quietly, so the fields keep whatever they held
            // before, which is initially empty.
            if(configFile == null || !configFile.exists()) return;
            Document configDoc = saxReader.read(configFile);
                
            logger.debug(CONF_FILE +" is loaded");
                
            Element root = configDoc.getRootElement();
            List itemNodes = root.selectNodes("handle");
            String path = null;
                
            for(Iterator it = itemNodes.iterator(); it.hasNext();){
                Element itemNode = (Element)it.next();
                HandleDef handle = new HandleDef();
                // The attribute defaults to "/", so an element without path matches every URI, and
                // "admin" is stored as "/admin".
                path = itemNode.attributeValue("path","/");
                if(!path.startsWith("/")) path="/"+path;
                handle.setPath(path);
                handle.setExt(itemNode.attributeValue("ext"));
                handle.setHandler(itemNode.attributeValue("handler"));
                // A handle without a handler is only logged and is still added, so a URI it
                // matches resolves to a null handler name.
                if(handle.getHandler() == null ){
                    logger.warn(CONF_FILE + " configuration error: no handler ");
                }
                handles.add(handle);
            }
            // Each structure is built in a local and then swapped in whole, but handles is already
            // replaced if a later template element fails.
            this.handles = handles;
            Map<String,TemplateDef> m = new HashMap<String,TemplateDef>();
            itemNodes = root.selectNodes("template");
            for(Iterator it = itemNodes.iterator(); it.hasNext();){
                Element itemNode = (Element)it.next();
                String urlExt = itemNode.attributeValue("urlext");
                String ext = itemNode.attributeValue("ext");
                if(urlExt == null) throw new MagicException("must provide urlext in template Node");
                TemplateDef def = new TemplateDef();
                def.setUrlext(urlExt);
                def.setExt(ext);
                // Only the exact lowercase text "true" enables caching; "TRUE" or a missing
                // attribute gives false.
                def.setBscache("true".equals(itemNode.attributeValue("bscache")));
                // A repeated urlext overwrites the earlier entry, so the last one in the file
                // wins.
                m.put(urlExt, def);
            }
            this.templateMapping = m;
        } catch (Exception e) {
            throw new RuntimeException("fail to to load " + CONF_FILE,e);
        }
    }
    public TemplateDef getTemplateDef(String urlExt){
        return templateMapping.get(urlExt);
    }
}
