package nu.obtalix.gammaguard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import nu.obtalix.ct007.radresponderAPI.LoginActivity;
import nu.obtalix.gammaGuard.R;
import nu.obtalix.stubs.RadResponderStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test glue for the sharing jobs: starts the RadResponder stand-in where the app's string
 * resources point, and plays the browser behind LoginActivity's WebView (Robolectric's WebView
 * loads nothing): it fetches the page the WebView was asked to load, follows a redirect through
 * the app's WebViewClient as a real WebView does, and reports finished pages to it. Also the
 * parts of the phone these jobs read: the battery's sticky broadcast, the position, a covered
 * camera's dark frames.
 */
public class ShareHost {

    /**
     * Ends the app at the end of a test: destroys the activity (which closes the program and stops
     * its services) and runs those stops, so that its timers do not run on. The app's singletons
     * (AppState, DetectorSettings) still outlive it in this JVM: test classes that start the app
     * need a fresh JVM each (surefire reuseForks=false).
     */
    public static void close(AppHost host) {
        if (host.controller != null && !host.activity.isDestroyed()) {
            host.controller.pause().stop().destroy();
            host.runServices();
        }
    }

    /** The sticky battery broadcast a phone always holds (TimerService reads its temperature). */
    public static void battery(AppHost host, int tenthsCelsius) {
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsCelsius));
    }

    /** The phone's GPS reports this position to whoever listens. */
    public static void position(AppHost host, double latitude, double longitude) {
        LocationManager manager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(here);
        host.idle(100);
    }

    /** Plays dark frames (a covered camera) into the camera TimerService holds, until done holds (bounded). */
    public static boolean darkFrames(AppHost host, long ms, java.util.function.BooleanSupplier done) {
        return host.waitFor(ms, () -> {
            TimerService service = host.service(TimerService.class);
            Camera camera = service == null ? null : service.camera;
            if (camera != null && shadowOf(camera).isPreviewing()) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            }
            return done.getAsBoolean();
        });
    }

    /** The showing alert dialog whose message or list holds text, or null. */
    public static AlertDialog dialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
                CharSequence[] items = ((AlertDialog) dialog).getListView() == null ? null : shadowOf((AlertDialog) dialog).getItems();
                if ((message != null && message.toString().contains(text))
                        || (items != null && Arrays.asList(items).toString().contains(text))) {
                    return (AlertDialog) dialog;
                }
            }
        }
        return null;
    }

    /** Taps the showing alert dialog's button (DialogInterface.BUTTON_*) whose message holds text. */
    public static void tapDialogButton(AppHost host, String text, int which) {
        AlertDialog dialog = dialogWith(text);
        if (dialog == null) {
            throw new AssertionError("no dialog shows " + text);
        }
        dialog.getButton(which).performClick();
        host.idle(100);
    }

    /** Taps the entry of the showing list dialog that reads item. */
    public static void tapDialogItem(AppHost host, String item) {
        AlertDialog dialog = dialogWith(item);
        if (dialog == null) {
            throw new AssertionError("no list shows " + item);
        }
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(item));
        host.idle(100);
    }

    /** Starts the stand-in on the port of rr_api_host; waits (bounded) while another run holds it. */
    public static RadResponderStandIn startStandIn(AppHost host) throws Exception {
        int port = Uri.parse(host.app.getString(R.string.rr_api_host)).getPort();
        RadResponderStandIn standIn = new RadResponderStandIn(host.app.getString(R.string.rr_client_id),
                host.app.getString(R.string.rr_client_secret));
        long end = System.currentTimeMillis() + 120_000;
        while (true) {
            try {
                standIn.start(port, 5 * 60_000L);
                return standIn;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /**
     * Taps Home's login button, runs the LoginActivity it starts through the sign-in, and hands
     * its result back to MainActivity as Android does. Returns LoginActivity's result code.
     */
    public static int signInFromHome(AppHost host) throws Exception {
        MainActivity main = host.activity;
        main.findViewById(R.id.buttonRadResponderLogin).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        if (started == null) {
            throw new AssertionError("the login button started no activity");
        }
        host.controller.userLeaving().pause().stop();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup();
        host.idle(100);
        browse((WebView) login.get().findViewById(R.id.webView));
        host.waitFor(10_000, () -> login.get().isFinishing());
        int resultCode = shadowOf(login.get()).getResultCode();
        Intent resultData = shadowOf(login.get()).getResultIntent();
        login.pause().stop().destroy();
        host.controller.restart();
        shadowOf(main).receiveResult(started.intent, resultCode, resultData);
        host.controller.resume();
        host.idle(200);
        return resultCode;
    }

    /** Loads what the WebView was last asked to load, as a browser would, until a page is shown. */
    static void browse(WebView view) throws IOException {
        ShadowWebView web = shadowOf(view);
        WebViewClient client = web.getWebViewClient();
        String url = web.getLastLoadedUrl();
        String known = url;
        for (int hops = 0; hops < 10 && url != null; hops++) {
            if (url.startsWith("about:")) {
                client.onPageFinished(view, url);
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) {
                String target = new URL(new URL(url), connection.getHeaderField("Location")).toString();
                connection.disconnect();
                boolean handled = client.shouldOverrideUrlLoading(view, request(target));
                String asked = web.getLastLoadedUrl();
                if (!known.equals(asked)) {
                    // The app started another load itself; that navigation replaces this one.
                    url = known = asked;
                } else if (handled) {
                    return;
                } else {
                    url = target;
                }
                continue;
            }
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                while (in != null && in.read() != -1) {
                    // the page is not shown anywhere; reading it completes the load
                }
            }
            client.onPageFinished(view, url);
            String asked = web.getLastLoadedUrl();
            if (known.equals(asked)) {
                return;
            }
            url = known = asked;
        }
    }

    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
