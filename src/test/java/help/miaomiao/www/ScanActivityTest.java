/*
 * Checks the photo scan. ScanActivity starts ScanService, and the service is run here from the
 * recorded start intent. Photos stands in as MediaStore's image provider for the files each case
 * serves. A cat photo with a location is found, uploaded with that location, and shown as uploaded
 * on the next scan without a new request. A stop action ends a six-photo scan early. A photo whose
 * stream fails to open is not remembered and is found on a later scan. The local waitFor polls in
 * real time while idling the main looper, because detection runs off the main thread.
 */
package help.miaomiao.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    /** MediaStore's external images: row i has _ID i + 1; its file is opened through openPhotos. */
    public static class Photos extends ContentProvider {
        /**
         * Static, so serve, query and openPhotos share one list; serve replaces its contents,
         * since the list outlives a single test.
         */
        static final List<File> files = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // MatrixCursor keeps only the requested columns; RowBuilder.add drops values for any
            // other column name.
            MatrixCursor c = new MatrixCursor(projection);
            for (int i = 0; i < files.size(); i++) {
                // Row i gets _ID i + 1, matching the URIs openPhotos registers; every row has the
                // same dates, and its size is the real file's length.
                c.newRow().add(MediaStore.Images.Media._ID, i + 1)
                        .add(MediaStore.Images.Media.DATE_TAKEN, 1700000000000L)
                        .add(MediaStore.Images.Media.SIZE, files.get(i).length())
                        .add(MediaStore.Images.Media.DATE_MODIFIED, 1700000000L);
            }
            return c;
        }

        @Override public String getType(Uri uri) { return "image/*"; }
        /**
         * Writes do nothing: insert yields no URI, and delete and update change no rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void scanFindsTheCatUploadsItAndRemembersIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A camera photo of the cat carrying the place 31.2304, 121.4737, which the upload must
        // send as the record's location.
        File cat = Backend.cameraPhoto("chelsea", 31.2304, 121.4737);
        // The coffee photo is served too, but it has no cat, so the scan lists one photo.
        serve(app, cat, new File(getClass().getResource("/photos/coffee.png").toURI()));

        try (Backend backend = new Backend()) {
            backend.answer("api/records", "{\"code\":0,\"data\":{\"id\":1},\"msg\":\"ok\"}");
            ScanActivity activity = scan();
            RecyclerView rv = activity.findViewById(R.id.rv_photos);
            assertEquals(1, rv.getAdapter().getItemCount());
            // The cat row is preselected for upload.
            assertTrue(((CheckBox) row(rv).findViewById(R.id.cb_select)).isChecked());

            activity.findViewById(R.id.btn_upload).performClick();
            // The upload has finished when the row shows its uploaded mark.
            waitFor(() -> row(rv).findViewById(R.id.tv_uploaded).getVisibility() == View.VISIBLE);
            assertEquals(1, backend.requests.size());
            String body = backend.requests.get(0).body;
            // The coordinates come from the photo itself; no fix is given in this case.
            assertEquals(31.2304, Double.parseDouble(Backend.part(body, "latitude")), 1e-4);
            assertEquals(121.4737, Double.parseDouble(Backend.part(body, "longitude")), 1e-4);

            // A second scan answers from the cache and shows the photo as uploaded, not selectable.
            RecyclerView again = scan().findViewById(R.id.rv_photos);
            assertEquals(1, again.getAdapter().getItemCount());
            assertEquals(View.VISIBLE, row(again).findViewById(R.id.tv_uploaded).getVisibility());
            assertEquals(View.GONE, row(again).findViewById(R.id.cb_select).getVisibility());
            // Still one request: the cached result needs no new upload.
            assertEquals(1, backend.requests.size());
        }
    }

    @Test
    public void stopEndsTheScanBeforeAllPhotos() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File coffee = new File(getClass().getResource("/photos/coffee.png").toURI());
        // Six photos give the scan enough work to be stopped partway through.
        serve(app, coffee, coffee, coffee, coffee, coffee, coffee);
        ActivityController<ScanActivity> activity = Robolectric.buildActivity(ScanActivity.class).setup();
        // Robolectric does not run started services, so this one is built from the intent the
        // activity started.
        ServiceController<ScanService> service = Robolectric.buildService(ScanService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waiting until at least one photo is scanned makes the stop arrive mid-scan.
        waitFor(() -> ScanService.getScanCurrent() >= 1);
        // The running scan's notification offers 取消, which starts ScanService with the stop action.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2001);
        // The notification's first action carries an intent with ACTION_STOP.
        assertEquals(ScanService.ACTION_STOP,
                shadowOf(shown.actions[0].actionIntent).getSavedIntent().getAction());

        activity.get().findViewById(R.id.btn_stop_scan).performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(ScanService.ACTION_STOP, stop.getAction());
        // The stop intent goes to the instance that is already scanning, as a second start
        // command.
        service.withIntent(stop).startCommand(0, 2);
        View scanning = activity.get().findViewById(R.id.layout_scanning);
        waitFor(() -> scanning.getVisibility() == View.GONE);
        assertFalse(ScanService.isRunning());
        // Fewer than six photos counted shows the scan ended early instead of finishing.
        assertTrue(ScanService.getScanCurrent() < 6);
    }

    @Test
    public void photoThatCouldNotBeOpenedIsScannedAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        serve(app, new File(getClass().getResource("/photos/chelsea.png").toURI()));
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        // Opening photo 1 throws, so the scan cannot read it.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            throw new UncheckedIOException(new FileNotFoundException("busy"));
        });
        // The unreadable photo is not listed.
        assertEquals(0, ((RecyclerView) scan().findViewById(R.id.rv_photos)).getAdapter().getItemCount());

        openPhotos(app);
        // With the stream restored, the next scan finds the photo, so the failed read was not
        // remembered as done.
        assertEquals(1, ((RecyclerView) scan().findViewById(R.id.rv_photos)).getAdapter().getItemCount());
    }

    /** Serves the files as MediaStore's photos and grants the gallery permissions. */
    private static void serve(Application app, File... files) {
        // Clearing first drops files a previous test left in the static list.
        Photos.files.clear();
        Collections.addAll(Photos.files, files);
        // Registered under MediaStore's authority, so queries on EXTERNAL_CONTENT_URI reach
        // Photos.
        Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
        openPhotos(app);
        // ACCESS_MEDIA_LOCATION is the platform permission for reading a photo's location from its
        // metadata, which the uploads rely on.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.ACCESS_MEDIA_LOCATION);
    }

    /** Opens ScanActivity, runs the ScanService it starts, and waits until the scan is over. */
    private ScanActivity scan() throws Exception {
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The activity must start ScanService when it is set up; the intent is then run here by
        // hand.
        assertEquals(ScanService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ScanService.class, started).create().startCommand(0, 1);
        View scanning = controller.get().findViewById(R.id.layout_scanning);
        // The scanning panel is hidden once the scan ends.
        waitFor(() -> scanning.getVisibility() == View.GONE);
        return controller.get();
    }

    /** Serves each row's file at its content URI. */
    private static void openPhotos(Application app) {
        for (int i = 0; i < Photos.files.size(); i++) {
            // URI i + 1 matches row i's _ID, so each row's file is served where the cursor points;
            // calling this again replaces any earlier supplier for those URIs.
            Backend.galleryServes(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    String.valueOf(i + 1)), Photos.files.get(i));
        }
    }

    private static View row(RecyclerView rv) {
        // Position 0 must already have a bound view holder, or this throws NullPointerException.
        return rv.findViewHolderForAdapterPosition(0).itemView;
    }

    /** Like Backend.waitFor, with room for detection (about 1 s a photo here). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The 60 s deadline is in wall time, because detection runs on other threads and advancing
        // looper time does not speed it up.
        long end = System.currentTimeMillis() + 60000;
        // Idling once before the first check runs anything already posted to the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Sleeping lets the worker threads progress; each idle then runs what they posted and
            // advances looper time by 100 ms.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
