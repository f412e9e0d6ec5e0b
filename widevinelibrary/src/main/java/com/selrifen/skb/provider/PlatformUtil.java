package com.selrifen.skb.provider;

import java.lang.reflect.Field;

/**
 **  This class provides helper methods to detect the execution
 *   environment (JVM, Android).
 */
abstract class PlatformUtil
{
	/**
	 *  @return Whether to use SkbSignatureSpiWrapper, which is the case
	 *      on Android with an API level below 21.
	 */
	public static boolean useSignatureSpiWrapper()
	{
		// Detects Android by reflection, so this class compiles and runs on a plain JVM where
		// android classes are absent.
		try
		{
		    Class<?> versionClass = Class.forName("android.os.Build$VERSION");

		    try {
		        Field field = versionClass.getField("SDK_INT");

		        field.setAccessible(true);
		        try {
		            // SDK_INT is static, so the object argument is ignored. Any reflection failure
		            // falls through to false.
		            return (field.getInt(field) < 21);
		        }
		        catch (IllegalAccessException e) {
		        }
		    }
			catch (NoSuchFieldException e) {
			}

			return false;
		}
		catch (ClassNotFoundException e)
		{
			return false;
		}
	}
}
