/*
 * Part of the start's host (AppHost): runs the app's services as a device does. A service is created once, when it
 * is first started or bound; each start is handed to onStartCommand, and onBind runs when a screen first binds it
 * with an intent (later binds with that intent get the same binder), then the screen is told; all on the main
 * thread, after the call returns. Robolectric's ShadowContextImpl does the rest of the context.
 */
package host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostServices extends ShadowContextImpl {
    private static final Map<ComponentName, Service> services = new HashMap<ComponentName, Service>();
    private static final Map<Intent.FilterComparison, IBinder> binders = new HashMap<Intent.FilterComparison, IBinder>();
    private static int starts;

    @Implementation
    protected ComponentName startService(Intent intent) {
        new Handler(Looper.getMainLooper()).post(() -> service(intent).onStartCommand(intent, 0, ++starts));
        return intent.getComponent();
    }

    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent.FilterComparison key = new Intent.FilterComparison(intent);
            if (!binders.containsKey(key)) {
                binders.put(key, service(intent).onBind(intent));
            }
            connection.onServiceConnected(intent.getComponent(), binders.get(key));
        });
        return true;
    }

    private static Service service(Intent intent) {
        Service service = services.get(intent.getComponent());
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            services.put(intent.getComponent(), service);
        }
        return service;
    }
}
