package com.gd.magic;

import java.lang.instrument.Instrumentation;

/**
 * -javaagent entry: keeps the Instrumentation so GroovyLoader can hotswap changed scripts.
 * The agent jar's manifest names this class as Premain-Class and sets Can-Redefine-Classes.
 */
public class Agent
{
	private static Instrumentation instrumentation;

	public static void premain(String args, Instrumentation inst)
	{
		instrumentation = inst;
	}

	/** True when the JVM started with this agent and can redefine classes. */
	public static boolean isHotswapEnabled()
	{
		return instrumentation != null && instrumentation.isRedefineClassesSupported();
	}

	public static Instrumentation getInstrumentation()
	{
		return instrumentation;
	}
}
