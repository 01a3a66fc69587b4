/*
 * JUnit tests run CommandExecutor against real shell processes and check its exit code, captured
 * stdout and stderr, added environment variables, standard input feeding, localized failure
 * messages and charset choice. Each test builds its own executors. The encoding test changes
 * JVM-wide system properties and puts them back in a finally block, so other tests see the
 * original values.
 */
package com._1c.chassis.os.user.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A class-level timeout applies to every test method, so a child process that never exits fails
 * that test instead of hanging the run.
 */
@Timeout(30)
class CommandExecutorTest
{
	/**
	 * Expected output ends each line with this separator; printf b writes no newline, yet the test
	 * expects b followed by N.
	 */
	private static final String N = System.lineSeparator();

	@Test
	void keepsExitCodeAndOutput()
	{
		CommandExecutor failing = new CommandExecutor("sh", "-c", "echo a; printf b; echo e >&2; exit 3");
		assertFalse(failing.exec());
		assertEquals(3, failing.getCode());
		assertEquals("a" + N + "b" + N, failing.getOut());
		assertEquals("e" + N, failing.getErr());
		assertTrue(new CommandExecutor("true").exec());
	}

	@Test
	void addsEnvironment()
	{
		// HOME is already inherited, so expecting /replaced shows that the map's entries override
		// the inherited environment rather than being skipped.
		CommandExecutor executor = new CommandExecutor(Arrays.asList("sh", "-c", "echo $CE_VAR $HOME"),
				Map.of("CE_VAR", "added", "HOME", "/replaced"));
		executor.exec();
		assertEquals("added /replaced" + N, executor.getOut());
	}

	@Test
	void feedsStandardInput()
	{
		CommandExecutor echo = new CommandExecutor(stdIn -> {
			// Closing the stream sends end of input; otherwise cat would keep waiting and the test
			// would hit the timeout.
			try (stdIn)
			{
				stdIn.write("hello\n".getBytes(StandardCharsets.UTF_8));
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e);
			}
		}, "cat");
		echo.exec();
		assertEquals("hello" + N, echo.getOut());
		CommandExecutor closed = new CommandExecutor(new ProcessInputFinalizer(), List.of("cat"));
		assertTrue(closed.exec());
		assertEquals("", closed.getOut());
		CommandExecutor failing = new CommandExecutor(stdIn -> {
			throw new IllegalStateException("input failed");
		}, "cat");
		assertThrows(CommandExecutionException.class, failing::exec);
		// completeOnTimeout turns a child still running after 10 seconds into null, which fails
		// the assertion.
		ProcessHandle.current().children().forEach(child -> assertTrue(child.onExit().completeOnTimeout(null, 10,
				TimeUnit.SECONDS).join() != null, "child process left running"));
	}

	@Test
	void execWithMessageThrowsOnFailure()
	{
		CommandExecutionException e = assertThrows(CommandExecutionException.class,
				() -> new CommandExecutor("sh", "-c", "exit 5").exec("failed"));
		assertEquals("failed", e.getMessage());
		assertEquals(5, e.getCode());
		new CommandExecutor("true").exec("failed");
	}

	@Test
	void failuresUseLocalizedMessages()
	{
		CommandExecutionException e = assertThrows(CommandExecutionException.class,
				() -> new CommandExecutor("/nonexistent/program").exec());
		assertEquals("Unexpected command execution exception.", e.getMessage());
		// Only close fails, so the exception must come from closing standard input.
		OutputStream broken = new OutputStream()
		{
			@Override
			public void write(int b)
			{
			}

			@Override
			public void close() throws IOException
			{
				throw new IOException("closed");
			}
		};
		e = assertThrows(CommandExecutionException.class, () -> new ProcessInputFinalizer().consume(broken));
		assertEquals("Unexpected standard input stream exception.", e.getMessage());
	}

	@Test
	void decodesWithConfiguredEncoding()
	{
		String oldOut = System.getProperty("sun.stdout.encoding");
		String oldErr = System.getProperty("sun.stderr.encoding");
		byte[] bytes = "é".getBytes(StandardCharsets.UTF_8);
		// ISO-8859-1 maps each of the two bytes to its own character, so this expectation differs
		// from the UTF-8 reading of the same bytes.
		String latin = new String(bytes, StandardCharsets.ISO_8859_1) + N;
		String standard = new String(bytes, Charset.defaultCharset()) + N;
		// tee copies the same bytes to stderr, so both streams can be decoded with different
		// charsets in one run.
		CommandExecutor executor = new CommandExecutor("sh", "-c", "printf '\\303\\251\\n' | tee /dev/stderr");
		try
		{
			System.setProperty("sun.stdout.encoding", "ISO-8859-1");
			// An empty value is expected to fall back to the default charset, just like a cleared
			// property.
			System.setProperty("sun.stderr.encoding", "");
			executor.exec();
			assertEquals(latin, executor.getOut());
			assertEquals(standard, executor.getErr());
			System.clearProperty("sun.stdout.encoding");
			System.setProperty("sun.stderr.encoding", "ISO-8859-1");
			// The same executor is reused, so this second run must replace the output captured by
			// the first.
			executor.exec();
			assertEquals(standard, executor.getOut());
			assertEquals(latin, executor.getErr());
		}
		finally
		{
			restore("sun.stdout.encoding", oldOut);
			restore("sun.stderr.encoding", oldErr);
		}
	}

	@Test
	void rejectsMisuse()
	{
		assertThrows(IllegalStateException.class, () -> new CommandExecutor("true").getOut());
		assertThrows(IllegalArgumentException.class, () -> new CommandExecutor(List.of()));
		assertThrows(IllegalArgumentException.class, () -> new CommandExecutor((IProcessInputConsumer) null, "true"));
		assertThrows(IllegalArgumentException.class, () -> new CommandExecutor(List.of("true"), null));
	}

	/**
	 * System.setProperty rejects a null value, so a property that was unset beforehand is cleared
	 * instead.
	 */
	private static void restore(String property, String value)
	{
		if (value == null)
			System.clearProperty(property);
		else
			System.setProperty(property, value);
	}
}
