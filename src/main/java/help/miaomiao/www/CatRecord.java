/*
 * Gson fills these private fields by their serialized names and the app reads them through getters
 * only. No setters exist, so a record changes only by parsing. A key missing from the JSON leaves
 * a primitive field at 0 and a String field null.
 */
package help.miaomiao.www;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-bound fields, named like the multipart parts that ApiService.createRecord sends. Health level
 * and detection confidence stay null when absent.
 */
public class CatRecord {

    /**
     * Keeps 0 when the reply carries no "id", so 0 cannot tell a missing id from a real one.
     */
    @SerializedName("id")
    private long id;

    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    @SerializedName("description")
    private String description;

    @SerializedName("address")
    private String address;

    /**
     * A long is needed because the value does not fit an int; the test backend sends
     * 1700000000000.
     */
    @SerializedName("timestamp")
    private long timestamp;

    @SerializedName("source")
    private String source;

    @SerializedName("detection_confidence")
    private Double detectionConfidence;

    /**
     * Boxed so that absence reads as null; callers that unbox it into an int must check for null
     * first.
     */
    @SerializedName("health_level")
    private Integer healthLevel;

    @SerializedName("device_id")
    private String deviceId;

    @SerializedName("image_url")
    private String imageUrl;

    @SerializedName("cat_nickname")
    private String catNickname;

    /**
     * The getters return the stored values as parsed, with nothing derived or defaulted.
     */
    public long getId() { return id; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public String getDescription() { return description; }
    public String getAddress() { return address; }
    public long getTimestamp() { return timestamp; }
    public String getSource() { return source; }
    public Double getDetectionConfidence() { return detectionConfidence; }
    public Integer getHealthLevel() { return healthLevel; }
    public String getImageUrl() { return imageUrl; }
    public String getCatNickname() { return catNickname; }
}
