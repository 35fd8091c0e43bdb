/*
 * Persistent record of one key: its metadata plus the key material in encrypted text form.
 * DbKeyStoreService loads these through EjbFactory and decrypts encryptKey with EncryptText into a
 * KeyType, where keyId becomes id and keyIndex becomes index. preUpdate refuses to save a record
 * without encryptKey.
 */
package com.gd.magic.key;

import com.gd.magic.MagicException;
import com.gd.magic.RootEntity;

/**
 * 
 * 存储在数据库中
 *
 */
public class PersistKey extends RootEntity {

    /**
     *key的名称
     */
    protected String name;

    /**
     * key的类型
     */
    protected byte  keyType;

    /**
     * 邮件序列中的版本
     */
    protected byte  keyVersion;

    /**
     * key的邮件索引
     */
    protected byte  keyIndex;

    /**
     * key的Id
     */
    protected byte  keyId;

    /**
     * 加密后的索引
     */
    protected int   jmjIndex;

    /**
     * 加密后的key
     */
    protected String encryptKey;

    public String getEncryptKey() {
        return encryptKey;
    }

    public int getJmjIndex() {
        return jmjIndex;
    }

    public byte getKeyId() {
        return keyId;
    }

    public byte getKeyIndex() {
        return keyIndex;
    }

    public byte getKeyType() {
        return keyType;
    }

    public byte getKeyVersion() {
        return keyVersion;
    }

    public String getName() {
        return name;
    }

    @Override
    public void preUpdate(boolean isNewRecord) {
        // Checked before the base preUpdate, so none of that runs for a record with no key.
        if (encryptKey == null)
            throw new MagicException("key not specified");

        super.preUpdate(isNewRecord);
    }

    public void setEncryptKey(String cyptedKey) {
        this.encryptKey = cyptedKey;
    }

    public void setJmjIndex(int jmjIndex) {
        this.jmjIndex = jmjIndex;
    }

    public void setKeyId(byte keyId) {
        this.keyId = keyId;
    }

    public void setKeyIndex(byte index) {
        this.keyIndex = index;
    }

    public void setKeyType(byte type) {
        this.keyType = type;
    }

    public void setKeyVersion(byte version) {
        this.keyVersion = version;
    }

    public void setName(String name) {
        this.name = name;
    }
}
