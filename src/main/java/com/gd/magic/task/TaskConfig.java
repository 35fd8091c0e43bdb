/*
 * Loads task definitions from the deployed XML file into a map keyed by task code. Each task
 * element is turned into a TaskDef, checked for required attributes and duplicate codes, and then
 * validated. If loading fails, the previously loaded map stays in place.
 */
package com.gd.magic.task;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.ReloadableConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class TaskConfig extends ReloadableConfig {

	static Logger logger = Logger.getLogger(TaskConfig.class);

	public static final String CONF_FILE = "/conf/magicTask.xml";

	SAXReader saxReader = new SAXReader();

	/**
	 * Replaced as a whole on each successful load, never edited in place.
	 */
	protected Map<String, TaskDef> taskDefs = new HashMap<String, TaskDef>();

	@Override
	public File getConfigFile() {
		return MagicFactory.getDeployFile(CONF_FILE);
	}

	public TaskDef getTaskDef(String code) {
		// Calls the ReloadableConfig parent's loadIfNeeded before reading the map.
		loadIfNeeded();
		return taskDefs.get(code);
	}

	public Map getTaskDefs() {
		loadIfNeeded();
		return taskDefs;
	}

	@Override
	public void loadConf() {
		try {
			// Entries are collected into a fresh map so a load that throws partway does not leave
			// taskDefs half filled.
			Map<String, TaskDef> map = new HashMap<String, TaskDef>();
			File file = getConfigFile();
			// With no file, loading returns quietly and taskDefs keeps its previous contents.
			if (file != null && file.exists()) {
				Document configDoc = saxReader.read(file);
				logger.debug(CONF_FILE + " is loaded");
				Element root = configDoc.getRootElement();
				List<Element> taskNodes = root.selectNodes("task");
				for (Element taskNode : taskNodes) {
					String s = taskNode.attributeValue("action");
					if (s == null) {
						throw new MagicException("任务定义的[action]不能为空");
					}
					TaskDef taskDef = new TaskDef();
					taskDef.setAction(s);

					s = taskNode.attributeValue("code");
					if (s != null) {
						taskDef.setCode(s);
					} else {
						// Without a code attribute, the action doubles as the code.
						taskDef.setCode(taskDef.getAction());
					}
					// Two tasks that resolve to the same code abort the whole load.
					if(map.containsKey(taskDef.getCode())){
						throw new MagicException("任务重复定义:"+taskDef.getCode());
					}
					
		
					s = taskNode.attributeValue("name");
					if (s == null) {
						throw new MagicException("任务定义的[name]不能为空");
					}
					taskDef.setName(s);
					
					s = taskNode.attributeValue("time");
					taskDef.setTime(s);
					
					
					// A non-numeric period raises NumberFormatException, which is wrapped into a
					// MagicException by the outer catch.
					s = taskNode.attributeValue("period");
					if (s != null) {
						taskDef.setPeriod(Long.parseLong(taskNode
								.attributeValue("period")));
					}
					
					s = taskNode.attributeValue("day");
					taskDef.setDay(s);
					s = taskNode.attributeValue("dayOfMonth");
					taskDef.setDayOfMonth(s);	
					// The dayOfYear attribute supplies the month limit (0-11).
					s = taskNode.attributeValue("dayOfYear");
					taskDef.setMonth(s);
					// Builds the TimeCond and clamps the period. Any invalid value aborts the
					// whole load.
					taskDef.validate();
					map.put(taskDef.getCode(), taskDef);
				}
				taskDefs = map;
			}
		} catch (MagicException me) {
			// MagicExceptions pass through unwrapped so their message reaches the caller
			// unchanged.
			throw me;
		} catch (Exception e) {
			throw new MagicException("fail to to load " + CONF_FILE, e);
		}
	}
}
