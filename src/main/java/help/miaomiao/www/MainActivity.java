/*
 * Joins the bottom navigation bar to the NavController of the hosted navigation graph. A tab press
 * navigates to the destination with the tab's id, and the destination listener marks the matching
 * tab. That listener also fires on back presses, so the bar and the screen shown stay in step both
 * ways.
 */
package help.miaomiao.www;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The layout must hold a NavHostFragment under this id, or the cast and getNavController
        // fail at startup.
        NavHostFragment host = (NavHostFragment) getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment);
        NavController navController = host.getNavController();
        BottomNavigationView bottomNav = findViewById(R.id.bottom_navigation);

        // Each tab replaces the current one; the map tab stays at the bottom of the back stack.
        bottomNav.setOnItemSelectedListener(item -> {
            // Menu item ids must equal destination ids in the graph. Single-top stops a second tap
            // on the current tab from stacking a copy of it.
            navController.navigate(item.getItemId(), null, new NavOptions.Builder()
                    .setLaunchSingleTop(true)
                    .setPopUpTo(navController.getGraph().getStartDestinationId(), false)
                    .build());
            // Returning true lets the bar show the item as selected.
            return true;
        });
        // Every destination reached must have a menu item of the same id, because findItem returns
        // null otherwise and setChecked would then throw.
        navController.addOnDestinationChangedListener((controller, destination, arguments) ->
                bottomNav.getMenu().findItem(destination.getId()).setChecked(true));
    }
}
