package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.GpUtil;
import com.syrerio.twg.libs.IntelByteBuffer;

/**
 Monlet Utilities and Helpers
 */
public abstract class MonletUtil implements CommonConstants
{

	// 0 maps to OK, path/handle-related codes map to pathError, all others to system error (9)
	private static int xlate(int maCode, int pathError)
	{
	  // Codes 1, 2 and 4 to 7 map to the caller's path error; code 3 and all other nonzero codes
	  // map to 9.
	  switch (maCode)
	  {
		  case SUCCESS:
	      return MonitorConstants.RC_OK;
		  case PROGRAM_LIMIT:
		  case PROGRAM_ERROR:
		  case KEY_NOT_FOUND:
		  case HANDLE_INVALID:
		  case PATH_ERROR:
		  case DEVICE_ERROR:
	      return pathError;
		  default:
	      return 9;
	  }
	}

	/**
	 Translate IMA return code to MDP/Monlet Api return code
	 */
	public static int xlateHandle(int maCode)
	{
	  // Handle errors are reported as 8, for example xlateHandle(5) returns 8 and xlateHandle(3)
	  // returns 9.
	  return xlate(maCode, MonitorConstants.RC_INVALID_HANDLE);
	}

	/**
	 Translate IMA return code to MDP/Monlet Api return code
	 */
	public static int xlatePath(int maCode)
	{
	  // Path errors are reported as 7, for example xlatePath(2) returns 7.
	  return xlate(maCode, MonitorConstants.RC_INVALID_PATH);
	}

	/**
	 @return Object as hex/string
	 */
	public static String getId(Object anObj)
	{
	  // Throws NullPointerException when anObj is null.
	  return Integer.toHexString(anObj.hashCode());
	}

	/**
	 Convert a Intel UID from a Agent-Host-IMA instance
	 where the execution environment is Intel.
	 @param  aBuf  Byte Buffer
	 @return UID as <I>long</I>
	 */
	public static long xlateUID(byte[] aBuf)
	{
	  // Reads 8 bytes from offset 0 in Intel byte order; the buffer needs at least 8 bytes.
	  return IntelByteBuffer.ReadLong64(aBuf, 0);
	}

	/**
	 Hex-Dump for a byte array.
	 @param  anArray  Input array
	 @return Hex-dump for buffer
	 */
	public static String hexDump(byte[] anArray)
	{
	  // The bytes are decoded with the platform charset before dumping, so the dump may not show
	  // the raw bytes exactly.
	  return GpUtil.hexDump(new String(anArray));
	}

	/**
	 Hex-Dump for an <I>IntelByteBuffer</I>.
	 @param  anIbb  Input buffer
	 @return Hex-dump for buffer
	 */
	public static String hexDump(IntelByteBuffer anIbb)
	{
	  return hexDump(anIbb.GetBuffer());
	}
}
