/*
 * Launches the app's entry activity as a phone or a TV and runs the main looper in 100 ms steps so
 * that background work and posted UI updates land. It then walks every window root, prints the
 * visible texts and draws each window, bottom one first, into one PNG. Qualifiers are set and the
 * local server is made ready before the activity is built, so setup already sees the right screen
 * and reachable hosts. NATIVE graphics mode lets views really render into the bitmap.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * The start: Android's part under Robolectric. Starts the activity the manifest marks as the
 * launcher (-Dface=tv: the leanback launcher) with the intent a launcher uses, lets the main
 * looper run while the app works, prints the texts on screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        boolean tv = "tv".equals(System.getProperty("face"));
        // TV is a 960x540 dp landscape screen in television mode; otherwise the screen is a
        // 400x800 dp portrait phone.
        RuntimeEnvironment.setQualifiers(tv ? "w960dp-h540dp-land-television" : "w400dp-h800dp-port");
        testsupport.LocalServer.ensureRunning();
        Application app = RuntimeEnvironment.getApplication();
        // Either call gives null when the manifest has no matching launcher activity, and the run
        // then fails at getComponent.
        Intent intent = tv ? app.getPackageManager().getLeanbackLaunchIntentForPackage(app.getPackageName())
                : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildActivity(cls, intent).setup();
        // -Dseconds sets how long the app runs, 8 by default: seconds * 10 rounds of a 100 ms
        // sleep plus a looper drain.
        long seconds = Long.getLong("seconds", 8);
        for (long t = 0; t < seconds * 10; t++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ArrayList<View> windows = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        // the activity's window at the bottom, dialogs and popups over it
        windows.sort(Comparator.comparingInt(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type));
        // The lowest window type, the activity's own window, sets the screenshot's size; anything
        // outside it is clipped.
        View main = windows.get(0);
        Bitmap shot = Bitmap.createBitmap(main.getWidth(), main.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        canvas.drawColor(Color.BLACK);
        for (View root : windows) {
            System.out.println("== window " + root.getClass().getSimpleName());
            printTexts(root, "  ");
            int[] at = new int[2];
            // Each window is drawn at its own screen offset, so a dialog lands where it appears,
            // over the black fill and the windows drawn before it.
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(System.getProperty("shot", "target/start.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Skips invisible subtrees entirely. A WebView prints the URL it last loaded, and a TextView
     * or subclass such as a button prints its text if not empty. The indent stays the same at
     * every depth, so each window prints as a flat list.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) {
            System.out.println(indent + "[web page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
