/*
 * Runs as a Robolectric test, or from main as a program whose exit status reports that test. The
 * test builds MainActivity through its whole setup, idles the main looper for a fixed time, then
 * walks the window's view tree and prints it.
 */
package help.miaomiao.www;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on this machine, where Robolectric is its host: launches MainActivity as a user
 * who allowed location, lets the first tab load from miaomiao.api, and prints the visible views.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Exits with 0 only if every test in Start passed, otherwise with 1.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait is a fixed three seconds, not a condition. Idling every 50 ms lets callbacks
        // posted to the main thread run before printing, such as the answers that ApiClient's
        // executor posts there.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            shadowOf(activity.getMainLooper()).idle();
            Thread.sleep(50);
        }
        print(activity.getWindow().getDecorView(), "");
    }

    /**
     * A view that isn't VISIBLE hides its whole subtree. Each level indents two more spaces, and
     * only TextViews and their subclasses print their text.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
