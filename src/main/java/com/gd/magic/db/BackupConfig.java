/*
 * Holds one backup configuration: the database name, the local dump directory, and up to two FTP
 * targets, each with host, remote directory, user and password. The constants are the system
 * property keys that BackupService uses to read and save each field, so a key ending in 1 or 2
 * matches the field with the same number.
 */
package com.gd.magic.db;

/**
 * 数据库备份配置信息.
 */
public class BackupConfig {
	
	/**
	 * Key for the local directory; BackupService falls back to the current database's backup dir,
	 * then ".", when this property is null.
	 */
	public static final String BACKUP_LOCALDIR="backup.localDir";
	public static final String BACKUP_FTP_1="backup.ftp.1";
	public static final String BACKUP_REMOTEDIR_1="backup.remoteDir.1";
	public static final String BACKUP_USER_1="backup.user.1";
	public static final String BACKUP_PASSWORD_1="backup.password.1";
	
	public static final String BACKUP_FTP_2="backup.ftp.2";
	public static final String BACKUP_REMOTEDIR_2="backup.remoteDir.2";
	public static final String BACKUP_USER_2="backup.user.2";
	public static final String BACKUP_PASSWORD_2="backup.password.2";
	

	/**
	 * 数据库名.
	 */
	public String dbName;
	
	/**
	 * 本地备份目录.
	 */
    private String localDir;

	/**
	 * 备份ftp1.
	 */
	private String ftp1;
	/**
	 * Remote directory, login user and password for ftp1; backup uploads to ftp1 only when
	 * getFtp1() is non-null.
	 */
	private String remoteDir1;
	private String user1;
	private String password1;
    
    /**
	 * 备份ftp2.
	 */
    private String ftp2;
	/**
	 * Same settings for the second target; they are used only when ftp2 is non-null.
	 */
	private String user2;
	private String password2;
    private String remoteDir2;
    

	
	/**
	 * BackupService.getBackupConfig fills this from the text after the last colon of the current
	 * connection URL; setBackupConfig never stores it.
	 */
	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}
	

	/**
	 * 取得本地备份目录.
	 * @return
	 */
    public String getLocalDir() {
        return localDir;
    }
    
    /**
	 * 设置本地备份目录.
	 * @param localDir
	 */
    public void setLocalDir(String localDir) {
        this.localDir = localDir;
    }

    /**
	 * 得到ftp1.
	 * @return
	 */
	public String getFtp1() {
        return ftp1;
    }

    /**
	 * 设置ftp1.
	 * @param ftp1
	 */
    public void setFtp1(String ftp1) {
        this.ftp1 = ftp1;
    }

	
    public String getRemoteDir1() {
        return remoteDir1;
    }

    public void setRemoteDir1(String remoteDir1) {
        this.remoteDir1 = remoteDir1;
    }


    public String getUser1() {
        return user1;
    }

    public void setUser1(String user1) {
        this.user1 = user1;
    }


    public String getPassword1() {
        return password1;
    }

    public void setPassword1(String password1) {
        this.password1 = password1;
    }
    
	/**
	 * 得到ftp2.
	 * @return
	 */
	public String getFtp2() {
        return ftp2;
    }

    /**
	 * 设置ftp2.
	 * @param ftp2
	 */
    public void setFtp2(String ftp2) {
        this.ftp2 = ftp2;
    }

    public String getUser2() {
        return user2;
    }

    public void setUser2(String user2) {
        this.user2 = user2;
    }


    public String getPassword2() {
        return password2;
    }

    public void setPassword2(String password2) {
        this.password2 = password2;
    }
    
    public String getRemoteDir2() {
        return remoteDir2;
    }

    public void setRemoteDir2(String remoteDir2) {
        this.remoteDir2 = remoteDir2;
    }
    
    
}
