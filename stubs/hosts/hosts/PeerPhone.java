package hosts;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.galdador.android_services.CcdCloud;
import com.galdador.android_services.CcdiService;

import java.io.File;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for another phone of the user, beside the one that the tests run, for jobs between two
 * devices of one account. It is a context of its own (its own application context and files) whose
 * CcdiService runs a second daemon on the application's cloud, so that a CcdiClient made with it
 * signs in as a second device. Binding gives that service; what it broadcasts stays on it.
 */
public final class PeerPhone extends ContextWrapper {
    private final CcdiService service = new CcdiService();
    private final IBinder binder;

    public PeerPhone(Application app) {
        super(app);
        CcdCloud.share(this, app);
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, service, "attachBaseContext", ClassParameter.from(Context.class, this));
        service.onCreate();
        binder = service.onBind(new Intent());
    }

    @Override
    public Context getApplicationContext() {
        // ContextWrapper would give the application's context; this gives the peer itself.
        return this;
    }

    @Override
    public File getFilesDir() {
        File dir = new File(super.getFilesDir(), "peer-phone");
        dir.mkdirs();
        return dir;
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        // Any intent gets this phone's service; always true.
        new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(intent.getComponent(), binder));
        return true;
    }

    @Override
    public void unbindService(ServiceConnection connection) {
    }

    @Override
    public ComponentName startService(Intent intent) {
        return intent.getComponent();
    }

    @Override
    public void sendBroadcast(Intent intent) {
    }

    @Override
    public void sendBroadcast(Intent intent, String permission) {
    }

    /** Switches the phone off: its service and daemon end. */
    public void stop() {
        service.onDestroy();
    }
}
