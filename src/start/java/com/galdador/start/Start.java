package com.galdador.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.android_services.CcdCloud;
import com.galdador.android_services.CcdiServiceHost;
import com.galdador.aop.serviceclient.CcdiClient;
import com.facebook.login.LoginManager;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import hosts.BleSensor;
import hosts.IotWifiModule;
import hosts.VendorServers;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.locks.LockSupport;

/**
 * The start: runs the app under Robolectric, launching the manifest's launcher or the activity
 * named by -Dactivity=..., follows the screens that it starts, taps the controls named by
 * -Dtap="Label,Label*N,Hint=text" in turn (scrolling lists to find them; Hint=text types into a field), prints what each screen shows (with the
 * toasts shown, each WebView load, which it finishes, and the map's markers) and writes it to target/screens/&lt;Activity&gt;.png. The sensor stand-in runs -Dsensors=N sensors (2), Bluetooth is
 * on unless -Dbluetooth=off, location and storage are granted unless -Dgrant=none, and the looper
 * runs -Dwait=ms (3000) after each step. The vendor's servers run unless -Dservers=off; each sensor's
 * Wi-Fi module runs, with the home network that the phone is on, unless -Dwifi=off. With
 * -Daccount=e-mail:password the phone is signed in to that account (made in the start's cloud) first.
 * -Dfacebook=e-mail names the Facebook user who signs in; -Dgoogle=e-mail puts that Google account, with its token
 * for the app's scope, on the phone and grants the accounts permission.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = {"com.beltaria", "com.galdador.airmonitor"})
public class Start {
    /** The home network that the phone is on and the sensors' Wi-Fi modules can join. */
    private static final String HOME = "HomeNet", HOME_KEY = "secret12";
    /** The services running, by class name; the daemon's CcdiService runs from the start. */
    private static final Map<String, Service> services = new HashMap<>();
    private static int startId;

    @Test
    public void start() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        services.put(com.galdador.android_services.CcdiService.class.getName(), CcdiServiceHost.install(context));
        // the other apps' providers that the SDK's service uses: the music app's playlists, Android's media store
        Robolectric.setupContentProvider(hosts.MusicProvider.class, com.galdador.aop.cache.DBManager.MUSIC_DBATHORITY);
        Robolectric.setupContentProvider(hosts.MediaStoreProvider.class, "media");
        // the cloud's software catalogue holds this app at the version installed, as the vendor's cloud does
        CcdCloud.of(context).publish(context.getString(com.galdador.aop.R.string.aop_app_guid),
                context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName, false, null, 0);
        BleSensor.start(context, Arrays.copyOf(BleSensor.pair(), Integer.getInteger("sensors", 2)));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(!"off".equals(System.getProperty("bluetooth")));
        if (!"none".equals(System.getProperty("grant"))) {
            shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        VendorServers servers = "off".equals(System.getProperty("servers")) ? null : VendorServers.start();
        if (!"off".equals(System.getProperty("wifi"))) {
            for (BleSensor sensor : BleSensor.all()) {
                new IotWifiModule(context, sensor, servers).network(HOME, "[WPA2-PSK-CCMP][ESS]", -50, HOME_KEY).start();
            }
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiConfiguration home = new WifiConfiguration();
            home.SSID = "\"" + HOME + "\"";
            home.preSharedKey = "\"" + HOME_KEY + "\"";
            wifi.enableNetwork(wifi.addNetwork(home), true);
        }
        String account = System.getProperty("account", "");
        if (!account.isEmpty()) {
            signIn(context, account.split(":", 2)[0], account.split(":", 2)[1]);
        }
        // the user's part at the sign-in providers; the access token is the e-mail address, the identity that the cloud takes it for
        String facebook = System.getProperty("facebook", "");
        if (!facebook.isEmpty()) {
            LoginManager.setUser(facebook, new JSONObject().put("id", String.valueOf(facebook.hashCode() & Integer.MAX_VALUE))
                    .put("name", facebook.split("@")[0]).put("email", facebook));
        }
        String google = System.getProperty("google", "");
        if (!google.isEmpty()) {
            shadowOf(context).grantPermissions(Manifest.permission.GET_ACCOUNTS);
            Account user = new Account(google, "com.google");
            shadowOf(AccountManager.get(context)).addAccount(user);
            AccountManager.get(context).setAuthToken(user, "oauth2:profile email", google);
        }
        // Android sets up the native JniConstants when the process starts; the native runtime does it on
        // first use, and each caller hands the setup its JNIEnv through one shared variable, so first uses
        // on two threads at once (ImageLoader's threads decoding thumbnails) can run it with another
        // thread's JNIEnv: "Class not found" or a hang. Decoding a file (its descriptor) sets it up here.
        File png = File.createTempFile("start", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BitmapFactory.decodeFile(png.getPath());
        png.delete();
        String name = System.getProperty("activity", "");
        Intent intent = name.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent().setClassName(context, name);
        launch(intent);
        String taps = System.getProperty("tap", "");
        for (String step : taps.isEmpty() ? new String[0] : taps.split(",")) {
            String[] label = step.trim().split("\\*");
            int times = label.length > 1 ? Integer.parseInt(label[1]) : 1;
            Activity activity = screens.peek().get();
            for (int i = 0; i < times; i++) {
                System.out.println("> tap \"" + label[0] + "\"");
                tap(activity, label[0]);
                idle();
            }
            settle();
        }
    }

    /** Makes the account in the cloud and signs the phone in to it through the SDK, as a user who has one. */
    private static void signIn(Context context, String email, String password) throws Exception {
        CcdiClient client = new CcdiClient(context);
        int[] init = {Integer.MIN_VALUE};
        client.initSDK(result -> init[0] = result, false);
        while (init[0] == Integer.MIN_VALUE) {
            LockSupport.parkNanos(20_000_000L);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        client.createAccount(email.split("@")[0], "", email, password, "US", "en");
        System.out.println("(signed in as " + email + ": " + client.login(email, password, true) + ")");
    }

    /** Taps the control, list row, preference or drawer item with this text; "Back" is the Back key if no control has it; "Hint=text" types into the field with that hint. */
    private static void tap(Activity activity, String label) {
        int typed = label.indexOf('=');
        if (typed > 0) {
            EditText field = field(root(activity), label.substring(0, typed));
            if (field == null) {
                throw new AssertionError("no field \"" + label.substring(0, typed) + "\" on " + activity.getClass().getSimpleName());
            }
            field.setText(label.substring(typed + 1));
            return;
        }
        View target = find(root(activity), label, false);
        for (int position = 0; target == null && position < rows(root(activity)); position++) {
            scroll(root(activity), position);
            idle();
            target = find(root(activity), label, false);
        }
        if (target == null && (target = find(root(activity), label, true)) != null) {
            for (View v = target; v.getParent() instanceof View; v = (View) v.getParent()) {
                if (v.getParent() instanceof DrawerLayout) {
                    System.out.println("  (drawer opened)");
                    ((DrawerLayout) v.getParent()).openDrawer(v, false);
                    idle();
                }
            }
        }
        if (target == null && "Back".equals(label)) {
            Dialog dialog = dialog(activity);
            Window.Callback window = dialog != null ? dialog : activity;
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return;
        }
        if (target == null) {
            throw new AssertionError("no control \"" + label + "\" on " + activity.getClass().getSimpleName());
        }
        for (View row = target; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView && !row.isClickable()) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                if (list.getAdapter() instanceof ListAdapter && !((ListAdapter) list.getAdapter()).isEnabled(position)) {
                    System.out.println("  (not enabled)");
                } else {
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                }
                return;
            }
            if (row.isClickable()) break;
        }
        if (target.isEnabled()) {
            target.performClick();
        } else {
            System.out.println("  (not enabled)");
        }
    }

    /** Lets time pass, follows the screens started meanwhile (a screen that ends at once hands its result back) and shows the one on top. */
    private void settle() throws Exception {
        idleFor();
        while (true) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Activity top = screens.peek().get();
            boolean shown = next != null && next.getComponent() != null;
            if (shown) {
                launch(next);
            } else if (next != null) {
                System.out.println("(" + top.getClass().getSimpleName() + " started " + next.getAction() + " " + next.getDataString() + ")");
            }
            if (!screens.peek().get().isFinishing() || screens.size() == 1) {
                if (!shown) show(screens.peek().get());
                return;
            }
            while (screens.peek().get().isFinishing() && screens.size() > 1) {
                Activity done = screens.pop().pause().stop().destroy().get();
                try {
                    shadowOf(screens.peek().get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started without startActivityForResult
                }
                screens.peek().restart().resume();
                idleFor();
            }
        }
    }

    private static final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    /** Starts the activity for this intent above the one shown, and each one that it starts in turn. */
    private void launch(Intent intent) throws Exception {
        while (true) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> below = screens.peek();
            if (below != null) {
                below.pause().stop();
                if (below.get().isFinishing()) screens.pop().destroy();
            }
            screens.push(Robolectric.buildActivity(cls, intent).setup());
            idleFor();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("(" + cls.getSimpleName() + " went on to " + next.getComponent().getShortClassName() + ")");
                intent = next;
                continue;
            }
            if (next != null) {
                System.out.println("(" + cls.getSimpleName() + " started " + next.getAction() + " " + next.getDataString() + ")");
            }
            show(screens.peek().get());
            return;
        }
    }

    /** Runs the main looper for -Dwait milliseconds (default 3000), in steps that give other threads (the servers' answers) real time too. */
    private static void idleFor() throws Exception {
        idle();
        for (long left = Long.getLong("wait", 3000); left > 0; left -= 100) {
            locate();
            startServices();
            LockSupport.parkNanos(50_000_000L);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
            if (!screens.isEmpty()) {
                pages(screens.peek().get().getWindow().getDecorView());
            }
        }
    }

    /** The last load that each WebView was given and the start has finished. */
    private static final Map<WebView, List<Object>> loads = new WeakHashMap<>();

    /** Android's part in a WebView's load, which Robolectric leaves undone: each new load is printed and finished (onPageFinished to its client). */
    private static void pages(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            pages(((ViewGroup) view).getChildAt(i));
        }
        if (!(view instanceof WebView)) {
            return;
        }
        ShadowWebView web = shadowOf((WebView) view);
        List<Object> load = Arrays.asList(web.getLastLoadedUrl(), web.getLastLoadData(), web.getLastLoadDataWithBaseURL());
        List<Object> last = loads.getOrDefault(view, Arrays.asList(null, null, null));
        loads.put((WebView) view, load);
        String url, html = null;
        if (load.get(1) != last.get(1)) {
            url = "about:blank";
            html = web.getLastLoadData().data;
        } else if (load.get(2) != last.get(2)) {
            url = web.getLastLoadDataWithBaseURL().baseUrl;
            html = web.getLastLoadDataWithBaseURL().data;
        } else if (load.get(0) != last.get(0)) {
            url = web.getLastLoadedUrl();
        } else {
            return;
        }
        System.out.println(html == null ? "(WebView loads " + url + ")"
                : "(WebView shows \"" + Html.fromHtml(html).toString().trim().replaceAll("\\s+", " ") + "\")");
        if (web.getWebViewClient() != null) {
            web.getWebViewClient().onPageFinished((WebView) view, url);
            idle();
        }
    }

    /** Android's part in startService, which Robolectric leaves undone: each service is created once and given each intent sent to it. */
    private static void startServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            Service service = services.get(name);
            if (service == null || shadowOf(service).isStoppedBySelf()) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                services.put(name, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** The phone's GPS: a fix at -Dlocation=lat,lng (25.033964,121.564468) at each step, none with -Dlocation=off. */
    private static void locate() {
        String at = System.getProperty("location", "25.033964,121.564468");
        if (!"off".equals(at)) {
            android.location.LocationManager manager = (android.location.LocationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(android.content.Context.LOCATION_SERVICE);
            android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(at.split(",")[0]));
            fix.setLongitude(Double.parseDouble(at.split(",")[1]));
            fix.setTime(System.currentTimeMillis());
            shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
            shadowOf(manager).simulateLocation(fix);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View root(Activity activity) {
        Dialog dialog = dialog(activity);
        return (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView();
    }

    /** The latest dialog if it shows on this activity (one left by a screen that has ended is gone with it). */
    private static Dialog dialog(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context owner = dialog == null ? null : dialog.getContext();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        return owner == activity && dialog.isShowing() ? dialog : null;
    }

    /** A clickable control with this text first, else the row or clickable parent of a text. */
    private static View find(View view, String label, boolean hidden) {
        View control = control(view, label, hidden);
        return control != null ? control : text(view, label, hidden);
    }

    private static View control(View view, String label, boolean hidden) {
        if (view.getVisibility() != View.VISIBLE && !hidden) {
            return null;
        }
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText()) && view.isClickable()
                || label.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = control(((ViewGroup) view).getChildAt(i), label, hidden);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View text(View view, String label, boolean hidden) {
        if (view.getVisibility() != View.VISIBLE && !hidden) {
            return null;
        }
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            View parent = view;
            while (parent != null && !parent.isClickable() && !(parent.getParent() instanceof AdapterView)) {
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
            return parent != null ? parent : view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = text(group.getChildAt(i), label, hidden);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static EditText field(View view, String hint) {
        if (view instanceof EditText && view.getVisibility() == View.VISIBLE && hint.contentEquals(String.valueOf(((EditText) view).getHint()))) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i), hint);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The rows of the first list shown, and scrolling it to one of them. */
    private static int rows(View view) {
        AbsListView list = list(view);
        return list == null ? 0 : list.getCount();
    }

    private static void scroll(View view, int position) {
        list(view).setSelection(position);
    }

    private static AbsListView list(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof AbsListView) {
            return (AbsListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AbsListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The toasts printed so far. */
    private static int toasts;

    private static void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            System.out.println("(toast \"" + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text") + "\")");
        }
        System.out.println("== " + name + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), "  ");
        for (Fragment fragment : activity instanceof FragmentActivity ? ((FragmentActivity) activity).getSupportFragmentManager().getFragments() : new ArrayList<Fragment>()) {
            // the map stand-in's markers, which it draws and Google's map API does not list
            Object map = fragment instanceof SupportMapFragment ? ReflectionHelpers.getField(fragment, "map") : null;
            for (Marker marker : map == null ? new ArrayList<Marker>() : ReflectionHelpers.<List<Marker>>getField(map, "markers")) {
                System.out.println("  (marker \"" + marker.getTitle() + "\" at " + marker.getPosition().latitude + "," + marker.getPosition().longitude + ")");
            }
        }
        Dialog dialog = dialog(activity);
        if (dialog != null) {
            System.out.println("  -- dialog");
            print(dialog.getWindow().getDecorView(), "    ");
        }
        View view = root(activity);
        int width = Math.max(view.getWidth(), 1);
        int height = Math.max(view.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // drawn twice, as frames follow each other on a phone, with the looper running between them: a view such
        // as the chart lays itself out on its first draw and invalidates itself for the next
        for (int frame = 0; frame < 2; frame++) {
            idle();
            bitmap.eraseColor(Color.WHITE);
            view.draw(new Canvas(bitmap));
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (screen written to " + file + ")");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView text = (TextView) view;
            String kind = view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ")
                    : view instanceof EditText ? "[edit] "
                    : view.isClickable() ? "[button] " : "";
            System.out.println(indent + kind + text.getText());
        } else if (view instanceof EditText && ((EditText) view).getHint() != null) {
            System.out.println(indent + "[edit] (" + ((EditText) view).getHint() + ")");
        } else if (view.isClickable() && view.getContentDescription() != null) {
            System.out.println(indent + "[button] " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
