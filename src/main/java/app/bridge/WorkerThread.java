/*
 * Runs one of three background jobs, chosen by the constructor used: a reversed-audio conversion
 * that reports back through an AudioModule, an accept loop that hands each incoming socket to a
 * DispatchRunnable on its own thread, or a client connection that reads framed messages from a
 * socket. The fields context, source and target are untyped slots whose meaning depends on mode.
 * It is a DeviceFinder, so the accept loop hands itself to each DispatchRunnable as the finder.
 * In the connection mode, source and target hold the data streams while connected. That mode
 * starts a ReaderThread bound to this thread, reads header-and-body frames until the stream ends
 * or running is cleared, and posts connect, failure and close events to the connection's sink
 * module.
 */
package app.bridge;

import codec.Transcoder;

import app.work.DispatchRunnable;
import app.work.Route;

import bridge.DeviceFinder;

import remote.ReaderThread;
import remote.SocketConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WorkerThread extends DeviceFinder {

    /**
     * Selects the job in run(): 0 is reverse conversion, 1 is the accept loop and 2 is the socket
     * connection; it is fixed at construction.
     */
    public final int mode;
    public Object context;
    /**
     * Mode 0 keeps the source path here; mode 1 needs a ServerSocket assigned here before start(),
     * since run() casts it; mode 2 keeps the input stream here once connected and null otherwise.
     */
    public Object source;
    /**
     * Mode 0 keeps the target path here; mode 2 keeps the output stream here once connected and
     * null otherwise.
     */
    public Object target;

    public WorkerThread(final AudioModule module, final String src, final String tgt) {

        mode = 0;
        this.context = module;
        this.source = src;
        this.target = tgt;
    }

    /**
     * Leaves context, source and target null, so the caller must put the ServerSocket in source
     * before starting the thread.
     */
    public WorkerThread() {

        mode = 1;
    }

    public WorkerThread(final SocketConnection connection) {

        mode = 2;
        this.context = connection;
        this.source = null;
        this.target = null;
    }

    @Override
    public void run() {

        switch (mode) {
            case 0: { //: run/convert reversed audio

                // Both result messages are keyed on the source path.
                final String targetPath = (String) target;
                final String sourcePath = (String) source;

                final AudioModule module = (AudioModule) context;

                try {
                    // A restricted pair is turned into an exception so that it ends in the same
                    // failure message as a transcode that returns false or throws.
                    if (module.getWorker().hasUnsafePath(sourcePath, targetPath))
                        throw new Exception();

                    if (Transcoder.reverse(sourcePath, targetPath)) {
                        final JSONArray array = new JSONArray();
                        array.put(targetPath);

                        // Success returns early, so the failure message below is sent only when
                        // reverse returns false or anything throws.
                        module.queueMessage("audio\fconverted\f" + sourcePath + "\f" + array.toString());
                        return;
                    }
                }
                catch (final Exception e) {}

                module.queueMessage("audio\fconvertfailed\f" + sourcePath);
            }
            break;
            case 1: { //: run/listen remote socket

                try {
                    // Loops until accept throws, for example when the server socket is closed; the
                    // only exit is the return in the catch, so control never reaches case 2.
                    for(;;) {
                        Socket socket = ((ServerSocket) source).accept();

                        // Each accepted socket is paired with this thread and handled on a fresh
                        // thread, so accept is called again at once.
                        final DispatchRunnable dispatch = new DispatchRunnable();
                        dispatch.first = this;
                        dispatch.second = socket;

                        new Thread(dispatch).start();
                    }
                }
                catch (final IOException e) {
                    return;
                }
            }
            case 2: { //: run/socket connection thread

                final SocketConnection sc = (SocketConnection) context;

                try {
                    // The timeout is kept in seconds and converted to milliseconds here, so 5
                    // becomes 5000.
                    sc.socket.connect(sc.address, sc.timeoutSeconds * 1000);

                    source = new DataInputStream(sc.socket.getInputStream());
                    target = new DataOutputStream(sc.socket.getOutputStream());
                }
                catch (final IOException e) {
                    final EventSink sink = sc.sink;
                    if (sink != null) {
                        // The failure event carries sc.info as a JSON object; info is then cleared
                        // and the thread ends without starting a reader.
                        final JSONObject object = new JSONObject(sc.info);
                        sink.module.queueMessage("rwc\fconnectfailed\f" + object.toString());
                    }
                    sc.info = null;
                    return;
                }

                // connected is set before the connected event is posted and before the reader
                // starts.
                sc.connected = true;

                final EventSink sink = sc.sink;
                if (sink != null) {
                    final JSONObject object = new JSONObject(sc.info);
                    sink.module.queueMessage("rwc\fconnected\f" + object.toString());
                }
                final ReaderThread reader = new ReaderThread(sc, this);
                reader.start();

                // Each pass reads one frame: a header of sc.header.length bytes, then a body whose
                // length is in header bytes 2 and 3. The loop ends when running is cleared, the
                // sink is gone, the stream ends or fails, or a body would not fit sc.body.
                reading:
                while (sc.running == true) {

                    final DataInputStream input = ((DataInputStream) source);
                    final byte[] h = sc.header;
                    final byte[] b = sc.body;

                    if (sc.sink == null) break;

                    // Read head
                    int read, rem = h.length;
                    try {
                        while (rem > 0) {
                            // read may return fewer bytes than asked, so the offset advances until
                            // the header is full; -1 means end of stream and ends the connection.
                            read = input.read(h, h.length - rem, rem);
                            if (read < 0) break reading;
                            rem -= read;
                        }
                    }
                    catch (final IOException e) { break; }

                    // Read body
                    final int blen = (h[2] & 0xff) << 8 | (h[3] & 0xff);
                    // The body length is a big-endian unsigned 16-bit value from header bytes 2
                    // and 3, so 0x01 and 0x04 give 260. A length larger than the body buffer ends
                    // the connection rather than reading past the buffer.
                    if (blen > b.length) break;

                    int brem = blen;
                    try {
                        while (brem > 0) {
                            read = input.read(b, blen - brem, brem);
                            if (read < 0) break reading;
                            brem -= read;
                        }
                    }
                    catch (final IOException e) { break; }

                    // Process body and value
                    switch (h[0] & 255) {
                        // Header byte 0 is the message type. Type 0 stores the first body byte as
                        // lastValue only when header byte 1 equals 1.
                        case 0: {
                            if (h[1] == 1) {
                                sc.lastValue = b[0];
                            }
                        }
                        break;
                        case 1: {
                            // Message type is read but not handled
                        }
                        break;
                        case 2: {
                            // Type 2 carries a 4-byte prefix, then 4-byte groups of head, status
                            // and two data bytes. Partial messages are built in the buffers and
                            // fill counts of the route's owner connection, reached through a weak
                            // reference, which need not be sc.
                            final Route route = sc.route;
                            if (route.sink == null)
                                break;

                            final SocketConnection connection = (SocketConnection) ((WeakReference) route.ownerRef).get();
                            final EventSink receiver = (EventSink) route.sink;
                            final byte[][] midib = connection.buffers;
                            final int[] midil = connection.fills;

                            int value = 0;
                            // Groups start after the prefix, and a trailing remainder under 4
                            // bytes is ignored; blen 14 gives (14 - 4) / 4 = 2 groups.
                            int index = 4, groups = (blen - 4) / 4;
                            byte[] midie;

                            while (groups > 0) {
                                value = 0;
                                final byte status = b[index + 1];

                                // value is the full length of a standard MIDI message with this
                                // status byte. System exclusive and other variable or undefined
                                // statuses leave it 0, which sends the group to the assembly path
                                // below.
                                switch (status & 0xf0) {
                                    case 0x80: case 0x90: case 0xa0: case 0xb0: value = 3; break;
                                    case 0xc0: case 0xd0: value = 2; break;
                                    case 0xe0: value = 3; break;
                                    case 0xf0: {
                                        switch (status & 0xff) {
                                            case 0xf1: case 0xf3: value = 2; break;
                                            case 0xf2: value = 3; break;
                                            case 0xf6: case 0xf8: case 0xfa: case 0xfb: case 0xfc: case 0xfe: case 0xff: value = 1; break;
                                        }
                                    }
                                }

                                // High nibble is the stream id, low nibble the packet kind
                                final byte head = b[index];
                                // (head & 0xf0) >> 4 always lies between 0 and 15, so id is never
                                // negative; fits still checks it against the number of buffers.
                                int id = (head & 0xf0) >> 4;

                                // A complete message is copied out of the group straight to the
                                // receiver, whatever the head's packet kind; status 0x90 copies
                                // three bytes.
                                if (value > 0) {
                                    // Directly pass 1, 2, or 3 byte message
                                    midie = new byte[value];
                                    System.arraycopy(b, index + 1, midie, 0, value);
                                    receiver.onPacket(midie);
                                }
                                else {
                                    // Kind 4 appends three bytes and keeps them. Kinds 5, 6 and 7
                                    // append one, two or three final bytes, deliver everything
                                    // collected for this stream as one array and reset its fill to
                                    // 0. Any other kind drops the group.
                                    switch (head & 0xf) {
                                        case 6: {
                                            // When the bytes would not fit, the stream's partial
                                            // message is discarded by resetting its fill, and the
                                            // group is skipped.
                                            if (!fits(midib, midil, id, 2)) {
                                                if (id < midil.length) midil[id] = 0;
                                                break;
                                            }
                                            midie = midib[id];
                                            int off = midil[id];
                                            midie[off] = status;
                                            midie[off + 1] = b[index + 2];
                                            off += 2;
                                            midil[id] = off;
                                            // A copy of exactly off bytes is delivered, so the
                                            // stream buffer can be reused at once.
                                            midie = new byte[off];
                                            System.arraycopy(midib[id], 0, midie, 0, off);
                                            receiver.onPacket(midie);
                                            midil[id] = 0;
                                        }
                                        break;
                                        case 7: {
                                            if (!fits(midib, midil, id, 3)) {
                                                if (id < midil.length) midil[id] = 0;
                                                break;
                                            }
                                            midie = midib[id];
                                            int off = midil[id];
                                            midie[off] = status;
                                            midie[off + 1] = b[index + 2];
                                            midie[off + 2] = b[index + 3];
                                            off += 3;
                                            midil[id] = off;
                                            midie = new byte[off];
                                            System.arraycopy(midib[id], 0, midie, 0, off);
                                            receiver.onPacket(midie);
                                            midil[id] = 0;
                                        }
                                        break;
                                        case 5: {
                                            if (!fits(midib, midil, id, 1)) {
                                                if (id < midil.length) midil[id] = 0;
                                                break;
                                            }
                                            midie = midib[id];
                                            int off = midil[id];
                                            midie[off] = status;
                                            off += 1;
                                            midil[id] = off;
                                            midie = new byte[off];
                                            System.arraycopy(midib[id], 0, midie, 0, off);
                                            receiver.onPacket(midie);
                                            midil[id] = 0;
                                        }
                                        break;
                                        case 4: {
                                            // Continue building message
                                            if (!fits(midib, midil, id, 3)) {
                                                if (id < midil.length) midil[id] = 0;
                                                break;
                                            }
                                            midie = midib[id];
                                            int off = midil[id];
                                            midie[off] = status;
                                            midie[off + 1] = b[index + 2];
                                            midie[off + 2] = b[index + 3];
                                            midil[id] = off + 3;
                                        }
                                        break;
                                    }
                                }

                                // Moves to the next 4-byte group whether or not this one produced
                                // output.
                                groups -= 1;
                                index += 4;
                            }
                        }
                        break;
                        case 3: {
                            // Keep the highest levels seen
                            final float[] peaks = sc.peaks;
                            // Body bytes 2, 3, 18 and 19 are compared as signed Java bytes, so
                            // 0x80 to 0xff read as -128 to -1.
                            if (peaks[2] < b[18]) peaks[2] = b[18];
                            if (peaks[3] < b[19]) peaks[3] = b[19];
                            if (peaks[0] < b[2]) peaks[0] = b[2];
                            if (peaks[1] < b[3]) peaks[1] = b[3];
                        }
                        break;
                    }
                    
                    // Reached after every complete frame, including message types that do nothing.
                    reader.count = 0;
                }

                // Runs for every exit from the read loop.
                reader.active = false;
                sc.connected = false;
                // If running is still true, the loop ended on its own (end of stream, read error,
                // oversized body or missing sink) rather than by an outside stop. Only in that
                // case is the closed event posted and info cleared.
                if (sc.running == true) {
                    sc.running = false;

                    if (sc.sink != null) {
                        final JSONObject object = new JSONObject(sc.info);
                        sc.sink.module.queueMessage("rwc\fclosed\f" + object.toString());
                    }
                    sc.info = null;
                }
                // Waits for the reader before the streams are dropped and the socket is closed.
                try { reader.join(); }
                catch (final InterruptedException e) {}

                source = null; target = null;
                try { sc.socket.close(); }
                catch (final IOException e) {}
            }
            break;
        }
    }

    /**
     * Returns whether id names an existing stream buffer with room for count more bytes after its
     * fill; with length 8 and fill 6, 2 bytes fit but 3 do not.
     */
    private static boolean fits(final byte[][] buffers, final int[] fills, final int id, final int count) {
        if (id < 0 || id >= buffers.length || id >= fills.length || buffers[id] == null) return false;
        final int off = fills[id];
        return off >= 0 && off <= buffers[id].length - count;
    }
}
