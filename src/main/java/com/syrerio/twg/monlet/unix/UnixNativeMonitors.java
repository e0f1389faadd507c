/*
 * Declares static entry points for host statistics, implemented in a native library that the
 * static initializer loads once when the class initializes. They cover CPU count and run-queue
 * lengths, utilization, process count, memory, per-volume disk space and inodes, and per-file
 * attributes. Volume methods take a volume string, such as one from getdiskvolumes, and file
 * methods take a filename.
 */
package com.syrerio.twg.monlet.unix;

public class UnixNativeMonitors
{

    static
    {
        // If the library cannot be found, the first use of this class fails with
        // UnsatisfiedLinkError and any later use fails with NoClassDefFoundError.
        System.loadLibrary("NativeMonitors");
    }
    public static native long getnumberofcpus();

    public static native double getqueuelength1min(int numcpu);

    public static native double getqueuelength5min(int numcpu);

    public static native double getqueuelength15min(int numcpu);

    public static native double[] getutilization();

    public static native long getnumberprocesses();

    public static native long getrealmemory();

    public static native long getactiverealmemory();

    public static native long getvirtualmemory();

    public static native long getactivevirtualmemory();

    public static native long getusedmem();

    public static native long getavailablemem();

    public static native long gettotalmem();

    public static native String[] getdiskvolumes();

    public static native long getdiskmbytesavail(String vol);

    public static native long getdiskmbytesused(String vol);

    public static native long getdiskblocksavail(String vol);

    public static native long getdiskblocksused(String vol);

    public static native long getdiskinodesavail(String vol);

    public static native long getdiskinodesused(String vol);

    public static native double getdiskpercentused(String vol);

    public static native double getdiskpercentavail(String vol);

    public static native String getfileowner(String filename);

    public static native long getfilesize(String filename);

    public static native long getfilelastmodified(String filename);

    public static native String getfiletype(String filename);

    public static native String getfullfileattribs(String filename);

    /**
     * Only this method is synchronized, so concurrent calls to it wait on the class lock while the
     * other natives may run side by side.
     */
    public static synchronized native boolean isdirectorylocal(String dirname);

}
