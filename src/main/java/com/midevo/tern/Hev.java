/*
 * Loads a native library when the class is first initialized and exposes static native entry
 * points to start, stop, query and read statistics from a service.
 */
package com.midevo.tern;

/**
 * JNI binding to the hev-socks5-tunnel native library.
 */
final class Hev {
    static {
        // If loading fails, loadLibrary throws UnsatisfiedLinkError, class initialization fails
        // and none of the native methods below can be called.
        System.loadLibrary("hev-socks5-tunnel");
    }

    private Hev() {
    }

    static native boolean TProxyStartService(String configPath, int fd);

    static native boolean TProxyStopService();

    static native long[] TProxyGetStats();

    static native boolean TProxyIsRunning();
}
