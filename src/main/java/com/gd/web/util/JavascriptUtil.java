/*
 * Holds two JavaScript helpers: escaping text for a quoted script string, and minifying a UTF-8
 * script file with the YUI compressor. compress parses the whole input before it opens the output.
 * Its nested Reporter turns the compressor's warnings and errors into log lines, or into an
 * exception, prefixed with the input path and line.
 */
package com.gd.web.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

/**
 * javascript辅助方法:字符串转义和js压缩
 */
public class JavascriptUtil {
	/**
	 * Shared by every Reporter, which logs through it.
	 */
	static Logger logger = Logger.getLogger(JavascriptUtil.class);

	/**
	 * Escapes s for a quoted JavaScript string (quotes, backslash, control and non-ASCII
	 * characters); '<' and '>' become \u003C and \u003E so the text cannot close a script tag.
	 */
	public static String escapeJavaScript(String s) {
		if (s == null) return null;
		return StringEscapeUtils.escapeJavaScript(s).replace("<", "\\u003C").replace(">", "\\u003E");
	}

	/**
	 * Compresses the UTF-8 JavaScript file in into out with YUI, munging local names.
	 */
	public static void compress(String in, String out) throws IOException {
		Reader reader = new InputStreamReader(new FileInputStream(in), "UTF-8");
		JavaScriptCompressor compressor;
		try {
			// The compressor parses the whole source here, so the reader can be closed before any
			// output exists; if parsing throws, the output file is never created or truncated.
			compressor = new JavaScriptCompressor(reader, new Reporter(in));
		} finally {
			reader.close();
		}
		File outFile = new File(out);
		// A bare file name has no parent, so directories are only made when the path names one.
		if (outFile.getParentFile() != null) outFile.getParentFile().mkdirs();
		Writer writer = new OutputStreamWriter(new FileOutputStream(outFile), "UTF-8");
		try {
			// -1 asks for no forced line breaks, true turns on munging of local names, and the
			// three false flags turn off verbose output, keeping all semicolons and disabling
			// optimisations.
			compressor.compress(writer, -1, true, false, false, false);
		} finally {
			writer.close();
		}
	}

	/**
	 * Writes each message as path:line:message, using the path given to compress; warnings go to
	 * debug level and errors to error level.
	 */
	static class Reporter implements ErrorReporter {
		String file;

		Reporter(String file) {
			this.file = file;
		}

		public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
			logger.debug(file + ":" + line + ":" + message);
		}

		public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
			logger.error(file + ":" + line + ":" + message);
		}

		/**
		 * Under Rhino's contract the caller throws the returned exception, so its message carries
		 * the same path:line: prefix.
		 */
		public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset) {
			return new EvaluatorException(file + ":" + line + ":" + message);
		}
	}
}
