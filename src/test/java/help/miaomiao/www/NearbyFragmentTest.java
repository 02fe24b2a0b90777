/*
 * Checks the nearby tab in three cases: with a fix, it widens its search radius and lists records;
 * when both location permissions are denied, it shows a message and sends no nearby query; and
 * coarse permission alone is enough. The backend's answers are keyed by request path. The
 * fragment's permission request is answered by calling onRequestPermissionsResult with the
 * activity's own recorded request.
 */
package help.miaomiao.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class NearbyFragmentTest {

    @Test
    public void widensRadiusListsRecordsAndOpensDetail() throws Exception {
        try (Backend backend = new Backend()) {
            String near = Backend.record(1, 31.234, 121.47, 4, "by the gate");
            String near2 = Backend.record(2, 31.226, 121.47, 2, "");
            backend.answer("api/records", Backend.records());
            // Only a query with radius 1000 gets the two near records; any other nearby query gets
            // all five.
            backend.answer("api/records/nearby?lat=31.23&lng=121.47&radius=1000", Backend.records(near, near2));
            backend.answer("api/records/nearby", Backend.records(near, near2,
                    Backend.record(3, 31.25, 121.47, 3, "c"), Backend.record(4, 31.21, 121.47, 1, "d"),
                    Backend.record(5, 31.23, 121.49, 0, "e")));
            Application app = RuntimeEnvironment.getApplication();
            LocationManager lm = Backend.allowLocation();

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation))
                    .setSelectedItemId(R.id.nearbyFragment);
            shadowOf(Looper.getMainLooper()).idle();
            // The fix is sent after the tab has settled, so the nearby fragment is on screen when
            // it arrives.
            Backend.fix(lm, 31.23, 121.47);

            RecyclerView list = activity.findViewById(R.id.rv_nearby);
            Backend.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
            assertEquals(5, list.getAdapter().getItemCount());
            // Two results at radius 1000 lead the fragment to ask again at 3000, which returns
            // five. The radius values of the nearby queries, in order, show there were exactly
            // these two queries.
            assertEquals(Arrays.asList("1000", "3000"), backend.requests.stream()
                    .filter(r -> r.uri.contains("nearby")).map(r -> r.uri.replaceAll(".*radius=", ""))
                    .collect(Collectors.toList()));

            View row = list.getChildAt(0);
            // Record 1 is 0.004° of latitude north of the fix, which the row shows as 444m.
            assertEquals("距你 444m", text(row, R.id.tv_nearby_distance));
            row.performClick();
            // Robolectric only records started activities, so the detail screen is built here from
            // the intent the row's click started.
            Intent intent = shadowOf(app).getNextStartedActivity();
            Activity detail = Robolectric.buildActivity(RecordDetailActivity.class, intent).setup().get();
            View screen = detail.getWindow().getDecorView();
            assertEquals("记录 #1", text(screen, R.id.tv_detail_title));
            // Record 1's health level 4 gives this label.
            assertEquals("活蹦乱跳", text(screen, R.id.tv_detail_health_label));
            // The detail screen shows the same distance as the row.
            assertEquals("距离你约 444m", text(screen, R.id.tv_detail_address));
            detail.findViewById(R.id.btn_back).performClick();
            assertTrue(detail.isFinishing());
        }
    }

    @Test
    public void deniedLocationShowsMessageAndSendsNothing() throws Exception {
        try (Backend backend = new Backend()) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation))
                    .setSelectedItemId(R.id.nearbyFragment);
            shadowOf(Looper.getMainLooper()).idle();
            // The fragment's own request is read back, so the denial is reported with its request
            // code and permissions.
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
            // Waiting for two requests gives the fragment time to act on the denial; whatever
            // those requests are, none may be a nearby query.
            Backend.waitFor(() -> backend.requests.size() >= 2);

            View noLocation = activity.findViewById(R.id.layout_no_location);
            assertEquals(View.VISIBLE, noLocation.getVisibility());
            assertEquals("需要定位权限才能查看附近的喵",
                    ((TextView) noLocation.findViewWithTag("loc_text")).getText().toString());
            assertTrue(backend.requests.stream().noneMatch(r -> r.uri.contains("nearby")));
        }
    }

    @Test
    public void approximateLocationIsEnough() throws Exception {
        try (Backend backend = new Backend()) {
            backend.answer("api/records/nearby", Backend.records(Backend.record(1, 31.23, 121.47, 2, "")));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation))
                    .setSelectedItemId(R.id.nearbyFragment);
            shadowOf(Looper.getMainLooper()).idle();
            // The user picks approximate location: only coarse is granted, and the network answers.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
            LocationManager lm = activity.getSystemService(LocationManager.class);
            // Only the network provider is enabled, so the fix must come from it.
            shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            // Results pair with the requested permissions by position: the first is denied and the
            // second granted.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
            Backend.fix(lm, LocationManager.NETWORK_PROVIDER, 31.23, 121.47);

            RecyclerView list = activity.findViewById(R.id.rv_nearby);
            Backend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
            // With coarse access alone, the no-location message stays hidden.
            assertEquals(View.GONE, activity.findViewById(R.id.layout_no_location).getVisibility());
        }
    }

    /**
     * Text of the TextView with the given id under parent; throws NullPointerException if no view
     * has that id.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
