/*
 * Merges several input files into one temporary file and compresses that with YUICompressor, so
 * one minified output can come from many inputs. Arguments are split into options (with their
 * values) and input file names; with fewer than two inputs the original arguments go straight to
 * YUICompressor. The temporary file is appended as the last argument and deleted after compression
 * returns.
 */
package com.gd.web.util;

import com.gd.magic.MagicException;
import com.yahoo.platform.yui.compressor.YUICompressor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 压缩多个文件
 */
public class CompressJs {
	
	public static void main(String[] args) {
		if( args == null ){
			YUICompressor.main(null);
			return;
		}
		List<String> files = new ArrayList<String>();
		List<String> otherArgs = new ArrayList<String>();
		int i = 0;
		while (i < args.length) {
			String arg = args[i];
			if (arg.startsWith("-")) {
				otherArgs.add(arg);
				// only these options take the next argument as their value; the others are flags
				if (arg.equals("-o") || arg.equals("--output") || arg.equals("--type")
						|| arg.equals("--charset") || arg.equals("--line-break")) {
					otherArgs.add(args[i + 1]);
					i = i + 1;
				}
				i = i + 1;
				continue;
			} else {
				files.add(arg);
				i = i + 1;
			}
		}

		// With zero or one input file nothing needs merging, so the untouched argument array is
		// forwarded as given.
		if (files.size() < 2) {
			YUICompressor.main(args);
			return;
		}

		// The extension keeps its dot, e.g. "lib/a.min.js" gives ".js", so the temporary file ends
		// in the same suffix as the first input.
		String ext = files.get(0).substring(files.get(0).lastIndexOf("."));
		String name = "_" + System.currentTimeMillis() + Math.random() + ext;

		System.out.println("创建临时文件" + name);
		File tempFile = new File(name);

		FileInputStream in = null;
		FileOutputStream out = null;
		byte[] buffer = new byte[1024];
		try {
			out = new FileOutputStream(tempFile);
			for (String fileName : files) {
				try {
					System.out.println("写入" + fileName);
					in = new FileInputStream(fileName);
					int len = 0;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					// A newline after each file keeps the last line of one file from running into
					// the first line of the next.
					out.write('\n');
					out.flush();
				} catch (IOException e) {
					throw new MagicException(e);
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
						}
					}
				}
			}
		} catch (IOException e) {
			throw new MagicException(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}

		otherArgs.add(name);

		System.out.println("压缩临时文件" + name);
		
		YUICompressor.main(otherArgs.toArray(new String[otherArgs.size()]));

		System.out.println("删除临时文件" + name);
		if (tempFile.exists()) {
			tempFile.delete();
		}

	}
}
