package help.miaomiao.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    /** The photos of MediaStore's external images, row i having _ID i + 1. */
    public static class Photos extends ContentProvider {
        static final List<File> files = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            for (int i = 0; i < files.size(); i++) {
                c.newRow().add(MediaStore.Images.Media._ID, i + 1)
                        .add(MediaStore.Images.Media.DATE_TAKEN, 1700000000000L)
                        .add(MediaStore.Images.Media.SIZE, files.get(i).length())
                        .add(MediaStore.Images.Media.DATE_MODIFIED, 1700000000L);
            }
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            File f = files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return "image/*"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final List<String> requests = new ArrayList<>();
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    @Test
    public void scanFindsTheCatUploadsItAndRemembersIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        startServer();

        // The cat photo as a camera would store it: a JPEG with GPS EXIF.
        File cat = new File(app.getCacheDir(), "chelsea.jpg");
        try (InputStream in = getClass().getResourceAsStream("/photos/chelsea.png");
             OutputStream out = new FileOutputStream(cat)) {
            BitmapFactory.decodeStream(in).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(cat.getPath());
        exif.setLatLong(31.2304, 121.4737);
        exif.saveAttributes();
        Photos.files.clear();
        Photos.files.add(cat);
        Photos.files.add(new File(getClass().getResource("/photos/coffee.png").toURI()));
        Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.ACCESS_MEDIA_LOCATION);

        ScanActivity activity = scan();
        RecyclerView rv = activity.findViewById(R.id.rv_photos);
        assertEquals(1, rv.getAdapter().getItemCount());
        CheckBox cb = row(rv).findViewById(R.id.cb_select);
        assertTrue(cb.isChecked());

        activity.findViewById(R.id.btn_upload).performClick();
        waitFor(() -> row(rv).findViewById(R.id.tv_uploaded).getVisibility() == View.VISIBLE);
        assertEquals(1, requests.size());
        assertEquals(31.2304, Double.parseDouble(part(requests.get(0), "latitude")), 1e-4);
        assertEquals(121.4737, Double.parseDouble(part(requests.get(0), "longitude")), 1e-4);

        // A second scan answers from the cache and shows the photo as uploaded, not selectable.
        RecyclerView again = scan().findViewById(R.id.rv_photos);
        assertEquals(1, again.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, row(again).findViewById(R.id.tv_uploaded).getVisibility());
        assertEquals(View.GONE, row(again).findViewById(R.id.cb_select).getVisibility());
        assertEquals(1, requests.size());
    }

    /** Opens ScanActivity, runs the ScanService it starts, and waits until the scan is over. */
    private ScanActivity scan() throws Exception {
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ScanService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ScanService.class, started).create().startCommand(0, 1);
        View scanning = controller.get().findViewById(R.id.layout_scanning);
        waitFor(() -> scanning.getVisibility() == View.GONE);
        return controller.get();
    }

    private static View row(RecyclerView rv) {
        return rv.findViewHolderForAdapterPosition(0).itemView;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static String part(String body, String name) {
        int start = body.indexOf("\r\n\r\n", body.indexOf("name=\"" + name + "\"")) + 4;
        return body.substring(start, body.indexOf("\r\n", start));
    }

    /** The backend on 127.0.0.1: records each createRecord body and answers success. */
    private void startServer() throws Exception {
        String api = System.getProperty("miaomiao.api", "");
        URI base = URI.create(api.startsWith("http") ? api : "http://127.0.0.1:0/miaomiao/");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
        server.createContext(base.getPath() + "api/records", ex -> {
            synchronized (requests) {
                requests.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] out = "{\"code\":0,\"data\":{\"id\":1},\"msg\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        System.setProperty("miaomiao.api",
                "http://127.0.0.1:" + server.getAddress().getPort() + base.getPath());
    }
}
