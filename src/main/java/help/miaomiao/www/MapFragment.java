/*
 * Shows every cat sighting record as a colored marker on an AMap map, with an info window listing
 * health, address, time and description. Once the view exists it sets up the info window and
 * checks for location permission, asking for it when it is missing. With a grant it turns on the
 * my-location layer and centers the camera once on the user. Records are downloaded after the view
 * is created and again on every resume. Each download clears the map, redraws all markers and
 * re-enables the location layer. The fragment forwards its lifecycle calls to the MapView by hand.
 */
package help.miaomiao.www;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MapFragment extends Fragment {

    /**
     * Indexed by health level 0 to 4, from worst to best; addMarker clamps the level into this
     * range before it indexes either array.
     */
    private static final String[] HEALTH_ICONS = {"😿", "🙀", "😾", "😺", "😸"};
    private static final String[] HEALTH_LABELS = {"情况危急", "状态较差", "状况一般", "状态尚可", "活蹦乱跳"};
    /**
     * Formats record times to the minute, dropping seconds.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    private MapView mapView;
    private AMap aMap;
    /**
     * A single-fix client used only to center the camera, separate from the map's own location
     * layer.
     */
    private AMapLocationClient locationClient;

    /**
     * A field initializer, because launchers must be registered before the fragment is started.
     * A fine or an approximate (coarse) location grant turns on the location layer.
     */
    private final ActivityResultLauncher<String[]> locationPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    permissions -> {
                        // A permission missing from the result map comes back null, and
                        // Boolean.TRUE.equals treats that as denied.
                        Boolean fineLocation = permissions.get(Manifest.permission.ACCESS_FINE_LOCATION);
                        Boolean coarseLocation = permissions.get(Manifest.permission.ACCESS_COARSE_LOCATION);
                        if (Boolean.TRUE.equals(fineLocation) || Boolean.TRUE.equals(coarseLocation)) {
                            setupLocation();
                        }
                    }
            );

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);

        mapView = view.findViewById(R.id.map_view);
        // The MapView must get onCreate with the saved state before getMap is called in
        // onViewCreated.
        mapView.onCreate(savedInstanceState);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        aMap = mapView.getMap();
        aMap.getUiSettings().setZoomControlsEnabled(true);
        aMap.getUiSettings().setMyLocationButtonEnabled(true);

        // Set info window adapter to display records
        aMap.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // The view returned here is used as the complete info window, so getInfoContents
                // has nothing to add and returns null.
                return createInfoView(marker);
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });

        // Request location permission
        checkLocationPermission();

        // Load and display records
        loadRecords();
    }

    private View createInfoView(Marker marker) {
        // Reuses the platform two-line list item layout: text1 takes the title and text2 takes the
        // multi-line snippet built in addMarker.
        View view = LayoutInflater.from(requireContext()).inflate(android.R.layout.simple_list_item_2, null);
        TextView title = view.findViewById(android.R.id.text1);
        TextView snippet = view.findViewById(android.R.id.text2);
        title.setText(marker.getTitle());
        title.setTextColor(Color.parseColor("#5D4037"));
        snippet.setText(marker.getSnippet());
        snippet.setTextColor(Color.parseColor("#8D6E63"));

        // Add padding
        view.setPadding(20, 10, 20, 10);
        // The padding values are raw pixels, not dp.
        return view;
    }

    private void checkLocationPermission() {
        // A grant of either fine or coarse location is enough, the same rule the launcher callback
        // uses; only when neither is held are both asked for together.
        if (ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            setupLocation();
        } else {
            locationPermissionLauncher.launch(new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            });
        }
    }

    private void setupLocation() {
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        // Shows the user's position and heading without moving the camera on each update; the
        // client below moves the camera once.
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER);
        // The location layer refreshes every 5000 ms.
        myLocationStyle.interval(5000);
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.setMyLocationEnabled(true);

        // Start location client
        try {
            locationClient = new AMapLocationClient(requireContext());
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // The client reports a single fix, so the camera centers once and does not follow the
            // user.
            option.setOnceLocation(true);
            locationClient.setLocationOption(option);

            locationClient.setLocationListener(aMapLocation -> {
                if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                    LatLng location = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                    // Zoom level 15 around the fix.
                    aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
                }
            });

            locationClient.startLocation();
        } catch (Exception e) {
            // Any failure creating or starting the client is printed and skipped, and the location
            // layer set above stays on.
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The MapView needs its resume and pause calls to match the fragment's.
        mapView.onResume();
        // 每次显示时重新加载数据
        if (aMap != null) {
            // Runs only while aMap exists, that is between onViewCreated and onDestroyView.
            loadRecords();
        }
    }

    private void loadRecords() {
        ApiClient.getService().getRecords().enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // The answer comes in later; if the fragment was detached or its view destroyed in
                // the meantime, it returns without touching the map.
                if (!isAdded() || aMap == null) return;
                // Clearing first makes each download replace the markers instead of stacking
                // duplicates.
                aMap.clear();

                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<CatRecord> records = response.body().getData();
                    if (records == null) return;
                    for (CatRecord record : records) {
                        addMarker(record);
                    }
                }

                // 重新启用定位图层（aMap.clear()会清除所有Marker，包括定位点）
                if (ContextCompat.checkSelfPermission(requireContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(requireContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // The permission is checked again here, and if the user refused it the layer
                    // stays off.
                    MyLocationStyle myLocationStyle = new MyLocationStyle();
                    myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER);
                    myLocationStyle.interval(5000);
                    aMap.setMyLocationStyle(myLocationStyle);
                    aMap.setMyLocationEnabled(true);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // Silent fail
            }
        });
    }

    private void addMarker(CatRecord record) {
        LatLng position = new LatLng(record.getLatitude(), record.getLongitude());

        // Date reads the timestamp as milliseconds since the epoch.
        String time = dateFormat.format(new Date(record.getTimestamp()));

        // A missing health level counts as 2, the middle value, and out-of-range levels are
        // clamped, so 7 becomes 4 and -1 becomes 0.
        int hLevel = record.getHealthLevel() != null ? record.getHealthLevel() : 2;
        if (hLevel < 0) hLevel = 0;
        if (hLevel > 4) hLevel = 4;
        // For example, level 3 takes the icon and label at index 3 of both arrays.
        String healthText = HEALTH_ICONS[hLevel] + " " + HEALTH_LABELS[hLevel];

        // The snippet lines run in this order: health, then the address if present, then the time,
        // then the description if present. Empty strings are skipped the same way as nulls.
        String snippet = healthText + "\n";
        if (record.getAddress() != null && !record.getAddress().isEmpty()) {
            snippet += record.getAddress() + "\n";
        }
        snippet += time;
        if (record.getDescription() != null && !record.getDescription().isEmpty()) {
            snippet += "\n" + record.getDescription();
        }

        // 根据健康等级选颜色：红色=情况危急/状态较差, 橙色=状况一般, 绿色=状态尚可/活蹦乱跳
        float colorHue;
        // Uses the clamped level, so a record with no health level falls back to 2 and gets
        // orange.
        if (hLevel <= 1) {
            colorHue = BitmapDescriptorFactory.HUE_RED;
        } else if (hLevel == 2) {
            colorHue = BitmapDescriptorFactory.HUE_ORANGE;
        } else {
            colorHue = BitmapDescriptorFactory.HUE_GREEN;
        }

        // The info window adapter above renders this title and snippet.
        MarkerOptions markerOptions = new MarkerOptions()
                .position(position)
                .title("猫咪记录 #" + record.getId())
                .snippet(snippet)
                .icon(BitmapDescriptorFactory.defaultMarker(colorHue));

        aMap.addMarker(markerOptions);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) mapView.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The client exists only if setupLocation ran; it is stopped, then released.
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        // Destroys the MapView together with the view, matching the onCreate call in onCreateView.
        if (mapView != null) mapView.onDestroy();
        // A records answer that arrives after this finds no map and returns.
        aMap = null;
    }
}
