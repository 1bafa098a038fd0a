/*
 * Retrofit interface whose calls all take their address through @Url, so ApiUtils.BASE_URL matters
 * only for relative addresses. Replies come back as plain strings, through the scalars converter,
 * wrapped in Rx Observables.
 */
package app.fentatra.requestHandler;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface APIService {

    @GET
    Observable<String> getConfig(@Url String url);

    /**
     * Sent as a form-encoded POST; resellerId and level go as decimal text fields.
     */
    @FormUrlEncoded
    @POST
    Observable<String> login(@Url String url, @Field("username") String userName, @Field("password") String password,
                             @Field("device_id") String udid, @Field("reseller_id") int resellerId, @Field("level") int level);

    @FormUrlEncoded
    @POST
    Observable<String> updatePushID(@Url String url, @Field("username") String userName, @Field("push_id") String pushId);
}
