/*
 * Binds an activity to OpenVpnService at construction and, once connected, polls the service every
 * second on the main thread, copying its byte counters into traffic before calling
 * onServiceUpdate; the loop ends on stopUpdates or a lost connection.
 */
package app.norneza.sharp.vpn.core_sharpvpn;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public abstract class VpnServiceBinder implements ServiceConnection, Runnable {
    public final Connection connection = new Connection();
    public final Traffic traffic = new Traffic();
    private final Activity activity;
    private final boolean cumulativeTraffic;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OpenVpnService service;

    public VpnServiceBinder(Activity activity, boolean cumulativeTraffic) {
        this.activity = activity;
        this.cumulativeTraffic = cumulativeTraffic;
        // The connection arrives later on the main thread; until then service is null, so run and
        // connection.disconnect need onServiceConnected first.
        activity.bindService(new Intent(activity, OpenVpnService.class), this, Context.BIND_AUTO_CREATE);
    }

    public abstract void onServiceUpdate(OpenVpnService service);

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // onBind returns LocalBinder for this action-less intent.
        service = ((OpenVpnService.LocalBinder) binder).getService();
        run();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        stopUpdates();
    }

    @Override
    public void run() {
        traffic.update(service.rxBytes, service.txBytes);
        onServiceUpdate(service);
        handler.postDelayed(this, 1000);
    }

    public void stopUpdates() {
        handler.removeCallbacks(this);
    }

    public void unbind() {
        activity.unbindService(this);
    }

    public class Connection {
        public void disconnect() {
            service.disconnect();
        }
    }

    public class Traffic {
        public long rxBytes;
        public long txBytes;
        private long lastRx;
        private long lastTx;

        void update(long rx, long tx) {
            // Per-second mode reports the change since the last poll: totals of 5000 then 6250
            // give 1250; the first poll reports the full total, since last starts at 0.
            rxBytes = cumulativeTraffic ? rx : rx - lastRx;
            txBytes = cumulativeTraffic ? tx : tx - lastTx;
            lastRx = rx;
            lastTx = tx;
        }
    }
}
