/*
 * Gives each Robolectric test a freshly seeded HTTP backend on a fixed local port, and resets
 * static state that would otherwise carry the previous test's app into the next one. The helpers
 * act out what lies outside the app: logging in by writing the same preference keys, calling the
 * API as another phone of the same user, switching connectivity, pumping the main looper until a
 * condition holds, and playing the camera, push service, service starter and result delivery. The
 * tests shown log in, build an activity, drive its views, then wait on the looper for Volley
 * answers before asserting.
 */
package in.teltevan.deliveryguy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.R;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

import backend.DeliveryServer;
import fi.iki.elonen.NanoHTTPD;
import in.teltevan.deliveryguy.Data.DataManager;
import in.teltevan.deliveryguy.Data.Helper.PreferencesHelper;
import in.teltevan.deliveryguy.Data.Model.Order;
import in.teltevan.deliveryguy.GCM.MyGcmListenerService;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the backend stand-in runs with fresh state, and the app's singletons
 * are cleared, since each test gets a new Application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Usernames the seeded backend knows; server.user(username) gives each account's password and,
     * once logged in, its token.
     */
    protected static final String RAVI = "9876500001";
    protected static final String SURESH = "9876500002";
    protected static final String ANIL = "9876500003";

    /**
     * Created in startServer and stopped in stopServer for every test, so no backend state
     * survives from one test to the next.
     */
    protected DeliveryServer server;

    @Before
    public void startServer() throws Exception {
        // The instance fields are reached by reflection, so renaming either field fails every test
        // here with NoSuchFieldException.
        setStatic(DataManager.class, "instance", null);
        setStatic(PreferencesHelper.class, "instance", null);
        ((List<?>) getStatic(Class.forName("in.teltevan.deliveryguy.Activity.OrderFragment"), "fragmentList")).clear();
        // The S3 library keeps its transfer database and listeners in statics; a new app starts
        // without an earlier test's transfers, which it would otherwise resume.
        String transfers = "com.amazonaws.mobileconnectors.s3.transferutility.";
        // Clearing both the database handle and the listener map matters; clearing only one would
        // leave the library half reset.
        setStatic(Class.forName(transfers + "TransferDBUtil"), "transferDBBase", null);
        ((Map<?, ?>) getStatic(Class.forName(transfers + "TransferStatusUpdater"), "listeners")).clear();
        // The same PORT and SEED each time, so every test starts from the same accounts, balances
        // and orders.
        server = new DeliveryServer(DeliveryServer.PORT, DeliveryServer.SEED);
        // The second argument runs the server's threads as daemons, so a test that fails before
        // stopServer cannot keep the JVM alive.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * getDeclaredField looks only at the given class, not its superclasses; the null target works
     * because only static fields are passed.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Looked up on each call rather than cached, so it always follows the singleton that
     * startServer reset.
     */
    protected DataManager dm() {
        return DataManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * The order as this phone's database holds it.
     */
    protected Order stored(String id) {
        // A linear scan of everything in the database; null means this phone has not stored the
        // order.
        for (Order order : dm().getOrdersFromDB()) {
            if (order.getId().equals(id)) {
                return order;
            }
        }
        return null;
    }

    /**
     * Stores what a login of this user stores, as LoginActivity does.
     */
    protected void logIn(String username, boolean checkedIn) throws Exception {
        // The backend login runs first, so the token and ids written are the ones it issued; a
        // rejected login throws here, before any preference is written.
        JsonObject data = logInOnServer(username);
        dm().writeBoolean("opening_app_for_the_first_time_after_update", true);
        dm().writeString("auth_token", data.get("auth_token").getAsString());
        dm().writeString("username", username);
        dm().writeString("dg_id", data.get("id").getAsString());
        dm().writeString("dg_name", data.get("dg_name").getAsString());
        dm().writeBoolean("is_teamlead", data.get("is_teamlead").getAsBoolean());
        dm().writeBoolean("isUserLoggedIN", true);
        // The flag decides whether the app treats the user as already checked in; the COD tests
        // pass true.
        dm().writeBoolean("isAlreadyCheckedIn", checkedIn);
    }

    /**
     * The login another phone of this user makes; answers the login's data.
     */
    protected JsonObject logInOnServer(String username) throws Exception {
        // The password comes from the server's own record of the user, and both values are spliced
        // into the JSON as they are.
        String answer = api(username, "POST", "/api/v3/login/",
                "{\"username\":\"" + username + "\",\"password\":\"" + server.user(username).get("password").getAsString() + "\"}");
        // Unwraps the answer's payload.data object, which holds auth_token, id, dg_name and
        // is_teamlead.
        return JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("payload").getAsJsonObject("data");
    }

    /**
     * A call to the backend stand-in as another phone of this user would make it.
     */
    protected String api(String username, String method, String path, String json) throws Exception {
        // Always the local backend on DeliveryServer.PORT; path must start with a slash.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + DeliveryServer.PORT + path).openConnection();
        connection.setRequestMethod(method);
        // The token is read from the server's record, so calls made after logInOnServer are
        // authorised, and before any login the header is left out.
        JsonElement token = server.user(username).get("auth_token");
        if (token != null) {
            connection.setRequestProperty("Authorization", "Token " + token.getAsString());
        }
        // A null json sends no body at all; setDoOutput is needed only for a body.
        if (json != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // HttpURLConnection throws an IOException from getInputStream for an error status, so a
        // rejected call fails the test rather than returning the error body.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    protected static void setOnline(boolean online) {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(connectivityManager);
        // Online means a connected Wi-Fi network; offline means the same network disconnected.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadow.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Mobile data is always disconnected, so Wi-Fi alone decides whether the app sees a
        // connection.
        shadow.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        // Offline leaves no active network, which is what the app sees when it asks for one.
        shadow.setActiveNetworkInfo(online ? wifi : null);
    }

    /**
     * Runs the main looper, where Volley answers, until the condition holds; its clock moves on as
     * the time passes.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // A wall-clock deadline of twenty seconds, not looper time.
        long end = System.currentTimeMillis() + 20000;
        // Runs whatever is already posted before the first check, so a condition already met costs
        // no sleep.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                // The sleep gives Volley's background threads real time to finish before their
                // answers are looked for on the looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Moves the paused looper's clock on by 10 ms each round, so a callback posted with a
            // 500 ms delay runs after about fifty rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    protected static void waitForSnackbar(Activity activity, String message) {
        try {
            waitFor(() -> message.equals(snackbar(activity)));
        } catch (AssertionError e) {
            // The message carries the text actually shown, or null when no snackbar is up, which
            // is the useful clue when the wait fails.
            throw new AssertionError("Snackbar: " + snackbar(activity), e);
        }
    }

    protected static String snackbar(Activity activity) {
        // The id comes from the design library's R, where the snackbar's layout lives; null means
        // no snackbar is attached to the activity.
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * The host's camera app, which takes pictures for the app.
     */
    protected static void installCamera() throws Exception {
        // Registered under the media authority so the framework's scan of the capture file reaches
        // MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        installApp(new ComponentName("com.example.camera", "com.example.camera.Capture"), MediaStore.ACTION_IMAGE_CAPTURE, null);
    }

    protected static void installApp(ComponentName activity, String action, String scheme) throws Exception {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(action);
        // Implicit activity starts resolve only to filters that carry CATEGORY_DEFAULT, so without
        // it the capture intent would find no activity.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        packageManager.addIntentFilterForActivity(activity, filter);
    }

    /**
     * The camera app's part: writes a picture where the capture intent asks, and answers RESULT_OK.
     */
    protected static void takePicture(Activity activity) throws Exception {
        takePicture(capture(activity), activity);
    }

    /**
     * The camera app's capture that the activity started.
     */
    protected static Intent capture(Activity activity) {
        return startedForResult(activity, intent -> MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()));
    }

    /**
     * The same, answering the activity that stands for the one that asked.
     */
    protected static void takePicture(Intent capture, Activity activity) throws Exception {
        // The output must be a file Uri, because its path is opened as a file; a capture with no
        // EXTRA_OUTPUT throws here.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A plain 240×320 blue picture, written as PNG to that file.
        Bitmap picture = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // No data intent, as a camera app that saved the picture to EXTRA_OUTPUT replies.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /**
     * The camera's part: a preview frame of the picture (its luminance, as NV21) reaches the
     * reader view.
     */
    protected static void showToCamera(QRCodeReaderView view, Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        // NV21 is a full-size luminance plane followed by interleaved chroma at a quarter
        // resolution, so 240×320 gives 76,800 + 38,400 = 115,200 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 is neutral chroma; the loop below then overwrites only the luminance plane.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = picture.getPixel(x, y);
                // The standard luma weights 0.299, 0.587 and 0.114 in integer thousandths; pure
                // blue gives 255 × 114 / 1000 = 29.
                frame[y * width + x] = (byte) ((Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000);
            }
        }
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // The preview size is set to the picture's size, so the size the camera reports matches
        // the frame handed over.
        parameters.setPreviewSize(width, height);
        camera.setParameters(parameters);
        view.onPreviewFrame(frame, camera);
        camera.release();
    }

    /**
     * The OS's part: runs the S3 TransferService that TransferUtility started, which uploads.
     */
    protected static void runTransferService() {
        Intent service;
        // Drains every started service; services other than TransferService are dropped.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service.getComponent().getClassName().equals(TransferService.class.getName())) {
                // startCommand runs the upload work on the service that create has just set up.
                Robolectric.buildService(TransferService.class, service).create().startCommand(0, 1);
            }
        }
    }

    /**
     * The next intent started for a result that the test looks for; the ones before it are passed
     * over (Robolectric keeps one list for the whole app).
     */
    protected static Intent startedForResult(Activity activity, Predicate<Intent> wanted) {
        ShadowActivity.IntentForResult started;
        // Each entry read is consumed, so intents skipped on the way to the wanted one are gone
        // for later calls.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (wanted.test(started.intent)) {
                return started.intent;
            }
        }
        throw new AssertionError("Not started");
    }

    /**
     * The push service's part: a message reaches the app's listener.
     */
    protected static void push(String type, String message, String data) {
        // The extras carry the type, message and data strings that the listener reads.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MyGcmListenerService.class);
        push.putExtra("type", type);
        push.putExtra("message", message);
        push.putExtra("data", data);
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
    }

    protected static String lastNotificationText() {
        NotificationManager notificationManager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
        // Takes the most recent notification; it throws when none has been posted or when the last
        // one has no EXTRA_TEXT.
        return notifications.get(notifications.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Opens the screen the activity started for a result.
     */
    protected static <T extends Activity> T openNext(Activity activity, Class<T> type) {
        // Matched by component class, so other intents started for a result before it are consumed
        // and lost.
        Intent started = startedForResult(activity, intent -> type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /**
     * Hands a finished screen's result to the screen that started it.
     */
    protected static void returnResult(Activity from, Activity to) {
        // Robolectric finds the request code from the intent the screen was started with, so from
        // must have been built from that intent, as openNext does.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    protected static void clickYes() {
        // Presses the positive button of the most recently shown AlertDialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the screen the activity started (not for a result).
     */
    protected static <T extends Activity> T openStarted(Activity activity, Class<T> type) {
        Intent started;
        // Like startedForResult, consumes any earlier started activities of other types.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            if (type.getName().equals(started.getComponent().getClassName())) {
                return Robolectric.buildActivity(type, started).setup().get();
            }
        }
        throw new AssertionError("Not started");
    }

    protected static String nextStartedActivity(Activity activity) {
        // Consumes one entry; null when nothing else has been started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
