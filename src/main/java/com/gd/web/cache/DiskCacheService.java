/*
 * Writes method results as files under the cache folder of the static web directory, expires them
 * by time, and deletes them when watched entities change. cacheResult writes the file, registers a
 * CachedFile with its expiry in cacheRegistry, and indexes the file path in entityUpdatesMap by
 * entity class, field name and evaluated field value. notifyEntityChanges walks each changed
 * entity's class chain, evaluates the watched fields with Groovy and deletes the files indexed
 * under the resulting values. checkWebCache wipes the whole cache directory on its first call and
 * afterwards deletes entries whose time has run out.
 */
package com.gd.web.cache;

import com.gd.magic.Entity;
import com.gd.magic.MagicFactory;
import com.gd.magic.MagicHelper;
import com.gd.magic.Service;
import com.gd.magic.ejb3.EjbListener;
import com.gd.magic.groovy.GroovyService;
import com.gd.magic.kernel.MetaService;
import com.gd.magic.util.FileUtil;
import com.gd.web.util.JavascriptUtil;

import groovy.lang.Binding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DiskCacheService implements EjbListener,Service{
	/**
	 * One written file, with its expiry instant and the modification stamp it had when it was
	 * written; checkWebCache compares that stamp before deleting.
	 */
	class CachedFile{
		File f=null;
		long invalidTime=-1;//到期时间,超过后缓存文件被删除
		long lastModified = -1;
	}
	final static Logger logger = Logger.getLogger(DiskCacheService.class);
	static final String PROP_STATIC_WEB_DIR="web.staticdir";
	public final static String CACHE_DIR="cache";



	String staticWebDir;

	/**
	 * Nesting is entity class -> field name (null when no field is checked) -> field value -> List
	 * of CacheRefer; for example User -> "id" -> 5 -> [refs to files built for user 5].
	 */
	Map entityUpdatesMap=new HashMap();//由V实体类class,K字段名,V(由字段值,由List存放关键字的容器)组成

	MagicHelper helper = MagicFactory.getHelper();

	MetaService metaService=MagicFactory.getService(MetaService.class);

	/**
	 * Guards adds and removes on cacheRegistry.
	 */
	private Object dwcLock=new Object();
	HashSet<CachedFile> cacheRegistry=new HashSet<CachedFile>();

	/**
	 * Set by init so the cache directory is wiped only on the first checkWebCache call.
	 */
	boolean inited=false;

	GroovyService groovyService=MagicFactory.getService(GroovyService.class);

	/**
	 * invalidTime is now plus timeout in milliseconds, e.g. 60 seconds gives now+60000; a zero or
	 * negative timeout is not registered, so checkWebCache never removes that file.
	 */
	private CachedFile cacheFile(File f,long timeout){
		CachedFile entry=new CachedFile();
		entry.f=f;
		entry.invalidTime=System.currentTimeMillis()+timeout;
		entry.lastModified = f.lastModified();
		if (timeout>0)
		synchronized(dwcLock){
			cacheRegistry.add(entry);
		}
		return entry;
	}

	/**
	 * 本方法无返回值,请从request中获得key(uri)以获得该文件路径
	 * @param method
	 * @param params
	 * @param fileName
	 */
	public void cacheMethodResult(Method method,Object[] params,String fileName,String content){
		// Methods without MethodCache are not cached; DWRService passes the decoded request URI as
		// fileName.
		MethodCache anno=method.getAnnotation(MethodCache.class);
		if (anno==null) return;
		cacheResult(fileName,content,anno.secondsToLive(),params,anno.autoUpdates());
	}

	/**
	 * Returns null when the write fails; with null updates only the expiry registration happens,
	 * and a single CacheRefer is shared by every update entry.
	 */
	public CachedFile cacheResult(String fileName,String content,long seconds,Object params,CacheUpdate[] updates){
		File file=writeToDisk(fileName,content);
		if (file==null)return null;

		CachedFile cf=cacheFile(file,seconds*1000);
		if (updates==null) return cf;
		CacheRefer cacheRefer=new CacheRefer(null,file.getAbsolutePath());
		for (CacheUpdate update:updates){
			Object value=null;
			// A field check applies only when both field and value are non-empty; value is a
			// Groovy expression with params bound as p, e.g. "p[0]" on params {42} yields 42.
			boolean needVerify=update.field()!=null&&update.field().length()>0&&
				update.value()!=null&&update.value().length()>0;
			if (needVerify){
				value=findValue(params,update.value());
				// A null result ends processing: the file stays cached, updates already indexed
				// stay, later updates are not indexed.
				if (value==null){
					logger.warn(fileName+":"+"AutoUpdate的value参数"+update.value()+"执行为空,不能缓存结果");
					return cf;
				}

			}
			// Double-checked creation so concurrent callers end up sharing one field map per
			// entity class.
			Map fieldMap=(Map)entityUpdatesMap.get(update.entity());
			if (fieldMap==null){
				synchronized(entityUpdatesMap){
					fieldMap=(Map)entityUpdatesMap.get(update.entity());//double check
					if (fieldMap==null){
						fieldMap=new HashMap();
						entityUpdatesMap.put(update.entity(),fieldMap);
					}
				}
			}
			String field=needVerify?update.field():null;
			//如果不需要验证传入的field,field用null来代替
			Map valueMap=(Map)fieldMap.get(field);
			if (valueMap==null){
				synchronized(fieldMap){
					valueMap=(Map)fieldMap.get(field);
					if (valueMap==null){
						valueMap=new HashMap();
						fieldMap.put(field,valueMap);
					}
				}
			}
			// Locked because notifyEntityChanges reads and removes lists under the same map's
			// lock.
			synchronized(valueMap){
				List keyList=(List)valueMap.get(value);
				if (keyList==null){
					keyList=new ArrayList(5);
					valueMap.put(value,keyList);
				}
				keyList.add(cacheRefer);
			}
		}
		return cf;
	}

	/**
	 * Recurses into subdirectories and compresses each .js file into the static directory at the
	 * same relative path, e.g. jsDir/a/b.js with prefix "js" becomes staticdir/js/a/b.js; a file
	 * is recompressed when the copy is missing or older than the source.
	 */
	private void checkCompressedJs(File jsDir,String prefix){
		if (!jsDir.isDirectory()) return;
		try{
			for (File file:jsDir.listFiles()){
				if (file.isDirectory())
					checkCompressedJs(file,prefix+"/"+file.getName());
				if (!file.getName().endsWith(".js"))continue;
				File compressedFile=new File(getStaticWebDir(),prefix+"/"+file.getName());
				if (!compressedFile.exists() || compressedFile.lastModified()<file.lastModified())
					try {
						JavascriptUtil.compress(file.getAbsolutePath(), compressedFile.getAbsolutePath());
						logger.debug("压缩"+file.getName());
					} catch (Exception e) {
						logger.warn("压缩js出错",e);
					}

			}
		}catch(Exception e){
			logger.warn("压缩js出错",e);
		}
		return;
	}

	public void checkWebCache(){
		init();
		List<CachedFile> toRemoved=new ArrayList<CachedFile>();
		for (CachedFile entry:cacheRegistry){
			// Entries expiring within the next second are treated as already expired.
			if (entry.invalidTime<System.currentTimeMillis()+1000)
				toRemoved.add(entry);
		}
		synchronized(dwcLock){
			cacheRegistry.removeAll(toRemoved);
		}
		File f=null;
		for (CachedFile entry:toRemoved){
			f=entry.f;
			// A file rewritten after this entry was made has a newer stamp, so this older entry
			// does not delete it.
			if (f.lastModified()==entry.lastModified){
				f.delete();
				logger.debug("删除"+f.getName());
			}
		}

	}

	private void clearWebCache(){
		try {
			File f=new File(getStaticWebDir()+CACHE_DIR);
			// Runs the platform's remove-directory command on the cache folder; the process is
			// started without waiting for it to finish.
			Runtime.getRuntime().exec(FileUtil.getRmDirCmd()+" "+f.getAbsolutePath());
			logger.debug("清除dwc缓存文件成功");
		} catch (IOException e) {
			logger.error("清除dwc缓存文件失败",e);
		}
	}

	public void compressJs(){
		File jsDir=new File(getStaticWebDir(),"WEB-INF/classes/js/");
		checkCompressedJs(jsDir,"js");
	}

	/**
	 * Any Throwable from the script yields null, so callers treat a failed evaluation the same as
	 * a null value.
	 */
	private Object findValue(Object object,String expr){
		Binding b = new Binding();
		b.setProperty("p", object);
		Object result = null;
		try{
			result = groovyService.runScript(expr, b);
		}catch(Throwable ignored){

		}
		return result;
	}
	public File getCacheDir(){
		File f=new File(getStaticWebDir() ,CACHE_DIR);
		if (!f.exists()){
			f.mkdirs();
		}
		return f;
	}

	/**
	 * Uses the web.staticdir property, else the application's real root path; the value is kept
	 * after the first call.
	 */
	public String getStaticWebDir()   {
		if (staticWebDir==null){
			staticWebDir=MagicFactory.getHelper().getProperty(PROP_STATIC_WEB_DIR);
			if (staticWebDir==null){
				staticWebDir=MagicFactory.getAppContext().getRealPath("");
			}
			//路径与CACHE_DIR直接相连,须以分隔符结尾
			if (!staticWebDir.endsWith(File.separator)) staticWebDir+=File.separator;
		}
		return staticWebDir;
	}

	private void init(){
		if (!inited){
			inited=true;
			clearWebCache();
		}
	}

	/**
	 * Each change removes the matching index entries as well as the files, so a later cacheResult
	 * registers them afresh.
	 */
	public void notifyEntityChanges(List<Entity> entities){
		if (entities==null)return ;
		Map fieldMap=null;
		Iterator iter=null;
		String field=null;
		Map valueMap=null;
		Object value=null;
		List<CacheRefer> refList=null;
		for (Entity entity:entities){
			Class entityClass=Entity.entityClass(entity);
			try{
				// Climbing superclasses lets updates registered for a parent entity class fire for
				// its subclasses too.
				while (entityClass!=Entity.class){
					fieldMap=(Map)entityUpdatesMap.get(entityClass);
					if (fieldMap!=null){
						iter=fieldMap.keySet().iterator();
						while (iter.hasNext()){
							field=(String)iter.next();
							valueMap=(Map)fieldMap.get(field);//返回一个container,由List<FileName>组成
							if (valueMap==null) continue;
							// The field is read from the entity as "p."+field, e.g. field "id"
							// evaluates "p.id"; a null field map key means no check, so value
							// stays null.
							value=(field==null)?null:findValue(entity,"p."+field);//返回上述container的key
							if (value==null && field!=null) continue;
							synchronized(valueMap){
								if (field!=null){
									refList=(List)valueMap.get(value);
									if (refList!=null)
									for (CacheRefer ref:refList){
										File f=new File(ref.getKey());
										if (f.exists())
										f.delete();
									}
									valueMap.remove(value);
								}
								// References under the null value are deleted on every change of
								// this class, whatever the field value.
								refList=(List)valueMap.get(null);
								if (refList!=null)
								for (CacheRefer ref:refList){
									File f=new File(ref.getKey());
									if (f.exists())f.delete();
								}
								valueMap.remove(null);
							}
						}
					}
					entityClass=entityClass.getSuperclass();
				}
			}catch(Exception e){
				logger.warn("更新数据缓存"+entity.toString()+"时出错",e);
			}
		}



	}


	/**
	 * Returns null when the name resolves outside the cache folder (e.g. "../x") or writing fails;
	 * missing parent directories are created.
	 */
	public File writeToDisk(String fileName,String content){
		PrintWriter pw=null;
		try {
			File file=new File(getStaticWebDir()+CACHE_DIR+"/"+fileName);
			if (!isInsideDir(new File(getStaticWebDir()+CACHE_DIR),file)){
				logger.warn("数据缓存文件路径不在缓存目录内:"+fileName);
				return null;
			}
			File f=file.getParentFile();
			if (!f.exists()) f.mkdirs();
			pw=new PrintWriter(new FileOutputStream(file));
			pw.print(content);
			pw.flush();
			return file;
		} catch (Exception e) {
			logger.warn("数据缓存文件产生失败:",e);
		}finally{
			if (pw!=null) try{pw.close();}catch(Exception e){}
		}
		return null;
	}

	private boolean isInsideDir(File dir,File file) throws IOException{
		String base=dir.getCanonicalPath();
		// The trailing separator keeps a sibling such as "cache2" from passing as inside "cache".
		if (!base.endsWith(File.separator)) base=base+File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

}
