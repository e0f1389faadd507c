package com.syrerio.twg.monlet;

/** manages constants used across all packages
 */
public interface CommonConstants {

/** return codes
 */
	byte SUCCESS = 0;
	/**
	 * Return codes share a byte range with the aspect codes below, so 0 to 3 mean different things
	 * by context.
	 */
	byte PROGRAM_LIMIT = 1;
	byte PROGRAM_ERROR = 2; // program error
	byte ELEMENT_NOT_FOUND = 3; // file access
	byte KEY_NOT_FOUND = 4; // file access
	byte HANDLE_INVALID = 5;
	byte PATH_ERROR = 6;
	byte DEVICE_ERROR = 7;
	byte INITIALIZING = 8;
	byte TIMEOUT = 9;

/** failure sources
 */
	byte MONITOR = 20;
	byte HISTORY = 21;
	byte THRESHOLD = 22;
	byte UNSPECIFIED = 23; // unspecified failure

/** aspects of resource usage monitored
 */
	byte CUMULATIVE = 0;
	byte INTERVAL = 1;
	byte NORMALIZED = 2;
	byte UNKNOWN = 3;

/// constant made explicit
	int MS_PER_SEC = 1000;
/// constant made explicit
	int SECS_PER_MIN = 60;
/// constant made explicit
	int MS_PER_MIN = MS_PER_SEC * SECS_PER_MIN;
/// constant made explicit
  int IDLE_THREAD_LIFE = MS_PER_SEC * SECS_PER_MIN;

} /* endinterface */
