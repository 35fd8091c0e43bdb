/*
 * Holds one key's metadata and its material in two forms, hex text and bytes. KeyConfig fills it
 * from XML attributes and DbKeyStoreService from a decrypted PersistKey. The setters do not keep
 * hexStr and binary in step, so each loader sets both from the same hex text.
 */
package com.gd.magic.key;

import java.io.Serializable;

/**
 * 加载magicKey.xml的key，为了安全key，这不是PO对象
 * 
 */
public class KeyType implements Serializable {
    // key的名称，被分配的名称，是被程序访问的根本
    private String name;

    // key的类型
    private byte   type;

    // 邮件序列中的版本
    private byte   keyVersion;

    // 邮件序列中的索引
    private byte   index;

    // 邮件序列中的INFOID
    private byte   id;

    // 加密在磁卡或表中jmjIndex
    private int    jmjIndex;

    /**
     * Bytes decoded from hexStr by StringUtil.hexStrToBytes.
     */
    private byte[] binary;

    /**
     * Key material as hex text.
     */
    private String hexStr;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public byte getKeyVersion() {
        return keyVersion;
    }

    public void setKeyVersion(byte version) {
        this.keyVersion = version;
    }

    public byte getIndex() {
        return index;
    }

    public void setIndex(byte index) {
        this.index = index;
    }

    public byte getId() {
        return id;
    }

    public void setId(byte infoId) {
        this.id = infoId;
    }

    public int getJmjIndex() {
        return jmjIndex;
    }

    public void setJmjIndex(int jmjIndex) {
        this.jmjIndex = jmjIndex;
    }

    public String getHexStr() {
        return hexStr;
    }

    public void setHexStr(String hexStr) {
        this.hexStr = hexStr;
    }

    public byte[] getBinary() {
        // Returns the stored array itself, so a caller that changes it changes the cached key.
        return binary;
    }

    public void setBinary(byte[] binary) {
        this.binary = binary;
    }

}
