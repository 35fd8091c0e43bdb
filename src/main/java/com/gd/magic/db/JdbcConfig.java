/*
 * Loads database definitions from /conf/magicDb.xml into DbDef objects keyed by name, picks the
 * current one, and can write one definition back. loadConf parses the file and keeps the dom4j
 * Document. persistDbDef edits that same Document and saveToXml overwrites the file, so loadConf
 * must have read the file first.
 */
package com.gd.magic.db;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.encrypt.EncryptText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class JdbcConfig {
	static Logger logger = Logger.getLogger(JdbcConfig.class);
	public static final String CONF_FILE = "/conf/magicDb.xml";
	private Map<String, DbDef> dsDefs = new HashMap<String, DbDef>();
	private DbDef currentDb;
	private SAXReader saxReader = new SAXReader();
	private String poolProvider = null;

	private Document configDoc = null;

	public File getConfigFile(){
		return MagicFactory.getDeployFile(CONF_FILE);
	}


	public DbDef getCurrentDb() {
		return currentDb;
	}

	public Map<String, DbDef> getDsDefs() {
		return dsDefs;
	}

	public void loadConf() {
		// The magicDb system property names the database to use when several are defined.
		String defaultName = System.getProperty("magicDb");
		try {
			File file = getConfigFile();
			if (file != null && file.exists()) {
				logger.debug(CONF_FILE+" is loaded");
				configDoc = saxReader.read(file);
				// 读取magicDb
				Element root = configDoc.getRootElement();
				// 读取配置
				Element poolNode = (Element) root.selectSingleNode("pool");
				if (poolNode != null) {
					poolProvider = poolNode.attributeValue("provider");
				}
				// Without a pool element or provider attribute, C3P0ConnectionProvider is used.
				if(poolProvider==null){
					poolProvider =C3P0ConnectionProvider.class.getName();
				}
				// 读取数据源定义
				List<Element> dbNodes = root.selectNodes("database");
				// An existing file with no database element is an error, while a missing file only
				// leaves everything empty.
				if (dbNodes.size() == 0) {
					throw new MagicException("没有在magicDb中定义数据库");
				}
				for (Element dbNode : dbNodes) {
					DbDef dbDef = new DbDef();
					dbDef.setName(dbNode.attributeValue("name"));
					dbDef.setDialect(dbNode.attributeValue("dialect"));
					dbDef.setDriver(dbNode.attributeValue("driver"));
					dbDef.setEncryptPwd("true".equals(dbNode.attributeValue("encryptPwd")));
					dbDef.setPassword(dbNode.attributeValue("password"));
					// Decryption happens only when encryptPwd is "true", and the decrypted value
					// is what stays in memory.
					if(dbDef.isEncryptPwd()){
						dbDef.setPassword(EncryptText.decrypt(dbDef.getPassword()));
					}
					dbDef.setUrl(dbNode.attributeValue("url"));
					dbDef.setUsername(dbNode.attributeValue("username"));
					dbDef.setBackupDir(dbNode.attributeValue("backupDir"));
					//检查dbDef是否配置完整
					dbDef.doValidate();
					// 读取属性
					List<Element> propNodes = dbNode.selectNodes("property");
					for (Element propNode : propNodes) {
						dbDef.getProperties().put(propNode.attributeValue("name"), propNode.attributeValue("value"));
					}
					// The first database is current unless a later one's name equals the property:
					// with a, b, c and magicDb=c, c is chosen; with no property, a is chosen.
					if (currentDb == null) {
						currentDb = dbDef;
					} else if (dbDef.getName().equals(defaultName)) {
						currentDb = dbDef;
					}
					// A repeated name replaces the earlier definition in the map.
					dsDefs.put(dbDef.getName(), dbDef);
				}
				logger.debug("use database " + currentDb.getName());
			} else {
				logger.debug("没有magicDb.xml");
			}
		}catch(MagicException me){
			// Rethrown unwrapped so the specific messages keep their text; other failures are
			// wrapped below.
			throw me;
		} catch (Exception e) {
			throw new MagicException("fail to to load " + CONF_FILE, e);
		}

	}
	public void persistDbDef(DbDef dbDef){
		if(dbDef==null){
			throw new MagicException("数据库配置不能为空");
		}
		dbDef.doValidate();
		// Looks up the existing database node by name, and its attributes are overwritten in
		// place.
		Element dbNode = (Element)configDoc.getRootElement().selectSingleNode("database[@name='"+dbDef.getName()+"']");
		dbNode.addAttribute("name", dbDef.getName());
		dbNode.addAttribute("dialect", dbDef.getDialect());
		dbNode.addAttribute("driver", dbDef.getDriver());
		dbNode.addAttribute("url", dbDef.getUrl());
		dbNode.addAttribute("username", dbDef.getUsername());
		dbNode.addAttribute("password", dbDef.getPassword());
		// The password is written as held, in plain text, so the node no longer marks it encrypted.
		dbNode.addAttribute("encryptPwd", null);
		saveToXml();
	}
	private void saveToXml() {
		try{
			XMLWriter writer = null;
			OutputFormat format = OutputFormat.createPrettyPrint();
			// Written as GBK and pretty-printed with a four-space indent, replacing the whole
			// file.
			format.setEncoding("GBK");
			format.setIndent("    ");
			
			writer = new XMLWriter(new FileOutputStream(getConfigFile()),format);
			writer.write(configDoc);
			writer.close();
		}catch(Exception ex){
			throw new MagicException("写数据库配置文件失败",ex);
		}
	}
	public String getPoolProvider() {
		return poolProvider;
	}


}
