/*
 * Reads key records through EjbFactory, decrypts each stored key with EncryptText and returns it
 * as hex text or bytes. getKey and getKeyStr both go through getKeyType, which builds a KeyType
 * per name from the database row and caches it in keyMap for later calls. getAllKeyStr builds one
 * name/value text of every key and caches it in a static field.
 */
package com.gd.magic.key;

import com.gd.magic.MagicException;
import com.gd.magic.ejb3.EjbFactory;
import com.gd.magic.encrypt.EncryptText;
import com.gd.magic.util.NameValues;
import com.gd.magic.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DbKeyStoreService implements KeyStoreService {
    /**
     * Static, so it is built once for the class and shared by all instances; later database
     * changes do not show up in it.
     */
    private static String allKeyStr;

    /**
     * Per-instance cache by key name; entries are never removed.
     */
    HashMap               keyMap = new HashMap();

    public String getAllKeyStr() {
        if (allKeyStr==null){
            NameValues output=new NameValues();
            List keys = EjbFactory.findAll(PersistKey.class);
            for (Iterator iter = keys.iterator(); iter.hasNext();) {
                PersistKey key = (PersistKey) iter.next();
                String keyName=key.getName();
//密钥中心内部加解密使用一个密钥               
                String keyStr=EncryptText.decrypt(key.getEncryptKey());
                // Each key name maps to its decrypted hex text.
                output.addProperty(keyName,keyStr);
            }
            allKeyStr=output.getContent();
        }
        return allKeyStr;
    }

    public byte[] getKey(String keyName) {
        // Returns the array stored in the cached KeyType itself.
        return getKeyType(keyName).getBinary();
    }

    public String getKeyStr(String keyName) {
        return getKeyType(keyName).getHexStr();
    }

    public KeyType getKeyType(String keyName) {
        KeyType kt=(KeyType) keyMap.get(keyName);
        if (kt==null){
            PersistKey ki = EjbFactory.loadByField(PersistKey.class,"name",keyName);
            // A missing name is not cached, so the database is queried again on the next call.
            if (ki == null) {
                throw new MagicException("key " + keyName + " not found");
            }
            kt=new KeyType();
            kt.setId(ki.getKeyId());
            kt.setIndex(ki.getKeyIndex());
            kt.setJmjIndex(ki.getJmjIndex());
            kt.setName(ki.getName());
            //密钥中心内部加解密使用一个密钥
            kt.setHexStr(EncryptText.decrypt(ki.getEncryptKey()));
            // Bytes are derived once from the decrypted hex so both forms agree.
            kt.setBinary(StringUtil.hexStrToBytes( kt.getHexStr()));
            kt.setType(ki.getKeyType());
            kt.setKeyVersion(ki.getKeyVersion());
            keyMap.put(keyName,kt);
        }
        return kt;
    }
}
