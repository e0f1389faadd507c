package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.GpUtil;
import com.syrerio.twg.log.TWGRas;

/**
 * Trace helper. An entry method records the method name, and exit, debug and error calls use it.
 * cEnabled and cSource are static and shared by every adapter.
 */
public abstract class AbstractRasAdapter
{
	/* This may contain specific initialization methods for different cases */
	
	
	//this will be set in constructor
	protected static boolean cEnabled;
	
	protected static long cSource;
	
	private final static String INVALID = 
		"unknown method (Error: RasAdapter entry missing) ";
		
	private String iInvalid;
	
	protected String iClassName;
		
	/*
	 * The following attributes are set at entry and reset at exit.
	 */
	protected String iMethodName = INVALID;
	protected String iMethodDetail = INVALID;
	
protected AbstractRasAdapter(Object obj)
	{
		this(GpUtil.getClassNameOnly(obj));
	}
	
	protected AbstractRasAdapter(String className)
	{
		// personalize runs before iClassName and iInvalid are set, so it must not read them.
		personalize();
		iClassName = className;
		iInvalid = iClassName + "." + INVALID;
	}
	
	protected abstract void personalize();
	
	/* this method should set cEnabled to TWGRas.isMethodEnabled(cSource) */
	
	
/****************** entry methods ******************/
	
	public final static RasAdapter entry(String className, String methodName, String methodDescription)
	{
		RasAdapter ra = new RasAdapter(className);
		ra = entryInit(ra, methodName, methodDescription);
		if (cEnabled)
		{
			TWGRas.entry(cSource, entryText(ra));
		}
		return (ra);
	}
	
	public final static RasAdapter entry(Object obj, String methodName, String methodDescription)
	{
		RasAdapter ra = new RasAdapter(obj);
		ra = entryInit(ra, methodName, methodDescription);
		if (cEnabled)
		{
			TWGRas.entry(cSource, entryText(ra));
		}
		return (ra);
	}
	
	/**
	 * Sets the enabled flag from the given value before tracing the entry.
	 */
	public final static RasAdapter entry(Object obj, String methodName, String methodDescription, boolean enable)
	{
		RasAdapter ra = new RasAdapter(obj);
		ra = entryInit(ra, methodName, methodDescription);
		// Overwrites the shared flag, so the new setting applies to every adapter, not only this
		// one.
		cEnabled = enable;
		if (cEnabled)
		{
			TWGRas.entry(cSource, entryText(ra));
		}
		return (ra);
	}
	
	public final static RasAdapter entryH(Object obj, String methodName, String methodDescription)
	{
		RasAdapter ra = new RasAdapter(obj);
		ra = entryInit(ra, methodName, methodDescription);
		if (cEnabled)
		{
			TWGRas.entryH(cSource, entryText(ra));
		}
		return (ra);
	}
	
	private final static RasAdapter entryInit(RasAdapter ra, String methodName, String methodDescription)
	{
		ra.iMethodName = formName(ra.iClassName, methodName);
		ra.iMethodDetail = ra.iMethodName + " " + methodDescription;
		return (ra);
	}
	
	private final static String formName(String className, String methodName)
	{
		// The trailing ": " separates the name from the text. err appends its message with no
		// further space.
		return (className + "." + methodName + ": ");
	}
	
	private final static String formName(Object obj, String methodName)
	{
		return (formName(GpUtil.getClassNameOnly(obj), methodName));
	}
	
	private final static String entryText(RasAdapter ra)
	{
		return (ra.iMethodDetail);
	}
	
	
/****************** exit method(s) ******************/
	
	public final void exit()
	{
		if (cEnabled)
		{
			TWGRas.exit(cSource, exitText());
		}
	}
	
	public final void exitH()
	{
		if (cEnabled)
		{
			TWGRas.exitH(cSource, exitText());
		}
	}
	
	private final String exitText()
	{
		String t = iMethodDetail;
		// Any debug or error call on this adapter after exit is tagged with the class name and the
		// missing-entry marker.
		iMethodDetail = iMethodName = iInvalid;
		return (t);
	}
	
	
/****************** debug method(s) ******************/
	
	public final void debug(String message)
	{
		dbg(iMethodName, message);
	}
	
	private final static void dbg(String methodName, String message)
	{
		if (cEnabled)
		{
			TWGRas.debug(cSource, debugText(methodName, message));
		}
	}
	
	/**
	 * This method is to be used from within a static method (or a
	 * method where a reference to this is not certain to stay.
	 */
	public final static void debugAlone(Object obj, String methodName, String message)
	{
		// The static variants build the name from the object, so they need no entry call.
		dbg(formName(obj, methodName), message);
	}
	
	public final void debugH(String message)
	{
		dbgH(iMethodName, message);
	}
	
	private final static void dbgH(String methodName, String message)
	{
		if (cEnabled)
		{
			TWGRas.debugH(cSource, debugText(methodName, message));
		}
	}
	
	/**
	 * This method is to be used from within a static method (or a
	 * method where a reference to this is not certain to stay.
	 */
	public final static void debugHAlone(Object obj, String methodName, String message)
	{
		dbgH(formName(obj, methodName), message);
	}
	
	private final static String debugText(String methodName, String detail)
	{
		return (methodName + " " + detail);
	}
	
	
/****************** error method(s) ******************/
	
	public final void error(String message)
	{
		err(iMethodName, message);
	}
	
	private final static void err(String methodName, String message)
	{
		if (cEnabled)
		{
			TWGRas.error(cSource, methodName + message);
		}
	}
	
	/**
	 * This method is to be used from within a static method (or a
	 * method where a reference to this is not certain to stay.
	 */
	public final static void errorAlone(Object obj, String methodName, String message)
	{
		err(formName(obj, methodName), message);
	}
	
	public final void error(String exceptionName, Exception e)
	{
		err(iMethodName, exceptionName, e);
	}
	
	public final static void err(String methodName, String exceptionName, Exception e)
	{
		if (cEnabled)
		{
			TWGRas.error(cSource, methodName + exceptionName, e);
		}
	}
	
	/**
	 * This method is to be used from within a static method (or a
	 * method where a reference to this is not certain to stay.
	 */
	public final static void errorAlone(Object obj, String methodName, String exceptionName, Exception e)
	{
		err(formName(obj, methodName), exceptionName, e);
	}
	
	
/****************** testing methods ******************/
	
	public final static boolean isRegAlone()
	{
		// Regular debug output needs both the shared flag and debug enabled for cSource.
		// isHighAlone does the same for high detail.
		return (cEnabled && TWGRas.isDebugEnabled(cSource));
	}
	
	public final static boolean isHighAlone()
	{
		return (cEnabled && TWGRas.isDebugEnabledH(cSource));
	}
	
	public final boolean isReg() { return (isRegAlone()); }
	
	public final boolean isHigh() { return (isHighAlone()); }
	
}
