/*
 * Gson model for one identified cat, read-only once parsed: its id, first and last sighting times,
 * a sighting count, a representative image URL, a status and notes.
 */
package help.miaomiao.www;

import com.google.gson.annotations.SerializedName;

public class CatIdentity {

    @SerializedName("id")
    private long id;

    /**
     * The times are kept as longs in whatever unit the server sends, and fields missing from the
     * JSON stay 0 or null.
     */
    @SerializedName("first_seen_at")
    private long firstSeenAt;

    @SerializedName("last_seen_at")
    private long lastSeenAt;

    @SerializedName("sighting_count")
    private int sightingCount;

    @SerializedName("representative_image_url")
    private String representativeImageUrl;

    @SerializedName("status")
    private String status;

    @SerializedName("notes")
    private String notes;

    public long getId() { return id; }
    public long getFirstSeenAt() { return firstSeenAt; }
    public long getLastSeenAt() { return lastSeenAt; }
    public int getSightingCount() { return sightingCount; }
    public String getRepresentativeImageUrl() { return representativeImageUrl; }
    public String getStatus() { return status; }
    public String getNotes() { return notes; }
}
