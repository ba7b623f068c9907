package com.zenvitec.mazec;

/**
 * A native token for one recognition or conversion request; canceling it makes the running
 * request stop early. It may be canceled from any thread.
 */
public class RACExecContext {
    private long mHandle;

    public RACExecContext() {
        mHandle = createJNI();
    }

    @Override
    protected void finalize() throws Throwable {
        if (mHandle != 0) {
            destroyJNI(mHandle);
            mHandle = 0;
        }
        super.finalize();
    }

    public long getHandle() {
        return mHandle;
    }

    public void cancel() {
        cancelJNI(mHandle);
    }

    protected static native long createJNI();
    protected static native void cancelJNI(long handle);
    protected static native void destroyJNI(long handle);
}
