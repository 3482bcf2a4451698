package com.galdador.android_services;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for an IoT Wi-Fi module's side of RemoteControl, as a linked device of the cloud
 * ({@link CcdCloud}), which hands it the frames that peer messages carry to it. A frame's first
 * byte holds its version (V0: one frame of up to 14 bytes; V1: cells of up to 11 bytes that it
 * joins by request id), its type and its size. It acts by the type: SDK-level requests (firmware
 * version, update check and install, baud rate get and set) it answers itself; a request for one
 * response, or for none, it writes to the device on its UART and answers with what the device
 * replies; a session request (or its heartbeat) opens or keeps a UART receive session, during
 * which it sends the peer what the device outputs each second, until no heartbeat has come for
 * {@link #SESSION_MILLIS}. Answers are response frames: one V0 frame when they fit, else V1 cells
 * (always cells in a session). The cloud hands the module a frame once the sender's request that
 * carried it has been answered, and the frame then takes {@link #LINK_MILLIS} over the module's
 * network link, as a peer message does: RemoteControl tells the sender that its request went out
 * (onSend) only after its send thread has ended, so that an answer taken at once could come first.
 * While the module is offline the cloud hands it nothing.
 */
public final class CcdModule {
    /** The device on the module's UART. */
    public interface Uart {
        /** Writes a command; returns what the device replies, or null when it replies nothing. */
        byte[] write(byte[] command);

        /** What the device outputs now, or null. */
        byte[] read();
    }

    private static final int INSTALL_SECONDS = 60;
    static final long SESSION_MILLIS = 30_000;
    private static final long OUTPUT_MILLIS = 1000;
    static final long LINK_MILLIS = 100;
    /** The modules' network links: frames are taken in the order they were sent. */
    private static final ScheduledExecutorService LINK = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "CcdModule link");
        thread.setDaemon(true);
        return thread;
    });
    private static final int REQUEST = 0, REQUEST_NO_RESPONSE = 1, SESSION = 2, RESPONSE = 5, SDK_REQUEST = 6,
            SDK_REQUEST_NO_RESPONSE = 7;

    private final CcdCloud mCloud;
    private final long mId;
    private final Uart mUart;
    private String mFirmware;
    private int mBaudRate = 115200;
    private int mResponseId;
    /** V1 cells of a request so far, by sender and request id. */
    private final Map<String, ByteArrayOutputStream> mCells = new HashMap<>();
    /** Open receive sessions, by sender and request id: until when they last. */
    private final Map<String, Long> mSessions = new HashMap<>();
    private Thread mOutput;

    CcdModule(CcdCloud cloud, long id, String firmware, Uart uart) {
        mCloud = cloud;
        mId = id;
        mFirmware = firmware;
        mUart = uart;
    }

    /** A frame from a device of the account, its request answered; latest is the firmware that the cloud offers (or null). */
    void receive(long src, byte[] frame, String latest) {
        LINK.schedule(() -> take(src, frame, latest), LINK_MILLIS, TimeUnit.MILLISECONDS);
    }

    private synchronized void take(long src, byte[] frame, String latest) {
        if (frame.length < 16) {
            return;
        }
        boolean v1 = (frame[0] & 0x80) != 0;
        int type = (frame[0] >> 4) & 7;
        int size = frame[0] & 0x0F;
        int requestId = frame[1] & 0xFF;
        String key = src + "/" + requestId;
        byte[] request;
        if (!v1) {
            request = Arrays.copyOfRange(frame, 2, 2 + Math.min(size, 14));
        } else {
            if (frame[4] == 0) {
                mCells.put(key, new ByteArrayOutputStream());
            }
            ByteArrayOutputStream cells = mCells.get(key);
            if (cells == null) {
                return;
            }
            cells.write(frame, 5, Math.min(size, 11));
            if (frame[4] != frame[3]) {
                return;
            }
            request = mCells.remove(key).toByteArray();
        }
        switch (type) {
            case SDK_REQUEST:
            case SDK_REQUEST_NO_RESPONSE: {
                byte[] answer = request.length == 0 ? null : sdkAnswer(request, latest);
                if (answer != null && type == SDK_REQUEST) {
                    send(src, requestId, answer, false);
                }
                break;
            }
            case REQUEST:
            case REQUEST_NO_RESPONSE: {
                byte[] reply = mUart == null ? null : mUart.write(request);
                if (reply != null && type == REQUEST) {
                    send(src, requestId, reply, false);
                }
                break;
            }
            case SESSION:
                mSessions.put(key, System.currentTimeMillis() + SESSION_MILLIS);
                if (mOutput == null) {
                    mOutput = new Thread(this::output, "CcdModule UART");
                    mOutput.setDaemon(true);
                    mOutput.start();
                }
                break;
            default:
                break;
        }
    }

    /** A remote software update (RemoteSwUpdateMessage): installs the offered firmware if it is newer. */
    synchronized void install(String latest) {
        sdkAnswer(new byte[] {2}, latest);
    }

    /** Ends the receive sessions, as the module does when it leaves the network. */
    synchronized void close() {
        mSessions.clear();
    }

    /** The answer to an SDK-level command (its first byte), or null for one it doesn't know. */
    private byte[] sdkAnswer(byte[] request, String latest) {
        boolean update = latest != null && InnerServiceUtils.compareVersionName(latest, mFirmware) > 0;
        byte[] payload;
        switch (request[0]) {
            case 0:
                return withCommand(0, mFirmware.getBytes());
            case 1: // update type (2 bits), downloaded (1 bit), seconds to wait (13 bits), version
                byte[] version = (update ? latest : mFirmware).getBytes();
                payload = withCommand(1, new byte[2 + version.length]);
                payload[1] = (byte) ((update ? 0x40 : 0) | 0x20);
                System.arraycopy(version, 0, payload, 3, version.length);
                return payload;
            case 2: // seconds until the module is back with the new firmware
                payload = withCommand(2, new byte[2]);
                payload[2] = (byte) (update ? INSTALL_SECONDS : 0);
                mFirmware = update ? latest : mFirmware;
                return payload;
            case 3:
                return withCommand(3, new byte[] {(byte) mBaudRate, (byte) (mBaudRate >> 8), (byte) (mBaudRate >> 16),
                        (byte) (mBaudRate >> 24)});
            case 4:
                if (request.length < 5) {
                    return null;
                }
                mBaudRate = (request[1] & 0xFF) | (request[2] & 0xFF) << 8 | (request[3] & 0xFF) << 16 | (request[4] & 0xFF) << 24;
                return withCommand(4, new byte[0]);
            default:
                return null;
        }
    }

    /** Sends what the device outputs to each open session, each second, while one is open. */
    private void output() {
        while (true) {
            List<String> open = new ArrayList<>();
            synchronized (this) {
                mSessions.values().removeIf(until -> until < System.currentTimeMillis());
                if (mSessions.isEmpty()) {
                    mOutput = null;
                    return;
                }
                open.addAll(mSessions.keySet());
            }
            byte[] data = mUart == null ? null : mUart.read();
            for (String key : open) {
                if (data != null && data.length > 0) {
                    String[] parts = key.split("/");
                    send(Long.parseLong(parts[0]), Integer.parseInt(parts[1]), data, true);
                }
            }
            try {
                Thread.sleep(OUTPUT_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Sends an answer to a request as response frames. */
    private void send(long dst, int requestId, byte[] payload, boolean cells) {
        if (!cells && payload.length <= 14) {
            byte[] out = new byte[16];
            out[0] = (byte) (RESPONSE << 4 | payload.length);
            out[1] = (byte) requestId;
            System.arraycopy(payload, 0, out, 2, payload.length);
            mCloud.deliver(mId, dst, out);
            return;
        }
        int count = Math.max(1, (payload.length + 10) / 11);
        int responseId;
        synchronized (this) {
            responseId = mResponseId = (mResponseId + 1) & 0xFF;
        }
        for (int i = 0; i < count; i++) {
            byte[] out = new byte[16];
            int size = Math.min(11, payload.length - 11 * i);
            out[0] = (byte) (0x80 | RESPONSE << 4 | size);
            out[1] = (byte) requestId;
            out[2] = (byte) responseId;
            out[3] = (byte) (count - 1);
            out[4] = (byte) i;
            System.arraycopy(payload, 11 * i, out, 5, size);
            mCloud.deliver(mId, dst, out);
        }
    }

    private static byte[] withCommand(int command, byte[] rest) {
        byte[] payload = new byte[1 + rest.length];
        payload[0] = (byte) command;
        System.arraycopy(rest, 0, payload, 1, rest.length);
        return payload;
    }
}
