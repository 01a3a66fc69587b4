/*
 * Starts an external program from a fixed argument list, optionally adding environment entries and
 * a callback that writes to its standard input, then records the exit code and the full stdout and
 * stderr text. The constructors only check and store settings, and execInternal does the work. It
 * starts the process in a privileged block and drains both output pipes on two daemon threads. It
 * then hands stdin to the consumer, waits for exit and waits on a latch for both readers before
 * publishing results. Getters throw until a run has reached its end, and each later run overwrites
 * the stored results.
 */
package com._1c.chassis.os.user.process;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.nio.charset.Charset;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs on behalf of the current user program with specified parameters
 */
public class CommandExecutor
{

	/**
	 * If the named system property is unset or empty, the platform default charset is used to
	 * decode that stream instead.
	 */
	private static final String SUN_STDOUT_ENCODING_PROPERTY = "sun.stdout.encoding"; //$NON-NLS-1$
	private static final String SUN_STDERR_ENCODING_PROPERTY = "sun.stderr.encoding"; //$NON-NLS-1$
	/**
	 * The first element is the program and the rest are its arguments, passed to ProcessBuilder
	 * one per element with no shell splitting.
	 */
	private List<String> command;
	private Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Stays null in constructors without a consumer, in which case nothing here touches the
	 * child's stdin.
	 */
	private IProcessInputConsumer inputConsumer;

	/**
	 * out and err are assigned only after both readers finish, while code is assigned as soon as
	 * waitFor returns.
	 */
	private String out;
	private String err;
	private int code;
	private boolean executed;
	/**
	 * Entries are added on top of the environment the child inherits and replace inherited values
	 * with the same name; a caller-supplied map is kept by reference and read on every run.
	 */
	private Map<String, String> environmentVariables = new HashMap<>();

	/**
	 * constructor with command call sequence as varargs
	 * 
	 * @param command array of parts of command call sequence
	 */
	public CommandExecutor(String... command)
	{
		Preconditions.checkArgument(command != null && command.length > 0, "Command must not be null or empty"); //$NON-NLS-1$
		// Arrays.asList gives a fixed-size list backed by the varargs array.
		this.command = Arrays.asList(command);
	}

	/**
	 * constructor
	 * 
	 * @param environmentVariables environment variables map
	 * @param command array of parts of command call sequence
	 */
	public CommandExecutor(Map<String, String> environmentVariables, String... command)
	{
		Preconditions.checkArgument(command != null && command.length > 0, "Command must not be null or empty"); //$NON-NLS-1$
		Preconditions.checkArgument(environmentVariables != null, "environmentVariables must not be null"); //$NON-NLS-1$
		this.command = Arrays.asList(command);
		this.environmentVariables = environmentVariables;
	}

	/**
	 * constructor with command call sequence as list of words
	 * 
	 * @param command array of parts of command call sequence
	 */
	public CommandExecutor(List<String> command)
	{
		Preconditions.checkArgument(command != null && !command.isEmpty(), "Command must not be null or empty"); //$NON-NLS-1$
		// The caller's list is stored, not copied, so changes made to it later affect the next
		// run.
		this.command = command;
	}

	/**
	 * constructor with command call sequence as list of words
	 * 
	 * @param command array of parts of command call sequence
	 * @param environmentVariables environment variables map
	 */
	public CommandExecutor(List<String> command, Map<String, String> environmentVariables)
	{
		Preconditions.checkArgument(command != null && !command.isEmpty(), "Command must not be null or empty"); //$NON-NLS-1$
		Preconditions.checkArgument(environmentVariables != null, "environmentVariables must not be null"); //$NON-NLS-1$
		this.command = command;
		this.environmentVariables = environmentVariables;
	}

	/**
	 * constructor with command call sequence as varargs
	 * 
	 * @param inputConsumer consumer of process stdin
	 * @param command array of parts of command call sequence
	 */
	public CommandExecutor(@Nullable IProcessInputConsumer inputConsumer, String... command)
	{
		Preconditions.checkArgument(command != null && command.length > 0, "Command must not be null or empty"); //$NON-NLS-1$
		// A null consumer is rejected here; the constructors without a consumer leave stdin alone.
		Preconditions.checkArgument(inputConsumer != null, "inputConsumer must not be null"); //$NON-NLS-1$
		this.command = Arrays.asList(command);
		this.inputConsumer = inputConsumer;
	}

	/**
	 * constructor with command call sequence as varargs
	 * 
	 * @param inputConsumer consumer of process stdin
	 * @param environmentVariables environment variables map
	 * @param command array of parts of command call sequence
	 */
	public CommandExecutor(@Nullable IProcessInputConsumer inputConsumer, Map<String, String> environmentVariables,
			String... command)
	{
		Preconditions.checkArgument(command != null && command.length > 0, "Command must not be null or empty"); //$NON-NLS-1$
		Preconditions.checkArgument(inputConsumer != null, "inputConsumer must not be null"); //$NON-NLS-1$
		Preconditions.checkArgument(environmentVariables != null, "environmentVariables must not be null"); //$NON-NLS-1$
		this.command = Arrays.asList(command);
		this.inputConsumer = inputConsumer;
		this.environmentVariables = environmentVariables;
	}

	/**
	 * constructor with command call sequence as list of words
	 * 
	 * @param inputConsumer consumer of process stdin
	 * @param command array of parts of command call sequence
	 */
	public CommandExecutor(@Nullable IProcessInputConsumer inputConsumer, List<String> command)
	{
		Preconditions.checkArgument(command != null && !command.isEmpty(), "Command must not be null or empty"); //$NON-NLS-1$
		Preconditions.checkArgument(inputConsumer != null, "inputConsumer must not be null"); //$NON-NLS-1$
		this.command = command;
		this.inputConsumer = inputConsumer;
	}

	/**
	 * constructor with command call sequence as list of words
	 * 
	 * @param inputConsumer consumer of process stdin
	 * @param command array of parts of command call sequence
	 * @param environmentVariables environment variables map
	 */
	public CommandExecutor(@Nullable IProcessInputConsumer inputConsumer, List<String> command,
			Map<String, String> environmentVariables)
	{
		Preconditions.checkArgument(command != null && !command.isEmpty(), "Command must not be null or empty"); //$NON-NLS-1$
		Preconditions.checkArgument(inputConsumer != null, "inputConsumer must not be null"); //$NON-NLS-1$
		Preconditions.checkArgument(environmentVariables != null, "environmentVariables must not be null"); //$NON-NLS-1$
		this.command = command;
		this.inputConsumer = inputConsumer;
		this.environmentVariables = environmentVariables;
	}

	/**
	 * get STDOUT
	 * 
	 * @return STDOUT
	 */
	@Nullable
	public String getOut()
	{
		// Throws IllegalStateException until a run has completed without an exception.
		checkCommandWasExecuted();
		return out;
	}

	/**
	 * get STDERR
	 * 
	 * @return STDERR
	 */
	@Nullable
	public String getErr()
	{
		checkCommandWasExecuted();
		return err;
	}

	/**
	 * get execution code
	 * 
	 * @return execution code. 0 - means success
	 */
	public int getCode()
	{
		// Valid only after a finished run; any nonzero value made exec return false.
		checkCommandWasExecuted();
		return code;
	}

	/**
	 * start command execution.
	 * 
	 * @return true if exit code of command 0, false otherwise;
	 */
	public boolean exec()
	{
		// A nonzero exit only returns false, but a failure to start, feed or wait for the process
		// throws CommandExecutionException.
		return execInternal();
	}

	/**
	 * start command execution.
	 * 
	 * @param failureMessage a localized message of the exception thrown if the execution fails
	 * @throws CommandExecutionException execution code of command not 0
	 */
	public void exec(String failureMessage)
	{
		if (!execInternal())
		{
			// Stderr is logged before stdout at error level, and the exception carries the exit
			// code from the finished run.
			logger.error(getErr());
			logger.error(getOut());
			throw new CommandExecutionException(failureMessage, code);
		}
	}

	private boolean execInternal()
	{
		boolean success = true;
		StringBuilder outBuilder = new StringBuilder();
		StringBuilder errBuilder = new StringBuilder();
		// One count per reader thread; each counts down in finally, so await also returns when a
		// reader fails partway.
		CountDownLatch latch = new CountDownLatch(2);
		Process started = null;

		logger.debug("Executing command: " + Joiner.on(" ").join(command)); //$NON-NLS-1$//$NON-NLS-2$
		try
		{
			// Resolved before the process starts so the reader lambdas capture fixed values.
			final String stdOutEncoding = getStdOutEncoding();
			final String stdErrEncoding = getStdErrEncoding();
			// Runs with this class's permissions, so callers on the stack need no process-start
			// permission when a security manager is active.
			final Process p = AccessController.doPrivileged((PrivilegedExceptionAction<Process>) () -> {
				ProcessBuilder processBuilder = new ProcessBuilder(command);
				processBuilder.environment().putAll(environmentVariables);
				return processBuilder.start();
			});
			started = p;

			// Both pipes are read concurrently because a child that fills one pipe buffer blocks
			// until it is drained, so reading them one after another or after waitFor could hang.
			Thread outScannerThread = new Thread(() -> {
				try
				{
					try (Scanner scan = new Scanner(p.getInputStream(), stdOutEncoding))
					{
						while (scan.hasNextLine())
						{
							String line = scan.nextLine();
							outBuilder.append(line);
							// Each line gets a separator even if the child's last line had none,
							// so output "a\nb" becomes "a" + separator + "b" + separator.
							outBuilder.append(System.lineSeparator());
						}
					}
				}
				finally
				{
					latch.countDown();
				}
			});
			// A daemon reader blocked on a pipe cannot keep the JVM from exiting.
			outScannerThread.setDaemon(true);
			Thread errScannerThread = new Thread(() -> {
				try
				{
					try (Scanner scan = new Scanner(p.getErrorStream(), stdErrEncoding))
					{
						while (scan.hasNextLine())
						{
							String line = scan.nextLine();
							errBuilder.append(line);
							errBuilder.append(System.lineSeparator());
						}
					}
				}
				finally
				{
					latch.countDown();
				}
			});
			errScannerThread.setDaemon(true);
			outScannerThread.start();
			errScannerThread.start();

			// The consumer runs on the calling thread after the readers are started, so output
			// produced while input is being written is drained.
			if (inputConsumer != null)
			{
				inputConsumer.consume(p.getOutputStream());
			}

			code = p.waitFor();

			if (code != 0)
				success = false;

			logger.debug("Command exit code: {}.", code); //$NON-NLS-1$
			// waitFor alone does not mean the pipes were read to the end; the latch also makes the
			// readers' writes to the builders visible here.
			latch.await();
		}
		catch (Exception e)
		{
			logger.debug(e.getMessage(), e);
			if (started != null)
				started.destroyForcibly();
			throw new CommandExecutionException(IMessagesList.Messages.unexpected_executing_command_exception());
		}

		out = outBuilder.toString();
		err = errBuilder.toString();
		logger.trace(out);
		logger.trace(err);
		// Set last so getters never report a run whose output was not yet stored.
		executed = true;
		return success;
	}

	/**
	 * Returns the encoding used by the std out of the process, that was exposed to the Java process through the
	 * <em>sun.stdout.encoding</em> property.
	 * <p>
	 * Returns the System's default encoding if the property is empty.
	 * 
	 * @return System's default encoding if {@code sun.stdout.encoding} property is empty. Otherwise that value.
	 */
	private String getStdOutEncoding()
	{
		return getStdEncoding(SUN_STDOUT_ENCODING_PROPERTY);
	}

	private String getStdErrEncoding()
	{
		return getStdEncoding(SUN_STDERR_ENCODING_PROPERTY);
	}

	private String getStdEncoding(final String property)
	{
		// A privileged read, so the property lookup does not depend on the caller's permissions.
		String sunEn = AccessController.doPrivileged((PrivilegedAction<String>) () -> System
				.getProperty(property));
		// Both null (property absent) and "" fall back; e.g. with no property set and a UTF-8
		// default this returns "UTF-8".
		return Strings.isNullOrEmpty(sunEn)
				? Charset.defaultCharset().name()
				: sunEn;
	}

	private void checkCommandWasExecuted()
	{
		if (!executed)
			throw new IllegalStateException("Command was not executed."); //$NON-NLS-1$
	}

	/**
	 * Holds the text for the generic execution failure, with its default wording given in the
	 * annotation.
	 */
	@Localizable
	interface IMessagesList
	{
		IMessagesList Messages = (IMessagesList) LocalizableFactory.create(IMessagesList.class);

		@DefaultString("Unexpected command execution exception.")
		String unexpected_executing_command_exception();
	}
}
