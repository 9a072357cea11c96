/*
 * Runs the tunnel as a VpnService: onStartCommand drops any earlier connection and hands a new
 * socket to a worker thread, which handshakes, builds the interface, starts a thread forwarding
 * device packets and then writes every server frame to the device. status, socket and tun change
 * only under the service's lock, and a worker counts as current only while socket is its own.
 */
package app.norneza.sharp.vpn.core_sharpvpn;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Locale;

/**
 * Tunnels the device's packets to the chosen server over TCP port 1194, each packet framed by its 2-byte length. The
 * first frame sent is the profile's UUID; the server answers with the tunnel address it assigns.
 */
public class OpenVpnService extends VpnService {
    public static final TrafficFormatter trafficFormatter = new TrafficFormatter();
    /**
     * Starts at 6, the value disconnect leaves; 4 marks a connect in progress and 5 an established
     * tunnel.
     */
    private volatile int status = 6;
    /**
     * Totals over all connections, prefixes included; disconnect never resets them.
     */
    volatile long rxBytes;
    volatile long txBytes;
    /**
     * Only its class is used, as the screen the system can reopen from VPN settings.
     */
    private Activity activity;
    private Date connectTime;
    private Socket socket;
    private ParcelFileDescriptor tun;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    /**
     * Speed mode turns bytes into bits and steps by 1000, size mode by 1024; 1536 bytes as a size
     * gives 1.5 KB.
     */
    public static class TrafficFormatter {
        private static final String[] BITS = {"bps", "Kbps", "Mbps", "Gbps"};
        private static final String[] BYTES = {"B", "KB", "MB", "GB"};

        public String format(long bytes, boolean speed) {
            double value = speed ? bytes * 8 : bytes;
            int step = speed ? 1000 : 1024;
            int unit = 0;
            // Stops at the last unit, so larger values read like 5000.0 Gbps.
            while (value >= step && unit < 3) {
                value /= step;
                unit++;
            }
            return String.format(Locale.US, unit == 0 ? "%.0f %s" : "%.1f %s", value, (speed ? BITS : BYTES)[unit]);
        }
    }

    public int getStatus() {
        return status;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setConnectTime(Date connectTime) {
        this.connectTime = connectTime;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with SERVICE_INTERFACE and needs VpnService's binder; other intents, as
        // from VpnServiceBinder, get LocalBinder.
        return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing or unknown UUID leaves the current tunnel as it is.
        VpnProfile profile = ProfileRegistry.findByUuid(intent.getStringExtra("app.norneza.sharp.vpn.UUID"));
        if (profile != null) {
            Socket connecting = new Socket();
            synchronized (this) {
                // The old worker's read then fails, and since socket points elsewhere its catch
                // leaves the new state alone.
                disconnect();
                socket = connecting;
                status = 4;
            }
            new Thread(() -> connect(profile, connecting)).start();
        }
        return START_NOT_STICKY;
    }

    private void connect(VpnProfile profile, Socket connecting) {
        try {
            connecting.connect(new InetSocketAddress(profile.server, 1194), 10000);
            // Keeps this socket out of the tunnel, which the catch-all route below would otherwise
            // loop it into.
            protect(connecting);
            DataInputStream in = new DataInputStream(connecting.getInputStream());
            DataOutputStream out = new DataOutputStream(connecting.getOutputStream());
            // A UUID's text is 36 ASCII characters, so this frame is 38 bytes with its prefix.
            byte[] hello = profile.getUuid().toString().getBytes();
            send(out, hello, hello.length);
            String address = new String(receive(in));
            Builder builder = new Builder()
                    .addAddress(InetAddress.getByName(address), 32)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0);
            if (activity != null) {
                builder.setConfigureIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, activity.getClass()), PendingIntent.FLAG_IMMUTABLE));
            }
            ParcelFileDescriptor established = builder.establish();
            FileOutputStream toDevice = null;
            synchronized (this) {
                // A newer start or a disconnect replaced this socket meanwhile, so the new
                // interface is closed and nothing changes.
                if (socket != connecting) {
                    close(established);
                    return;
                }
                tun = established;
                status = 5;
            }
            // establish gives null without VPN consent; then frames below are only read and
            // counted.
            if (established != null) {
                toDevice = new FileOutputStream(established.getFileDescriptor());
                FileInputStream fromDevice = new FileInputStream(established.getFileDescriptor());
                new Thread(() -> forward(fromDevice, out)).start();
            }
            while (true) {
                byte[] packet = receive(in);
                if (toDevice != null) toDevice.write(packet);
            }
        } catch (IOException | RuntimeException e) {
            synchronized (this) {
                // A stale worker failing late must not tear down its replacement.
                if (socket == connecting) disconnect();
            }
        } finally {
            close(connecting);
        }
    }

    private void forward(FileInputStream fromDevice, DataOutputStream out) {
        byte[] packet = new byte[32767];
        try {
            // Ends at end of stream, a zero-length read or an I/O error such as a closed
            // descriptor.
            for (int length; (length = fromDevice.read(packet)) > 0; ) send(out, packet, length);
        } catch (IOException ignored) {
        }
    }

    private void send(DataOutputStream out, byte[] packet, int length) throws IOException {
        synchronized (out) {
            // Low 16 bits big-endian: 1400 goes out as 0x05 0x78.
            out.writeShort(length);
            out.write(packet, 0, length);
            out.flush();
        }
        txBytes += length + 2;
    }

    private byte[] receive(DataInputStream in) throws IOException {
        byte[] packet = new byte[in.readUnsignedShort()];
        in.readFully(packet);
        rxBytes += packet.length + 2;
        return packet;
    }

    public synchronized void disconnect() {
        close(socket);
        close(tun);
        socket = null;
        tun = null;
        status = 6;
    }

    private static void close(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }
}
