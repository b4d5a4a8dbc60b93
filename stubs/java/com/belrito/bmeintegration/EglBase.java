// Stand-in for the media engine's EglBase (the shared EGL context of its video renderers), which can't be had
// here: there is no GPU to render to, so its context is a plain handle.
package com.belrito.bmeintegration;

public class EglBase {

    public static class Context {
    }

    private Context context = new Context();

    public Context getContext() {
        return context;
    }

    public void release() {
        context = null;
    }
}
