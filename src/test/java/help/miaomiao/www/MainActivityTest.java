/*
 * Checks that the main screen opens on the map tab of a four-item bottom bar, and that selecting
 * each item shows its own fragment, ending back on the map. The fragment on screen is read as the
 * primary navigation fragment of the nav host's child manager.
 */
package help.miaomiao.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnMapAndSwitchesTabs() throws Exception {
        try (Backend backend = new Backend()) {
            // An empty record list answers api/records, so the map tab gets a reply when it
            // starts.
            backend.answer("api/records", Backend.records());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            BottomNavigationView bar = activity.findViewById(R.id.bottom_navigation);
            NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager()
                    .findFragmentById(R.id.nav_host_fragment);

            assertEquals(4, bar.getMenu().size());
            assertEquals(R.id.mapFragment, bar.getSelectedItemId());
            assertTrue(current(host) instanceof MapFragment);

            // The last item returns to the map, so switching back from another tab is checked as
            // well.
            int[] items = {R.id.nearbyFragment, R.id.reportFragment, R.id.profileFragment, R.id.mapFragment};
            Class<?>[] fragments = {NearbyFragment.class, ReportFragment.class, ProfileFragment.class, MapFragment.class};
            for (int i = 0; i < items.length; i++) {
                bar.setSelectedItemId(items[i]);
                // Fragment transactions run on the main looper; without idling, the previous
                // fragment would still be primary when checked.
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(fragments[i], current(host).getClass());
            }
        }
    }

    /**
     * Returns the nav host's primary navigation fragment, which is the fragment of the selected
     * tab once navigation has settled.
     */
    private static Fragment current(NavHostFragment host) {
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }
}
