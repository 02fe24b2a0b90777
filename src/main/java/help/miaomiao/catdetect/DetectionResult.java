/*
 * One cat found by CatDetector: the score the model gave its box.
 */
package help.miaomiao.catdetect;

public class DetectionResult {
    private final float confidence;

    public DetectionResult(float confidence) {
        this.confidence = confidence;
    }

    public float getConfidence() {
        return confidence;
    }
}
