/*
 * Runs a full backup end to end: an embedded Apache FtpServer on the loopback address receives the
 * upload, and the test checks the local dump, its log file, the remote copy and the remote
 * listing. The class setup empties the FTP home and the local dump directory so that later counts
 * start from zero. The FTP server lives for the whole class and is stopped afterwards. A last step
 * uploads a small binary file to check that every byte survives the transfer.
 */
package com.gd.magic.db;

import static org.junit.Assert.*;

import com.gd.magic.MagicFactory;
import com.gd.magic.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A full backup through the exp stand-in (stubs/exp on the PATH) to a local Apache FtpServer.
 * BackupService connects on FTP's port 21.
 */
public class BackupServiceTest
{
	static FtpServer ftp;
	/**
	 * Root of all files of this test; the FTP home and the local dump directory sit below it.
	 */
	static File work = new File("target/backup-test").getAbsoluteFile();
	static File ftpHome = new File(work, "ftp");
	static File localDir = new File(work, "local");

	@BeforeClass
	public static void start() throws Exception
	{
		// BackupService comes from the started server, so the server must run before anything
		// else.
		TestServer.start();
		for (File dir : new File[] { ftpHome, localDir })
		{
			dir.mkdirs();
			// Removes files left by an earlier run, since the test expects exactly one backup
			// afterwards.
			for (File f : dir.listFiles())
				f.delete();
		}
		File userFile = new File(work, "users.properties");
		// The user manager is backed by this properties file, and users.save below writes the user
		// into it.
		userFile.createNewFile();
		PropertiesUserManagerFactory umf = new PropertiesUserManagerFactory();
		umf.setFile(userFile);
		UserManager users = umf.createUserManager();
		BaseUser user = new BaseUser();
		user.setName("backup");
		user.setPassword("secret");
		user.setHomeDirectory(ftpHome.getPath());
		// Without WritePermission the user could only read, and the upload would be refused.
		user.setAuthorities(Arrays.<Authority> asList(new WritePermission()));
		users.save(user);
		FtpServerFactory sf = new FtpServerFactory();
		sf.setUserManager(users);
		ListenerFactory lf = new ListenerFactory();
		// Listens only on the loopback address, the same host the test gives the backup
		// configuration.
		lf.setServerAddress("127.0.0.1");
		lf.setPort(21);
		sf.addListener("default", lf.createListener());
		ftp = sf.createServer();
		ftp.start();
	}

	@AfterClass
	public static void stop()
	{
		if (ftp != null)
			ftp.stop();
	}

	@Test
	public void fullBackupIsDumpedUploadedAndListed() throws Exception
	{
		BackupService backup = MagicFactory.getProxy(BackupService.class);
		// testFtp must return an empty string for this host, directory and login before any backup
		// runs.
		assertEquals("", backup.testFtp("127.0.0.1", "/", "backup", "secret"));
		BackupConfig config = new BackupConfig();
		config.setLocalDir(localDir.getPath());
		config.setFtp1("127.0.0.1");
		config.setRemoteDir1("/");
		config.setUser1("backup");
		config.setPassword1("secret");
		backup.setBackupConfig(config);
		File logDir = new File(backup.getBackupLogDir());
		logDir.mkdirs();
		// Emptied for the same reason as the dump directory, so only this run's log is present.
		for (File f : logDir.listFiles())
			f.delete();

		backup.fullBackup();

		Collection<BackupFileInfo> local = backup.getLocalBackupFiles();
		assertEquals(1, local.size());
		BackupFileInfo info = local.iterator().next();
		assertEquals("full", info.getType());
		assertTrue(info.getFileName().endsWith("_full.dmp"));
		// The log name is the dump name with .log in place of .dmp; for example x_full.dmp gives
		// x_full.log.
		assertEquals(info.getFileName().replace(".dmp", ".log"), info.getLogFileName());
		File dump = new File(localDir, info.getFileName());
		// The dump text must contain CREATE TABLE, so the exported file carries the schema.
		assertTrue(new String(Files.readAllBytes(dump.toPath()), "UTF-8").contains("CREATE TABLE"));
		assertEquals(dump.length(), info.getSize());
		// The same length locally and on the FTP server shows that the whole dump was uploaded.
		assertEquals(dump.length(), new File(ftpHome, info.getFileName()).length());
		assertTrue(new File(ftpHome, info.getLogFileName()).exists());

		Collection<BackupFileInfo> remote = backup.getRemoteBackupFiles(1);
		assertEquals(1, remote.size());
		assertEquals(info.getBackupTime(), remote.iterator().next().getBackupTime());
		// Only slot 1 was configured, so slot 2 lists nothing.
		assertEquals(0, backup.getRemoteBackupFiles(2).size());

		// a binary file goes up byte for byte
		byte[] bytes = { 'a', '\r', '\n', 0, '\r' };
		File bin = new File(localDir, "bin.dmp");
		Files.write(bin.toPath(), bytes);
		backup.backupToRemote(bin.getPath(), 1);
		// CR, LF and NUL bytes would be changed by an ASCII-mode FTP transfer, so equal bytes show
		// a binary transfer.
		assertArrayEquals(bytes, Files.readAllBytes(new File(ftpHome, "bin.dmp").toPath()));
	}
}
