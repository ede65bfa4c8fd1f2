/*
 * Uncaught-exception handler that logs the throwable through AppLog and then hands it on to the
 * handler that was the default when this object was built.
 */
package com.melvato.GarminExchanger;

import java.lang.Thread.UncaughtExceptionHandler;

import melvato.tools.AppLog;

class CrashHandler implements UncaughtExceptionHandler 
{
	UncaughtExceptionHandler defaultHandler;
	
	public CrashHandler()
	{
		// Captured once at construction, so build this object before installing it as the default.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	public void uncaughtException(Thread thread, Throwable ex)
	{
		AppLog.logException("Unhandled exception", ex);
		defaultHandler.uncaughtException(thread, ex);		
	}
}
