/*
 * Keeps the running Application in a static field that onCreate sets, so getInstance returns null
 * before that call. updatePushID sends the stored user name and push id to the stored push address
 * on an Rx io thread. It only logs the reply or the error, on that io thread.
 */
package app.fentatra;

import android.util.Log;

import app.fentatra.requestHandler.ApiUtils;
import app.utils.UserDefaults;

import io.reactivex.schedulers.Schedulers;

public class Application extends android.app.Application {

    public static boolean isOpenConnect;
    public static boolean isConnected;

    private static Application instance;

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void updatePushID() {
        UserDefaults def = new UserDefaults(this);
        // All three arguments come from UserDefaults, so an unset one is sent as an empty string.
        // There is no observeOn, so both log callbacks run on the io thread.
        ApiUtils.getAPIService()
                .updatePushID(def.getPushUrl(), def.getUserName(), def.getOneSignalID())
                .subscribeOn(Schedulers.io())
                .subscribe(response -> Log.d("Netkey", "Push id sent: " + response),
                        e -> Log.d("Netkey", "Push id failure: " + e));
    }
}
