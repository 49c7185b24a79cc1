/*
 * Forwards a SurfaceView's SurfaceHolder callbacks to the listener from the base class's
 * getListener, passing itself as the renderer. It registers with the holder in the constructor and
 * unregisters in release. Callers must call release to stop forwarding.
 */
package surface;

import matrix.MatrixManager;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A renderer backed by a SurfaceView.
 */
public final class SurfaceViewRenderer extends SurfaceRendererBase implements SurfaceHolder.Callback {
    private final SurfaceView surfaceView;

    public SurfaceViewRenderer(SurfaceView surface, MatrixManager matrixManager) {
        super(surface, matrixManager);
        surfaceView = surface;
        surface.getHolder().addCallback(this);
    }

    @Override
    public void release() {
        super.release();
        // After this, holder events are no longer forwarded to the listener.
        surfaceView.getHolder().removeCallback(this);
    }

    @Override
    public Surface getSurface() {
        // The holder is queried on each call, so the result tracks its current surface.
        return surfaceView.getHolder().getSurface();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        getListener().onSurfaceChanged(this, width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        getListener().onSurfaceCreated(this);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        getListener().onSurfaceDestroyed(this);
    }
}
