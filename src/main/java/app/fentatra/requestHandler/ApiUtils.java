/*
 * Builds a new Retrofit client on every call and reads BASE_URL at that moment, so a change to it
 * takes effect on the next call.
 */
package app.fentatra.requestHandler;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiUtils {

    /** The setting: where relative addresses, such as the config document's, are sent. */
    public static String BASE_URL = "https://firestore.googleapis.com/";

    /**
     * Retrofit needs the base URL to end with a slash or build throws; the tests swap in the local
     * panel's root, which ends with one.
     */
    public static APIService getAPIService() {
        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(APIService.class);
    }
}
