// Stand-in for WebRTC (org.webrtc): an EGL context holder. No GL runs on the JVM, so it never
// has a surface and release/detachCurrent have nothing to free.
package org.webrtc;

public interface EglBase {

    interface Context {
    }

    static EglBase create() {
        final Context context = new Context() {
        };
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public boolean hasSurface() {
                return false;
            }

            @Override
            public void release() {
            }

            @Override
            public void detachCurrent() {
            }
        };
    }

    Context getEglBaseContext();

    boolean hasSurface();

    void release();

    void detachCurrent();
}
