/*
 * Runs the exp export command into a local directory, can upload the dump and its log to up to two
 * FTP servers, lists local and remote backups, and reads and saves the backup settings through
 * PropertyService. Every backup variant calls backup. That method reads settings with
 * getBackupConfig, creates directories with checkBackupDirs, starts exp and polls it while
 * reporting through ProgressService, then calls backupToRemote for each configured server. The
 * backupToken field marks a running backup: a second call while it is set throws, and a finally
 * block clears it. The list methods parse the "timestamp_type.ext" names that backup produces.
 */
package com.gd.magic.db;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.progress.ProgressService;
import com.gd.magic.property.PropertyService;
import com.gd.magic.util.FileUtil;
import com.gd.magic.util.FormatUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

public class BackupService{

	
	/**
	 * Produces the 19-character timestamp that starts every backup file name, such as
	 * 2007-11-23-02-15-00, and the list methods parse it back with this same format.
	 */
	final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    static Logger logger = Logger.getLogger(BackupService.class);
    
	/**
	 * Each of these values is passed to exp as inctype=; each caller chooses its own file suffix
	 * (_full, _cum or _inc) separately.
	 */
	public static final String TYPE_COMPLETE = "complete";
	public static final String TYPE_INCREMENTAL = "incremental";
	public static final String TYPE_CUMULATIVE = "cumulative";
	
	
	//测试用的main函数
    public static void main(String args[]) {
    	BackupService backupService = MagicFactory.getProxy(BackupService.class);
    	backupService.fullBackup();
    }
	
	ProgressService progressService = MagicFactory.getService(ProgressService.class);
	/**
	 * Log files from exp go under the application's workspace/log/backup directory, resolved once
	 * when the service is built.
	 */
	private String logDir = MagicFactory.getAppContext().getRealPath("workspace/log/backup");
	JdbcService jdbcService = MagicFactory.getService(JdbcService.class);
	PropertyService propertyService = MagicFactory.getService(PropertyService.class);
	/**
	 * Holds the name of the running backup, or null when idle; backup checks it on entry and
	 * clears it in finally.
	 */
	private String backupToken=null;
	
	
	/**
	 * 备份.
	 * @param backStr 备份名称，用于提示信息
	 * @param suffix 备份文件名后缀
	 * @param incType exp的inctype参数
	 * @param owner 导出的所有者，若有值，则备份该用户，否则备份整个数据库。
	 */
	public void backup(String backStr,String suffix,String incType,String owner){
		// Refuses to start while another backup holds the token, and names that backup in the
		// message.
		if(backupToken!=null){
			throw new MagicException("系统正在"+backupToken+"中，请稍后");
		}
		DbDef dbDef = jdbcService.getCurrentDb();
		String userName=dbDef.getUsername();
		String password=dbDef.getPassword();
		// The database name is everything after the last ':' in the URL; for example, a URL ending
		// in ":abc" gives "abc".
		String database=dbDef.getUrl().substring(dbDef.getUrl().lastIndexOf(':')+1);
		// The token is set before the try block, so failures inside it (directory creation, exp
		// start, upload) still reach the finally that clears it.
		backupToken = backStr;
		BackupConfig backupConfig = getBackupConfig();
		try{
			this.checkBackupDirs();
			
			//备份服务器数量
			int remoteDirs =0;
			// The number of configured servers, 0 to 2, sets how much of the progress bar the
			// export phase may use.
			if (backupConfig.getFtp1()!=null) remoteDirs++;
			if(backupConfig.getFtp2()!=null) remoteDirs++;
	    	Date now= new Date();
	    	String nowStr = dateFormat.format(now);
	        String fileSlash = FileUtil.getFileSlash();
	        
	        // With localDir "/bak" and suffix "_full", this gives "/bak/2007-11-23-02-15-00_full",
	        // and ".dmp" is added when exp is called, so the dump name is 28 characters long.
	        String fileName =backupConfig.getLocalDir()+fileSlash+nowStr + suffix;
	        String logFileName =this.logDir+fileSlash+nowStr + suffix;
	        // The id returned here identifies this job in every later progress update.
	        Long progress=progressService.init(logger,"现在开始"+backStr+",导出文件名为:"+fileName);
	        
			//调用exp命令导出
	        Process process;
	        try {
				if(owner!=null){
		        	// start returns without waiting for exp; the loops below poll until it ends. Its
		        	// console output is discarded (exp writes the same to its log file) and its input
		        	// is closed. With an owner, inctype is not passed.
		        	process = new ProcessBuilder(new String[]{"exp",
		        			userName + "/" + password + "@" + database,
		        			"owner=" + owner,
		        			"file=" + fileName + ".dmp",
		        			"log=" + logFileName + ".log"}).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
				}else{
		        	process = new ProcessBuilder(new String[]{"exp",
		        			userName + "/" + password + "@" + database,
		        			"inctype=" + incType,
		        			"file=" + fileName + ".dmp",
		        			"log=" + logFileName + ".log"}).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
				}
				process.getOutputStream().close();
			} catch (IOException ioe) {
				throw new MagicException(backStr+"失败",ioe);
			}

			
			int percent = 0; 
	   
	       	File backupFile = new File(fileName + ".dmp");
	
			// Waits up to 10 × 10 s, or until exp ends, before checking that exp has created the
			// dump; progress moves from 1 to 10 meanwhile.
			for(int i = 0; i<10 && process.isAlive(); i++){
				percent++;
				progressService.update(logger,progress, percent, "正在"+backStr+",文件" + fileName +".dmp");
		    	try{
		    		Thread.sleep(10000);
		    	} catch (Exception e){				
		    	}
			}
			// If no dump file exists after the first phase, whether exp has ended or 100 s have
			// passed, the backup fails.
			if(!backupFile.exists()){
				throw new MagicException(backStr+"失败");
			}
			
			// Each upload is allotted 20 points, so the export phase may use 100 points with no
			// servers, 80 with one and 60 with two.
			int maxProgress=100;
			if(remoteDirs==1){
				maxProgress=80;
			}else if(remoteDirs==2){
				maxProgress=60;
			}
			
			//exp结束时认为导出完成
			// The export counts as finished once exp has ended, checked every 2 s. Progress
			// stays below maxProgress until then.
			while(process.isAlive()){
				percent++;
				// The displayed percentage is capped at maxProgress-1 while exp runs, and the size
				// is shown in millions of bytes; for example, a length of 2,500,000 bytes shows as
				// "2.5M".
				progressService.update(logger,progress, percent>=maxProgress?maxProgress-1:percent, "正在" + backStr + ",文件" + fileName +".dmp,大小" + FormatUtil.formatNumber("#,##0.###", backupFile.length()/1E06) + "M");
				try{
		    		Thread.sleep(2000);
		    	} catch (Exception e){				
		    	}
			}

			// The bar jumps to maxProgress once exp has ended, whatever percent had reached.
			percent = maxProgress;
			if(backupConfig.getFtp1()!=null){
				// Uploads run one after another, the dump first and then the log, and a
				// MagicException from backupToRemote ends the backup.
				progressService.update(logger,progress, percent, "正在向ftp1上传备份文件");
				percent+=20;
				this.backupToRemote(fileName+".dmp",1);
				this.backupToRemote(logFileName+".log",1);
			}
			if(backupConfig.getFtp2()!=null){
				progressService.update(logger,progress, maxProgress, "正在向ftp2上传备份文件");
				percent=percent+20;
				this.backupToRemote(fileName+".dmp",2);
				this.backupToRemote(logFileName+".log",2);
			}
			
			// Sets the bar to 100 only after every configured upload has succeeded, then sleeps 1
			// s before returning.
			progressService.update(logger,progress, 100, backStr + "完成");
	    	try{
	    		Thread.sleep(1000);
	    	} catch (Exception e){				
	    	}
	
			
			logger.debug(backStr + "完成");
			return;
		}
		
		finally{
			// Runs on success and on any exception, so a failed backup does not block later ones.
			backupToken = null;
		}
	}
	
	/**
	 * 备份当前帐套数据.
	 */
	public void backupCurrentData(){
		// Passing the current user as owner makes exp use owner= instead of inctype=. The "_cur"
		// type is rejected by the type checks in both list methods, so these dumps never appear in
		// the lists.
		this.backup("当前数据备份", "_cur",null, jdbcService.getCurrentDb().getUsername());
	}
	
	/**
	 * Chooses the settings for server 1 or 2 and throws for any other index. It then connects,
	 * logs in, changes to the remote directory and stores the file, checking the reply code after
	 * each step. On a bad reply it disconnects and throws a MagicException that carries the code.
	 */
	public void backupToRemote(String backupFile,int ftpIndex) {
		FTPClient ftp=new FTPClient();
		String ftpUrl=null;
		try {
			BackupConfig backupConfig = getBackupConfig();
			String backupDir=null;
			String userName=null;
			String password=null;
			
			if(ftpIndex==1){
				ftpUrl = backupConfig.getFtp1();
				backupDir=backupConfig.getRemoteDir1();
				userName=backupConfig.getUser1();
				password=backupConfig.getPassword1();
			}else if(ftpIndex==2){
				ftpUrl = backupConfig.getFtp2();
				backupDir=backupConfig.getRemoteDir2();
				userName=backupConfig.getUser2();
				password=backupConfig.getPassword2();
			}else{
				throw new MagicException("没有定义ftp服务器"+ftpIndex);
			}
			
			
			int reply; 
			ftp.connect(ftpUrl);//连接FTP服务器
			reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				throw new MagicException("连接"+ftpUrl+"失败，错误代码" + ftp.getReplyCode());
			}
			ftp.login(userName,password);
			reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				throw new MagicException("登陆失败,用户名/密码错误，错误代码" + ftp.getReplyCode());
			}
			//设置ftp的文件路径
			ftp.changeWorkingDirectory(backupDir);
			reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				throw new MagicException("未发现路径"+backupDir+"，错误代码" + ftp.getReplyCode());
			}
			
			File file = new File(backupFile);
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
			try {
				// Binary mode is set so the dump bytes are sent without line-ending conversion.
				ftp.setFileType(FTP.BINARY_FILE_TYPE);
				// The file is stored under its base name only, inside the remote directory
				// selected above.
				ftp.storeFile(file.getName(), bis);
			} finally {
				// The local stream is closed even if storeFile throws.
				bis.close();
			}
			reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				throw new MagicException("上传失败，错误代码" + ftp.getReplyCode());
			}
			ftp.logout();
			ftp.disconnect();
		} catch (IOException e) {
			// On an I/O error it disconnects if still connected, ignores any failure of that
			// disconnect, and rethrows wrapped with the server address.
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
	    		} catch (IOException f) {             
	    		}
        	}
			throw new MagicException(ftpUrl+"通信失败",e);
		}		
		
	}

	/**检查备份目录设置.
	 * 
	 */
	private void checkBackupDirs() {
		try{
			// Creates the local dump directory and then the log directory when they are missing;
			// any exception from either step becomes a MagicException naming which directory
			// failed.
			File backupDirFile = new File(getBackupConfig().getLocalDir());
			if (!backupDirFile.exists()){
				backupDirFile.mkdirs();
			}
		}catch(Exception e){
			throw new MagicException("创建数据库备份目录失败",e);
		}
		try{
			File logDirFile = new File(logDir);
			if (!logDirFile.exists()){
				logDirFile.mkdirs();
			}
		}catch(Exception e){
			throw new MagicException("创建数据库备份日志目录失败",e);
		}
	}
	
	/**
	 * 累计增量备份.
	 */
	public void cumulativeBackup(){
		this.backup("累积增量备份", "_cum",TYPE_CUMULATIVE,null);
	}

	/**
	 * 完全备份.
	 */
	public void fullBackup(){
		this.backup("完全备份", "_full",TYPE_COMPLETE,null);
	}

	/**
	 * 读取数据库备份配置信息.
	 * 
	 * @return 数据库备份配置.
	 */
	public BackupConfig getBackupConfig(){
		// Builds a new config from system properties on every call, so saved changes take effect
		// at the next backup or listing.
		BackupConfig backupConfig = new BackupConfig();
		DbDef dbDef = jdbcService.getCurrentDb();
		backupConfig.dbName=dbDef.getUrl().substring(dbDef.getUrl().lastIndexOf(':')+1);

		backupConfig.setLocalDir(propertyService.getSystemPropertyValue(BackupConfig.BACKUP_LOCALDIR));
		// The local directory falls back from the property to the current database's backup dir,
		// then to ".", so it is never null here.
		if(backupConfig.getLocalDir()==null) backupConfig.setLocalDir(jdbcService.getCurrentDb().getBackupDir());
		if(backupConfig.getLocalDir()==null) backupConfig.setLocalDir(".");//避免为null

		backupConfig.setFtp1(propertyService.getSystemPropertyValue(BackupConfig.BACKUP_FTP_1));
		backupConfig.setRemoteDir1(propertyService.getSystemPropertyValue(BackupConfig.BACKUP_REMOTEDIR_1));
		backupConfig.setUser1(propertyService.getSystemPropertyValue(BackupConfig.BACKUP_USER_1));
		backupConfig.setPassword1(propertyService.getSystemPropertyValue(BackupConfig.BACKUP_PASSWORD_1));
		
		
		backupConfig.setFtp2(propertyService.getSystemPropertyValue(BackupConfig.BACKUP_FTP_2));
		backupConfig.setRemoteDir2(propertyService.getSystemPropertyValue(BackupConfig.BACKUP_REMOTEDIR_2));
		backupConfig.setUser2(propertyService.getSystemPropertyValue(BackupConfig.BACKUP_USER_2));
		backupConfig.setPassword2(propertyService.getSystemPropertyValue(BackupConfig.BACKUP_PASSWORD_2));
		return backupConfig;
	}

	public String getBackupLogDir() {
		return this.logDir;
	}

	/**
	 * 读取本地备份列表.
	 * @return 备份文件信息列表.
	 */
	public Collection getLocalBackupFiles(){
		// Scans the dump directory and then the log directory, matching a .dmp and a .log to one
		// BackupFileInfo when their names are equal without the extension. Both arrays are walked
		// from the last element to the first.
		try{
			this.checkBackupDirs();
			HashMap backupInfoMap = new HashMap();
			BackupFileInfo backupInfo=null;
			Date backupTime = null;
			File backupFile[] = new File(getBackupConfig().getLocalDir()).listFiles();
	
			ArrayList backupInfos = new ArrayList(backupFile.length);
			for (int i=backupFile.length-1;i>=0;i--){
				String fileName = backupFile[i].getName();
				
				//文件名格式如：2007-11-23-02-15-00_full.dmp
				if (fileName.length()!=27&&fileName.length()!=28){
					continue;
				}				
				String dateStr = fileName.substring(0, 19);
				int extInd = fileName.lastIndexOf(".");
				// The type is the text between index 20, just after the underscore, and the last
				// dot.
				String typeStr = fileName.substring(20,extInd);
				String extStr = fileName.substring(extInd+1);
				if (!extStr.equals("dmp")) continue;

				try {
	                backupTime = dateFormat.parse(dateStr);
				} catch (ParseException pe) {
					continue;
				}
				if(typeStr.equals("cum")||typeStr.equals("inc")||typeStr.equals("full")){
					// The lookup uses substring and the store uses subSequence; on a String both
					// give equal String values, so the keys match.
					backupInfo=(BackupFileInfo)backupInfoMap.get(fileName.substring(0,extInd));
					if(backupInfo==null){
						backupInfo = new BackupFileInfo();
						backupInfo.setBackupTime(backupTime);
						backupInfo.setType(typeStr);
						backupInfos.add(backupInfo);
						backupInfoMap.put(fileName.subSequence(0,extInd), backupInfo);
					}
					backupInfo.setFileName(fileName);
					backupInfo.setSize(backupFile[i].length());
				}
			}
			
			// The second pass attaches log names. A log with no matching dump gets its own entry,
			// which has no file name or size.
			File logFiles[] = new File(this.getBackupLogDir()).listFiles();
			for (int i=logFiles.length-1;i>=0;i--){
				String fileName = logFiles[i].getName();
				
				//文件名格式如：2007-11-23-02-15-00_full.log
				if (fileName.length()!=27&&fileName.length()!=28){
					continue;
				}
				String dateStr = fileName.substring(0, 19);
				int extInd = fileName.lastIndexOf(".");
				String typeStr = fileName.substring(20,extInd);
				String extStr = fileName.substring(extInd+1);
				if (!extStr.equals("log")) continue;

				try {
	                backupTime = dateFormat.parse(dateStr);
				} catch (ParseException pe) {
					continue;
				}
				if(typeStr.equals("cum")||typeStr.equals("inc")||typeStr.equals("full")){
					backupInfo=(BackupFileInfo)backupInfoMap.get(fileName.substring(0,extInd));
					if(backupInfo==null){
						backupInfo = new BackupFileInfo();
						backupInfo.setBackupTime(backupTime);
						backupInfo.setType(typeStr);
						backupInfos.add(backupInfo);
						backupInfoMap.put(fileName.subSequence(0,extInd), backupInfo);
					}
					backupInfo.setLogFileName(fileName);
				}
			}
			
			
			return backupInfos;
		}catch(Exception ex){
			// Any exception while listing, for example when a directory cannot be read, becomes
			// one MagicException with a fixed message.
			throw new MagicException("读取备份文件列表错误！");
		}
	}


	/**
	 * 读取远程备份列表.
	 * @return 备份文件信息列表.
	 */
	public Collection getRemoteBackupFiles(int ftpIndex){
		// Reports every failure by returning an empty list: a bad index, an unset server, a
		// negative reply at any step, or any Throwable during the session.
		FTPFile[] ftpFiles=null;
		FTPClient ftp=new FTPClient();
		String ftpUrl=null;
		try {
			BackupConfig backupConfig = getBackupConfig();
			String backupDir=null;
			String userName=null;
			String password=null;
			
			if(ftpIndex==1){
				ftpUrl = backupConfig.getFtp1();
				backupDir=backupConfig.getRemoteDir1();
				userName=backupConfig.getUser1();
				password=backupConfig.getPassword1();
			}else if(ftpIndex==2){
				ftpUrl = backupConfig.getFtp2();
				backupDir=backupConfig.getRemoteDir2();
				userName=backupConfig.getUser2();
				password=backupConfig.getPassword2();
			}else{
				return Collections.EMPTY_LIST;
			}
			if(ftpUrl==null) {
				return Collections.EMPTY_LIST;
			}
			
			int reply; 
			ftp.connect(ftpUrl);//连接FTP服务器
			reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				return Collections.EMPTY_LIST;
			}
			ftp.login(userName,password);
			reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				return Collections.EMPTY_LIST;
			}
			//设置ftp的文件路径
			ftp.changeWorkingDirectory(backupDir);
			reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				return Collections.EMPTY_LIST;
			}
			
			ftpFiles = ftp.listFiles();
			
			reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				return Collections.EMPTY_LIST;
			}
			ftp.logout();
			ftp.disconnect();
		} catch (Throwable e) {
			e.printStackTrace();
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
	    		} catch (IOException f) {             
	    		}             
        	}
			return Collections.EMPTY_LIST;
		}		
		
		
		Date backupTime = null;
		// Applies the same name checks as the local listing, but keeps only .dmp files, and each
		// entry carries just the time and type.
		ArrayList backupInfos = new ArrayList(ftpFiles.length);
		for (int i=ftpFiles.length-1;i>=0;i--){
			FTPFile file=ftpFiles[i];
			String fileName = file.getName();
			//文件名格式如：2007-11-23-02-15-00_full.dmp
			if (fileName.length()!=27&&fileName.length()!=28){
				continue;
			}
			
			String dateStr = fileName.substring(0, 19);
			int extInd = fileName.lastIndexOf(".");
			String typeStr = fileName.substring(20,extInd);
			String extStr = fileName.substring(extInd+1);
			if (!extStr.equals("dmp")) continue;

			try {
                backupTime = dateFormat.parse(dateStr);
			} catch (ParseException pe) {
				continue;
			}
			if(typeStr.equals("cum")||typeStr.equals("inc")||typeStr.equals("full")){
				BackupFileInfo backupInfo = new BackupFileInfo();
				backupInfo.setBackupTime(backupTime);
				backupInfo.setType(typeStr);
				backupInfos.add(backupInfo);
			}
		}
		return backupInfos;
		
	}

	/**
	 * 增量备份.
	 */
	public void incrementalBackup(){
		this.backup("增量备份","_inc", TYPE_INCREMENTAL,null);
	}


	/**
	 * 保存数据库备份配置信息.
	 * @param backupConfig 数据库备份配置信息.
	 */
	public void setBackupConfig(BackupConfig backupConfig){
		// Writes all nine keys. The local directory is stored before the "." default is applied,
		// so a null is saved and getBackupConfig's fallback chain handles it on read. Only the
		// caller's object receives ".".
		propertyService.setSystemProperty(BackupConfig.BACKUP_LOCALDIR, backupConfig.getLocalDir());
		if(backupConfig.getLocalDir()==null) backupConfig.setLocalDir(".");
		
		propertyService.setSystemProperty(BackupConfig.BACKUP_FTP_1, backupConfig.getFtp1());
		propertyService.setSystemProperty(BackupConfig.BACKUP_REMOTEDIR_1, backupConfig.getRemoteDir1());
		propertyService.setSystemProperty(BackupConfig.BACKUP_USER_1, backupConfig.getUser1());
		propertyService.setSystemProperty(BackupConfig.BACKUP_PASSWORD_1, backupConfig.getPassword1());
		
		propertyService.setSystemProperty(BackupConfig.BACKUP_FTP_2, backupConfig.getFtp2());
		propertyService.setSystemProperty(BackupConfig.BACKUP_REMOTEDIR_2, backupConfig.getRemoteDir2());
		propertyService.setSystemProperty(BackupConfig.BACKUP_USER_2, backupConfig.getUser2());
		propertyService.setSystemProperty(BackupConfig.BACKUP_PASSWORD_2, backupConfig.getPassword2());
	}
	

	/**
	 * 测试ftp连接、登录及路径.
	 * @return 成功时返回空字符串，失败时抛出异常
	 */
	public String testFtp(String ftpUrl,String backupDir,String userName,String password){
		// Runs the same connect, login and change-directory sequence as backupToRemote without
		// sending a file. It returns "" when every reply is positive and otherwise throws a
		// MagicException with the reply code or the wrapped I/O error.
		FTPClient ftp=new FTPClient();
		try {
			int reply; 
			ftp.connect(ftpUrl);//连接FTP服务器
			reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				throw new MagicException("连接"+ftpUrl+"失败，错误代码" + ftp.getReplyCode());
			}
			ftp.login(userName,password);
			reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				throw new MagicException("登陆失败,用户名/密码错误，错误代码" + ftp.getReplyCode());
			}
			//设置ftp的文件路径
			ftp.changeWorkingDirectory(backupDir);
			reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				throw new MagicException("未发现路径"+backupDir+"，错误代码" + ftp.getReplyCode());
			}
			ftp.logout();
			ftp.disconnect();
		} catch (IOException e) {
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
	    		} catch (IOException f) {             
	    		}
        	}
			throw new MagicException(ftpUrl+"通信失败",e);
		}		
		return "";
	}
	

}
