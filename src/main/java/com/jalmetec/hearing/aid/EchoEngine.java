package com.jalmetec.hearing.aid;

/**
 * Owns at most one native handle; 0 means none is held. Every public call passes the current
 * handle, so calls after release() pass 0.
 */
public class EchoEngine {

    private long handle = 0L;

    static {
        // The native methods below are resolved from the "echo" library, loaded once when the
        // class initialises; if loading fails, the class cannot be used.
        System.loadLibrary("echo");
    }

    public EchoEngine() {
        release();
        handle = createHandle();
    }

    private native long a001();

    private native void a002(long handle);

    private native boolean a003(long handle, boolean bbasicstreamsinit, boolean bbuttondevice, int ibuttondeviceid, boolean brecordingdevice, int irecordingdeviceid);

    private static native int a006();

    private static native int a007();

    private native void a008(long handle, float fvolume);

    private native void a009(long handle, float fband1, float fband2, float fband3, float fband4, float fband5, float fband6);

    private long createHandle() {
        return a001();
    }

    private void releaseHandle(long handle) {
        a002(handle);
    }

    private static int queryInputDevice() {
        return a006();
    }

    private static int queryOutputDevice() {
        return a007();
    }

    /**
     * The -1 is always overwritten; callers get whatever the native query returns.
     */
    public static int getInputDevice() {
        int iinputdevice = -1;

        iinputdevice = queryInputDevice();

        return iinputdevice;
    }

    public static int getOutputDevice() {
        int ioutputdevice = -1;

        ioutputdevice = queryOutputDevice();

        return ioutputdevice;
    }

    private void applyVolume(long handle, float fvolume) {
        a008(handle, fvolume);
    }

    private void applyEqualizer(long handle, float fband1, float fband2, float fband3, float fband4, float fband5, float fband6) {
        a009(handle, fband1, fband2, fband3, fband4, fband5, fband6);
    }

    private boolean applyConfig(long handle, boolean bbasicstreamsinit, boolean bbuttondevice, int ibuttondeviceid, boolean brecordingdevice, int irecordingdeviceid) {
        boolean bsuccess = false;

        bsuccess = a003(handle, bbasicstreamsinit, bbuttondevice, ibuttondeviceid, brecordingdevice, irecordingdeviceid);

        return bsuccess;
    }

    /**
     * Resets the handle to 0, so a second call or the later finalize() never releases the same
     * handle twice.
     */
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

    public boolean configure(boolean bbasicstreamsinit, boolean bbuttondevice, int ibuttondeviceid, boolean brecordingdevice, int irecordingdeviceid) {
        boolean bsuccess = false;

        bsuccess = applyConfig(handle, bbasicstreamsinit, bbuttondevice, ibuttondeviceid, brecordingdevice, irecordingdeviceid);

        return bsuccess;
    }

    /**
     * Releases a handle that was never released explicitly; after an explicit release() this does
     * nothing.
     */
    @Override
    protected void finalize() {
        release();
    }
}
