package com._1c.chassis.os.user.process;

import java.util.Arrays;

/**
 * Runs the command given on the command line and prints its exit code, stdout and stderr
 */
public final class CommandExecutorExample
{
	public static void main(String[] args)
	{
		CommandExecutor executor = new CommandExecutor(new ProcessInputFinalizer(), Arrays.asList(args));
		executor.exec();
		System.out.println("exit code: " + executor.getCode()); //$NON-NLS-1$
		System.out.print("stdout:\n" + executor.getOut()); //$NON-NLS-1$
		System.out.print("stderr:\n" + executor.getErr()); //$NON-NLS-1$
	}
}
