/*
 * Bound VPN service that hands out its own instance through a LocalBinder, so callers in the same
 * process read its state directly.
 */
package app.fentatra.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

/** The VPN service the screens bind to; the tunnel itself is not part of this code, so it stays disconnected. */
public class OpenVpnService extends VpnService {

    /**
     * Works only for callers in this process, since getService returns the service object itself.
     */
    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Nothing in this class changes it, so getConnectionState returns 0 unless it is set from
     * outside; AppTest sets it by reflection.
     */
    private int connectionState = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** 5 means connected. */
    public int getConnectionState() {
        return connectionState;
    }
}
