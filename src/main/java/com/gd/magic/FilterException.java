/*
 * Wraps a throwable so that its stack trace prints without JVM, Groovy and generated frames. The
 * output keeps the usual Throwable layout of "Caused by" sections with shared trailing frames
 * collapsed. The PrintStream variant prints only the one-line description.
 */
package com.gd.magic;

import java.io.PrintStream;
import java.io.PrintWriter;

public class FilterException extends Throwable
{

	public FilterException(Throwable t)
	{
		super(t);
	}

	/**
	 * True means hide the frame: sun., java., groovy., gjdk. and org.codehaus.groovy. packages,
	 * frames from .groovy sources or generated code, and ServiceMetaClass.invokeMethod.
	 */
	private boolean filterTrace(String str)
	{
		if (str.startsWith("sun."))
		{
			return true;
		}
		else if (str.startsWith("java."))
		{
			return true;
		}
		else if (str.startsWith("groovy."))
		{
			return true;
		}
		else if (str.startsWith("gjdk."))
		{
			return true;
		}
		else if (str.startsWith("org.codehaus.groovy."))
		{
			return true;
		}
		else if (str.endsWith(".groovy)"))
		{
			return true;
		}

		else if (str.endsWith("(<generated>)"))
		{
			return true;
		}

		else if (str.startsWith("com.gd.magic.groovy.ServiceMetaClass.invokeMethod"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public void printStackTrace(PrintStream stream)
	{
		synchronized (stream)
		{
			stream.println(this);
		}
	}

	public void printStackTrace(PrintWriter writer)
	{
		synchronized (writer)
		{
			// The wrapped cause heads the output, not this wrapper.
			Throwable cause = getCause();
			writer.println(cause);
			StackTraceElement trace[] = cause.getStackTrace();
			String str = null;
			for (StackTraceElement ele : trace)
			{
				str = ele.toString();
				if (!filterTrace(str))
				{
					writer.println("\tat " + str);
				}
			}

			Throwable ourCause = cause.getCause();
			if (ourCause != null)
				new FilterException(ourCause)
						.printStackTraceAsCause(writer, trace);
		}
	}

	private void printStackTraceAsCause(PrintWriter writer,
			StackTraceElement causedTrace[])
	{
		Throwable cause = getCause();
		StackTraceElement trace[] = cause.getStackTrace();
		int traceIndex = trace.length - 1;
		int causedIndex = causedTrace.length - 1;
		// Walks both traces up from the bottom while frames match. Traces of 10 and 8 frames
		// sharing their last 3 leave traceIndex 6 and framesInCommon 3, which prints "... 3 more".
		// Hidden frames are still counted.
		for (; traceIndex >= 0 && causedIndex >= 0
				&& trace[traceIndex].equals(causedTrace[causedIndex]); causedIndex--)
			traceIndex--;

		int framesInCommon = trace.length - 1 - traceIndex;
		writer.println("Caused by: " + this);
		String str = null;
		for (int i = 0; i <= traceIndex; i++)
		{
			str = trace[i].toString();
			if (!filterTrace(str))
			{
				writer.println("\tat " + str);
			}
		}

		if (framesInCommon != 0)
			writer.println("\t... " + framesInCommon + " more");
		Throwable ourCause = cause.getCause();
		if (ourCause != null)
			new FilterException(ourCause).printStackTraceAsCause(
					writer, trace);
	}

}
