/*
 * Finds cats in photos with the COCO SSD MobileNet v2 model (uint8, 300x300 RGB input, with its
 * detection post-processing built in) run by TensorFlow Lite. The model is read from the app's
 * assets; when that fails the detector stays uninitialized and callers skip detection.
 */
package help.miaomiao.catdetect;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import org.tensorflow.lite.Interpreter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CatDetector {
    private static final String TAG = "CatDetector";
    private static final String MODEL_FILE = "mobilenet_ssd_v2_coco_quant_postprocess.tflite";
    private static final int INPUT_SIZE = 300;
    /** Boxes the model's post-processing puts out, best first. */
    private static final int MAX_DETECTIONS = 20;
    /** COCO label index of "cat" in the model's output classes. */
    private static final int CAT_CLASS = 16;
    private static final float MIN_SCORE = 0.50f;

    private Interpreter interpreter;
    private ByteBuffer batchInput;
    private int[] batchPixels;

    public CatDetector(Context context) {
        try (InputStream is = context.getAssets().open(MODEL_FILE)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[64 * 1024];
            int n;
            while ((n = is.read(chunk)) != -1) bytes.write(chunk, 0, n);
            ByteBuffer model = ByteBuffer.allocateDirect(bytes.size()).order(ByteOrder.nativeOrder());
            model.put(bytes.toByteArray());
            model.rewind();
            interpreter = new Interpreter(model);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Failed to load model " + MODEL_FILE, e);
        }
    }

    public boolean isInitialized() {
        return interpreter != null;
    }

    /** Many photos follow: one input buffer and pixel array serve them all. */
    public void enableBatchMode() {
        batchInput = newInput();
        batchPixels = new int[INPUT_SIZE * INPUT_SIZE];
    }

    /** Cats in the bitmap scoring at least MIN_SCORE, highest first; empty when there is none. */
    public List<DetectionResult> detect(Bitmap bitmap) {
        List<DetectionResult> results = new ArrayList<>();
        if (interpreter == null) return results;

        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, INPUT_SIZE, INPUT_SIZE, true);
        int[] pixels = batchPixels != null ? batchPixels : new int[INPUT_SIZE * INPUT_SIZE];
        scaled.getPixels(pixels, 0, INPUT_SIZE, 0, 0, INPUT_SIZE, INPUT_SIZE);
        if (scaled != bitmap) scaled.recycle();

        ByteBuffer input = batchInput != null ? batchInput : newInput();
        input.rewind();
        for (int p : pixels) {
            input.put((byte) (p >> 16));
            input.put((byte) (p >> 8));
            input.put((byte) p);
        }
        input.rewind();

        float[][][] boxes = new float[1][MAX_DETECTIONS][4];
        float[][] classes = new float[1][MAX_DETECTIONS];
        float[][] scores = new float[1][MAX_DETECTIONS];
        float[] count = new float[1];
        Map<Integer, Object> outputs = new HashMap<>();
        outputs.put(0, boxes);
        outputs.put(1, classes);
        outputs.put(2, scores);
        outputs.put(3, count);
        interpreter.runForMultipleInputsOutputs(new Object[] {input}, outputs);

        // The boxes come sorted by score, so the cats keep that order.
        int found = Math.min((int) count[0], MAX_DETECTIONS);
        for (int i = 0; i < found; i++) {
            if ((int) classes[0][i] == CAT_CLASS && scores[0][i] >= MIN_SCORE) {
                results.add(new DetectionResult(scores[0][i]));
            }
        }
        return results;
    }

    public void close() {
        if (interpreter != null) {
            interpreter.close();
        }
    }

    private static ByteBuffer newInput() {
        return ByteBuffer.allocateDirect(INPUT_SIZE * INPUT_SIZE * 3).order(ByteOrder.nativeOrder());
    }
}
