/*
 * Runs the real detector under Robolectric on two classpath photos. The cat photo must give at
 * least one cat scoring 0.50 or more, and the coffee photo none.
 */
package help.miaomiao.catdetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CatDetectorTest {

    @Test
    public void findsTheCatAndNoCatInTheCoffee() throws Exception {
        CatDetector detector = new CatDetector(RuntimeEnvironment.getApplication());
        // Checked first because an unloaded model makes detect return an empty list, which would
        // let the coffee check pass by accident.
        assertTrue(detector.isInitialized());

        List<DetectionResult> cats = detector.detect(photo("chelsea.png"));
        assertFalse(cats.isEmpty());
        // Results come highest score first, so checking the first one checks the best cat.
        assertTrue(cats.get(0).getConfidence() >= 0.50f);

        assertEquals(0, detector.detect(photo("coffee.png")).size());
        detector.close();
    }

    private Bitmap photo(String name) throws Exception {
        // Photos are read from the test classpath under /photos, not from the app's assets.
        try (InputStream in = getClass().getResourceAsStream("/photos/" + name)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
