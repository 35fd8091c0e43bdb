/*
 * File helpers: copy a file through a 1 KB buffer, turn a classpath resource URL into a File path,
 * resolve canonical paths, and choose OS-specific separators and directory-removal commands.
 * Windows detection compares the first three letters of the os.name system property
 * case-insensitively, for example "Windows 10" gives "Win".
 */
package com.gd.magic.util;

import com.gd.magic.MagicException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * 文件相关的方法工具
 */
public abstract class FileUtil {
	
	static Logger logger = Logger.getLogger(FileUtil.class);
	
	
	/**
	 * 复制文件.
	 * @param src
	 * @param dest
	 */
	public static void copyFile(File src, File dest) {
		FileInputStream in = null;
        FileOutputStream out = null;
		try {			
            in = new FileInputStream(src);
            // FileOutputStream truncates an existing destination before the copy starts.
            out = new FileOutputStream(dest);
            int len;
            byte[] bs = new byte[1024];
            while ((len = in.read(bs)) != -1) {
                out.write(bs, 0, len);
            }
            out.flush();    	    			
		}
		catch(Exception e) {
			throw new MagicException(e);
		}
		finally {
            // Close errors are swallowed so that an exception from the copy itself is the one that
            // propagates.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }			
		}
	}
	
	/**
	 * 查找classpath下面的文件，例如"/log4j.xml"
	 */
	public static File findFileInClasspath(String name) {
		// A name starting with "/" is looked up from the classpath root; otherwise it is resolved
		// relative to this class's package.
		URL fUrl = FileUtil.class.getResource(name);
		if (fUrl != null) {
			String fName = fUrl.getFile();
			if (fName.startsWith("file:") && fName.length() >= 5) {
				fName = fName.substring(5);
			}
			//还原路径中的%xx转义,URL路径中的"+"是其本身
			fName = URLDecoder.decode(fName.replace("+", "%2B"), StandardCharsets.UTF_8);
			//windows的filename把首位的"/"去掉
			if (isOsWindows()) {
				// On Windows a path like "/C:/dir/f" becomes "C:\dir\f".
				if (fName.startsWith("/")) {
					fName = fName.substring(1);
				}
				fName = fName.replace('/', '\\');
			}
			return new File(fName);
		}
		throw new MagicException("没有在classpath中发现文件:"+name);
	}
	
	/**
	 * 获取绝对路径
	 * @param relativePath
	 * @return
	 */
    public static String getCanonicalPath(String relativePath) {
		try {
			// A relative path resolves against the process working directory.
			return new File(relativePath).getCanonicalPath();
		} catch (IOException e) {
			throw new MagicException(e);
		}	
    }		
    
    public static String getFileSlash() {
    	if (isOsWindows()) {
    		return "\\";
    	}
    	else {
    		return "/";
    	}   	
    }
    
    /**
     * 获取删除目录的命令
     */
    public static String getRmDirCmd() {
      String osToken = System.getProperty("os.name");
      if (osToken.length() > 3) {
        osToken = osToken.substring(0, 3);
      }
      if ("win".equalsIgnoreCase(osToken)) {
        // The returned command ends with a space so that a directory path can be appended
        // directly.
        return "cmd /c rmdir /s /q ";
      } else {
        return "rm -f -r ";
      }      
    }	
    
    public static boolean isOsWindows() {
		String osToken = System.getProperty("os.name");
		if (osToken.length() > 3) {
			osToken = osToken.substring(0, 3);
		}
		return "win".equalsIgnoreCase(osToken);    	
    }
    
	

}
