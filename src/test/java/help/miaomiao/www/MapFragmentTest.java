/*
 * Checks that the map tab turns fetched records into markers and moves the camera to the first
 * location fix. Each marker's title, snippet and colour hue are compared with values built from
 * the record's id, health, street, time and description. A second fix a minute later must leave
 * the camera where it was.
 */
package help.miaomiao.www;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.Looper;

import androidx.navigation.fragment.NavHostFragment;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    @Test
    public void showsRecordsAsMarkersAndMovesCameraToFix() throws Exception {
        LocationManager lm = Backend.allowLocation();
        try (Backend backend = new Backend()) {
            // Health 0 with a description and health 4 with an empty one give the two snippet
            // forms checked below.
            backend.answer("api/records", Backend.records(Backend.record(1, 31.23, 121.47, 0, "thin"),
                    Backend.record(2, 31.24, 121.48, 4, "")));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager()
                    .findFragmentById(R.id.nav_host_fragment);
            MapFragment fragment = (MapFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
            AMap map = ((MapView) fragment.requireView().findViewById(R.id.map_view)).getMap();

            // Markers appear only after the records request returns, so the check polls for both.
            Backend.waitFor(() -> map.getMapScreenMarkers().size() == 2);
            // Built with the same pattern and locale from the record time 1700000000000 ms, so the
            // expected snippet matches in any default time zone.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(1700000000000L));
            List<Marker> markers = map.getMapScreenMarkers();
            assertEquals("猫咪记录 #1", markers.get(0).getTitle());
            assertEquals("😿 情况危急\nStreet 1\n" + time + "\nthin", markers.get(0).getSnippet());
            // Health 0 gives a red marker and health 4 a green one; the hue must match exactly.
            assertEquals(BitmapDescriptorFactory.HUE_RED, markers.get(0).getOptions().getIcon().getHue(), 0);
            assertEquals("猫咪记录 #2", markers.get(1).getTitle());
            // Record 2's empty description adds no line, unlike record 1's.
            assertEquals("😸 活蹦乱跳\nStreet 2\n" + time, markers.get(1).getSnippet());
            assertEquals(BitmapDescriptorFactory.HUE_GREEN, markers.get(1).getOptions().getIcon().getHue(), 0);

            Backend.fix(lm, 31.2, 121.5);
            Backend.waitFor(() -> map.getCameraPosition().target != null);
            assertEquals(31.2, map.getCameraPosition().target.latitude, 1e-9);
            assertEquals(121.5, map.getCameraPosition().target.longitude, 1e-9);
            // The first fix centres the camera on it at zoom 15.
            assertEquals(15, map.getCameraPosition().zoom, 0);

            // A minute later, a second fix far from the first leaves the camera target where the
            // first fix put it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            Backend.fix(lm, 31.3, 121.6);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(31.2, map.getCameraPosition().target.latitude, 1e-9);
        }
    }
}
