/*
 * Checks the profile tab for a device whose ANDROID_ID is dev42. It must ask for that device's
 * records and list them, and a tapped row must open the record detail screen. Turning the alert
 * switch on must start LocationService. Moving the distance slider must store the value in the
 * preference file and key that LocationService reads, and update the label.
 */
package help.miaomiao.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.widget.TextView;

import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    @Test
    public void listsDeviceRecordsAndSwitchStartsAlerts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the activity starts, so the device id the profile sends is dev42, which the
        // request check below looks for.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
        try (Backend backend = new Backend()) {
            backend.answer("api/records", Backend.records(
                    Backend.record(1, 31.23, 121.47, 3, "tabby"), Backend.record(2, 31.24, 121.48, 1, "")));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation))
                    .setSelectedItemId(R.id.profileFragment);
            NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager()
                    .findFragmentById(R.id.nav_host_fragment);
            // The tab change commits asynchronously; waiting until ProfileFragment is primary
            // avoids reading the map fragment instead.
            Backend.waitFor(() -> host.getChildFragmentManager().getPrimaryNavigationFragment()
                    instanceof ProfileFragment);
            ProfileFragment profile = (ProfileFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
            RecyclerView list = profile.requireView().findViewById(R.id.rv_records);
            // Two rows appear only once the device's records have loaded and been laid out.
            Backend.waitFor(() -> list.getChildCount() == 2);

            // The device's records are asked for with the ANDROID_ID as device_id.
            assertTrue(backend.requests.stream().anyMatch(r -> r.uri.endsWith("api/records?device_id=dev42")));
            list.getChildAt(0).performClick();
            assertEquals(RecordDetailActivity.class.getName(),
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());

            ((MaterialSwitch) profile.requireView().findViewById(R.id.switch_alert)).setChecked(true);
            // Robolectric only records service starts, so the switch's effect is read as the next
            // started service.
            assertEquals(LocationService.class.getName(),
                    shadowOf(app).getNextStartedService().getComponent().getClassName());

            ((Slider) profile.requireView().findViewById(R.id.slider_distance)).setValue(800);
            // Slider value 800 is stored under alert_distance, the key LocationServiceTest writes,
            // and the label shows the same number.
            assertEquals(800, app.getSharedPreferences("help_miaomiao_prefs", Context.MODE_PRIVATE)
                    .getInt("alert_distance", 0));
            assertEquals("800 米", ((TextView) profile.requireView().findViewById(R.id.tv_alert_distance))
                    .getText().toString());
        }
    }
}
