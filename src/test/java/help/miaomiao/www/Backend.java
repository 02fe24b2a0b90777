package help.miaomiao.www;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tests' backend, at the address that surefire hands the app as miaomiao.api: answers each path
 * with the JSON a test gives it and keeps the requests it got.
 */
public class Backend implements AutoCloseable {

    public static class Request {
        public final String uri;
        public final String body;

        Request(String uri, String body) {
            this.uri = uri;
            this.body = body;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final HttpServer server;

    public Backend() throws IOException {
        URI api = URI.create(System.getProperty("miaomiao.api"));
        server = bind(new InetSocketAddress(api.getHost(), api.getPort()));
        server.createContext(api.getPath(), exchange -> {
            String path = exchange.getRequestURI().getPath().substring(api.getPath().length());
            requests.add(new Request(exchange.getRequestURI().toString(),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = answers.getOrDefault(path + "?" + query,
                    answers.getOrDefault(path, "{\"code\":404,\"msg\":\"none\"}"))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Waits while another test run on this machine holds the address. */
    private static HttpServer bind(InetSocketAddress address) throws IOException {
        for (int i = 0; ; i++) {
            try {
                return HttpServer.create(address, 0);
            } catch (java.net.BindException e) {
                if (i == 600) throw e;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException interrupted) {
                    throw new IOException(interrupted);
                }
            }
        }
    }

    /**
     * Answers GET or POST on path (relative to the API's base, without the query) with json; a path
     * given with its exact query answers only that request, before the plain path.
     */
    public void answer(String path, String json) {
        answers.put(path, json);
    }

    /** A record as the backend sends it. */
    public static String record(long id, double lat, double lng, int health, String description) {
        return String.format(java.util.Locale.ROOT, "{\"id\":%d,\"latitude\":%s,\"longitude\":%s,"
                + "\"health_level\":%d,\"description\":\"%s\",\"address\":\"Street %d\","
                + "\"timestamp\":1700000000000,\"source\":\"camera\"}", id, lat, lng, health, description, id);
    }

    public static String records(String... records) {
        return "{\"code\":0,\"data\":[" + String.join(",", records) + "],\"msg\":\"ok\"}";
    }

    /** The value of the named part in a multipart request body. */
    public static String part(String body, String name) {
        Matcher m = Pattern.compile("name=\"" + name + "\"\r\n(?:.+\r\n)*\r\n(.*)\r\n").matcher(body);
        assertTrue(name, m.find());
        return m.group(1);
    }

    /** Plays a device whose user allowed fine location, with GPS on. */
    public static LocationManager allowLocation() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    /** The device's GPS reports a fix at lat, lng now. */
    public static void fix(LocationManager lm, double lat, double lng) {
        fix(lm, LocationManager.GPS_PROVIDER, lat, lng);
    }

    /** The device's provider reports a fix at lat, lng now. */
    public static void fix(LocationManager lm, String provider, double lat, double lng) {
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
    }

    /** The test photo name.png as a camera would store it: a JPEG with GPS EXIF at lat, lng. */
    public static File cameraPhoto(String name, double lat, double lng) throws IOException {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
        try (InputStream in = Backend.class.getResourceAsStream("/photos/" + name + ".png");
             OutputStream out = new FileOutputStream(photo)) {
            BitmapFactory.decodeStream(in).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setLatLong(lat, lng);
        exif.saveAttributes();
        return photo;
    }

    /**
     * The gallery serves file at uri, plain and as the original (what the app reads EXIF from).
     * Streams are registered rather than opened by a provider, because closing a
     * ParcelFileDescriptor needs java.io opened to Robolectric.
     */
    public static void galleryServes(Uri uri, File file) {
        Supplier<InputStream> open = () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        };
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        resolver.registerInputStreamSupplier(uri, open);
        resolver.registerInputStreamSupplier(MediaStore.setRequireOriginal(uri), open);
    }

    /** Runs the main looper until done holds, as the device would while answers arrive. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
