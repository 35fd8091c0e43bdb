/*
 * Loads key definitions from /conf/magicKey.xml in the deploy directory with dom4j and keeps one
 * KeyType per key name in keyMap. loadConf must run before getKeyType, which throws for any name
 * not loaded. A missing file loads nothing, so every lookup then fails. Each key element is parsed
 * on its own: an error in one is logged and that key skipped, while a read or parse error of the
 * whole file is wrapped in a MagicException. keyMap is never cleared, so a second loadConf rejects
 * every name already present.
 */
package com.gd.magic.key;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.AbstractConfig;
import com.gd.magic.util.StringUtil;

import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * 从/conf/magicKey.xml加载key定义
 * 
 */
public class KeyConfig extends AbstractConfig {
    static Logger               logger      = Logger.getLogger(KeyConfig.class);

    public static final String  CONF_FILE   = "/conf/magicKey.xml";

    /**
     * Key name to KeyType; filled only by loadConf.
     */
    HashMap                     keyMap      = new HashMap();

    SAXReader                   saxReader   = new SAXReader();

    public File getConfigFile(){
        return MagicFactory.getDeployFile(CONF_FILE);
    }

    public KeyType getKeyType(String name) {
        KeyType k = (KeyType) keyMap.get(name);
        if (k == null)
            throw new MagicException("unknown key name " + name);

        return k;
    }

    /**
     * load all keys from conf file
     * 
     */
    @Override
    public void loadConf() {
        try {
            File file = this.getConfigFile();
            // A missing file is not an error here; it only leaves keyMap empty.
            if (file == null || !file.exists()) {
                return;
            }

            // 不解析外部实体
            saxReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document configDoc = saxReader.read(file);
            logger.debug(CONF_FILE + " is loaded");
            Element root = configDoc.getRootElement();
            // Only direct children of the root named key are read.
            List keyList = root.selectNodes("key");
            for (Iterator iter = keyList.iterator(); iter.hasNext();) {
                Element key = (Element) iter.next();
                try {
                    KeyType keyType = new KeyType();
                    String s = key.attributeValue("name");

                    // These SecurityExceptions are caught just below, so the key is logged and
                    // skipped instead of stopping the load.
                    if (s == null)
                        throw new SecurityException("没有定义key的名称");
                    // The first definition of a name wins; later ones are skipped.
                    if (keyMap.containsKey(s))
                        throw new SecurityException("key " + s + "已经存在");

                    keyType.setName(s);

                    s = key.attributeValue("type");
                    // Byte.parseByte accepts -128 to 127 only; type="200" throws
                    // NumberFormatException and the whole key is skipped.
                    if (s != null)
                        keyType.setType(Byte.parseByte(s));

                    s = key.attributeValue("version");
                    if (s != null)
                        keyType.setKeyVersion(Byte.parseByte(s));

                    s = key.attributeValue("index");
                    if (s != null)
                        keyType.setIndex(Byte.parseByte(s));

                    s = key.attributeValue("id");
                    if (s != null)
                        keyType.setId(Byte.parseByte(s));

                    s = key.attributeValue("jmjIndex");
                    if (s != null)
                        keyType.setJmjIndex(Integer.parseInt(s));

                    // Key material is taken only from this attribute; without it hexStr and binary
                    // stay null.
                    s = key.attributeValue("test");
                    if (s != null) {
                        keyType.setHexStr(s);

                        keyType.setBinary(StringUtil.hexStrToBytes(s));
                    }
                    // Stored only after every attribute parsed, so a half-built key never enters
                    // the map.
                    keyMap.put(keyType.getName(), keyType);
                } catch (Exception e) {
                    logger.error("\ufffd\ufffd\ufffd\ufffd" + CONF_FILE + "\ufffd\ufffd\ufffd\ufffd", e);
                }
            }
        } catch (Exception e) {
            // Covers reading and parsing the file.
            throw new MagicException("fail to to load " + CONF_FILE, e);
        }

    }
}
