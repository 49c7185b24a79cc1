/*
 * Runs ZipUtils.unzip under Robolectric and checks that an entry named with "../" produces no file
 * beside the target folder. unzip reports that it is done through a callback, so the test counts
 * down a latch from that callback and drains the main looper while it waits.
 */
package app.source;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Robolectric runs the main looper only when asked, so a callback posted to it could never
     * run. The loop therefore idles the looper every 50 ms, up to 100 times (about five seconds),
     * and the final await fails the test if the latch never reached zero.
     */
    private void await(CountDownLatch done) throws Exception {
        for (int i = 0; i < 100 && done.getCount() > 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.await(1, TimeUnit.SECONDS));
    }

    @Test
    public void anEntryThatEscapesTheTargetIsNotWritten() throws Exception {
        File zip = tmp.newFile("evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write("x".getBytes());
        }
        File target = tmp.newFolder("target");
        CountDownLatch done = new CountDownLatch(1);
        new ZipUtils().unzip(zip.getPath(), target.getPath(), done::countDown);
        await(done);
        // The entry would resolve to the temporary root, one level above target, so that is where
        // the test looks.
        assertFalse(new File(tmp.getRoot(), "outside.txt").exists());
    }
}
