package com.gd.magic.key;

import com.gd.magic.Service;

/**
 * Every operation selects its key by name; the byte arrays carry the data and the other inputs.
 */
public interface KeyService extends Service {
    public byte[] desDecrypt(String keyName, byte[] decryptedText);

    public byte[] desEncrypt(String keyName, byte[] clearText);

    public byte[] getCMAC(String keyName, byte[] iv, byte[] data, byte[] divData);

    public byte[] getDMAC(String keyName, byte[] iv, byte[] data);

    public byte[] getSDEncryptedKey(String zoneKeyName, String serviceProviderId, byte[] appId,
            byte zoneKeyId, byte zoneKeyIndex, byte[] deciveId, byte purpose);

    public byte[] getSMAC(String keyName, byte[] iv, byte[] data, byte[] divData);

    public byte[] getSMAC4EMV(String keyName, byte[] iv, byte[] data, byte[] divData);

    public byte[] getTriDES(String keyName, byte[] text);

    public byte[] getTriDESWithDiv(String keyName, byte[] text, byte[] devData);

    public byte[] getZTEncyrptedKey(String terminalGroupKeyName, byte[] terminalId, byte zoneKeyId,
            byte zoneKeyIndex, String orgCode, byte keyIndex, byte[] jmjIndex, byte[] previousKey);

    /**
     * This is the class name of SoftKeyService, offered as the default implementation.
     */
    public final static String defImpl = SoftKeyService.class.getName();
}
