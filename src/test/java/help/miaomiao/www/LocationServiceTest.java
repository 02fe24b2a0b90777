/*
 * Checks that the location service, created with an alert distance of 300 m in the app's
 * preferences, posts one alert for a record within that distance and none for a farther one. It
 * also checks that a later fix does not post that alert again. The main looper is advanced by hand
 * between fixes. The notification manager's shadow is read to count what was posted.
 */
package help.miaomiao.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    @Test
    public void alertsOncePerRecordWithinStoredDistance() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = Backend.allowLocation();
        // Stored before the service is created; 300 m lies between the two records' distances from
        // the fix.
        app.getSharedPreferences("help_miaomiao_prefs", Context.MODE_PRIVATE).edit().putInt("alert_distance", 300).apply();
        ShadowNotificationManager notes = shadowOf(app.getSystemService(NotificationManager.class));
        try (Backend backend = new Backend()) {
            // About 110 m and 400 m north of the fix: only the first is within 300 m.
            backend.answer("api/records", Backend.records(
                    Backend.record(7, 31.231, 121.47, 2, "near"), Backend.record(8, 31.2336, 121.47, 2, "far")));
            Robolectric.buildService(LocationService.class).create();
            // Creating the service alone posts notification 1001, before any fix, so it is the
            // first of the two counted below.
            assertNotNull(notes.getNotification(1001));

            Runnable fix = () -> {
                // Advancing the main looper 10 s before each fix lets the service's delayed work
                // run between fixes.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
                Backend.fix(lm, 31.23, 121.47);
            };
            // Fixes every 10 s until the cached records give the near one's alert.
            Backend.waitFor(() -> {
                fix.run();
                return notes.size() == 2;
            });
            Notification alert = notes.getNotification(2007);
            // A further fix at the same place must neither add nor replace the alert: the count
            // stays 2, and id 2007 still holds the very same Notification object.
            fix.run();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, notes.size());
            assertSame(alert, notes.getNotification(2007));
        }
    }
}
