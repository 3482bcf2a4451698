package com.galdador.airmonitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;

import com.beltaria.data.R2DatabaseHelper;
import com.beltaria.device.IOTBeltaRiaDevice;
import com.beltaria.services.BeltariaService;
import com.galdador.android_services.CcdiService;
import com.galdador.android_services.CcdiServiceHost;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.belvolia.Constants;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Comparator;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import hosts.PeerPhone;
import hosts.VendorServers;

/** What the job tests share: the vendor's servers, a signed-in user, waiting for the app. */
public final class TestSupport {
    private TestSupport() {
    }

    /** The vendor's servers, running for one test. */
    public static final class Servers extends ExternalResource {
        public VendorServers servers;

        @Override
        protected void before() throws Throwable {
            servers = VendorServers.start();
        }

        @Override
        protected void after() {
            servers.stop();
        }
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds while the network and AsyncTasks work. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The limit is 60 s of wall clock. Between checks the thread sleeps 20 ms so background
        // threads run, and the looper's clock moves 20 ms so delayed messages fall due.
        for (long until = System.currentTimeMillis() + 60_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // After the condition holds, the looper runs what is due now, so work posted by the last
        // step has run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the SDK's client as an app does; returns initSDK's answer. */
    public static int initSdk(CcdiClient client) throws Exception {
        // MIN_VALUE stands for no answer yet. An answer of that very value would be taken as none
        // and time out.
        int[] result = {Integer.MIN_VALUE};
        client.initSDK(r -> result[0] = r, false);
        await(() -> result[0] != Integer.MIN_VALUE);
        return result[0];
    }

    /** Creates Ann's account in the cloud through the SDK, nobody signed in; returns the SDK's client. */
    public static CcdiClient createAccount(String email, String password) throws Exception {
        // The service and its storage permissions come before the client is started.
        serviceInstalled();
        CcdiClient client = new CcdiClient(RuntimeEnvironment.getApplication());
        assertEquals(0, initSdk(client));
        // 0 is success, both for initSDK and for createAccount.
        assertEquals(0, client.createAccount("Ann", "Lee", email, password, "US", "en").errCode);
        return client;
    }

    /** Creates an account and signs in through the SDK, then lets AopAccountActivity store the user; returns the user id. */
    public static long signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The account and the login come first. AopAccountActivity then stores the user and
        // finishes itself.
        signedIn();
        AopAccountActivity account = Robolectric.buildActivity(AopAccountActivity.class).setup().get();
        await(account::isFinishing);
        // -1 if AopAccountActivity stored no user id.
        return app.getSharedPreferences("AOP_ACCOUNT", Context.MODE_MULTI_PROCESS).getLong("userId", -1);
    }

    /** The phone as a user has it: location on and allowed, Bluetooth on. */
    static void phoneReady() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Sends a device to the vendor's server as the app does after a Wi-Fi setup (status "y") or an unbind ("n"). */
    static void saveDevice(long userId, String name, String wifiMac, String bleMac, String aopDeviceId, String status) throws InterruptedException {
        // 0 stands for no answer yet, since any HTTP status is nonzero. Anything but 200 fails the
        // test.
        int[] code = {0};
        BeltariaService.saveDevice(RuntimeEnvironment.getApplication(), userId, name, wifiMac, bleMac, aopDeviceId, status,
                null, (statusCode, response) -> code[0] = statusCode);
        await(() -> code[0] != 0);
        assertEquals(200, code[0]);
    }

    /** Sends the sensor's position to the vendor's server, as DeviceMapActivity does. */
    static void place(long userId, String wifiMac, String position) throws InterruptedException {
        int[] code = {0};
        BeltariaService.saveDeviceParam(RuntimeEnvironment.getApplication(), userId, wifiMac, java.util.Collections.singletonMap("position", position),
                (statusCode, response) -> code[0] = statusCode);
        await(() -> code[0] != 0);
        assertEquals(200, code[0]);
    }

    /** A signed-in user with a sensor set up on Wi-Fi, which the server holds with a reading of the given PM2.5 and IAQ; returns the user id. */
    static long wifiSensor(VendorServers servers, String bleMac, String wifiMac, int pm25, int iaq) throws Exception {
        phoneReady();
        long userId = signIn();
        saveDevice(userId, "Kitchen", wifiMac, bleMac, "aop-kitchen", "y");
        reading(servers, wifiMac, pm25, iaq);
        return userId;
    }

    /** Gives the server a reading of the sensor, now, with this PM2.5 and IAQ. */
    static void reading(VendorServers servers, String wifiMac, int pm25, int iaq) throws Exception {
        // tick is in seconds. Only PM2.5 and IAQ vary; the other values are fixed.
        servers.record(wifiMac, new JSONObject().put("tick", System.currentTimeMillis() / 1000).put("pm25", pm25).put("pm100", 20)
                .put("co2", 600).put("voc", 80).put("lux", 300).put("temperature", 23.5).put("humidity", 50).put("iaq", iaq));
    }

    /** Opens a sensor's screen as a user does: the dashboard lists it, a tap on its row starts DeviceActivity. */
    static DeviceActivity openFromDashboard(String bleMac) throws InterruptedException {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ListView list = home.get().findViewById(R.id.content_home_listview);
        // -1 until the sensor's row shows, since the dashboard fills as its data arrives. With
        // several matching rows, the last one wins.
        int[] row = {-1};
        await(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((IOTBeltaRiaDevice) list.getAdapter().getItem(i)).getMac().equals(bleMac)) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        });
        // The row's view, position and id are passed as a tap on the row passes them.
        list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], row[0]);
        // Paused and stopped as when a user leaves it, before the DeviceActivity it started is
        // built.
        home.pause().stop();
        return Robolectric.buildActivity(DeviceActivity.class, Phone.next(DeviceActivity.class)).setup().get();
    }

    /** Empties tables of the app's database, which lives on between the tests of one JVM. */
    static void emptyTables(String... tables) {
        for (String table : tables) {
            // A null where clause deletes every row of the table.
            R2DatabaseHelper.getR2Database(RuntimeEnvironment.getApplication()).getWritableDatabase().delete(table, null, null);
        }
    }

    /** Puts the phone's mobile and Wi-Fi networks on or off, as ConnectivityManager reports them. */
    public static void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
    }

    /**
     * Deletes the cloud data folder and the camera and screenshot folders: Constants pins them to the
     * shared storage of the first test of the JVM, so what a test leaves there would reach the next.
     */
    public static void emptyCloudFolders() throws IOException {
        for (String folder : new String[] {Constants.DEFAULT_FOLDER_PATH, Constants.CAMERA_FOLDER_PATH, Constants.SCREENSHOT_FOLDER_PATH}) {
            // A folder that does not exist yet is skipped.
            if (new File(folder).exists()) {
                try (Stream<Path> files = Files.walk(Paths.get(folder))) {
                    // Reverse order puts each file before its folder, so every folder is already
                    // empty when it is deleted.
                    for (Path file : files.sorted(Comparator.reverseOrder()).toArray(Path[]::new)) {
                        Files.delete(file);
                    }
                }
            }
        }
    }

    /** Ann's account made through the SDK and this phone signed in to it; returns the SDK's client. */
    public static CcdiClient signedIn() throws Exception {
        CcdiClient client = createAccount("ann@example.com", "secret");
        assertEquals(0, client.login("ann@example.com", "secret", true));
        return client;
    }

    /** The SDK's client of another phone, started and signed in to the account of this e-mail address (password "secret"). */
    public static CcdiClient signedIn(PeerPhone phone, String email) throws Exception {
        CcdiClient client = new CcdiClient(phone);
        assertEquals(0, initSdk(client));
        assertEquals(0, client.login(email, "secret", true));
        return client;
    }

    /** Bytes that no code makes up by itself, the same for the same size. */
    public static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        // Seeded with the size: the same size always gives the same bytes, so a test can rebuild
        // the expected content.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /** A file of the app's cache folder holding randomBytes(size). */
    public static File randomFile(String name, int size) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), randomBytes(size));
        return file;
    }

    /** RemoteFileAccess started as an app starts it; returns the id of its drive of this name (0 for none). */
    public static long drive(com.galdador.aop.httpclient.RemoteFileAccess files, String name) throws Exception {
        int[] result = {Integer.MIN_VALUE};
        files.initSDK(r -> result[0] = r);
        await(() -> result[0] != Integer.MIN_VALUE);
        assertEquals(0, result[0]);
        // 0 if no drive has the name. With several of that name, the last one wins.
        long id = 0;
        for (com.galdador.aop.httpclient.RemoteFileAccess.DriveInfo drive : files.getDrives()) {
            id = drive.name.equals(name) ? drive.id : id;
        }
        return id;
    }

    /** GETs a path (or a whole URL) of the daemon's local server with the client's x-ac- headers, as the SDK's own downloads do. */
    public static byte[] fetch(CcdiClient client, String path) throws Exception {
        CcdiClient.LocalHttpInfo info = new CcdiClient.LocalHttpInfo();
        assertEquals(0, client.getLocalHttpInfo(info));
        // The path resolves against urlPrefix: a relative path joins it, and a whole URL replaces
        // it.
        HttpURLConnection http = (HttpURLConnection) new URL(new URL(info.urlPrefix), path).openConnection();
        http.setRequestProperty("x-ac-userId", String.valueOf(client.getUserId()));
        http.setRequestProperty("x-ac-sessionHandle", info.sessionHandle);
        http.setRequestProperty("x-ac-serviceTicket", info.serviceTicket);
        // A status of 400 or more makes getInputStream throw, failing the test.
        try (InputStream in = http.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** The SDK's service installed for this app, with the storage permissions that it asks for; returns the service. */
    public static CcdiService serviceInstalled() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return CcdiServiceHost.install(app);
    }
}
