package com._1c.chassis.os.user.process;

import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * Consumer of for process stdin
 */
public interface IProcessInputConsumer
{
	/**
	 * @param stdIn process STDIN stream.
	 */
	void consume(@Nonnull OutputStream stdIn);
}
