/*
 * Checks the report form end to end. Each case opens the report tab, optionally gives a GPS fix
 * and picks a photo from a content URI, then submits and inspects the multipart bodies the backend
 * received. Cases cover a cat photo that uploads and clears the form, and a photo without a cat
 * that needs confirmation and keeps the form when the server refuses. They also cover a photo's
 * own location outranking a later fix, and a refusal when there is no location at all.
 * openReportWithPhoto fixes the order of steps: allow location, open the tab, send a fix, pick the
 * photo, then wait for detection.
 */
package help.miaomiao.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ReportFragmentTest {

    @Test
    public void submitsCatPhotoWithFixAndClearsForm() throws Exception {
        try (Backend backend = new Backend()) {
            // A code of 0 with a new id is the success reply to the upload.
            backend.answer("api/records", "{\"code\":0,\"data\":{\"id\":1},\"msg\":\"ok\"}");
            // The cat photo is picked and detected before this returns, so the detection badge is
            // already showing.
            View report = openReportWithPhoto("chelsea.png");
            TextView badge = report.findViewById(R.id.tv_detection_status);
            ((SeekBar) report.findViewById(R.id.seekbar_health)).setProgress(4);
            // Opening the camera and cancelling it keeps the chosen photo.
            Activity activity = (Activity) report.getContext();
            // Camera permission is granted first, so the button starts the camera for a result
            // that can then be cancelled.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            report.findViewById(R.id.btn_take_photo).performClick();
            Intent shot = shadowOf(activity).getNextStartedActivityForResult().intent;
            // Cancelling returns no data, and the photo chosen earlier must survive it.
            shadowOf(activity).receiveResult(shot, Activity.RESULT_CANCELED, null);
            View submit = report.findViewById(R.id.btn_submit);
            submit.performClick();
            // Waiting for both the single post and the re-enabled button ensures the reply has
            // been handled before the form is checked.
            Backend.waitFor(() -> submit.isEnabled() && posts(backend).size() == 1);

            String body = posts(backend).get(0);
            // The coordinates are those of the GPS fix given in openReportWithPhoto.
            assertEquals("31.23", Backend.part(body, "latitude"));
            assertEquals("121.47", Backend.part(body, "longitude"));
            assertEquals("4", Backend.part(body, "health_level"));
            // Detection on the cat photo must give a confidence above 0.5.
            assertTrue(Float.parseFloat(Backend.part(body, "detection_confidence")) > 0.5f);
            // The image part has a generated upload_ file name and contains FF D8 FF, the JPEG
            // start marker, so the picked PNG is sent as JPEG.
            assertTrue(body.contains("name=\"image\"; filename=\"upload_") && body.contains("\u00ff\u00d8\u00ff"));
            assertEquals(View.GONE, report.findViewById(R.id.iv_photo).getVisibility());
            assertEquals(View.GONE, badge.getVisibility());
            // After a successful upload the form is cleared: photo and badge are hidden, and
            // health is back to 2.
            assertEquals(2, ((SeekBar) report.findViewById(R.id.seekbar_health)).getProgress());
        }
    }

    @Test
    public void confirmsPhotoWithoutCatAndKeepsFormWhenRefused() throws Exception {
        try (Backend backend = new Backend()) {
            // Code 1 is an error reply, so the submit counts as failed.
            backend.answer("api/records", "{\"code\":1,\"msg\":\"bad\"}");
            View report = openReportWithPhoto("coffee.png");
            TextView desc = report.findViewById(R.id.et_description);
            desc.setText("thin");
            SeekBar health = report.findViewById(R.id.seekbar_health);
            health.setProgress(1);
            View submit = report.findViewById(R.id.btn_submit);
            submit.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // A photo without a cat asks for confirmation first; nothing is posted before the
            // dialog is answered.
            assertTrue(posts(backend).isEmpty());

            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                    .performClick();
            // Confirming sends the post anyway, and the button is enabled again after the failed
            // reply.
            Backend.waitFor(() -> submit.isEnabled() && posts(backend).size() == 1);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.report_submit_fail),
                    ShadowToast.getTextOfLatestToast());
            // On failure the photo, description and health all stay as entered.
            assertEquals(View.VISIBLE, report.findViewById(R.id.iv_photo).getVisibility());
            assertEquals("thin", desc.getText().toString());
            assertEquals(1, health.getProgress());
        }
    }

    @Test
    public void photoLocationOutlastsLaterFix() throws Exception {
        try (Backend backend = new Backend()) {
            backend.answer("api/records", "{\"code\":0,\"data\":{\"id\":1},\"msg\":\"ok\"}");
            LocationManager lm = Backend.allowLocation();
            Uri photo = Uri.parse("content://photos/taken.jpg");
            // The served photo carries its own place, 30.5, 114.3, which differs from the fix
            // given below.
            Backend.galleryServes(photo, Backend.cameraPhoto("chelsea", 30.5, 114.3));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View report = openReport(activity);
            report.findViewById(R.id.btn_choose_photo).performClick();
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
            // The first GPS fix comes after the photo's place was read; the photo's place stays.
            Backend.fix(lm, 31.23, 121.47);
            shadowOf(Looper.getMainLooper()).idle();

            // After the fix, the location source label still names the photo.
            assertEquals("照片位置", ((TextView) report.findViewById(R.id.tv_location_source)).getText().toString());
            View submit = report.findViewById(R.id.btn_submit);
            submit.performClick();
            Backend.waitFor(() -> submit.isEnabled() && posts(backend).size() == 1);
            // The latitude sent is the photo's, within 1e-4, not the fix's 31.23.
            assertEquals(30.5, Double.parseDouble(Backend.part(posts(backend).get(0), "latitude")), 1e-4);
        }
    }

    @Test
    public void refusesWithoutLocation() throws Exception {
        try (Backend backend = new Backend()) {
            // No location permission and no fix are given in this case.
            backend.answer("api/records", Backend.records());
            View report = openReport(Robolectric.buildActivity(MainActivity.class).setup().get());
            report.findViewById(R.id.btn_submit).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // Submit is refused before anything is posted, and the location-required toast is
            // shown.
            assertTrue(posts(backend).isEmpty());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.report_location_required),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Switches to the report tab, idles the main looper so navigation settles, and returns the
     * report fragment's view. The activity must already be set up.
     */
    private static View openReport(MainActivity activity) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation))
                .setSelectedItemId(R.id.reportFragment);
        shadowOf(Looper.getMainLooper()).idle();
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment().requireView();
    }

    /** Opens the report form with a GPS fix and picks the test photo name from the gallery. */
    private static View openReportWithPhoto(String name) {
        // Location is allowed before the activity is built, so the form can receive the fix sent
        // below.
        LocationManager lm = Backend.allowLocation();
        // The gallery serves the photo as a content stream (Robolectric's ImageDecoder on SDK 35
        // cannot decode from a file descriptor, which a file:// Uri or a provider's file would use).
        Uri photo = Uri.parse("content://photos/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
                photo, () -> ReportFragmentTest.class.getResourceAsStream("/photos/" + name));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View report = openReport(activity);
        // The fix comes once the form is on screen, and idling delivers it before the photo is
        // picked.
        Backend.fix(lm, 31.23, 121.47);
        shadowOf(Looper.getMainLooper()).idle();

        report.findViewById(R.id.btn_choose_photo).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        // The badge appears only when detection on the photo finishes, so returning earlier would
        // race with it.
        Backend.waitFor(() -> report.findViewById(R.id.tv_detection_status).getVisibility() == View.VISIBLE);
        return report;
    }

    /** Bodies of the multipart requests the backend got. */
    private static List<String> posts(Backend backend) {
        // Bodies without form-data, such as those of plain record queries, are dropped.
        return backend.requests.stream().map(r -> r.body)
                .filter(b -> b.contains("form-data")).collect(Collectors.toList());
    }
}
