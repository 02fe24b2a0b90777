package help.miaomiao.www;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit for the whole app. The base URL is the system property "miaomiao.api" when set, else
 * the production server; it must end with "/" because ApiService's paths are relative. Callbacks
 * run on the main thread, as Retrofit does on a device.
 */
public class ApiClient {

    private static final String BASE_URL = "http://203.0.113.10/miaomiao/";

    private static ApiService service;

    public static synchronized ApiService getService() {
        if (service == null) {
            service = new Retrofit.Builder()
                    .baseUrl(System.getProperty("miaomiao.api", BASE_URL))
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build()
                    .create(ApiService.class);
        }
        return service;
    }
}
