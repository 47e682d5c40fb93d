/*
 * Stands in for GLSurfaceView's GL thread and window surface, which Robolectric does not have (its own thread
 * waits for a surface that never comes): a shadow whose renderer runs on the view's own thread with a current
 * GLES20StandIn context. While the view is attached and laid out, the thread calls onSurfaceCreated once,
 * onSurfaceChanged with the view's size (again when that changes), then one onDrawFrame per requestRender
 * (continuously in RENDERMODE_CONTINUOUSLY); events given to queueEvent run on it in order. Detaching the view
 * ends the thread and its context, as on the phone.
 */
package com.android.gpu;

import android.opengl.GLSurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

@Implements(GLSurfaceView.class)
public class GLSurfaceViewStandIn extends ShadowSurfaceView {

    @RealObject private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private final List<Runnable> events = new ArrayList<>();
    private boolean continuous = true, renderRequested, running, exit;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> wake());
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                start();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                stop();
            }
        });
        if (view.isAttachedToWindow()) {
            start();
        }
    }

    @Implementation
    protected synchronized void setRenderMode(int renderMode) {
        continuous = renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY;
        notifyAll();
    }

    @Implementation
    protected synchronized void requestRender() {
        renderRequested = true;
        notifyAll();
    }

    @Implementation
    protected synchronized void queueEvent(Runnable event) {
        events.add(event);
        notifyAll();
    }

    private synchronized void wake() {
        notifyAll();
    }

    private synchronized void start() {
        exit = false;
        if (!running) {
            running = true;
            Thread thread = new Thread(this::run, "GLThread");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private synchronized void stop() {
        exit = true;
        notifyAll();
    }

    private void run() {
        boolean created = false;
        int width = 0, height = 0;
        try {
            while (true) {
                Runnable event = null;
                boolean sized, draw;
                synchronized (this) {
                    while (true) {
                        sized = view.getWidth() > 0 && view.getHeight() > 0;
                        draw = sized && (renderRequested || continuous);
                        if (exit || !events.isEmpty() || draw
                                || sized && (!created || view.getWidth() != width || view.getHeight() != height)) {
                            break;
                        }
                        wait();
                    }
                    if (exit) {
                        running = false;
                        return;
                    }
                    if (!events.isEmpty()) {
                        event = events.remove(0);
                    } else if (draw) {
                        renderRequested = false;
                    }
                }
                if (event != null) {
                    event.run();
                    continue;
                }
                if (!created) {
                    GLES20StandIn.CURRENT.set(new GLES20StandIn.Context());
                    renderer.onSurfaceCreated(null, null);
                    created = true;
                }
                if (view.getWidth() != width || view.getHeight() != height) {
                    width = view.getWidth();
                    height = view.getHeight();
                    renderer.onSurfaceChanged(null, width, height);
                }
                if (draw) {
                    renderer.onDrawFrame(null);
                }
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
