/*
 * Wraps a native audio engine, held through an opaque long handle, from the "echo" library. The
 * constructor creates the handle; setVolume, setEqualizer and configure pass it to native code;
 * release frees it and resets it to 0, so a second release or the finalizer does nothing. The
 * device queries are static and need no handle.
 */
package com.jalmetec.hearing.aid;

public class EchoEngine {

    /**
     * 0 means no native engine is held, and release uses it as its guard.
     */
    private long handle = 0L;

    static {
        // Runs once when the class is first loaded, before any native method can be called.
        System.loadLibrary("echo");
    }

    public EchoEngine() {
        // handle is still 0 here, so this call does nothing.
        release();
        handle = createHandle();
    }

    private native long nativeCreate();

    private native void nativeRelease(long handle);

    private native boolean nativeConfigure(long handle, boolean bbasicstreamsinit, boolean brecordingdeviceset, int irecordingdeviceid, boolean bplaybackdeviceset, int iplaybackdeviceid);

    private static native int nativeGetInputDevice();

    private static native int nativeGetOutputDevice();

    private native void nativeSetVolume(long handle, float fvolume);

    private native void nativeSetEqualizer(long handle, float fband1, float fband2, float fband3, float fband4, float fband5, float fband6);

    private long createHandle() {
        return nativeCreate();
    }

    private void releaseHandle(long handle) {
        nativeRelease(handle);
    }

    private static int queryInputDevice() {
        return nativeGetInputDevice();
    }

    private static int queryOutputDevice() {
        return nativeGetOutputDevice();
    }

    public static int getInputDevice() {
        return queryInputDevice();
    }

    public static int getOutputDevice() {
        return queryOutputDevice();
    }

    private void applyVolume(long handle, float fvolume) {
        nativeSetVolume(handle, fvolume);
    }

    private void applyEqualizer(long handle, float fband1, float fband2, float fband3, float fband4, float fband5, float fband6) {
        nativeSetEqualizer(handle, fband1, fband2, fband3, fband4, fband5, fband6);
    }

    private boolean applyConfig(long handle, boolean bbasicstreamsinit, boolean brecordingdeviceset, int irecordingdeviceid, boolean bplaybackdeviceset, int iplaybackdeviceid) {
        return nativeConfigure(handle, bbasicstreamsinit, brecordingdeviceset, irecordingdeviceid, bplaybackdeviceset, iplaybackdeviceid);
    }

    public void release() {
        if(handle != 0L) {
            releaseHandle(handle);
            handle = 0L;
        }
    }

    public void setVolume(float fvolume) {
        applyVolume(handle, fvolume);
    }

    public void setEqualizer(float fband1, float fband2, float fband3, float fband4, float fband5, float fband6) {
        applyEqualizer(handle, fband1, fband2, fband3, fband4, fband5, fband6);
    }

    /**
     * Returns whatever the native side reports, and MainService treats false as a failed start and
     * stays stopped.
     */
    public boolean configure(boolean bbasicstreamsinit, boolean brecordingdeviceset, int irecordingdeviceid, boolean bplaybackdeviceset, int iplaybackdeviceid) {
        return applyConfig(handle, bbasicstreamsinit, brecordingdeviceset, irecordingdeviceid, bplaybackdeviceset, iplaybackdeviceid);
    }

    @Override
    protected void finalize() {
        // Frees the native engine if the object is collected without an explicit release.
        release();
    }
}
