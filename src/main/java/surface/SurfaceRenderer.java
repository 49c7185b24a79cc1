/*
 * Contract for an object that supplies a drawing Surface, accepts size, visibility, scale and
 * matrix-listener calls, and reports surface creation, size changes and destruction to
 * SurfaceListeners.
 */
package surface;

import matrix.MatrixListener;

import android.view.Surface;

/**
 * Supplies a drawing Surface and reports its lifecycle to listeners.
 */
public interface SurfaceRenderer {
    Surface getSurface();

    boolean supportsSize(int width, int height);
    void setVisible(int visibility, boolean rebuild);
    boolean scaleTo(int width, int height, float scaleFactor);
    void setMatrixListener(MatrixListener listener);

    void addListener(SurfaceListener listener);
    void removeListener(SurfaceListener listener);

    void release();
    void reset();

    /**
     * Each callback receives the renderer that raised it.
     */
    interface SurfaceListener {
        void onSurfaceCreated(SurfaceRenderer renderer);
        void onSurfaceChanged(SurfaceRenderer renderer, int width, int height);
        void onSurfaceDestroyed(SurfaceRenderer renderer);
    }
}
