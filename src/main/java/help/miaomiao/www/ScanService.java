/*
 * Runs a gallery scan as a foreground service, finding photos that an on-device cat detector
 * scores at or above a threshold and reading their GPS position and capture date. onStartCommand
 * resets the shared static state and hands doScan to a single worker thread. doScan lists every
 * image from MediaStore and splits them by a cache key into already-known results and new photos,
 * which go through detection and then EXIF reading. Results reach the UI three ways: static
 * getters it can poll, callbacks posted to the main thread, and the notification. The hash cache
 * is saved in batches and pruned of vanished photos before finishScan stops the service.
 */
package help.miaomiao.www;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import help.miaomiao.catdetect.CatDetector;
import help.miaomiao.catdetect.DetectionResult;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground service for scanning gallery photos.
 *
 * Performs AI cat detection on gallery photos and reads EXIF location/date
 * for the photos in which a cat was found.
 *
 * All photos are hashed (MediaStore metadata); cat detection results are
 * cached by hash so already-scanned photos are skipped on re-scan.
 */
public class ScanService extends Service {

    private static final String TAG = "MiaoMiao_ScanService";
    private static final int NOTIFICATION_ID = 2001;

    /**
     * Intent action that onStartCommand treats as a cancel request rather than a start.
     */
    public static final String ACTION_STOP = "help.miaomiao.www.STOP_SCAN";

    /**
     * Compared with the highest detection confidence in a photo: 0.50 counts as a cat, 0.49 is
     * cached as a negative result.
     */
    private static final float SCAN_CONFIDENCE_THRESHOLD = 0.50f;

    /**
     * A set of URI strings that is only read here; a found photo is marked uploaded when its URI
     * string is in this set.
     */
    private static final String UPLOADED_PREFS = "scan_uploaded_photos";
    private static final String KEY_UPLOADED_URIS = "uploaded_uris";

    /**
     * One JSON string mapping each photo hash to its CachedScanResult, or to a negative marker.
     */
    private static final String SCAN_CACHE_PREFS = "scan_cache_v2";
    private static final String KEY_HASH_CACHE = "hash_cache";

    // ---- Static state shared with UI ----
    private static volatile boolean running = false;
    /**
     * Written by the worker thread under its own lock and read by the UI; cleared at the start of
     * each scan.
     */
    private static final List<ScannedPhoto> foundPhotos = new ArrayList<>();
    private static volatile ScanCallback callback;

    private ExecutorService executor;
    private Handler mainHandler;
    /**
     * Checked by the photo loop before each photo, so a cancel takes effect between photos, not
     * during one.
     */
    private volatile boolean cancelled = false;
    /**
     * Created on the worker thread at the start of doScan and closed by finishScan or onDestroy,
     * whichever runs first. Detection and closing hold this service's lock, so onDestroy waits for
     * a detection in progress.
     */
    private CatDetector catDetector;

    public static void setCallback(ScanCallback cb) {
        callback = cb;
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Returns a copy so the caller can iterate while the worker keeps adding.
     */
    public static List<ScannedPhoto> getFoundPhotos() {
        synchronized (foundPhotos) {
            return new ArrayList<>(foundPhotos);
        }
    }

    /**
     * During detection scanCurrent is the 1-based position among uncached photos, while scanTotal
     * changes from the count of all photos to the count of uncached ones.
     */
    private static volatile int scanCurrent = 0;
    private static volatile int scanTotal = 0;
    private static volatile int scanFoundCount = 0;

    public static int getScanCurrent() { return scanCurrent; }
    public static int getScanTotal() { return scanTotal; }
    public static int getScanFoundCount() { return scanFoundCount; }

    // ---- Photo info from MediaStore ----
    static class PhotoInfo {
        final Uri uri;
        final long dateTaken;
        final String hash;

        PhotoInfo(Uri uri, long dateTaken, String hash) {
            this.uri = uri;
            this.dateTaken = dateTaken;
            this.hash = hash;
        }
    }

    // ---- Cached scan result for a hash ----
    static class CachedScanResult {
        boolean hasLocation;
        boolean hasDate;
        float confidence;
        double latitude;
        double longitude;
        long dateTaken;
        String uri; // last-known URI
    }

    // ---- Public callback interface ----
    public interface ScanCallback {
        void onProgress(int current, int total, int found);
        void onFound(ScannedPhoto photo);
        void onFinished(int totalFound);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationHelper.createChannels(this);
        // The service goes foreground at once with a zero progress notification; API 34 and above
        // also requires a declared service type.
        Notification notification = NotificationHelper.getScanNotification(this, 0, 0, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // A single-thread executor keeps doScan off the main thread and runs scans one after
        // another.
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            Log.i(TAG, "用户取消扫描");
            // stopSelf leads to onDestroy, which also interrupts the worker thread.
            cancelled = true;
            stopSelf();
            return START_NOT_STICKY;
        }
        // running is static, so a start request for an instance that is still scanning is dropped.
        if (running) {
            Log.i(TAG, "扫描已在运行，忽略重复启动");
            return START_NOT_STICKY;
        }
        // State is reset before the task is submitted, so the UI never polls counts left from the
        // previous scan.
        running = true;
        foundPhotos.clear();
        scanCurrent = 0;
        scanTotal = 0;
        scanFoundCount = 0;
        cancelled = false;

        executor.execute(this::doScan);

        return START_NOT_STICKY;
    }

    private void doScan() {
        catDetector = new CatDetector(this);
        catDetector.enableBatchMode();

        // A snapshot taken once per scan; later changes to the stored set are not seen until the
        // next scan.
        Set<String> uploadedUris = getUploadedUris();

        // Phase 1: hash all photos, check cache
        List<PhotoInfo> allPhotos = queryAllPhotos();
        // For now the total is every photo; it is replaced by the uncached count before detection
        // starts.
        scanTotal = allPhotos.size(); // update total after hashing

        Map<String, CachedScanResult> hashCache = loadHashCache();
        Set<String> currentHashes = new HashSet<>();
        List<PhotoInfo> uncached = new ArrayList<>();

        // There are three outcomes: a cached result is reported at once, a cached null means the
        // photo was already found to have no cat and is skipped, and an absent key sends the photo
        // to detection.
        for (PhotoInfo p : allPhotos) {
            currentHashes.add(p.hash);
            if (hashCache.containsKey(p.hash)) {
                CachedScanResult cached = hashCache.get(p.hash);
                if (cached != null) {
                    // Refreshes the last-known URI in memory only; it is written out the next time
                    // the cache is saved.
                    cached.uri = p.uri.toString();
                    boolean isUploaded = uploadedUris.contains(p.uri.toString());
                    addFoundPhoto(new ScannedPhoto(p.uri, cached.latitude, cached.longitude,
                            cached.dateTaken, cached.confidence, cached.hasLocation,
                            cached.hasDate, isUploaded));
                }
            } else {
                uncached.add(p);
            }
        }

        int newCount = uncached.size();
        Log.d(TAG, "Total: " + allPhotos.size()
                + ", cached: " + (allPhotos.size() - newCount)
                + ", new: " + newCount);

        // Even when nothing is new, the cache is still pruned and saved, and finishScan still
        // stops the service.
        if (newCount == 0) {
            pruneCache(hashCache, currentHashes);
            finishScan();
            return;
        }

        // Phase 2: read EXIF + cat detection for new photos only
        scanTotal = newCount;
        scanCurrent = 0;
        updateNotification();

        for (int i = 0; i < newCount && !cancelled; i++) {
            PhotoInfo p = uncached.get(i);
            scanCurrent = i + 1;

            try {
                // AI cat detection first
                float confidence = detectCatConfidence(p.uri);

                // Below the threshold the hash is stored as null, a negative result that the next
                // scan skips because containsKey is true. A photo that could not be scanned (-1)
                // is not cached, so the next scan tries it again.
                if (confidence >= SCAN_CONFIDENCE_THRESHOLD) {
                    // Only cats: read EXIF for location/date
                    double[] gps = readExifGps(p.uri);
                    // The MediaStore date is preferred; EXIF DateTimeOriginal is read only when
                    // that date is 0.
                    long date = p.dateTaken != 0 ? p.dateTaken : readExifDate(p.uri);
                    // Both coordinates must be nonzero; otherwise the photo stores 0,0 and
                    // hasLocation stays false.
                    boolean hasLocation = gps != null && gps[0] != 0 && gps[1] != 0;
                    boolean hasDate = date > 0;
                    boolean isUploaded = uploadedUris.contains(p.uri.toString());

                    ScannedPhoto photo = new ScannedPhoto(p.uri,
                            hasLocation ? gps[0] : 0, hasLocation ? gps[1] : 0,
                            date, confidence, hasLocation, hasDate, isUploaded);

                    // Cache positive (cat) result
                    CachedScanResult cr = new CachedScanResult();
                    cr.uri = p.uri.toString();
                    cr.latitude = photo.getLatitude();
                    cr.longitude = photo.getLongitude();
                    cr.dateTaken = photo.getDateTaken();
                    cr.confidence = confidence;
                    cr.hasLocation = hasLocation;
                    cr.hasDate = hasDate;
                    hashCache.put(p.hash, cr);
                    addFoundPhoto(photo);
                } else if (confidence >= 0f) {
                    // No cat — cache negative result as null
                    hashCache.put(p.hash, null);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error scanning: " + p.uri, e);
                // On exception, don't cache, so the photo is scanned again next time
            }

            // Save cache every 5 photos
            if (i % 5 == 4) {
                // Runs after the 5th, 10th, 15th photo and so on (i equals 4, 9, 14), so a crash
                // loses at most four results. The pause between batches also gives the garbage
                // collector time to run.
                saveHashCache(hashCache);
                System.gc();
                try { Thread.sleep(100); } catch (InterruptedException ignored) {}
            }
            // With 7 new photos, updates go out at 3, 6 and 7, so the final count is always
            // reported.
            if (scanCurrent % 3 == 0 || scanCurrent == newCount) {
                updateNotification();
                sendProgress();
            }
        }

        // Reached after a full pass or a cancel; results from a partial pass are kept.
        pruneCache(hashCache, currentHashes);
        finishScan();
    }

    /**
     * The count is set inside the lock so it always matches the list size, and the UI callback is
     * posted afterwards.
     */
    private void addFoundPhoto(ScannedPhoto photo) {
        synchronized (foundPhotos) {
            foundPhotos.add(photo);
            scanFoundCount = foundPhotos.size();
        }
        // The volatile callback is read once into a local, so a UI that clears it between the
        // check and the use cannot cause a null call.
        ScanCallback cb = callback;
        if (cb != null) {
            mainHandler.post(() -> cb.onFound(photo));
        }
    }

    private void sendProgress() {
        ScanCallback cb = callback;
        if (cb != null) {
            // The values are copied at post time, so the main thread sees one consistent snapshot.
            int curr = scanCurrent, tot = scanTotal, f = scanFoundCount;
            mainHandler.post(() -> cb.onProgress(curr, tot, f));
        }
    }

    private void updateNotification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.notify(NOTIFICATION_ID,
                NotificationHelper.getScanNotification(this, scanCurrent, scanTotal, scanFoundCount));
    }

    /**
     * Clears running before calling back, so an onFinished handler may start a new scan. The final
     * notification shows current equal to total. stopSelf then leads to onDestroy.
     */
    private void finishScan() {
        running = false;
        ScanCallback cb = callback;
        if (cb != null) {
            int total = scanFoundCount;
            mainHandler.post(() -> cb.onFinished(total));
        }
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.notify(NOTIFICATION_ID,
                NotificationHelper.getScanNotification(this, scanTotal, scanTotal, scanFoundCount));
        synchronized (this) {
            if (catDetector != null) { catDetector.close(); catDetector = null; }
        }
        stopSelf();
    }

    /**
     * Gives the highest confidence among the detections, or 0 when nothing is detected, which is
     * cached as having no cat. It gives -1 when the photo could not be scanned: the detector is
     * not ready or closed, or a stream or decode fails.
     */
    private float detectCatConfidence(Uri photoUri) {
        if (catDetector == null || !catDetector.isInitialized()) return -1f;

        Bitmap bitmap = null;
        InputStream boundsStream = null, pixelStream = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the image size, so the full image is never loaded into
            // memory.
            opts.inJustDecodeBounds = true;
            boundsStream = getContentResolver().openInputStream(photoUri);
            if (boundsStream == null) return -1f;
            BitmapFactory.decodeStream(boundsStream, null, opts);
            boundsStream.close(); boundsStream = null;

            int maxDim = Math.max(opts.outWidth, opts.outHeight);
            // For a 4000x3000 image, 4000 / 640 gives 6, which BitmapFactory rounds down to a
            // power of two, 4, so about 1000x750 is decoded. For images under 640 pixels the
            // division gives 0, so the value is clamped to 1.
            int inSampleSize = Math.max(1, maxDim / 640);

            opts.inSampleSize = inSampleSize;
            opts.inJustDecodeBounds = false;
            pixelStream = getContentResolver().openInputStream(photoUri);
            if (pixelStream == null) return -1f;
            bitmap = BitmapFactory.decodeStream(pixelStream, null, opts);
            pixelStream.close(); pixelStream = null;
            if (bitmap == null) return -1f;

            List<DetectionResult> results;
            synchronized (this) {
                if (catDetector == null) return -1f;
                results = catDetector.detect(bitmap);
            }
            // Recycled as soon as detection returns, because only the confidences are needed from
            // here on.
            bitmap.recycle(); bitmap = null;

            if (results.isEmpty()) return 0f;
            float maxConfidence = 0f;
            for (DetectionResult dr : results) {
                if (dr.getConfidence() > maxConfidence) {
                    maxConfidence = dr.getConfidence();
                }
            }
            return maxConfidence;

        } catch (Exception e) {
            Log.e(TAG, "Detection error", e);
            return -1f;
        } finally {
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            if (boundsStream != null) try { boundsStream.close(); } catch (Exception ignored) {}
            if (pixelStream != null) try { pixelStream.close(); } catch (Exception ignored) {}
        }
    }

    // ---- MediaStore queries ----

    private List<PhotoInfo> queryAllPhotos() {
        // An empty list, whether from a null cursor or an early failure, makes doScan finish with
        // nothing found. A failure partway through returns only the rows read so far.
        List<PhotoInfo> list = new ArrayList<>();
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATE_MODIFIED
        };
        // All JPEG/PNG/WebP photos, newest first by DATE_TAKEN
        String selection = MediaStore.Images.Media.MIME_TYPE + " IN (?,?,?)";
        String[] selectionArgs = {"image/jpeg", "image/png", "image/webp"};
        String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";

        try (Cursor cursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, selection, selectionArgs, sortOrder)) {

            if (cursor == null) return list;

            int idCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int dateTakenCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
            int sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
            int modCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(idCol);
                long dateTaken = cursor.getLong(dateTakenCol);
                long size = cursor.getLong(sizeCol);
                long modified = cursor.getLong(modCol);

                Uri uri = Uri.withAppendedPath(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        String.valueOf(id));
                // For id 42, size 5000 and modified 1000 the key is "42_5000_1000". Editing a
                // photo changes its size or modified time, so the photo is scanned again under a
                // new key.
                String hash = id + "_" + size + "_" + modified;

                list.add(new PhotoInfo(uri, dateTaken, hash));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error querying photos", e);
        }
        return list;
    }

    /** 规范化为原图URI读取GPS，失败时回退到原URI */
    private double[] readExifGps(Uri photoUri) {
        Uri uri = photoUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try { uri = MediaStore.setRequireOriginal(photoUri); } catch (Exception ignored) {}
        }
        // getLatLong returns null when the file has no usable GPS tags, and doScan treats that as
        // no location.
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            if (is == null) return null;
            ExifInterface exif = new ExifInterface(is);
            return exif.getLatLong();
        } catch (Exception e) {
            // Reached when the original-media URI cannot be opened or read; the plain URI is
            // tried instead.
            try (InputStream is = getContentResolver().openInputStream(photoUri)) {
                if (is == null) return null;
                ExifInterface exif = new ExifInterface(is);
                return exif.getLatLong();
            } catch (Exception e2) {
                return null;
            }
        }
    }

    /**
     * Returns epoch milliseconds, or 0 when the tag is missing or cannot be parsed.
     */
    private long readExifDate(Uri photoUri) {
        try (InputStream is = getContentResolver().openInputStream(photoUri)) {
            if (is == null) return 0;
            ExifInterface exif = new ExifInterface(is);
            String dateStr = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (dateStr != null) {
                // Without a time zone set, the EXIF time is read in the device's default zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
                Date date = sdf.parse(dateStr);
                return date != null ? date.getTime() : 0;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading EXIF date", e);
        }
        return 0;
    }

    // ---- Hash cache ----

    private Map<String, CachedScanResult> loadHashCache() {
        // Turns the on-disk -1 markers back into null values, restoring the in-memory rule that
        // null means no cat.
        try {
            SharedPreferences prefs = getSharedPreferences(SCAN_CACHE_PREFS, MODE_PRIVATE);
            String json = prefs.getString(KEY_HASH_CACHE, null);
            if (json != null && !json.isEmpty()) {
                Map<String, CachedScanResult> parsed = new Gson().fromJson(json,
                        new TypeToken<Map<String, CachedScanResult>>() {}.getType());
                // Entries with confidence<0 are negative-result sentinels; restore them as null
                if (parsed != null) {
                    Map<String, CachedScanResult> filtered = new HashMap<>();
                    for (Map.Entry<String, CachedScanResult> e : parsed.entrySet()) {
                        if (e.getValue() == null || e.getValue().confidence >= 0f) {
                            filtered.put(e.getKey(), e.getValue());
                        } else {
                            // Negative sentinel: photo was scanned and had no cat
                            filtered.put(e.getKey(), null);
                        }
                    }
                    return filtered;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to load hash cache", e);
        }
        // Any failure gives an empty map, so every photo is scanned again.
        return new HashMap<>();
    }

    private void saveHashCache(Map<String, CachedScanResult> cache) {
        try {
            // Replace null values with sentinels so Gson keeps the keys
            Map<String, Object> toSave = new HashMap<>();
            for (Map.Entry<String, CachedScanResult> e : cache.entrySet()) {
                if (e.getValue() == null) {
                    // Negative cache: store a sentinel with confidence=-1
                    CachedScanResult neg = new CachedScanResult();
                    neg.confidence = -1f;
                    toSave.put(e.getKey(), neg);
                } else {
                    toSave.put(e.getKey(), e.getValue());
                }
            }
            String json = new Gson().toJson(toSave);
            SharedPreferences prefs = getSharedPreferences(SCAN_CACHE_PREFS, MODE_PRIVATE);
            // commit writes synchronously on the worker thread, so each batch is on disk before
            // the next photo is processed.
            prefs.edit().putString(KEY_HASH_CACHE, json).commit();
        } catch (Exception e) {
            Log.e(TAG, "Failed to save hash cache", e);
        }
    }

    /** Remove deleted photos from cache. */
    private void pruneCache(Map<String, CachedScanResult> cache, Set<String> currentHashes) {
        // Keeps only the hashes seen in this scan's query, dropping deleted photos and the old
        // keys of edited ones, then saves the result.
        cache.keySet().retainAll(currentHashes);
        saveHashCache(cache);
    }

    // ---- Uploaded URIs ----
    private Set<String> getUploadedUris() {
        SharedPreferences prefs = getSharedPreferences(UPLOADED_PREFS, MODE_PRIVATE);
        // The returned set is only read here, never changed.
        return prefs.getStringSet(KEY_UPLOADED_URIS, new HashSet<>());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the loop at the next photo check; shutdownNow interrupts the worker, which ends
        // any pending sleep early.
        cancelled = true;
        running = false;
        synchronized (this) {
            if (catDetector != null) { catDetector.close(); catDetector = null; }
        }
        if (executor != null) executor.shutdownNow();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
