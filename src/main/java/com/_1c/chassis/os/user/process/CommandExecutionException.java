package com._1c.chassis.os.user.process;

/**
 * Unchecked exception thrown when a command cannot be executed or ends with a nonzero exit code
 */
public class CommandExecutionException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final int code;

	/**
	 * constructor
	 * 
	 * @param message a localized message
	 */
	public CommandExecutionException(String message)
	{
		this(message, 0);
	}

	/**
	 * constructor
	 * 
	 * @param message a localized message
	 * @param code execution code of the finished command
	 */
	public CommandExecutionException(String message, int code)
	{
		super(message);
		this.code = code;
	}

	/**
	 * get execution code
	 * 
	 * @return execution code of the finished command, 0 if the command did not finish
	 */
	public int getCode()
	{
		return code;
	}
}
