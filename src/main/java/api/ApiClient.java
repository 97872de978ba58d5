/*
 * Builds one Retrofit instance on the first call and then always returns it. Being synchronized
 * means two threads calling first cannot build two.
 */
package api;

import config.ApiConfig;
import retrofit2.Retrofit;

/**
 * The Retrofit client on ApiConfig.BASE_URL.
 */
public class ApiClient {

    private static Retrofit retrofit;

    public static synchronized Retrofit getClient() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder().baseUrl(ApiConfig.BASE_URL).build();
        }
        return retrofit;
    }
}
