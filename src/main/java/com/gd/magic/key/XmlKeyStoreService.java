/*
 * Serves keys by name from a KeyConfig loaded at construction; getKey, getKeyStr and getKeyType
 * all read the same KeyType record, returning its binary form, its hex form or the record itself.
 */
package com.gd.magic.key;

import com.gd.magic.util.NameValues;
import com.gd.magic.util.StringUtil;

import java.util.Iterator;
import java.util.Map;

public class XmlKeyStoreService implements KeyStoreService {
	
	private String allKeyStr;
	
	public XmlKeyStoreService(){
		config.loadConf();
	}
	
	KeyConfig config = new KeyConfig();
	
	
	public String getAllKeyStr() {
		// Built once from config.keyMap as name and hex-key pairs and then cached, so later
		// changes to the map are not reflected.
		if (allKeyStr == null) {
			NameValues output = new NameValues();
			Iterator iter = config.keyMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry element = (Map.Entry) iter.next();
				String keyName = (String)element.getKey();
				String keyStr = StringUtil.bytesToHexStr(((KeyType)element.getValue()).getBinary());
				output.addProperty(keyName, keyStr);
			}
			allKeyStr = output.getContent();
		}
		return allKeyStr;
	}

	public byte[] getKey(String keyName) {
		return getKeyType(keyName).getBinary();
	}

	public String getKeyStr(String keyName) {
		return getKeyType(keyName).getHexStr();
	}

	
	public KeyType getKeyType(String keyName) {
		return config.getKeyType(keyName) ;
	}

}
