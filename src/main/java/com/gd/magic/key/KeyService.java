/*
 * Declares key-based cryptographic operations, each addressed by key name rather than by raw key
 * bytes, and names a default implementation class.
 */
package com.gd.magic.key;

import com.gd.magic.Service;

public interface KeyService extends Service {
    public byte[] desDecrypt(String keyName, byte[] data);

    public byte[] desEncrypt(String keyName, byte[] clearText);

    public byte[] getCMAC(String keyName, byte[] divData, byte[] data, byte[] random);

    public byte[] getDMAC(String keyName, byte[] divData, byte[] data);

    public byte[] getSDEncryptedKey(String ctrlKeyName, String storeKeyName, byte[] divData,
            byte methodType, byte maxTry, byte[] random, byte keyLength);

    public byte[] getSMAC(String keyName, byte[] divData, byte[] data, byte[] sessionData);

    public byte[] getSMAC4EMV(String keyName, byte[] divData, byte[] data, byte[] sessionData);

    public byte[] getTriDES(String keyName, byte[] text);

    public byte[] getTriDESWithDiv(String keyName, byte[] divData, byte[] text);

    public byte[] getZTEncyrptedKey(String keyName, byte[] divData, byte level,
            byte cardType, String cryptKeyName, byte keyNumber, byte[] random, byte[] cardNo);

    /**
     * The class name of SoftKeyService as a string constant.
     */
    public final static String defImpl = SoftKeyService.class.getName();
}
