/*
 * Talks to a USB-attached GPS unit over a packet protocol in which every packet starts with a
 * 12-byte little-endian header: a type byte at 0, a short code at 4 and the payload length at 8.
 * initSession finds the device, waits for user permission, claims its interface, picks endpoints
 * and asks for product data and a list of protocol tags. The entry points connect, downloadData,
 * uploadData, uploadFile, downloadScreenshot and runNavigation each run initSession first. The
 * later steps choose record layouts from those tags. Outgoing records are built by the encode
 * methods and sent with sendCommand. Incoming packets pass through readResponses to a
 * PacketHandler, which fills a GpxFile, a byte stream or a callback, while progressNotifier
 * reports progress and connection state to listeners.
 */
package melvato.garmin;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import melvato.geo.gpx.GpxFile;
import melvato.geo.gpx.GpxRte;
import melvato.geo.gpx.GpxTrk;
import melvato.geo.gpx.GpxTrkSeg;
import melvato.geo.gpx.GpxWpt;
import melvato.tools.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class GarminUsb {

	/**
	 * Result of each operation; RcOk is 0 and every failure carries a negative code.
	 */
	public enum ResultCode {
		RcOk(0), RcDevNotFound(-1), RcDevNoPermission(-2), RcDevConnectError(
				-3), RcUnsupportedDev(-4), IoErr(-5), RcEmptyData(-6);

		int code;

		private ResultCode(int code) {
			this.code = code;
		}
	}

	/**
	 * Gets each framed packet that readResponses reads: its code, the buffer with position at the
	 * payload (byte 12) and limit at its end, and the payload length. readResponses ignores the
	 * return value.
	 */
	interface PacketHandler {
		public boolean onPacket(short packetCode, ByteBuffer data, int length);
	}

	/**
	 * Device positions are 32-bit semicircles, where 2^31 units equal 180 degrees; for example
	 * 2^30 times this factor gives 90.0 degrees.
	 */
	final double semicircleToDegree = (180.0 / (1L << 31));
	final double degreeToSemicircle = (1.0 / semicircleToDegree);

    /**
     * Created by the first getInstance call and shared afterwards.
     */
    static GarminUsb instance = null;

	/**
	 * Listeners get state, transfer start, progress, message and done events through this
	 * broadcaster.
	 */
	ListenerBroadcaster progressNotifier = new ListenerBroadcaster();

	/**
	 * Opened by initSession, which closes the previous one first; close() releases it.
	 */
	UsbDeviceConnection connection;
	/**
	 * The three endpoints are picked in initSession from the claimed interface; the last endpoint
	 * of each kind found wins.
	 */
	UsbEndpoint outEndpoint = null;
	UsbEndpoint inEndpoint = null;
	UsbEndpoint interruptEndpoint = null;
	/**
	 * Item count announced by a 0x1b start packet during a download; progressCounter counts the
	 * items received since then and is sent as progress.
	 */
	short itemCount;
	short progressCounter;

	/**
	 * Set by downloadScreenshot; null when buildScreenshot rejects the data.
	 */
	Bitmap screenshot;

	/**
	 * Filled by GpxReceiver from product data (0xff), extended product data (0xf8) and protocol
	 * array (0xfd) packets. Its tags decide which record layouts the transfers use.
	 */
	public DeviceRecord deviceInfo = new DeviceRecord();

	enum DataType {
		unknown, D109, D110, D311, D312, D310, D301, D302, D304
	};

	/**
	 * Each of these is set from deviceInfo.tags just before a transfer. The parse and encode
	 * methods produce nothing for a type they do not handle.
	 */
	DataType waypointType = DataType.unknown;
	DataType trackHeaderType = DataType.unknown;
	DataType trackPointType = DataType.unknown;

	Context context;

	/**
	 * initSession waits on this monitor after asking for USB permission, and permissionReceiver
	 * notifies it when the permission broadcast arrives.
	 */
	Object lock = new Object();

	/**
	 * Listens for the private permission action and for device attach and detach. On detach it
	 * clears the device name and reports the disconnected state to listeners.
	 */
	final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			AppLog.debug("onReceive:" + intent);
			if (intent.getAction() != null
					&& intent.getAction().equals(
							UsbManager.ACTION_USB_DEVICE_DETACHED)) {
				deviceInfo.name = null;
				progressNotifier.onStateChanged(false);
			}
			if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
				// notify must be called while holding lock. initSession keeps lock from
				// requestPermission until wait releases it, so this notification cannot arrive
				// before the waiting thread is ready.
				synchronized (lock) {
					lock.notify();
				}
			}

		}
	};

	private static final String ACTION_USB_PERMISSION = "melvato.Garmin.USB_PERMISSION";

	/**
	 * The receiver stays registered until close() is called.
	 */
	private GarminUsb(Context ctx) {
		context = ctx;

		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		ctx.registerReceiver(permissionReceiver, filter);
	}

    /**
     * The context from the first call is kept; ctx is ignored on later calls.
     */
    public static GarminUsb getInstance(Context ctx) //Singleton
    {
        if(instance==null) instance=new GarminUsb(ctx);
        return instance;
    }

	public void close() {
		context.unregisterReceiver(permissionReceiver);
		if (connection != null)
			connection.close();
	}

	/**
	 * Shorthand for dumping the first length bytes.
	 */
	private String hexDump(byte[] data, int length) {
		return hexDump(data, 0, length);
	}

	/**
	 * Writes two hex digits per byte and adds a space after each byte whose array index is a
	 * nonzero multiple of 8. For example, indexes 0 to 9 give a space after the ninth byte only.
	 */
	private String hexDump(byte[] data, int start, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = start; i < start + length; i++) {
			sb.append(String.format("%02x", data[i]));
			if (i % 8 == 0 && i != 0)
				sb.append(" ");
		}
		return sb.toString();
	}

	/**
	 * Allocates the 12-byte header plus the payload, writes the payload length at offset 8 and
	 * leaves the position at 12, so the caller's puts fill the payload. For example, length 2
	 * gives capacity 14 and bytes 8 to 11 set to 02 00 00 00.
	 */
	private ByteBuffer newPacket(int length) {
		ByteBuffer buf = ByteBuffer.allocate(12 + length);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(8, length);
		buf.position(12);
		return buf;
	}

	/**
	 * A dataSize of -1 sends the whole byte array.
	 */
	private ResultCode sendCommand(short code, Object data) {
		return sendPacket(code, data, -1);
	}

	/**
	 * A null payload is empty, a Short adds 2 bytes, an Integer adds 4, and a byte array adds
	 * either its whole length or its first dataSize bytes. Any other type fails with IoErr before
	 * anything is sent.
	 */
	private ResultCode sendPacket(short code, Object data, int dataSize) {

		ByteBuffer buf;

		if (data == null) {
			buf = newPacket(0);
		} else if (data instanceof Short) {
			buf = newPacket(2);
			buf.putShort(((Short) data).shortValue());
		} else if (data instanceof Integer) {
			buf = newPacket(4);
			buf.putInt(((Integer) data).intValue());
		} else if (data instanceof byte[]) {
			byte[] ba = (byte[]) data;
			int sz = ba.length;
			if (dataSize > 0)
				sz = dataSize;
			buf = newPacket(sz);
			buf.put(ba, 0, sz);
		} else {
			AppLog.error("Unknown out types " + data.getClass());
			return ResultCode.IoErr;
		}

		// The header type byte is 0 for codes 5 and 16 and 20 for every other code; the code goes
		// in at offset 4.
		buf.put(0, (byte) (code == 5 || code == 16 ? 0 : 20));
		buf.putShort(4, code);

		// Queues the whole buffer as one output request and blocks until a request on the
		// connection completes. requestWait returns null on error.
		UsbRequest request = new UsbRequest();
		request.initialize(connection, outEndpoint);

		request.queue(buf, buf.capacity());
		UsbRequest r = connection.requestWait();
		request.close();

		if (r == null) {
			AppLog.error("Send error, close device!");
			return ResultCode.IoErr;
		} else {
			return ResultCode.RcOk;
		}
	}

	/**
	 * Collects one packet from possibly several bulk transfers. Only the first read uses the
	 * caller's timeout; later pieces get 250 ms. A transfer shorter than the endpoint's maximum
	 * packet size ends the packet. For example, with a 64-byte maximum, reads of 64, 64 and 20
	 * give 148 bytes. A negative size stops reading. Three zero-length reads in a row also stop
	 * it, since errors counts 0, 1, 2 before the break. The result has its position at the byte
	 * count, or is null when nothing was read.
	 */
	private ByteBuffer readPacket(UsbEndpoint ep, int timeout) {

		byte[] buf = new byte[ep.getMaxPacketSize()];
		ByteBuffer mem = ByteBuffer.allocate(256);
		int errors = 0;
		int totalSize = 0;

		while (true) {

			int size = connection.bulkTransfer(ep, buf, buf.length,
					totalSize == 0 ? timeout : 250);

			if (size < 0)
				break; // error
			if (size == 0) {
				AppLog.error("ErrNum:" + errors);
				if (errors >= 2)
					break;
				errors++;
				continue;
			}

			errors = 0;
			// When the next piece would reach capacity, the buffer is replaced by one larger by
			// that piece. Only the totalSize bytes received so far are copied into it.
			if (mem.position() + size >= mem.capacity()) {
				ByteBuffer nm = ByteBuffer.allocate(mem.capacity() + size);
				nm.put(mem.array(), 0, totalSize);
				mem = nm;
			}
			mem.put(buf, 0, size);
			totalSize += size;
			if (size != ep.getMaxPacketSize() && size != 0)
				break;
		}

		if (totalSize == 0)
			mem = null;
		else {
			mem.position(totalSize);

		}
		return mem;
	}

	/**
	 * Reads packets, checks each header and passes each one to handler. It stops when a read
	 * returns nothing. Returns RcEmptyData if no packet was handled and RcOk otherwise.
	 */
	ResultCode readResponses(UsbEndpoint intEp, final UsbEndpoint bulkEp,
			int timeout, PacketHandler handler) {

		UsbEndpoint ep = intEp;
		boolean firstPacket = true;

		while (true) {
			// Reads use the interrupt endpoint until ep is cleared. When intEp is null every read
			// goes to bulkEp. If the interrupt endpoint yields nothing for the first packet, the
			// bulk endpoint, if there is one, is tried once and used from then on.
			ByteBuffer mem = readPacket(ep != null ? intEp : bulkEp, timeout);
			// nothing on the interrupt endpoint yet: try the bulk endpoint once
			if (mem == null && ep == interruptEndpoint && firstPacket && bulkEp != null) {
				mem = readPacket(bulkEp, timeout);
				ep = null;
			}

			if (mem == null)
				break;

			// continue reading on the bulk endpoint
			if (mem.array().length > 4 && mem.array()[0] == 0
					&& mem.array()[4] == 2) {
				// The recursive call passes no interrupt endpoint, so all later reads use bulkEp,
				// and its result becomes this call's result.
				return bulkEp == null ? ResultCode.IoErr : readResponses(bulkEp,
						null, timeout, handler);
			}

			int position = mem.position();

			if (position != 0) {
				mem.order(ByteOrder.LITTLE_ENDIAN);
				mem.limit(position);

				short code = mem.getShort(4);

				int len = mem.getInt(8);
				// The header length plus 12 must equal the bytes read; for example, 16 bytes read
				// need a length field of 4. A mismatch ends the read with RcUnsupportedDev.
				if ((12 + len) != position) {
					AppLog.error("Wrong packet length:" + len + "    "
							+ hexDump(mem.array(), position));
					return ResultCode.RcUnsupportedDev;
				}

				// Relative reads by the handler (getShort, readString, remaining) see only the
				// payload. Absolute offsets used by the handlers still count from the start of the
				// packet.
				mem.position(12);

				if (handler != null)
					handler.onPacket(code, mem, len);
				firstPacket = false;
			}

			if (position == 0) {
				break;
			}
		}

		return firstPacket ? ResultCode.RcEmptyData : ResultCode.RcOk;
	}

	/**
	 * Sends one command and appends to res the payload of every reply whose code equals recvCode;
	 * other replies are dropped. Since readResponses reports RcEmptyData when no packet at all
	 * arrives, a silent device fails the call.
	 */
	ResultCode sendAndCollect(short code, Object data, final short recvCode, final ByteArrayOutputStream res) {
		ResultCode sc = sendCommand(code, data);
		if (sc == ResultCode.RcOk)
			return readResponses(interruptEndpoint, inEndpoint, 150,
					new PacketHandler() {
						@Override
						public boolean onPacket(short packetCode, ByteBuffer data,
												int length) {
							if (packetCode == recvCode) {
								if (res != null)
									res.write(data.array(), 12, length);
								return true;
							}
							return false;
						}
					});
		else
			return sc;
	}

	/**
	 * Short 150 ms timeout for ordinary request and reply exchanges.
	 */
	ResultCode sendWithHandler(short code, Object data, PacketHandler h) {
		return sendAndHandle(code, data, 150, h);
	}

	ResultCode sendAndHandle(short code, Object data, int timeout,
			PacketHandler h) {
		ResultCode sc = sendCommand(code, data);
		if (sc == ResultCode.RcOk)
			return readResponses(interruptEndpoint, inEndpoint, timeout, h);
		else
			return sc;
	}

	/**
	 * Uses a longer 850 ms read timeout. Every reply goes through a GpxReceiver that appends
	 * parsed items to gpx.
	 */
	ResultCode sendWithGpx(short code, Object data, GpxFile gpx) {
		GpxReceiver handler = new GpxReceiver(gpx);
		ResultCode rc = sendCommand(code, data);
		if (rc != ResultCode.RcOk) {
			AppLog.error("Send error");
		} else {
			rc = readResponses(interruptEndpoint, inEndpoint, 850, handler);
		}
		return rc;
	}

	/**
	 * Reads and discards the replies, so they do not remain queued for the next exchange.
	 */
	ResultCode sendNoHandler(short code, Object data) {
		return sendWithHandler(code, data, null);
	}

	/**
	 * Values above 1e24 are read as unset and give null. toFloatOrSentinel writes 1e25 for null,
	 * so null survives a round trip.
	 */
	private Double readFloat(ByteBuffer mem, int pos) {
		Double res = (double) mem.getFloat(pos);
		if (res > 1e24)
			res = null;
		return res;
	}

	private Double readDouble(ByteBuffer mem, int pos) {
		Double res = mem.getDouble(pos);
		if (res > 1e24)
			res = null;
		return res;
	}

	/**
	 * Reads a zero-terminated string from the current position and leaves the position after the
	 * terminator, or at the limit if none is found. The bytes are decoded as Cp1251. For example,
	 * bytes 41 42 00 give "AB" and advance the position by 3; a leading 00 gives "".
	 */
	private String readString(ByteBuffer mem) {
		int startPos = mem.position();
		int dlen = 0;

		while (mem.remaining() > 0) {
			byte c = mem.get();

			if (c != 0)
				dlen++;
			else
				break;
		}

		String res="";
		try {
			res = new String(mem.array(), startPos, dlen, "Cp1251");
	        AppLog.debug(">"+hexDump(mem.array(), startPos, dlen));
            AppLog.debug(">>"+res);

		} catch (UnsupportedEncodingException e) {
			AppLog.logException(e);

		}

		return res;

	}

	private Date toDate(int ti) {
		Date d;
		// 0, -1 and Integer.MAX_VALUE mean no time and give null. Otherwise ti counts seconds from
		// the device epoch, 1989-12-31 00:00 UTC, 631065600000 ms after the Java epoch. For
		// example, ti 60 gives 631065600000 + 60000.
		if (ti == 0 || ti == Integer.MAX_VALUE || ti == -1)
			d = null;
		else
			d = new Date(631065600000L + ti * 1000L);
		return d;
	}

	/**
	 * Offsets are from the start of the packet, so payload byte 0 is offset 12. D109 names start
	 * at 64. D110 adds a time at 68, and its names start at 74. Returns null when waypointType is
	 * neither layout. The comment string is also used as the description.
	 */
	GpxWpt parseWaypoint(ByteBuffer mem) {
		GpxWpt w = null;
		if (waypointType == DataType.D109) {
			w = new GpxWpt();

			w.sym = SymbolTable.getSymbolName(mem.getShort(16));

			w.lat = mem.getInt(36) * semicircleToDegree;
			w.lon = mem.getInt(40) * semicircleToDegree;
			w.ele = readFloat(mem, 44);

			mem.position(64);
			w.name = readString(mem);
			w.cmt = readString(mem);
			w.desc = w.cmt;

		} else if (waypointType == DataType.D110) {
			w = new GpxWpt();

			w.sym = SymbolTable.getSymbolName(mem.getShort(16));

			w.lat = mem.getInt(36) * semicircleToDegree;
			w.lon = mem.getInt(40) * semicircleToDegree;
			w.ele = readFloat(mem, 44);


			w.time = toDate(mem.getInt(68));

			mem.position(74);
			w.name = readString(mem);
			w.cmt = readString(mem);
			w.desc = w.cmt;
		}
		return w;
	}

	private boolean busy;

	/**
	 * Download state shared across packets: a track header packet opens currentTrack, flagged
	 * points open currentSegment, a route header opens currentRoute, and a stop packet clears all
	 * three.
	 */
	private GpxTrk currentTrack = null;
	private GpxTrkSeg currentSegment = null;
	private GpxRte currentRoute = null;

	public void setBusy(boolean b) {
		busy = b;
	}

	/**
	 * The handshake runs in this order: end any navigation loop, find the device, get permission,
	 * claim the interface and pick endpoints. Then commands 5 and 10 are sent with only their
	 * failures logged, and the 0xfe product request must succeed. If no tags arrived with that
	 * reply, product data, extended product data and the protocol array are requested explicitly.
	 * The session is refused without the A010 tag.
	 */
	private ResultCode initSession() {

		try {
			// Called before taking the monitor, so that a runNavigation loop holding it ends and
			// releases it.
			stopRunning();
			synchronized (this) {
				setBusy(true);

				AppLog.debug("Starting ...");
				// Cleared so that a failed session does not keep the previous device's name or
				// text.
				deviceInfo.name = null;
				deviceInfo.text = new StringBuilder();

				UsbManager manager = (UsbManager) context
						.getSystemService(Context.USB_SERVICE);
				HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
				Iterator<UsbDevice> deviceIterator = deviceList.values()
						.iterator();

				// Has no GpxFile, so the replies only update deviceInfo.
				GpxReceiver gpxData = new GpxReceiver(null);

				UsbDevice dev = null;

				AppLog.debug("USB devices:");
				while (deviceIterator.hasNext()) {
					UsbDevice d = deviceIterator.next();
					AppLog.debug(d.toString());

					// The last matching device in the map's iteration order is kept.
					if (d.getVendorId() == 2334)
						dev = d;
				}

				if (dev == null) {
					AppLog.debug("Garmin not found");
					return ResultCode.RcDevNotFound;
				}

				if (dev.getInterfaceCount() != 1) {
					AppLog.debug("Wrong interface count");
					return ResultCode.RcDevNotFound;
				}

				AppLog.debug("Request permission");

				PendingIntent permissionIntent = PendingIntent.getBroadcast(
						context, 0, new Intent(ACTION_USB_PERMISSION), 0);

				AppLog.debug("Wait permission");
				try {
					// The lock is taken before requestPermission so that the receiver's notify
					// cannot come before wait starts.
					synchronized (lock) {
						manager.requestPermission(dev, permissionIntent);
						lock.wait();
					}
				} catch (InterruptedException e1) {
					AppLog.logException(e1);
					return ResultCode.RcDevNoPermission;
				}
				AppLog.debug("Permission received");
				// The broadcast wakes the wait whether or not the user granted permission, so the
				// grant is checked here.
				if (!manager.hasPermission(dev)) {
					AppLog.debug("No permissions for device");
					return ResultCode.RcDevNoPermission;
				}

				// The connection of the last session is closed before a new one is opened.
				if (connection != null)
					connection.close();
				connection = manager.openDevice(dev);

				AppLog.debug("con:" + connection);

				UsbInterface intf = dev.getInterface(0);
				// Passing true to claimInterface forces the claim even if another driver holds the
				// interface.
				if (connection == null
						|| !connection.claimInterface(intf, true)) {
					AppLog.debug("Cant device connect");
					return ResultCode.RcDevConnectError;
				}

				int epCount = intf.getEndpointCount();
				AppLog.debug("UsbEndPoints:" + epCount);
				for (int i = 0; i < epCount; i++) {
					UsbEndpoint ep = intf.getEndpoint(i);
					AppLog.debug(ep.toString());
					AppLog.debug("Direction:" + ep.getDirection() + " Type:"
							+ ep.getType());

					if (ep.getDirection() == UsbConstants.USB_DIR_OUT
							&& ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
						outEndpoint = ep;

					if (ep.getDirection() == UsbConstants.USB_DIR_IN
							&& ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
						inEndpoint = ep;

					if (ep.getDirection() == UsbConstants.USB_DIR_IN
							&& ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT)
						interruptEndpoint = ep;
				}

				// An output endpoint is required, plus at least one input endpoint of either kind.
				if (outEndpoint == null
						|| (inEndpoint == null && interruptEndpoint == null)) {
					AppLog.debug("UsbEndpoint not found " + outEndpoint + " - "+ inEndpoint + " - " + interruptEndpoint);
					return ResultCode.RcDevConnectError;
				}

				ResultCode sc;

				sc = sendWithHandler((short) 5, null, gpxData);// init session
				if (sc != ResultCode.RcOk) {
					AppLog.error("Init session:" + sc);
				}

				sc = sendWithHandler((short) 10, null, gpxData);

				AppLog.debug("Product request");
				sc = sendWithHandler((short) 0xfe, null, gpxData);// Product Request
				if (sc != ResultCode.RcOk)
					return sc;

				// The 0xff handler clears the tags and a 0xfd packet fills them. If the reply to
				// the product request already carried a protocol array, the explicit requests are
				// skipped.
				if (deviceInfo.tags.size() == 0) {
					AppLog.debug("Product Data");
					sc = sendWithHandler((short) 0xff, null, gpxData);// product data
					if (sc != ResultCode.RcOk)
						return sc;

					AppLog.debug("Ext Product Data");
					sc = sendWithHandler((short) 0xf8, null, gpxData);// ext product data
					if (sc != ResultCode.RcOk)
						return sc;

					AppLog.debug("Protocol Array");
					sc = sendWithHandler((short) 253, null, gpxData);// ProtocolArray
					if (sc != ResultCode.RcOk)
						return sc;
				}


				if (!deviceInfo.tags.contains("A010")) {
					AppLog.error("Device not support  \"Command Protocol\"");
					return ResultCode.RcUnsupportedDev;
				}

			}
		}
		finally
		{
			setBusy(false);
		}
		return ResultCode.RcOk;
	}

	/**
	 * Needs the A301 or A302 tag. The header layout is picked in the order D311, D310, D312 and
	 * the point layout in the order D301, D302, D304. The request is command 10 with payload 6.
	 * onDone is sent even when the transfer fails.
	 */
	private ResultCode downloadTrackLog(GpxFile gpx) {
		stopRunning();
		synchronized (this) {
			if (!deviceInfo.tags.contains("A301")
					&& !deviceInfo.tags.contains("A302")) {
				AppLog.error("Support only A301 or A302 track transfer protocol");
				return ResultCode.RcUnsupportedDev;
			}

			if (deviceInfo.tags.contains("D311")) {
				trackHeaderType = DataType.D311;
			} else if (deviceInfo.tags.contains("D310")) {
				trackHeaderType = DataType.D310;
			} else if (deviceInfo.tags.contains("D312")) {
				trackHeaderType = DataType.D312;
			} else {
				AppLog.error("Unsupport track header type");
				return ResultCode.RcUnsupportedDev;
			}

			if (deviceInfo.tags.contains("D301")) {
				trackPointType = DataType.D301;
			} else if (deviceInfo.tags.contains("D302")) {
				trackPointType = DataType.D302;
			} else if (deviceInfo.tags.contains("D304")) {
				trackPointType = DataType.D304;
			} else {
				AppLog.error("Unsupport track point type");
				return ResultCode.RcUnsupportedDev;
			}

			try {
				ResultCode rc = sendWithGpx((short) 10, (short) 6, gpx);
				if (rc != ResultCode.RcOk)
					return rc;

			} finally {
				progressNotifier.onDone();
			}
		}
		return ResultCode.RcOk;
	}

	/**
	 * Prefers D109 over D110. Sends command 10 twice, with payloads 3 and 7, and the replies to
	 * both append to the same gpx.wpts. The second request is not sent if the first fails.
	 */
	private ResultCode downloadWaypoints(GpxFile gpx) {
		stopRunning();
		synchronized (this) {

			if (deviceInfo.tags.contains("D109")) {
				waypointType = DataType.D109;
			} else if (deviceInfo.tags.contains("D110")) {
				waypointType = DataType.D110;
			} else {
				AppLog.error("Unsupport waypoint data type");
				return ResultCode.RcUnsupportedDev;
			}

			try {

				ResultCode rc = sendWithGpx((short) 10, (short) 3, gpx);
				if (rc != ResultCode.RcOk)
					return rc;

				rc = sendWithGpx((short) 10, (short) 7, gpx);
				if (rc != ResultCode.RcOk)
					return rc;
			} finally {
				progressNotifier.onDone();
			}

		}

		return ResultCode.RcOk;
	}

	/**
	 * Prefers D110 over D109 and sets waypointType before taking the monitor. The D202 tag is also
	 * required before command 10 with payload 4 is sent.
	 */
	private ResultCode downloadRoutes(GpxFile gpx) {
		stopRunning();

		if (deviceInfo.tags.contains("D110")) {
			waypointType = DataType.D110;
		} else if (deviceInfo.tags.contains("D109")) {
			waypointType = DataType.D109;
		} else {
			AppLog.error("Unsupport waypoint data type for route");
			return ResultCode.RcUnsupportedDev;
		}

		synchronized (this) {

			if (!deviceInfo.tags.contains("D202")) {
				AppLog.error("Unsupport route header data type");
				return ResultCode.RcUnsupportedDev;
			}
			try {
				ResultCode rc = sendWithGpx((short) 10, (short) 4, gpx);
				if (rc != ResultCode.RcOk)
					return rc;

			} finally {
				progressNotifier.onDone();
			}
		}
		return ResultCode.RcOk;
	}

	/**
	 * Turns null into the 1e25 value that readFloat reads back as null.
	 */
	private float toFloatOrSentinel(Double v) {
		return v == null ? 1e25f : v.floatValue();
	}

	/**
	 * Inverse of toDate: null becomes -1, which toDate reads back as null. For example,
	 * 631065660000 ms gives 60.
	 */
	private int toDeviceTime(Date date) {
		if (date == null)
			return -1;
		else
			return (int) ((date.getTime() - 631065600000L) / 1000L);
	}

	/**
	 * Builds a waypoint payload in the layout named by waypointType. The trailing numbers in the
	 * comments are packet offsets (payload offset plus 12), and they match the offsets
	 * parseWaypoint reads. An unknown layout gives an empty array.
	 */
	private byte[] encodeWaypoint(GpxWpt w) {

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		GarminWriter writer = new GarminWriter(out);

		try {
			if (waypointType == DataType.D109) {

				writer.writeByte((byte) 1);
				writer.writeByte((byte) 0);
				writer.writeByte((byte) 0);
				writer.writeByte((byte) 112);

				writer.writeShort((short) SymbolTable.getSymbolCode(w.sym));

				byte[] unkn = new byte[18];
				writer.writeBytes(unkn);

				writer.writeInt((int) (w.lat * degreeToSemicircle)); // 36
				writer.writeInt((int) (w.lon * degreeToSemicircle)); // 40
				writer.writeFloat(toFloatOrSentinel(w.ele)); // 44
				writer.writeFloat(0); // 48
				writer.writeFloat(toFloatOrSentinel(Double.NaN)); // 52

				writer.writeBytes(new byte[2]); // 56
				writer.writeBytes(new byte[2]); // 58
				writer.writeInt(0); // 60

				writer.writeString(w.name);
				writer.writeString(w.getText());

				writer.writeString("");
				writer.writeString("");
				writer.writeString("");
				writer.writeString("");

			} else if (waypointType == DataType.D110) {
				writer.writeByte((byte) 1);
				writer.writeByte((byte) 0);
				writer.writeByte((byte) 0);
				writer.writeByte((byte) 0x80);

				writer.writeShort((short) SymbolTable.getSymbolCode(w.sym));

				byte[] unkn = new byte[18];
				writer.writeBytes(unkn);

				writer.writeInt((int) (w.lat * degreeToSemicircle));
				writer.writeInt((int) (w.lon * degreeToSemicircle));

				writer.writeFloat(toFloatOrSentinel(w.ele));
				writer.writeFloat(0);
				writer.writeFloat(toFloatOrSentinel(Double.NaN));

				writer.writeBytes(new byte[2]);
				writer.writeBytes(new byte[2]);
				writer.writeInt(0);
				writer.writeFloat(0);
				writer.writeInt(toDeviceTime(w.time));
				writer.writeShort((short) 0);

				writer.writeString(w.name);
				writer.writeString(w.getText());

				writer.writeString("");
				writer.writeString("");
				writer.writeString("");
				writer.writeString("");

			}
		} catch (IOException e) {
			// do nothing
		}
		return out.toByteArray();
	}

	/**
	 * Only D312 and D310 produce bytes: 0x01, 0xff and the name. Any other header type gives an
	 * empty payload.
	 */
	private byte[] encodeTrackHeader(GpxTrk trk) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		GarminWriter writer = new GarminWriter(out);

		try {
			if (trackHeaderType == DataType.D312
					|| trackHeaderType == DataType.D310) {
				writer.writeByte((byte) 0x1);
				writer.writeByte((byte) 0xff);
				writer.writeString(trk.name);
			}

		} catch (IOException e) {
			// do nothing
		}
		return out.toByteArray();
	}

	/**
	 * The final flag byte is 1 for the first point of a segment. GpxReceiver reads it back at
	 * packet offset 36 for D302 and 32 for D301, and starts a new segment when it is set.
	 */
	private byte[] encodeTrackPoint(GpxWpt w, boolean newTrk) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GarminWriter writer = new GarminWriter(out);
		try {
			if (trackPointType == DataType.D302) {
				writer.writeInt((int) (w.lat * degreeToSemicircle)); // 12
				writer.writeInt((int) (w.lon * degreeToSemicircle));
				writer.writeInt(toDeviceTime(w.time));

				writer.writeFloat(toFloatOrSentinel(w.ele)); // 24
				writer.writeFloat(0);
				writer.writeFloat(0);

				writer.writeByte((byte) (newTrk ? 1 : 0));

			} else if (trackPointType == DataType.D301) {

				writer.writeInt((int) (w.lat * degreeToSemicircle)); // 12
				writer.writeInt((int) (w.lon * degreeToSemicircle));
				writer.writeInt(toDeviceTime(w.time));

				writer.writeFloat(toFloatOrSentinel(w.ele));
				writer.writeFloat(0);
				writer.writeByte((byte) (newTrk ? 1 : 0));
			}

		} catch (IOException e) {
			// do nothing
		}

		return out.toByteArray();
	}

	/**
	 * Sends a 0x1b packet with the total point count, then for each track a 0x63 header and a 0x22
	 * packet per point, and closes with command 12. No replies are read. For example, tracks with
	 * 3 and 5 points announce 8.
	 */
	public ResultCode sendTracks(GpxFile gpx) {
		// Stopped before the monitor is taken, which a running navigation loop holds.
		stopRunning();
		synchronized (this) {
			if (!(deviceInfo.tags.contains("D302") || deviceInfo.tags
					.contains("D301"))) {
				AppLog.error("Unsupport track data types");
				return ResultCode.RcUnsupportedDev;
			}
			if (!(deviceInfo.tags.contains("D312") || deviceInfo.tags
					.contains("D310"))) {
				AppLog.error("Unsupport track data types");
				return ResultCode.RcUnsupportedDev;
			}

			if (deviceInfo.tags.contains("D302"))
				trackPointType = DataType.D302;
			else
				trackPointType = DataType.D301;

			// Headers are always encoded as D312, even when the device lists only D310.
			trackHeaderType = DataType.D312;

			int n = 0;
			for (GpxTrk t : gpx.trks) {
				for (GpxTrkSeg s : t.segs)
					n += s.pnts.size();
			}

			ResultCode sc = sendCommand((short) 0x1b, (short) n);
			if (sc != ResultCode.RcOk)
				return sc;

			progressNotifier.onTransferStart(false, n);

			// n now counts the points sent, for progress.
			n = 0;
			for (GpxTrk t : gpx.trks) {

				sc = sendCommand((short) 0x63, encodeTrackHeader(t));

				if (sc != ResultCode.RcOk)
					break;

				progressNotifier.onMessage(t.name);

				for (GpxTrkSeg s : t.segs) {
					boolean firstPoint = true;
					for (GpxWpt w : s.pnts) {
						sc = sendCommand((short) 0x22,
								encodeTrackPoint(w, firstPoint));
						if (sc != ResultCode.RcOk)
							break;
						progressNotifier.onProgress(n++);
						firstPoint = false;
					}
					if (sc != ResultCode.RcOk)
						break;
				}
				if (sc != ResultCode.RcOk)
					break;
			}
			// onDone and the closing command are sent after a failure as well. The returned code
			// is the one that stopped the loop.
			progressNotifier.onDone();

			sendCommand((short) 12, (short) 0);

			return sc;
		}
	}

	/**
	 * A route header payload carries only the route name.
	 */
	private byte[] encodeRoute(GpxRte r) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		GarminWriter writer = new GarminWriter(out);
		try {
			writer.writeString(r.name);
		} catch (IOException e) {
			// do nothing
		}
		return out.toByteArray();
	}

	/**
	 * Each route is sent as a 0x1d header, then for each waypoint a 0x1e record followed by the
	 * fixed 21-byte 0x62 record built below. The method returns at the first failure, and RcOk
	 * when there are no routes.
	 */
	public ResultCode sendRoutes(GpxFile gpx) {
		stopRunning();
		synchronized (this) {
			// Fixed bytes: byte 0 is 3, bytes 8 to 19 are 0xFF and the rest are zero.
			byte[] point = new byte[21];
			point[0] = 3;
			point[8] = (byte) 0xFF;
			point[9] = (byte) 0xFF;
			point[10] = (byte) 0xFF;
			point[11] = (byte) 0xFF;
			point[12] = (byte) 0xFF;
			point[13] = (byte) 0xFF;
			point[14] = (byte) 0xFF;
			point[15] = (byte) 0xFF;
			point[16] = (byte) 0xFF;
			point[17] = (byte) 0xFF;
			point[18] = (byte) 0xFF;
			point[19] = (byte) 0xFF;

			if (deviceInfo.tags.contains("D110"))
				waypointType = DataType.D110;
			else if (deviceInfo.tags.contains("D109"))
				waypointType = DataType.D109;
			else {
				AppLog.error("Unsupport waypoint data type");
				return ResultCode.RcUnsupportedDev;
			}

			ResultCode sc = ResultCode.RcOk;

			for (GpxRte r : gpx.rtes) {
				sc = sendCommand((short) 0x1d, encodeRoute(r));
				if (sc != ResultCode.RcOk)
					return sc;

				for (GpxWpt w : r.pnts) {
					sc = sendCommand((short) 0x1e, encodeWaypoint(w));
					if (sc != ResultCode.RcOk)
						return sc;
					sc = sendCommand((short) 0x62, point);
					if (sc != ResultCode.RcOk)
						return sc;
				}
			}
			return sc;
		}
	}

	/**
	 * Sends the count as 0x1b, one 0x23 record per waypoint, and then the closing command 0xc. The
	 * first failure stops the loop and its code is returned.
	 */
	public ResultCode sendWaypoints(GpxFile gpx) {
		stopRunning();
		synchronized (this) {

			if (deviceInfo.tags.contains("D110"))
				waypointType = DataType.D110;
			else if (deviceInfo.tags.contains("D109"))
				waypointType = DataType.D109;
			else {
				AppLog.error("Unsupport waypoint data type");
				return ResultCode.RcUnsupportedDev;
			}

			ResultCode sc = sendCommand((short) 0x1b,
					(short) gpx.wpts.size());
			if (sc != ResultCode.RcOk)
				return sc;

			progressNotifier.onTransferStart(false, gpx.wpts.size());

			for (int i = 0; i < gpx.wpts.size(); i++) {
				sc = sendCommand((short) 0x23,
						encodeWaypoint(gpx.wpts.get(i)));
				if (sc != ResultCode.RcOk)
					break;

				progressNotifier.onProgress(i + 1);
			}

			progressNotifier.onDone();
			sendCommand((short) 0xc, (short) 0);
			return sc;

		}
	}

	/**
	 * Tags exist only after a session has run; before that, these checks return false.
	 */
	public boolean supportsTrackTransfer() {
		return deviceInfo.tags.contains("A301");

	}

	public boolean supportsNavi() {
		return deviceInfo.tags.contains("A201");

	}

	/**
	 * onStateChanged(true) is sent whatever initSession returns, so callers must check the result.
	 */
	public ResultCode connect() {

		try {
			setBusy(true);
			ResultCode r = initSession();
			progressNotifier.onStateChanged(true);
			return r;
		} finally {
			setBusy(false);
		}
	}

	ResultCode stopTransfer() {
		return sendCommand((short) 28, (short) 0);
	}

	public Bitmap getScreenshot() {
		return screenshot;
	}

	/**
	 * header holds 4 bytes per palette entry, the first three being red, green and blue, and each
	 * frame byte indexes the palette. A screen 0xa0 wide and 0xf0 high gives 160 × 240 = 38400
	 * pixels. Extra frame bytes are ignored.
	 */
	private Bitmap buildScreenshot(byte[] header, byte[] frame) {
		Bitmap screen = null;

		// sz is 0 when the product id was not in the screen-size table of the 0xff handler.
		int sz = deviceInfo.screenHeight * deviceInfo.screenWidth;
		if (sz == 0) {
			AppLog.error("Wrong screen size" + deviceInfo.screenHeight + " " + deviceInfo.screenWidth);
		} else if (frame.length < sz) {
			AppLog.error("Wrong received buffer:" + frame.length + " " + sz);
		} else {
			int[] pal = new int[header.length / 4];
			int pcnt = 0;
			for (int i = 0; i < pal.length; i++) {
				pal[i] = Color.rgb(header[pcnt + 0] & 0xff,
						header[pcnt + 1] & 0xff, header[pcnt + 2] & 0xff);
				pcnt += 4;
			}

			int[] image = new int[sz];
			for (int i = 0; i < image.length; i++)
				image[i] = pal[frame[i] & 0xff];

			screen = Bitmap.createBitmap(image, deviceInfo.screenWidth,
					deviceInfo.screenHeight, Bitmap.Config.ARGB_8888);

	        Matrix m = new Matrix();

			// For upside-down screens, scaling both axes by -1 turns the image 180 degrees.
			if (deviceInfo.screenUpsideDown)
				m.preScale(-1f, -1f);
			// A copy is made through the matrix even when no flip is set; in that case it is the
			// identity.
			screen = Bitmap.createBitmap(screen, 0, 0, screen.getWidth(),
					screen.getHeight(), m, false);

		}
		return screen;
	}

	/**
	 * The upload follows this sequence: session, stop transfer, command 10 with 0x3f (its 0x5f
	 * replies are collected but only the presence of a reply matters), then command 0x4b. The file
	 * is then sent as 0x24 packets and the upload ends with 0x2d. For example, a 3000-byte file
	 * goes as chunks of 1280, 1280 and 440 bytes at offsets 0, 1280 and 2560.
	 */
	public ResultCode uploadFile(String fName) {
        try
        {
            setBusy(true);
            ResultCode r = initSession();
            if (r != ResultCode.RcOk)
                return r;

            r = stopTransfer();
            if (r != ResultCode.RcOk)
                return r;


            ByteArrayOutputStream res = new ByteArrayOutputStream();

            r = sendAndCollect((short) 10, (short) 0x3f, (short) 0x5f, res);
            if (r != ResultCode.RcOk)
                return r;

            r = sendCommand((short) 0x4b, (short) 10);
            if (r != ResultCode.RcOk)
                return r;

            // 0x508 leaves room for the 4-byte offset plus a 0x500-byte chunk.
            ByteBuffer b = ByteBuffer.allocate(0x508);
            b.order(ByteOrder.LITTLE_ENDIAN);
            FileInputStream s = null;
            int ofs = 0;
            try {
                File f = new File(fName);
                progressNotifier.onTransferStart(false, (int) f.length());
                progressNotifier.onMessage(fName);
                s = new FileInputStream(f);
                while (true) {
                    int sz;
                    // Data is read to index 4 so that bytes 0 to 3 can hold the little-endian file
                    // offset of the chunk.
                    sz = s.read(b.array(), 4, 0x500);
                    if (sz <= 0)
                        break;

                    b.putInt(0, ofs);
                    // Only the offset and the sz bytes just read are sent, not the whole buffer.
                    r = sendPacket((short) 0x24, b.array(), sz + 4);
                    if (r != ResultCode.RcOk)
                        break;

                    ofs += sz;
                    progressNotifier.onProgress(ofs);
                }
            } catch (IOException e) {
                // A read error ends the upload as failed, without the closing packet.
                AppLog.logException(e);
                r = ResultCode.IoErr;
            }
            try {
                if (s != null)
                    s.close();
            } catch (IOException e) {
            }
            if (r != ResultCode.RcOk)
                return r;

            r = sendCommand((short) 0x2d, (short) 0xa);

            return r;

        }
        finally
        {
            setBusy(false);
        }
	}

	/**
	 * Command 881 returns a 4-byte value (tan) in an 882 reply, and every later request carries
	 * it. 886 brings the palette header in 887 replies, and repeated 884 requests bring image
	 * bytes in 885 replies. 883 ends the exchange, and then the bitmap is built.
	 */
	public ResultCode downloadScreenshot() {
        try
        {
            setBusy(true);
            ResultCode r = initSession();
            if (r != ResultCode.RcOk)
                return r;

            // Without a known screen size, the image cannot be laid out.
            if(deviceInfo.screenHeight==0 || deviceInfo.screenWidth==0)
            {
                return ResultCode.RcUnsupportedDev;
            }

            r = stopTransfer();
            if (r != ResultCode.RcOk)
                return r;

            ByteArrayOutputStream res = new ByteArrayOutputStream();

            r = sendAndCollect((short) 881, (short) 0, (short) 882, res);
            if (r != ResultCode.RcOk)
                return r;

            byte[] tan = res.toByteArray();
            if (tan.length != 4) {
                AppLog.error("Wrong tan length " + tan.length);
                return ResultCode.RcDevConnectError;
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            r = sendWithHandler((short) 886, tan, new ScreenshotReceiver((short) 887, out));

            if (r != ResultCode.RcOk)
                return r;

            ByteArrayOutputStream img = new ByteArrayOutputStream();
            ScreenshotReceiver scr = new ScreenshotReceiver((short) 885, img);

            int sz = deviceInfo.screenHeight * deviceInfo.screenWidth;
            progressNotifier.onTransferStart(false, sz);
            progressNotifier.onMessage("Download screenshot");

            // The loop ends when a round returns packets that add no image bytes. A round in which
            // no packet arrives yields RcEmptyData and returns before the bitmap is built.
            while (true) {
                int osz = img.size();
                r = sendWithHandler((short) 884, tan, scr);
                if (r != ResultCode.RcOk)
                    return r;

                progressNotifier.onProgress(img.size());

                if (img.size() == osz)
                    break;
            }
            sendNoHandler((short) 883, tan);

            screenshot = buildScreenshot(out.toByteArray(), img.toByteArray());

            return r;
        }
        finally
        {
            setBusy(false);
        }
	}

	public ResultCode downloadData(GpxFile gpx, int dataClass) {
        try
        {
            setBusy(true);
            ResultCode r = initSession();
            if (r != ResultCode.RcOk)
                return r;

            // Waypoints, tracks and routes run in that order. r is the last one run, so an earlier
            // failure is overwritten. With no bits set, initSession's result is returned.
            if ((dataClass & GpxFile.WPT) != 0)
            {
                r = downloadWaypoints(gpx);
            }
            if ((dataClass & GpxFile.TRK) != 0)
            {
                r = downloadTrackLog(gpx);
            }
            if ((dataClass & GpxFile.RTE) != 0)
            {
                r = downloadRoutes(gpx);
            }

            return r;
        }
        finally
        {
            setBusy(false);
        }
	}

	/**
	 * Waypoints, tracks and routes are sent in that order. Only the last selected transfer's
	 * result is returned, and a failure does not stop the later ones.
	 */
	public ResultCode uploadData(GpxFile gpx, int dataClass) {
        try
        {
            setBusy(true);
            ResultCode r = initSession();
            if (r != ResultCode.RcOk)
                return r;

            if ((dataClass & GpxFile.WPT) != 0)
            {
                r = sendWaypoints(gpx);
            }

            if ((dataClass & GpxFile.TRK) != 0)
            {
                r = sendTracks(gpx);
            }
            if ((dataClass & GpxFile.RTE) != 0)
            {
                r = sendRoutes(gpx);
            }
            return r;
        }
        finally
        {
            setBusy(false);
        }
	}

	/**
	 * Read by the runNavigation loop and cleared from another thread by stopRunning. volatile
	 * makes the change visible to the loop.
	 */
	private volatile boolean running = false;

	public void stopRunning() {
		running = false;
	}


	/**
	 * Holds the monitor for the whole loop. The other transfers call stopRunning before
	 * synchronizing, so they can end the loop and then take the monitor. Command 10 with 0x31
	 * starts the stream, 2000 ms reads feed the handler until running is cleared, and 0x32 stops
	 * it. The method always returns -1.
	 */
	public synchronized int runNavigation(GarminCallback cb) {
		try {
            ResultCode r = initSession();
            AppLog.info("Open device:"+r);

            if (r == ResultCode.RcOk) {
                r=sendCommand((short) 10, (short) 0x31);
    	        AppLog.info("Start navi:"+r);

    			NaviPacketHandler rcv = new NaviPacketHandler(cb);
                if (r == ResultCode.RcOk) {
					// Set only after initSession, which itself calls stopRunning and clears the
					// flag.
					running = true;
                    while (running) {
                        r=readResponses(interruptEndpoint, inEndpoint, 2000, rcv);
                    }
                }
                AppLog.info("Send stop:" + running);
                sendCommand((short) 10, (short) 0x32);
            }

		} finally {
	        AppLog.info("Finaly");
            setBusy(false);
		}
		running = false;
		return -1;
	}

	public void addListener(DeviceListener l) {
		progressNotifier.addListener(l);
	}

	public void removeListener(DeviceListener l) {
		progressNotifier.removeListener(l);

	}

	/**
	 * Writes the payload of matching packets while skipping its first 4 bytes (array offset 16 is
	 * 12 + 4). For example, length 100 adds 96 bytes, and a payload of 4 bytes or less adds
	 * nothing but still counts as matched.
	 */
	class ScreenshotReceiver implements PacketHandler {
		ByteArrayOutputStream res;
		short recvCode;

		ScreenshotReceiver(short recvCode, ByteArrayOutputStream res) {
			this.res = res;
			this.recvCode = recvCode;
		}

		@Override
		public boolean onPacket(short packetCode, ByteBuffer data, int length) {
			if (packetCode == recvCode) {
				if (length > 4)
					res.write(data.array(), 16, length - 4);
				return true;
			}
			return false;
		}
	}

	/**
	 * Turns 0x33 packets into a fix record and 0x72 packets into a satellite list, passing each to
	 * the callback; other codes are logged and ignored.
	 */
	class NaviPacketHandler implements PacketHandler {
		GarminCallback listener;

		public NaviPacketHandler(GarminCallback cb) {
			listener = cb;
		}

		@Override
		public boolean onPacket(short packetCode, ByteBuffer data, int length) {
			switch (packetCode) {
			case 0x33: {
				GarminFix fix = new GarminFix();

				// Offsets are from the start of the packet. Float and double fields above 1e24
				// become null.
				fix.altitude = readFloat(data, 12);
				fix.positionError = readFloat(data, 16);
				fix.eph = readFloat(data, 20);
				fix.epv = readFloat(data, 24);

				fix.fix = data.getShort(28);

				fix.timeOfWeek = readDouble(data, 30);

				// radians to degrees; an unset value stays null
				Double lat = readDouble(data, 38), lon = readDouble(data, 46);
				fix.latitude = lat == null ? null : lat * 180 / Math.PI;
				fix.longitude = lon == null ? null : lon * 180 / Math.PI;

				fix.eastVelocity = readFloat(data, 54);
				fix.northVelocity = readFloat(data, 58);
				fix.velocityUp = readFloat(data, 62);
				fix.mslHeight = readFloat(data, 66);
				fix.leapSeconds = data.getShort(70);
				fix.weekNumberDays = data.getInt(72);

				// The reported altitude is the sum of the two fields, unset if either is.
				fix.altitude = fix.altitude == null || fix.mslHeight == null ? null : fix.altitude + fix.mslHeight;
				listener.onRecord(fix);
				return true;
			}
			case 0x72: {
				ArrayList<GarminSatteliteData> satellites = new ArrayList<GarminSatteliteData>();
				// 7-byte satellite records
				for (int i = 12; i < 12 + length; i += 7) {
					GarminSatteliteData sd = new GarminSatteliteData();
					sd.prn = data.get(i + 0);
					sd.snr = data.getShort(i + 1);
					sd.elevation = data.get(i + 3);
					sd.azimuth = data.getShort(i + 4);
					sd.status = data.get(i + 6);
					satellites.add(sd);
				}
				listener.onSatellites(satellites);
				return true;
			}
			}
			AppLog.debug("Unknown " + packetCode);
			return false;
		}
	}

	/**
	 * Handles every download reply by code. Without a GpxFile it still updates deviceInfo, the
	 * progress events and the shared current track, segment and route.
	 */
	class GpxReceiver implements PacketHandler {

		GpxFile gpx;

		GpxReceiver(GpxFile gpx) {
			this.gpx = gpx;
		}

		@Override
		public boolean onPacket(short code, ByteBuffer data, int len) {
			switch (code) {
			case 0x0c: // stop
			{
				AppLog.debug("Stop");
				currentSegment = null;
				currentTrack = null;
				currentRoute = null;
				progressNotifier.onDone();
				break;
			}
			case 0x1b:
			{
				AppLog.debug(">start>" + hexDump(data.array(), len + 12));

				// A relative read, so it takes the first two payload bytes.
				itemCount = data.getShort();
				progressNotifier.onTransferStart(true, itemCount);

				progressCounter = 0;
				break;
			}
			case 0x23: // wpt
			case 0x13:
			{
				// Both codes use the current waypoint layout. With no layout set, nothing is added
				// and false is returned.
				GpxWpt w = parseWaypoint(data);

				if (w != null) {
					progressNotifier.onProgress(progressCounter++);
					progressNotifier.onMessage(w.name);
					if (gpx != null)
						gpx.wpts.add(w);
				} else
					return false;
				break;
			}
			case 0x63: // trk
			{
				currentTrack = new GpxTrk();
				if (trackHeaderType == DataType.D311) {
					// In D311 the name is the numeric id read from the start of the payload. In
					// D310 and D312 the name string starts at packet offset 14, after two bytes.
					short id = data.getShort();
					currentTrack.name = Short.toString(id);
				} else if (trackHeaderType == DataType.D310
						|| trackHeaderType == DataType.D312) {
					data.position(14);
					currentTrack.name = readString(data);
				} else {
					AppLog.error("Unsupported waypoint type:" + trackHeaderType);
					return false;
				}
				if (gpx != null)
					gpx.trks.add(currentTrack);
				progressNotifier.onMessage(currentTrack.name);
				progressNotifier.onProgress(progressCounter++);

				break;
			}
			// Points only join a segment opened by a point whose new-segment flag is set. Points
			// before one are dropped, and a flagged point needs a track header packet before it.
			case 0x22: // trkpnt
				progressNotifier.onProgress(progressCounter++);
				GpxWpt p = new GpxWpt();
				boolean newTrack = false;
				if (trackPointType == DataType.D302) {
					p.lat = data.getInt(12) * semicircleToDegree;
					p.lon = data.getInt(16) * semicircleToDegree;
					p.time = toDate(data.getInt(20));

					p.ele = readFloat(data, 24);
					// The flag byte sits at packet offset 36 in D302 and 32 in D301, which matches
					// encodeTrackPoint.
					newTrack = data.array()[36] != 0;
				} else if (trackPointType == DataType.D301) {
					p.lat = data.getInt(12) * semicircleToDegree;
					p.lon = data.getInt(16) * semicircleToDegree;
					p.time = toDate(data.getInt(20));

					p.ele = readFloat(data, 24);
					newTrack = data.array()[32] != 0;
				} else if (trackPointType == DataType.D304) {
					int lat = data.getInt(12);
					int lon = data.getInt(16);
					// invalid position marks a segment break
					if (lat == Integer.MAX_VALUE || lon == Integer.MAX_VALUE) {
						newTrack = true;
						p = null;
					} else {
						p.lat = lat * semicircleToDegree;
						p.lon = lon * semicircleToDegree;
						p.time = toDate(data.getInt(20));

						p.ele = readFloat(data, 24);

					}
				} else
					return false;

				if (newTrack) {
					currentSegment = new GpxTrkSeg();
					currentTrack.segs.add(currentSegment);
				}
				if (currentSegment != null && p != null)
					currentSegment.pnts.add(p);
				break;
			// Route waypoints that follow are added to this route until a stop packet clears it.
			case 0x1d: { // route
				progressNotifier.onProgress(progressCounter++);
				currentRoute = new GpxRte();
				data.position(12);
				currentRoute.name = readString(data);
				progressNotifier.onMessage(currentRoute.name);

				if (gpx != null)
					gpx.rtes.add(currentRoute);
				break;
			}
			// A route waypoint with no preceding route header is dropped and returns false.
			case 0x1e: {
				GpxWpt w = parseWaypoint(data);
				if (currentRoute != null) {
					if (w == null) {
						Log.d("GPS", "w==NULL");
						return false;
					} else {
						currentRoute.pnts.add(w);
					}
				} else
					return false;

				break;
			}
			// The payload is a sequence of zero-terminated strings, each added to deviceInfo.text
			// as a line.
			case 0xf8: // ext product data
				while (data.hasRemaining()) {
					String tmp = readString(data);
					deviceInfo.text.append(tmp+"\n");
					AppLog.debug(tmp);
				}
				break;
			case 0xff: // product data
			{
				// Relative reads: product id and software version are the first four payload
				// bytes, and the device name follows.
				deviceInfo.productId = data.getShort();
				deviceInfo.softwareVersion = data.getShort();


				deviceInfo.name = readString(data);
				deviceInfo.screenUpsideDown = false;
				deviceInfo.screenWidth = 0;
				deviceInfo.screenHeight = 0;

				// Screen size comes from this product-id table. Ids not listed keep 0 by 0, so
				// downloadScreenshot refuses them.
				switch (deviceInfo.productId) {
				case 315:
				case 421:
				case 1684:
				case 291:
				case 694:
					deviceInfo.screenWidth = 0xb0;
					deviceInfo.screenHeight = 0xdc;
					deviceInfo.screenUpsideDown = true;
					break;
				case 308:
				case 292:
					deviceInfo.screenWidth = 0xa0;
					deviceInfo.screenHeight = 0xf0;
					break;
				case 561:
					deviceInfo.screenWidth = 0xf0;
					deviceInfo.screenHeight = 0xa0;
					deviceInfo.screenUpsideDown = true;
					break;
				default:
					AppLog.error("Unsupported screensize, device:"+deviceInfo.productId);
				}

				String d= "ProductId:" + deviceInfo.productId + " SoftVersion:"
						+ deviceInfo.softwareVersion + " Device:" + deviceInfo.name;
				AppLog.debug(d);
				deviceInfo.text.append(d+"\n");

				while (data.hasRemaining()) {
					String tmp = readString(data);
					deviceInfo.text.append(tmp+"\n");
					AppLog.debug(tmp);
				}
				// Tags are cleared so that a following protocol array packet, or initSession's
				// explicit requests, fill them afresh.
				deviceInfo.tags.clear();
				return true;
			}
			case 0xfd: // protocol array
			{
				deviceInfo.tags.clear();
				// 3-byte entries: tag letter and number
				int ts = data.remaining() / 3;

				for (int i = 0; i < ts; i++) {
					String tag = String.format(Locale.US, "%c%03d",
							data.get(), data.getShort() );

					deviceInfo.tags.add(tag);
				}

				AppLog.debug("ProtocolArray:");
				deviceInfo.text.append("ProtocolArray:"+deviceInfo.tags.toString()+"\n");
				AppLog.debug(deviceInfo.tags.toString());
			}
				return true;

			default:
				break;
			}
			return true;
		}

	}
}
