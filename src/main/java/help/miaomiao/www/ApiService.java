/*
 * Declares the Retrofit HTTP calls the app makes: reading sighting records (all, nearby, or for
 * one device), posting a new record as a multipart form with or without an image, sending a
 * heartbeat, and fetching version and cat data. Each method returns an unexecuted Call that the
 * caller runs with enqueue or execute.
 */
package help.miaomiao.www;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {

    @GET("api/records")
    Call<ApiResponse> getRecords();

    @GET("api/records/nearby")
    Call<ApiResponse> getNearbyRecords(
        @Query("lat") double latitude,
        @Query("lng") double longitude,
        @Query("radius") int radiusMeters
    );

    /**
     * Uses the same path as getRecords, and only the device_id query parameter narrows the result,
     * so both calls share the ApiResponse shape.
     */
    @GET("api/records")
    Call<ApiResponse> getMyRecords(@Query("device_id") String deviceId);

    /**
     * Each named part must be built by the caller as a RequestBody, while the image goes in as a
     * ready MultipartBody.Part carrying its own name and file name.
     */
    @Multipart
    @POST("api/records")
    Call<CreateRecordResponse> createRecord(
        @Part("latitude") RequestBody latitude,
        @Part("longitude") RequestBody longitude,
        @Part("description") RequestBody description,
        @Part("address") RequestBody address,
        @Part("timestamp") RequestBody timestamp,
        @Part("source") RequestBody source,
        @Part("detection_confidence") RequestBody detectionConfidence,
        @Part("health_level") RequestBody healthLevel,
        @Part("device_id") RequestBody deviceId,
        @Part MultipartBody.Part image
    );

    /**
     * Posts to the same endpoint with the same named parts as createRecord but without the file
     * part.
     */
    @Multipart
    @POST("api/records")
    Call<CreateRecordResponse> createRecordNoImage(
        @Part("latitude") RequestBody latitude,
        @Part("longitude") RequestBody longitude,
        @Part("description") RequestBody description,
        @Part("address") RequestBody address,
        @Part("timestamp") RequestBody timestamp,
        @Part("source") RequestBody source,
        @Part("detection_confidence") RequestBody detectionConfidence,
        @Part("health_level") RequestBody healthLevel,
        @Part("device_id") RequestBody deviceId
    );

    @POST("api/heartbeat")
    Call<ApiResponse> sendHeartbeat(@Body Map<String, String> body);

    @GET("api/version")
    Call<VersionResponse> checkVersion();

    @GET("api/cats")
    Call<CatsResponse> getCats();

    /**
     * The id fills the {id} placeholder in the path.
     */
    @GET("api/cats/{id}")
    Call<CatDetailResponse> getCatDetail(@Path("id") long identityId);
}
