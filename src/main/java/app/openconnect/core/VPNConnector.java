/*
 * Binds OpenVpnService as soon as it is constructed and passes the service to the subclass's
 * onUpdate once the system reports the connection. A caller must call unbind when done.
 */
package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.fentatra.service.OpenVpnService;

/** Binds OpenVpnService and hands it to onUpdate once bound. */
public abstract class VPNConnector {

    private final Context context;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds only for the in-process LocalBinder that OpenVpnService returns. This
            // callback can run again if the service reconnects, so onUpdate may see the service
            // more than once.
            onUpdate(((OpenVpnService.LocalBinder) binder).getService());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * activityContext is not read. bound records whether bindService accepted the request, not
     * whether the service has connected yet.
     */
    public VPNConnector(Context context, boolean activityContext) {
        this.context = context;
        bound = context.bindService(new Intent(context, OpenVpnService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    /** The service shows no dialog of its own, so there is none to stop. */
    public void stopActiveDialog() {
    }

    public void unbind() {
        // Unbinds only if bindService succeeded and unbind has not yet run, so a second call does
        // nothing.
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
    }
}
