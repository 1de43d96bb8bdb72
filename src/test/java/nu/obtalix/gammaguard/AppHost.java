package nu.obtalix.gammaguard;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import nu.obtalix.bluetoothLE.BluetoothLeService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of the Android host that Robolectric leaves out, for the start command and the tests:
 * it starts the app from the manifest's launcher intent, runs every service the app starts or
 * stops, and hands BluetoothLeService's binder to the app's ServiceConnection, so that the app's
 * own code runs from there.
 */
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    /** The running services, by class name. */
    public final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    int startId;

    /** Starts the app as the launcher does and runs the services it starts. */
    public MainActivity start() {
        ServiceController<BluetoothLeService> le = Robolectric.buildService(BluetoothLeService.class).create();
        services.put(BluetoothLeService.class.getName(), le);
        ComponentName leName = new ComponentName(app, BluetoothLeService.class);
        shadowApp.setComponentNameAndServiceForBindService(leName, le.get().onBind(new Intent(app, BluetoothLeService.class)));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        idle(500);
        return activity;
    }

    /** The running instance of a service, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> c = services.get(type.getName());
        return c == null ? null : (T) c.get();
    }

    /** Stops, then starts, the services the app asked for since the last call. */
    public void runServices() {
        Intent intent;
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            String name = resolve(intent);
            // A bound service outlives stopService, as on Android.
            if (name != null && !name.equals(BluetoothLeService.class.getName())) {
                ServiceController<? extends Service> c = services.remove(name);
                if (c != null) {
                    c.destroy();
                }
            }
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            String name = resolve(intent);
            if (name == null) {
                continue;
            }
            ServiceController<? extends Service> c = services.get(name);
            if (c == null) {
                c = create(name, intent);
                services.put(name, c);
            }
            c.withIntent(intent).startCommand(0, ++startId);
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> create(String name, Intent intent) {
        try {
            return Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private String resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent().getClassName();
        }
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        return info == null ? null : info.serviceInfo.name;
    }

    /** Lets about ms of real and looper time pass, running the main looper and the services. */
    public void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        runServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to ms for a condition, idling meanwhile. */
    public boolean waitFor(long ms, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle(50);
        }
        return true;
    }

    /** Taps the visible view that shows the label, as a user does. */
    public void click(String label) {
        View view = find(activity.getWindow().getDecorView(), label);
        if (view == null) {
            throw new AssertionError("no " + label + " on screen");
        }
        view.performClick();
        idle(500);
    }

    private static View find(View view, String label) {
        if (view instanceof TextView && view.isShown() && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts and buttons of the visible views, one a line, then any dialog on top. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        if (dialogShowing()) {
            out.append("-- dialog --\n");
            collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    /** Whether the latest dialog is on show. */
    public static boolean dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /** The text of the TextView with this id under root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The number the TextView with this id under root shows, or 0 if it shows none. */
    public static double number(View root, int id) {
        try {
            return Double.parseDouble(text(root, id).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append(view instanceof Button ? "[" + text + "]" : text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws java.io.IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
