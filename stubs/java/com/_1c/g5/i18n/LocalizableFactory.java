/*
 * Stand-in for the i18n library: creates a proxy of a @Localizable interface whose methods answer
 * the text of their @DefaultString annotation.
 */
package com._1c.g5.i18n;

import java.lang.reflect.Proxy;

public final class LocalizableFactory
{
	private LocalizableFactory()
	{
	}

	public static Object create(Class<?> messages)
	{
		return Proxy.newProxyInstance(messages.getClassLoader(), new Class<?>[] { messages },
				(proxy, method, args) -> method.getAnnotation(DefaultString.class).value());
	}
}
