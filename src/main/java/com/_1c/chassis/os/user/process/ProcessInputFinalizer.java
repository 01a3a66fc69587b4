/*
 * Acts as an input consumer that writes nothing and only closes the child's standard input, so a
 * program reading stdin sees end of input instead of waiting. A failed close is logged at debug
 * level and rethrown as CommandExecutionException, which CommandExecutor then replaces with its
 * own generic message.
 */
package com._1c.chassis.os.user.process;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ProcessInputConsumer which closes process STDIN
 */
public final class ProcessInputFinalizer implements IProcessInputConsumer
{
	private Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	public void consume(OutputStream out)
	{
		try
		{
			out.close();
		}
		catch (IOException e)
		{
			logger.debug(e.getMessage(), e);
			throw new CommandExecutionException(IMessagesList.Messages.unexpected_input_handling_exception());
		}
	}

	@Localizable
	interface IMessagesList
	{
		IMessagesList Messages = (IMessagesList) LocalizableFactory.create(IMessagesList.class);

		@DefaultString("Unexpected standard input stream exception.")
		String unexpected_input_handling_exception();
	}
}
