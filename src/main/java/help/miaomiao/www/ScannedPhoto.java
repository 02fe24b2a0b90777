/*
 * Holds one photo found by the scan: its content URI, coordinates, capture date and detection
 * confidence, plus flags the UI can change later. Whether the photo starts out selected is decided
 * once in the constructor from its upload, location and date flags.
 */
package help.miaomiao.www;

import android.net.Uri;

/**
 * Lightweight model for a photo found during gallery scan.
 * Stores URI and display metadata only (no Bitmap).
 */
public class ScannedPhoto {
    private Uri contentUri;
    private double latitude;
    private double longitude;
    private long dateTaken;
    private float confidence;
    private boolean hasLocation;
    private boolean hasDate;
    private boolean isSelected;
    private boolean isUploaded;
    /**
     * Starts at 2 and changes only through setHealthLevel.
     */
    private int healthLevel = 2;

    /**
     * Latitude and longitude are 0 when hasLocation is false, and dateTaken is 0 or less when
     * hasDate is false.
     */
    public ScannedPhoto(Uri contentUri, double latitude, double longitude,
                        long dateTaken, float confidence,
                        boolean hasLocation, boolean hasDate, boolean isUploaded) {
        this.contentUri = contentUri;
        this.latitude = latitude;
        this.longitude = longitude;
        this.dateTaken = dateTaken;
        this.confidence = confidence;
        this.hasLocation = hasLocation;
        this.hasDate = hasDate;
        this.isUploaded = isUploaded;
        // Selected by default if not already uploaded and has location+date
        this.isSelected = !isUploaded && hasLocation && hasDate;
    }

    public Uri getContentUri() { return contentUri; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public long getDateTaken() { return dateTaken; }
    public float getConfidence() { return confidence; }
    public boolean hasLocation() { return hasLocation; }
    public boolean hasDate() { return hasDate; }
    public boolean isSelected() { return isSelected; }
    /**
     * Changing isUploaded later does not update isSelected; the two flags are independent after
     * construction.
     */
    public void setSelected(boolean selected) { isSelected = selected; }
    public boolean isUploaded() { return isUploaded; }
    public void setUploaded(boolean uploaded) { isUploaded = uploaded; }
    public int getHealthLevel() { return healthLevel; }
    public void setHealthLevel(int level) { this.healthLevel = level; }
}
