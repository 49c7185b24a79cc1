/*
 * Polls a condition, sleeping and draining the main looper between checks, and reports whether it
 * held in the end.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

/**
 * Runs the main looper until a condition holds, while background threads finish their work. The
 * interrupt that some screens set on the main thread is cleared first.
 */
public final class Looper {
    private Looper() {
    }

    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            // The interrupt is cleared before each sleep, since a set flag would make sleep throw
            // at once. The loop runs at most 200 rounds of 50 ms, about 10 s.
            Thread.interrupted();
            Thread.sleep(50);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        Thread.interrupted();
        return done.getAsBoolean();
    }
}
