// Stand-in for the Garmin GPS on USB, written from GarminUsb's side of the protocol; the device
// itself is not rebuilt here.
package host;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import melvato.garmin.SymbolTable;
import melvato.geo.gpx.GpxRte;
import melvato.geo.gpx.GpxTrk;
import melvato.geo.gpx.GpxTrkSeg;
import melvato.geo.gpx.GpxWpt;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** A Garmin as GarminUsb speaks to it: answers from what it keeps, keeps what the app sends. */
public class GarminDevice {
    static final Charset CP1251 = Charset.forName("windows-1251");

    /** Product data (292: a 160 × 240 screen in GarminUsb) and protocol array. */
    public short productId = 292, software = 330;
    public String name = "Garmin stand-in", extra = "Software Version 3.30";
    public String[] tags = {"A010", "A100", "D110", "A201", "D202", "A301", "D310", "D301",
            "A800", "D800"};
    /** USB max packet size. */
    public int maxPacket = 64;
    public final List<GpxWpt> wpts = new ArrayList<>();
    public final List<GpxTrk> trks = new ArrayList<>();
    public final List<GpxRte> rtes = new ArrayList<>();
    /** Screen: ARGB palette, a palette index per pixel row by row (null: all 0). */
    public int[] palette = {0xffffffff, 0xff000000};
    public byte[] pixels;
    /** The map image uploaded last. */
    public byte[] mapImage = new byte[0];
    public volatile boolean pvtRunning;
    /** Ids of the packets received; numbers of the commands (packet 10). */
    public final List<Integer> received = new ArrayList<>(), commands = new ArrayList<>();

    static volatile GarminDevice plugged;
    static volatile Application owner;
    UsbDevice usb;
    boolean granted;
    /** Connections opened to it and not closed. */
    public volatile int connections;
    private final ArrayDeque<byte[]> out = new ArrayDeque<>();
    private GpxTrk trk;
    private GpxTrkSeg seg;
    private GpxRte rte;
    private int shot;

    /** The plugged stand-in, or null; each test's application starts with none. */
    public static GarminDevice plugged() {
        return owner == RuntimeEnvironment.getApplication() ? plugged : null;
    }

    /** Plugs it in: one interface with bulk OUT and IN; sends the attach broadcast. */
    public void plug(Context ctx) {
        UsbInterface intf = new UsbInterface(0, 0, null, 255, 255, 255);
        intf.setEndpoints(new Parcelable[] {new UsbEndpoint(0x02, 2, maxPacket, 0),
                new UsbEndpoint(0x81, 2, maxPacket, 0)});
        UsbConfiguration conf = new UsbConfiguration(1, null, 0x80, 50);
        conf.setInterfaces(new Parcelable[] {intf});
        usb = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x091e, 3, 0, 0, 0, "Garmin", "GPS",
                "1.00", new UsbConfiguration[] {conf}, "1", false, false, false, false, false)
                .build(ReflectionHelpers.createNullProxy(IUsbSerialReader.class));
        granted = false;
        plugged = this;
        owner = RuntimeEnvironment.getApplication();
        ctx.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, usb));
    }

    /** Unplugs it: gone from the list, reads fail; sends the detach broadcast. */
    public void unplug(Context ctx) {
        synchronized (this) {
            if (plugged == this)
                plugged = null;
            out.clear();
            notifyAll();
        }
        ctx.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, usb));
    }

    /** Width and height GarminUsb gives the product id, else 0 × 0. */
    public int[] screenSize() {
        int p = productId;
        return p == 292 || p == 308 ? new int[] {160, 240} : p == 561 ? new int[] {240, 160}
                : Arrays.asList(291, 315, 421, 694, 1684).contains(p) ? new int[] {176, 220}
                : new int[2];
    }

    /** Sends a position (0x33; eph, epv = epe; time, up, msl 0) while PVT runs; else false. */
    public synchronized boolean sendPosition(double latDeg, double lonDeg, float alt, float epe,
            short fix, float east, float north) {
        return pvtRunning && send(0x33, le(64).putFloat(alt).putFloat(epe).putFloat(epe)
                .putFloat(epe).putShort(fix).putDouble(0).putDouble(Math.toRadians(latDeg))
                .putDouble(Math.toRadians(lonDeg)).putFloat(east).putFloat(north).array());
    }

    /** Sends satellites (0x72), a (prn, elevation, azimuth) triple each, while PVT runs. */
    public synchronized boolean sendSatellites(int... prnElevationAzimuth) {
        int[] a = prnElevationAzimuth;
        ByteBuffer b = le(a.length / 3 * 7);
        for (int i = 0; i + 2 < a.length; i += 3) // snr, status 0
            b.put((byte) a[i]).putShort((short) 0).put((byte) a[i + 1])
                    .putShort((short) a[i + 2]).put((byte) 0);
        return pvtRunning && send(0x72, b.array());
    }

    /** A USB read: the next chunk of output, waiting up to timeout ms for one; else -1. */
    synchronized int read(byte[] buf, int len, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (out.isEmpty()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0 || plugged != this)
                return -1;
            try {
                wait(left);
            } catch (InterruptedException e) {
                return -1;
            }
        }
        byte[] c = out.poll();
        int n = Math.min(len, c.length);
        System.arraycopy(c, 0, buf, 0, n);
        if (n < c.length)
            out.addFirst(Arrays.copyOfRange(c, n, c.length));
        return n;
    }

    /** Takes a packet from the app and queues the answers at once. */
    synchronized void receive(byte[] packet) {
        ByteBuffer p = ByteBuffer.wrap(packet, 12, packet.length - 12).slice()
                .order(ByteOrder.LITTLE_ENDIAN);
        int id = (packet[4] & 0xff) | (packet[5] & 0xff) << 8, n = p.limit();
        received.add(id);
        switch (id) {
            case 5: // session start
                // Always answers with unit id 1; a real Garmin puts its own unit id in this
                // Session Started reply.
                send(6, le(4).putInt(1).array());
                break;
            case 10:
                if (n >= 2)
                    command(p.getShort(0));
                break;
            case 0xfe: // product data, then the protocol array
                ByteBuffer b = le(999).putShort(productId).putShort(software).put(str(name));
                send(0xff, bytes(extra != null ? b.put(str(extra)) : b));
                b = le(3 * tags.length);
                for (String t : tags)
                    b.put((byte) t.charAt(0)).putShort(Short.parseShort(t.substring(1)));
                send(0xfd, b.array());
                break;
            case 0x13:
            case 0x23: // a waypoint replaces the one of the same name, as on a Garmin
                GpxWpt sent = wpt(p);
                for (int i = 0; i < wpts.size(); i++)
                    if (sent.name.equals(wpts.get(i).name))
                        wpts.remove(i--);
                wpts.add(sent);
                break;
            case 0x63:
                trks.add(trk = new GpxTrk());
                trk.name = str((ByteBuffer) p.position(2));
                seg = null;
                break;
            case 0x22:
                if (trk == null)
                    break;
                GpxWpt w = new GpxWpt();
                w.lat = deg(p.getInt(0));
                w.lon = deg(p.getInt(4));
                w.time = date(p.getInt(8));
                w.ele = flt(p.getFloat(12));
                if (seg == null || p.get(n - 1) != 0) // new-segment flag: the last byte
                    trk.segs.add(seg = new GpxTrkSeg());
                seg.pnts.add(w);
                break;
            case 0x1d:
                rtes.add(rte = new GpxRte());
                rte.name = str(p);
                break;
            case 0x1e:
                if (rte != null)
                    rte.pnts.add(wpt(p));
                break;
            case 0x0c:
                trk = null;
                rte = null;
                break;
            case 881:
                shot = 0;
                send(882, new byte[4]);
                break;
            case 886: // 4 bytes, then R, G, B, 0 per palette entry
                b = le(4 + 4 * palette.length).putInt(0);
                for (int c : palette)
                    b.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) 0);
                send(887, b.array());
                break;
            case 884: // the rest of the screen in 512-byte runs; once all sent, an empty run
                int[] s = screenSize();
                byte[] px = pixels != null ? pixels : new byte[s[0] * s[1]];
                do {
                    n = Math.min(512, px.length - shot);
                    send(885, le(4 + n).putInt(shot).put(px, shot, n).array());
                    shot += n;
                } while (n > 0 && shot < px.length);
                break;
            case 0x4b:
                mapImage = new byte[0];
                break;
            case 0x24: // int offset, then the bytes
                int at = p.getInt(0);
                mapImage = Arrays.copyOf(mapImage, Math.max(mapImage.length, at + n - 4));
                System.arraycopy(packet, 16, mapImage, at, n - 4);
                break;
            default:
                break;
        }
    }

    private void command(int cmd) {
        commands.add(cmd);
        int n = 0;
        switch (cmd) {
            case 3: // proximity waypoints: none
                send(0x1b, sh(0));
                break;
            case 7:
                send(0x1b, sh(wpts.size()));
                for (GpxWpt w : wpts)
                    send(0x23, wpt(w));
                break;
            case 6: // records: headers and points
                for (GpxTrk t : trks)
                    for (GpxTrkSeg s : t.segs)
                        n += s.pnts.size();
                send(0x1b, sh(n + trks.size()));
                for (GpxTrk t : trks) {
                    send(0x63, bytes(le(999).putShort((short) 0xff01).put(str(t.name))));
                    for (GpxTrkSeg s : t.segs)
                        for (GpxWpt w : s.pnts)
                            send(0x22, point(w, w == s.pnts.get(0)));
                }
                break;
            case 4: // records: headers, points and the links between them
                for (GpxRte r : rtes)
                    n += Math.max(0, 2 * r.pnts.size() - 1);
                send(0x1b, sh(n + rtes.size()));
                for (GpxRte r : rtes) {
                    send(0x1d, str(r.name));
                    for (int i = 0; i < r.pnts.size(); i++) {
                        if (i > 0)
                            send(0x62, new byte[21]);
                        send(0x1e, wpt(r.pnts.get(i)));
                    }
                }
                break;
            case 0x31:
            case 0x32:
                pvtRunning = cmd == 0x31;
                return;
            case 0x3f: // map memory: free bytes
                send(0x5f, le(4).putInt(16 << 20).array());
                return;
            default:
                return;
        }
        send(0x0c, sh(cmd));
    }

    /** Waypoint: D109 if announced, else D110, laid out as GarminUsb's encodeWaypoint. */
    private byte[] wpt(GpxWpt w) {
        boolean d110 = !Arrays.asList(tags).contains("D109");
        ByteBuffer b = le(999).putShort((short) 1).put((byte) 0).put((byte) (d110 ? 0x80 : 0x70))
                .putShort((short) SymbolTable.getSymbolCode(w.sym));
        b.position(24);
        b.putInt(semi(w.lat)).putInt(semi(w.lon)).putFloat(flt(w.ele)).putFloat(1e25f)
                .putFloat(1e25f).putLong(0);
        if (d110)
            b.putFloat(1e25f).putInt(time(w.time)).putShort((short) 0);
        return bytes(b.put(str(w.name)).put(str(w.getText())).put(new byte[4]));
    }

    /** Reads a D109 or D110 waypoint (attribute byte 0x70 or 0x80). */
    private GpxWpt wpt(ByteBuffer p) {
        GpxWpt w = new GpxWpt();
        boolean d110 = p.get(3) == (byte) 0x80;
        w.sym = SymbolTable.getSymbolName(p.getShort(4));
        w.lat = deg(p.getInt(24));
        w.lon = deg(p.getInt(28));
        w.ele = flt(p.getFloat(32));
        w.time = d110 ? date(p.getInt(56)) : null;
        p.position(d110 ? 62 : 52);
        w.name = str(p);
        w.cmt = str(p);
        return w;
    }

    /** Track point: D301 if announced, else D302; the new-segment flag is the last byte. */
    private byte[] point(GpxWpt w, boolean first) {
        ByteBuffer b = le(Arrays.asList(tags).contains("D301") ? 21 : 25).putInt(semi(w.lat))
                .putInt(semi(w.lon)).putInt(time(w.time)).putFloat(flt(w.ele)).putFloat(1e25f);
        return b.put(b.capacity() - 1, (byte) (first ? 1 : 0)).array();
    }

    /** Queues a packet in USB chunks; a packet of whole chunks ends with 3 empty reads. */
    private synchronized boolean send(int id, byte[] payload) {
        byte[] a = le(12 + payload.length).putInt(id == 5 || id == 16 ? 0 : 20).putInt(id)
                .putInt(payload.length).put(payload).array();
        for (int i = 0; i < a.length; i += maxPacket)
            out.add(Arrays.copyOfRange(a, i, Math.min(a.length, i + maxPacket)));
        if (a.length % maxPacket == 0)
            out.addAll(Arrays.asList(new byte[0], new byte[0], new byte[0]));
        notifyAll();
        return true;
    }

    private static ByteBuffer le(int n) {
        return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] bytes(ByteBuffer b) {
        return Arrays.copyOf(b.array(), b.position());
    }

    private static byte[] sh(int v) {
        return le(2).putShort((short) v).array();
    }

    private static byte[] str(String s) {
        byte[] b = s == null ? new byte[0] : s.getBytes(CP1251);
        return Arrays.copyOf(b, b.length + 1);
    }

    /** Reads a NUL-terminated string; empty gives null. */
    private static String str(ByteBuffer p) {
        int start = p.position(), n = 0;
        while (p.hasRemaining() && p.get() != 0)
            n++;
        return n > 0 ? new String(p.array(), p.arrayOffset() + start, n, CP1251) : null;
    }

    private static int semi(double deg) {
        return (int) Math.round(deg * (1L << 31) / 180);
    }

    private static double deg(int semi) {
        return semi * (180.0 / (1L << 31));
    }

    private static float flt(Double v) {
        return v == null ? 1e25f : v.floatValue();
    }

    private static Double flt(float f) {
        return f > 1e24 ? null : (double) f;
    }

    /** Device time: seconds from 1989-12-31 00:00 UTC (631065600000 ms). */
    private int time(Date d) {
        return d == null ? -1 : (int) ((d.getTime() - 631065600000L) / 1000);
    }

    private Date date(int t) {
        return t == 0 || t == -1 || t == Integer.MAX_VALUE ? null
                : new Date(631065600000L + t * 1000L);
    }
}
