/*
 * Robolectric tests that drive the splash, terms and login screens against a local PanelServer.
 * setUp starts the server on a free port and points ApiUtils.BASE_URL at it. Assertions read the
 * user_defaults preferences file that UserDefaults writes. Replies arrive on Rx threads, so await
 * polls its condition while idling the main looper, for up to 200 rounds of 50 ms, about ten
 * seconds.
 */
package app.fentatra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.InputType;
import android.webkit.WebView;
import android.widget.*;

import app.fentatra.activity.*;
import app.fentatra.requestHandler.ApiUtils;
import app.fentatra.service.OpenVpnService;
import app.fentatra.vpn.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import stubs.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private PanelServer panel;
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * Same file name as UserDefaults uses, so values the app commits are read here and values put
     * here are seen by the app.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("user_defaults", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, and the {host} placeholders in the data file
        // are filled in with it.
        panel = new PanelServer(0, "stubs/data.properties");
        // BASE_URL is static and tearDown does not reset it, so it is set again before every test.
        ApiUtils.BASE_URL = panelUrl("/");
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once, without waiting for exchanges still in progress.
        panel.server.stop(0);
    }

    private String panelUrl(String path) {
        return "http://127.0.0.1:" + panel.server.getAddress().getPort() + path;
    }

    /** Waits for the Rx calls to reach the main looper. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Running the tasks posted to the main looper lets results delivered there reach the
            // views before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition is still false after the last round.
        assertTrue(condition.getAsBoolean());
    }

    private static String nextScreen(Activity activity) throws InterruptedException {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so a later call sees only a start that comes
        // after this one.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstLaunchStoresTheConfigAndOpensTermsThenLogin() throws Exception {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals("Version: 1.0", text(splash, R.id.tv_version));
        // With tos unset, the splash goes to the terms screen and stores the config's login
        // address under config_url.
        assertEquals(TOSActivity.class.getName(), nextScreen(splash));
        assertEquals(panelUrl("/panel/login"), prefs.getString("config_url", null));

        // With config_url removed and tos set, the next splash takes the first-launch path again
        // but, the terms being accepted, goes on to login.
        prefs.edit().remove("config_url").putBoolean("tos", true).commit();
        assertEquals(LoginActivity.class.getName(), nextScreen(Robolectric.setupActivity(SplashActivity.class)));
    }

    @Test
    public void aDocumentWithoutFieldsOrAnHttpErrorIsToasted() throws Exception {
        // Removing every field key leaves the document with no fields, which the splash reports
        // with this fixed toast.
        panel.data.keySet().removeIf(key -> key.toString().startsWith("doc.netkey/YOUR_DOCUMENT_ID."));
        Robolectric.setupActivity(SplashActivity.class);
        await(() -> "Cant Establish connection".equals(ShadowToast.getTextOfLatestToast()));
        // With no data the document is missing, so the panel answers 404 and the toast starts with
        // the HTTP status.
        panel.data.clear();
        Robolectric.setupActivity(SplashActivity.class);
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("HTTP 404"));
    }

    @Test
    public void laterLaunchBindsTheServiceAndRoutesByItsState() throws Exception {
        prefs.edit().putString("config_url", panelUrl("/panel/login")).commit();
        OpenVpnService service = Robolectric.setupService(OpenVpnService.class);
        // Registering the service's binder makes the bindService call in VPNConnector connect to
        // this very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVpnService.class), service.onBind(null));
        for (int state : new int[] {0, 5}) {
            // There is no setter for the state, so reflection writes it directly.
            java.lang.reflect.Field connectionState = OpenVpnService.class.getDeclaredField("connectionState");
            connectionState.setAccessible(true);
            connectionState.setInt(service, state);
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            // idleFor moves the looper clock on 500 ms, running every post delayed up to then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // State 5 routes to DemoActivity; state 0 routes to TOSActivity, because tos is unset.
            assertEquals((state == 5 ? DemoActivity.class : TOSActivity.class).getName(), nextScreen(splash.get()));
            splash.pause();
            // Pausing the splash must unbind, so no service connection remains afterwards.
            assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        }
        // After the run with state 5, the static isConnected flag is expected to be true.
        assertTrue(Application.isConnected);
    }

    @Test
    public void acceptingTheTermsOpensLogin() throws Exception {
        TOSActivity tos = Robolectric.setupActivity(TOSActivity.class);
        assertEquals("Fentatra VPN (V1.0)", text(tos, R.id.toolbar_title));
        // The terms page is loaded from the app's assets, not from the network.
        assertEquals("file:///android_asset/term_of_services.html", shadowOf((WebView) tos.findViewById(R.id.web_view)).getLastLoadedUrl());

        tos.findViewById(R.id.tos).performClick();
        assertTrue(prefs.getBoolean("tos", false));
        assertEquals(LoginActivity.class.getName(), nextScreen(tos));
    }

    private LoginActivity login(String pin) {
        // Both addresses point at the local panel, so the login and push requests reach its /login
        // and /push handlers.
        prefs.edit().putString("config_url", panelUrl("/panel/login")).putString("push_url", panelUrl("/panel/push")).commit();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_username)).setText(pin);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    @Test
    public void aGoodPinStoresTheAccountOpensDemoAndSendsThePushId() throws Exception {
        prefs.edit().putString("onesignal_id", "push-1").commit();
        LoginActivity login = login("1111");
        // The progress dialog is showing while the login request is in flight.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(DemoActivity.class.getName(), nextScreen(login));
        // The panel builds this list from the account's space-separated servers in the data file.
        assertEquals("[\"sg1.fentatra.test\",\"jp1.fentatra.test\"]", prefs.getString("server_list", null));
        assertTrue(prefs.getBoolean("logged_in", false));
        // The push id is sent asynchronously after login, so the test waits for the panel to
        // record it under the pin.
        await(() -> "push-1".equals(panel.pushIds.get("1111")));
        // A new login screen fills in the stored user name.
        assertEquals("1111", text(Robolectric.setupActivity(LoginActivity.class), R.id.et_username));
        Robolectric.setupActivity(DemoActivity.class);
    }

    @Test
    public void refusedOrUnansweredLoginsShowTheReason() throws Exception {
        // Seeds earlier values so the test can tell which refusals keep them and which clear them.
        prefs.edit().putString("server_list", "old").putBoolean("logged_in", true).commit();
        LoginActivity login = login("9999");
        // A wrong password shows the panel's message and leaves server_list and logged_in as they
        // were.
        await(() -> text(login, R.id.tv_status).equals("Invalid PIN"));
        assertEquals("old", prefs.getString("server_list", null));

        // The panel binds pin 2222 to a device other than this one, so it refuses the login. That
        // refusal clears server_list to empty and logged_in to false.
        LoginActivity bound = login("2222");
        await(() -> text(bound, R.id.tv_status).contains("cannot use"));
        assertEquals("", prefs.getString("server_list", null));
        assertFalse(prefs.getBoolean("logged_in", true));

        // With the server stopped, the request cannot connect and the screen shows the fixed
        // fallback message.
        panel.server.stop(0);
        LoginActivity unanswered = login("1111");
        await(() -> text(unanswered, R.id.tv_status).equals("Could not connect to server."));
    }

    @Test
    public void anEmptyPinOrNoNetworkSendsNothingAndTheEyeIconShowsAndHidesThePin() {
        // A pin of only spaces must send nothing; the assertNull below shows that neither attempt
        // opened the progress dialog.
        login("  ");
        // A null active network makes Connectivity.isConnected return false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity login = login("1111");
        assertEquals("Please check your internet", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        EditText pin = login.findViewById(R.id.et_username);
        ImageView eye = login.findViewById(R.id.right_icon);
        // The first click makes the pin visible and shows the hide icon; the second masks it again
        // and shows the show icon.
        for (int variation : new int[] {InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, InputType.TYPE_TEXT_VARIATION_PASSWORD}) {
            eye.performClick();
            assertEquals(InputType.TYPE_CLASS_TEXT | variation, pin.getInputType());
            assertEquals(variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ? R.drawable.show : R.drawable.hide,
                    shadowOf(eye.getDrawable()).getCreatedFromResId());
        }
    }
}
