/*
 * Performs DES and triple-DES operations with keys fetched by name from a KeyStoreService,
 * optionally after diversifying a key with caller-supplied data. distributeKey derives a 16-byte
 * child key from one 8-byte diversification block. mulDistributeKey chains that over longer data,
 * so each round's child key becomes the next round's mother key. The MAC methods feed the mother
 * key, a child key or a derived session key into Mac. getSDEncryptedKey and getZTEncyrptedKey wrap
 * a stored key in a 24-byte record, encrypt it block by block under a second key and append four
 * MAC bytes.
 */
package com.gd.magic.key;

import com.gd.magic.MagicFactory;
import com.gd.magic.encrypt.Des;
import com.gd.magic.encrypt.Mac;
import com.gd.magic.encrypt.TriDes;
import com.gd.magic.util.ByteArrayUtil;
import com.gd.magic.util.StringUtil;

import org.apache.log4j.Logger;

public class SoftKeyService implements KeyService {

	static Logger logger = Logger.getLogger(SoftKeyService.class);
	
	private KeyStoreService keyStoreService = MagicFactory.getService(KeyStoreService.class);

	KeyConfig config = new KeyConfig();
	
	public SoftKeyService(){
		// The config field initializer has already run when this body executes; getSDEncryptedKey
		// and getZTEncyrptedKey read key type, version, id and index from it.
		config.loadConf();
	}
	public byte[] desDecrypt(String keyName, byte[] data) {
		return Des.decrypt(keyStoreService.getKey(keyName), data);
	}
	
	public byte[] desEncrypt(String keyName, byte[] data) {
		return Des.encrypt(keyStoreService.getKey(keyName), data);
	}

	private byte[] distributeKey(byte[] motherKey, byte[] divData) {

		// Passed through forceLength with length 8 because the loop and TriDes calls below use
		// exactly one 8-byte block.
		divData = ByteArrayUtil.forceLength(divData, 8, true);

		byte[] childKey = new byte[16];

		byte[] reverse = new byte[8];

		for (int i = 0; i < 8; i++) {
			// XOR with all ones flips every bit, so 0x0F becomes 0xF0; the right half of the child
			// key comes from this complement.
			reverse[i] = (byte) (0xffffffff ^ divData[i]);
		}
		// The left 8 child-key bytes come from encrypting the block, and the right 8 from
		// encrypting its complement; only the first 8 bytes of each result are kept.
		System.arraycopy(TriDes.encrypt(motherKey, divData), 0, childKey, 0, 8);
		System.arraycopy(TriDes.encrypt(motherKey, reverse), 0, childKey, 8, 8);

		return childKey;
	}

	private byte[] mulDistributeKey(byte[] motherKey, byte[] divData) {

		int len = divData.length % 8;
		// Rounds the length up to a multiple of 8: 10 bytes gives len 2 and mustLen 16, so two
		// rounds run; empty data runs no round and returns the mother key unchanged.
		int mustLen = (len == 0) ? divData.length : divData.length+(8 - len);

		if (len != 0) {
			divData = ByteArrayUtil.forceLength(divData, mustLen, true);
		}

		byte[] temDivData = new byte[8];

		for (int i = 0; i < mustLen / 8; i++) {

			System.arraycopy(divData, i * 8, temDivData, 0, 8);

			// Each round's 16-byte child key becomes the mother key of the next round.
			motherKey = distributeKey(motherKey, temDivData);

		}

		return motherKey;
	}


	public byte[] getCMAC(String keyName, byte[] divData, byte[] data, byte[] random) {
		byte[] motherKey = keyStoreService.getKey(keyName);
		// Null divData uses the stored key as is; an empty array goes through mulDistributeKey,
		// which also returns it unchanged.
		byte[] childKey = (divData==null)?motherKey:mulDistributeKey(motherKey, divData);

		return Mac.cMac(childKey, data, random);
	}
	
	public byte[] getDMAC(final String keyName, final byte[] divData, final byte[] data) {
		byte[] motherKey = keyStoreService.getKey(keyName);
		// Both null and empty diversification data skip derivation and MAC with the stored key.
		if((divData==null)||(divData.length==0)){
			return Mac.dMac(motherKey, data);
		}
		byte[] childKey =mulDistributeKey(motherKey, divData) ;
		return Mac.dMac(childKey, data);
	}

	public byte[] getSDEncryptedKey(String ctrlKeyName, String storeKeyName, byte[] divData,byte methodType, byte maxTry,byte[] random,byte keyLength) {
		logger.debug("\ufffd\ufffd\u02bc\ufffd\ufffd"+storeKeyName);
		byte[] storeKey = keyStoreService.getKey(storeKeyName);
		KeyType storeKeyType = config.getKeyType(storeKeyName);
		
		// 密钥分散
		storeKey = (divData==null)?storeKey:distributeKey(storeKey, divData);

		// 密钥密文
		byte[] sourceKeyText = new byte[24];
		sourceKeyText[0] = keyLength;// 标识密钥的长度 0-24个字节,16-16个字节 8-8个字节
		sourceKeyText[1] = storeKeyType.getType(); //类型
		sourceKeyText[2] = storeKeyType.getKeyVersion();// 版本
		sourceKeyText[3] = methodType;
		sourceKeyText[4] = 0; 
		// Sixteen key bytes fill offsets 4 to 19, so the store key must hold at least 16 bytes or
		// arraycopy throws; at 24 bytes the record splits into three whole 8-byte blocks.
		System.arraycopy(storeKey, 0, sourceKeyText, 4, 16);
		sourceKeyText[20] = storeKeyType.getId();
		sourceKeyText[21] = storeKeyType.getIndex();
		sourceKeyText[22] = maxTry;
		sourceKeyText[23] = 0;

		logger.debug("jdoe: key text of " + sourceKeyText.length + " bytes");
		// 分别加密密钥
		// 将24个字节分成3份分别加密
		byte[] block1 = new byte[8];
		byte[] block2 = new byte[8];
		byte[] block3 = new byte[8];

		System.arraycopy(sourceKeyText, 0, block1, 0, 8);
		System.arraycopy(sourceKeyText, 8, block2, 0, 8);
		System.arraycopy(sourceKeyText, 16, block3, 0, 8);

		byte[] ctrlKey = keyStoreService.getKey(ctrlKeyName);

		// Each 8-byte block is encrypted on its own under the control key, so block order is kept
		// and equal blocks give equal ciphertext.
		block1 = TriDes.encrypt(ctrlKey, block1);
		block2 = TriDes.encrypt(ctrlKey, block2);
		block3 = TriDes.encrypt(ctrlKey, block3);
		
/**************
 *  根据ZT定义计算 MAC
 *  
 */		
		//取TAG 444到结尾(MAC)之间数据作为MAC计算源
		sourceKeyText = new byte[29];
		// The MAC input is five fixed header bytes followed by the 24 ciphertext bytes, 29 bytes
		// in all.
		sourceKeyText[0] = (byte) 0x84;
		sourceKeyText[1] = (byte) 0xd4;
		sourceKeyText[2] = (byte) 0x00;
		sourceKeyText[3] = (byte) 0x00;
		sourceKeyText[4] = (byte) 0x1c;
		
		System.arraycopy(block1, 0, sourceKeyText, 5, 8);
		System.arraycopy(block2,0,sourceKeyText,13,8);
		System.arraycopy(block3,0,sourceKeyText,21,8);
		

		byte[] result = new byte[28];
		System.arraycopy(block1, 0, result, 0, 8);
		System.arraycopy(block2,0,result,8,8);
		System.arraycopy(block3,0,result,16,8);
		
		// Only the first four MAC bytes are kept, filling result offsets 24 to 27 after the
		// ciphertext.
		System.arraycopy(Mac.cMac(ctrlKey, sourceKeyText, random),0, result,24,4);
		
		logger.debug("\ufffd\ufffd\ufffd\ufffd");
		return result;
	}
	
	/**
	 * emv 会话密钥专用mac
	 */
	public byte[] getSMAC(String keyName, byte[] divData, byte[] data, byte[] sessionData) {
		byte[] motherKey = keyStoreService.getKey(keyName);
		byte[] childKey = mulDistributeKey(motherKey, divData);
		// The session key is the triple-DES encryption of sessionData under the diversified key;
		// divData must not be null here because mulDistributeKey reads its length.
		byte[] sessionKey = TriDes.encrypt(childKey, sessionData);
		return Mac.sMac(sessionKey, data);
	}

	public byte[] getSMAC4EMV(String keyName, byte[] divData, byte[] data, byte[] sessionData) {
		byte[] motherKey = keyStoreService.getKey(keyName);
		byte[] childKey = mulDistributeKey(motherKey, divData);
		byte[] sessionKey = new byte[16];
		byte[] keyA = new byte[8], keyB = new byte[8];
		keyA = TriDes.encrypt(childKey, sessionData);
		// Cloned so that inverting bytes 6 and 7 leaves the caller's array intact; sessionData
		// needs at least 8 bytes.
		sessionData = sessionData.clone();
		sessionData[6] ^= 0xff;
		sessionData[7] ^= 0xff;
		// The second session-key half comes from the same data with those two bytes complemented,
		// giving a 16-byte key from keyA and keyB.
		keyB = TriDes.encrypt(childKey, sessionData);
		System.arraycopy(keyA, 0, sessionKey, 0, 8);
		System.arraycopy(keyB, 0, sessionKey, 8, 8);
		return Mac.cMac(sessionKey, data, null);
	}

	public byte[] getTriDES(String keyName, byte[] data) {
		logger.debug("receive : " + StringUtil.bytesToHexStr(data));
		byte[] x = TriDes.encrypt(keyStoreService.getKey(keyName), data);
		logger.debug("return : " + StringUtil.bytesToHexStr(x));
		return x;
	}
	
	public byte[] getTriDESWithDiv(String keyName, byte[] divData, byte[] data) {
		byte[] key = keyStoreService.getKey(keyName);

		// Unlike the MAC methods, only one diversification round runs here, whatever the length of
		// divData.
		key = (divData==null)?key:distributeKey(key, divData);
		
		return TriDes.encrypt(key, data);
	}
	
	public byte[] getZTEncyrptedKey(String keyName,byte[] divData,
			byte level, byte cardType, String cryptKeyName, byte keyNumber,
			byte[] random, byte[] cardNo) {
		 byte[] sourceKey = null;//加密工作密钥
		 if(divData!=null){//分散
			 sourceKey = distributeKey(keyStoreService.getKey(keyName), divData);
		 }else{
			 sourceKey=keyStoreService.getKey(keyName);
		 }
		 
		 KeyType keyType = config.getKeyType(keyName);
		 // Same 24-byte record shape as getSDEncryptedKey, but with a fixed length byte, the index
		 // at offset 20 and a trailing 0x80 in place of id and retry count.
		 byte[]sourceKeyText = new byte[24];
		 sourceKeyText[0] = 0x16;//标识密钥的长度 0-24个字节,16-16个字节 8-8个字节
		 sourceKeyText[1] = keyType.getType();//类型
		 sourceKeyText[2] = keyType.getKeyVersion();//版本
		 sourceKeyText[3] = 0x00;//卡号　0-6个字节,0-16个字节
		 System.arraycopy(sourceKey, 0, sourceKeyText, 4, 16);
		 sourceKeyText[20] = keyType.getIndex();
		 sourceKeyText[21] = 0x00;
		 sourceKeyText[22] = 0x00;
		 sourceKeyText[23] = (byte) 0x80;
		// 密钥密文
		
		 // 分别加密密钥
		 // 将24个字节分成3份分别加密
		 byte[] block1 = new byte[8];
		 byte[] block2 = new byte[8];
		 byte[] block3 = new byte[8];
		 System.arraycopy(sourceKeyText, 0, block1, 0, 8);
		 System.arraycopy(sourceKeyText, 8, block2, 0, 8);
		 System.arraycopy(sourceKeyText, 16, block3, 0, 8);
		 
		 byte[] cryptKey = keyStoreService.getKey(cryptKeyName);
		 
		 block1 = TriDes.encrypt(cryptKey, block1);
		 block2 = TriDes.encrypt(cryptKey, block2);
		 block3 = TriDes.encrypt(cryptKey, block3);
		 
		 // 根据ZT定义计算 MAC
		 // 取TAG 444到结尾(MAC)之间数据作为MAC计算源
		 sourceKeyText = new byte[29];
		 sourceKeyText[0] = (byte) 0x84;
		 sourceKeyText[1] = (byte) 0xd4;
		 sourceKeyText[2] = (byte) 0x00;
		 sourceKeyText[3] = (byte) 0x00;
		 sourceKeyText[4] = (byte) 0x1c;
		 System.arraycopy(block1, 0, sourceKeyText, 5, 8);
		 System.arraycopy(block2, 0, sourceKeyText, 13, 8);
		 System.arraycopy(block3, 0, sourceKeyText, 21, 8);
		 
		//获取最终结果
		 byte[] result = new byte[28];
		 System.arraycopy(block1, 0, result, 0, 8);
		 System.arraycopy(block2, 0, result, 8, 8);
		 System.arraycopy(block3, 0, result, 16, 8);
		 // The MAC uses the same five-byte header plus ciphertext as getSDEncryptedKey, with the
		 // caller's random passed through.
		 byte[] cMac = Mac.cMac(cryptKey, sourceKeyText, random);
		 System.arraycopy(cMac, 0, result, 24, 4);
		
		 return result;
	}
}
