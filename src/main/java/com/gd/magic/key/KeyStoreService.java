/*
 * Looks up key material by name, as hex text, bytes or a full KeyType, and names DbKeyStoreService
 * as the default implementation.
 */
package com.gd.magic.key;

import com.gd.magic.Service;

public interface KeyStoreService  extends Service {

    public String getKeyStr(String keyName);
    
    public KeyType getKeyType(String keyName) ;
    
    public String getAllKeyStr();

    public byte[] getKey(String keyName);
    public final static String defImpl=DbKeyStoreService.class.getName();
}
