/*
 * Runs as a foreground service that watches the device position and notifies when the user comes
 * near a recorded cat sighting. On creation it downloads all records into a cache and starts a
 * location client reporting about every 10 seconds. Each good fix may start a refresh once more
 * than five minutes have passed, then compares the fix against every cached record. Records
 * already notified are kept in a set, so each one alerts at most once while the service lives.
 */
package help.miaomiao.www;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.IBinder;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LocationService extends Service {

    /**
     * Id of the foreground notification, separate from the alert ids, which are the record id plus
     * 2000.
     */
    private static final int NOTIFICATION_ID = 1001;
    private static final String PREFS_NAME = "help_miaomiao_prefs";
    private static final String KEY_ALERT_DISTANCE = "alert_distance";
    private static final long REFRESH_INTERVAL = 300000; // 5分钟刷新

    private AMapLocationClient locationClient;
    /**
     * Replaced wholesale by each successful download and never set to null by this class;
     * checkProximity reads it on every location fix.
     */
    private List<CatRecord> cachedRecords = new ArrayList<>();
    /**
     * Ids of records already alerted; entries are only ever added, so a record alerts at most once
     * per service instance.
     */
    private final Set<Long> notifiedRecords = new HashSet<>();
    /**
     * Set when a download is sent rather than when it answers, so a slow or failed request still
     * holds off the next try for five minutes.
     */
    private long lastRefreshTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationHelper.createChannels(this);
        // startForeground is called first in onCreate, so the service runs in the foreground
        // before it loads data or tracks location.
        startForeground(NOTIFICATION_ID, NotificationHelper.getServiceNotification(this));
        loadRecords();
        startLocationMonitoring();
    }

    private void loadRecords() {
        lastRefreshTime = System.currentTimeMillis();
        ApiClient.getService().getRecords().enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<CatRecord> records = response.body().getData();
                    if (records != null) {
                        // Only a non-null list replaces the cache, so a failed or empty answer
                        // keeps the previous records.
                        cachedRecords = records;
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // Silent fail
            }
        });
    }

    private void startLocationMonitoring() {
        try {
            locationClient = new AMapLocationClient(this);
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // Asks for a fix every 10000 ms.
            option.setInterval(10000);
            locationClient.setLocationOption(option);

            locationClient.setLocationListener(aMapLocation -> {
                // Error code 0 marks a valid fix, and fixes with any other code are dropped
                // without notice.
                if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                    // 5分钟自动刷新数据
                    if (System.currentTimeMillis() - lastRefreshTime > REFRESH_INTERVAL) {
                        // The refresh is asynchronous, so this fix is still checked against the
                        // old cache.
                        loadRecords();
                    }
                    double lat = aMapLocation.getLatitude();
                    double lng = aMapLocation.getLongitude();
                    checkProximity(lat, lng);
                }
            });

            locationClient.startLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkProximity(double userLat, double userLng) {
        if (cachedRecords == null) return;

        // 从设置读取距离
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Alert radius in meters, 500 until the user saves another value; it is compared directly
        // with the computed distance.
        int alertDistance = prefs.getInt(KEY_ALERT_DISTANCE, 500);

        for (CatRecord record : cachedRecords) {
            if (notifiedRecords.contains(record.getId())) continue;

            float[] results = new float[1];
            // distanceBetween writes the distance in meters into results[0].
            Location.distanceBetween(
                userLat, userLng,
                record.getLatitude(), record.getLongitude(),
                results
            );

            float distance = results[0];
            // With the default 500, a record 420 m away alerts now, while one 510 m away waits for
            // a later, closer fix.
            if (distance <= alertDistance) {
                // 防止重复通知
                notifiedRecords.add(record.getId());

                // The notification id is the record id cast to int plus 2000, so record 7 gets id
                // 2007 and each record keeps its own notification. The distance is passed cut to
                // whole meters.
                NotificationHelper.sendAlertNotification(
                    this,
                    (int) record.getId() + 2000,
                    (int) distance
                );
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed; the intent itself
        // is not read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationClient != null) {
            // Updates stop first, then the client is released.
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
