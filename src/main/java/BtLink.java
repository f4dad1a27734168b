/*
 * Sets up a single L2CAP link between two devices, one side as server and one as client, and
 * carries length-prefixed messages over it in packets of at most 288 bytes. The constructor picks
 * the role and starts run on a new thread, which either publishes a service and blocks until a
 * client connects, or runs device inquiries and service searches until it finds that service and
 * connects; both paths end in state 1. The static fields are shared by the worker thread, the
 * discovery callbacks and the calling code, and lock with searchDone hands callback results to the
 * searching thread. Once connected, waitForConnection sends a handshake packet, sendMessage and
 * receiveMessage exchange data, and closeAll tears everything down.
 */
import java.util.Enumeration;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

public final class BtLink implements Runnable, DiscoveryListener {

    private PD midlet = PD.midlet;
    /**
     * 1 selects the server path and any other constructor argument the client path; 0 marks that a
     * client search has ended, which closeAll waits for.
     */
    private static int role;
    /**
     * 0 closed, 1 connected, 2 client searching, 3 server waiting; run dispatches on it.
     */
    private static int state;
    private static BtLink instance;
    /**
     * Becomes true once the handshake is sent or closeAll has run; waitForConnection polls it.
     */
    public static boolean ready;
    private static String remoteUrl;
    /**
     * When true every outgoing packet, the handshake included, is padded to the full 288 bytes.
     */
    private static boolean isNokia;
    /**
     * Set under lock by either discovery completion callback to end the current wait in
     * searchAndConnect.
     */
    private static boolean searchDone;
    /**
     * Shared 288-byte receive buffer that receiveMessage reads every packet into, so two
     * receiveMessage calls at once would overwrite each other's packets.
     */
    private static byte[] buffer;
    private static L2CAPConnection channel;
    private static L2CAPConnectionNotifier serverNotifier;
    /**
     * Monitor for the search waits; closeAll also notifies it so a waiting searcher rechecks
     * state.
     */
    public static final Object lock = new Object();

    public BtLink(int r) {
        try {
            // Tears down any earlier link first; it must come before instance is set, because
            // closeAll sets instance to null.
            closeAll();
            instance = this;

            String model = System.getProperty("microedition.platform");
            isNokia = (model != null) ? (model.indexOf("Nokia6600") >= 0) : false;

            role = r;
            try {
                // If this throws, the alert is shown and no worker thread starts, so state stays 0
                // from closeAll.
                LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                buffer = new byte[288];
                // Role 1 takes the server path (state 3) and any other role the client search
                // (state 2) when run executes.
                state = (role == 1) ? 3 : 2;
                new Thread(this).start();
            } catch (Exception e) {
                Display.getDisplay(midlet).setCurrent(new Alert(null, "Please switch Bluetooth on.", null, AlertType.WARNING),
                        Display.getDisplay(midlet).getCurrent());
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only once connected (state 1): it reruns the worker, whose state-1 branch sends the
     * handshake and sets ready, and polls every 10 ms for up to 5 s. On timeout it calls closeAll,
     * which drops state to 0, so false comes back; otherwise the result is true while state stays
     * 1.
     */
    public static boolean waitForConnection() {

        if (state == 1) {
            try {
                // Cleared before the thread starts so a true left by an earlier closeAll can't end
                // the wait at once.
                ready = false;
                new Thread(instance).start();

                long deadline = System.currentTimeMillis() + 5000;

                while (!ready) {
                    Thread.sleep(10);

                    if (deadline < System.currentTimeMillis()) {
                        ready = true;
                        closeAll();
                    }
                }
            } catch (Exception e) {
                closeAll();
                return false;
            }
        }

        if (state == 1) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isServer() {
        if (role == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Callable from any thread and in any state; each close has its own try so one failure doesn't
     * skip the rest of the teardown.
     */
    public static void closeAll() {

        // While a client search runs, leaving state 2 makes the searcher's loops exit; the wait of
        // up to 10 s lets it set role to 0 before the fields below are cleared.
        if (state == 2) {
            state = 0;
            try {
                LocalDevice.getLocalDevice().getDiscoveryAgent().cancelInquiry(instance);
                long endTime = System.currentTimeMillis() + 10000;
                while (role != 0 && endTime > System.currentTimeMillis()) {
                    Thread.sleep(50);
                }
            } catch (Exception e) {
            }
        }

        state = 0;
        try {
            if (serverNotifier != null) {
                serverNotifier.close();
            }
        } catch (Exception e) {
        }

        try {
            if (channel != null) {
                channel.close();
            }
        } catch (Exception e) {
        }

        serverNotifier = null;
        channel = null;
        buffer = null;
        remoteUrl = null;
        // Wakes a searcher blocked in lock.wait so it sees state 0 and returns.
        synchronized (lock) {
            lock.notifyAll();
        }

        instance = null;
        // Ends any waitForConnection poll loop.
        ready = true;

        System.gc();
        Thread.yield();
    }

    public final void run() {
        try {

            switch (state) {

                case 1: {
                    // Handshake packet whose first two bytes are 255, which receiveMessage reads
                    // as length 65535 and skips.
                    byte[] handshake = new byte[2];
                    if (isNokia) {
                        handshake = new byte[288];
                    }
                    handshake[0] = (byte) 255;
                    handshake[1] = (byte) 255;
                    channel.send(handshake);

                    ready = true;
                }
                break;

                case 2: {
                    searchAndConnect();
                }
                break;

                case 3: {
                    openServer();
                }
                break;
            }

        } catch (Exception e) {

            // A failed client search or server accept restarts the same role with a fresh
            // instance; a failed handshake closes the link.
            switch (state) {
                case 2:
                    // This thread leaves searchAndConnect here, so closeAll need not wait for it.
                    role = 0;
                    // Argument 2 is not the server role, so the new instance searches again.
                    new BtLink(2);
                    break;

                case 3:
                    // Argument 1 makes the new instance publish the service again.
                    new BtLink(1);
                    break;

                default:
                    closeAll();
                    break;
            }
        }
    }

    /**
     * Publishes an L2CAP service with 288-byte MTUs, adds attributes to its service record and
     * blocks in acceptAndOpen until one client connects. The notifier is closed right after, so
     * only that one connection is taken.
     */
    private static void openServer() throws Exception {
        serverNotifier = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:1020304050D0708093A1B121D1E1F100" + ";name=blue;authenticate=false;encrypt=false;ReceiveMTU=288;TransmitMTU=288");

        ServiceRecord record = LocalDevice.getLocalDevice().getRecord(serverNotifier);
        record.setAttributeValue(0x0008, new DataElement(8, 255L));
        record.setDeviceServiceClasses(0x00400000);

        DataElement list = new DataElement(DataElement.DATSEQ);
        list.addElement(new DataElement(DataElement.UUID,
                new UUID(0x1002)));

        record.setAttributeValue(0x0005, list);

        channel = serverNotifier.acceptAndOpen();

        serverNotifier.close();
        serverNotifier = null;
        state = 1;
    }

    private static void searchAndConnect() throws Exception {
        UUID[] uuids = new UUID[1];
        // Same UUID string that openServer publishes, so the service search looks for that
        // service.
        uuids[0] = new UUID("1020304050D0708093A1B121D1E1F100", false);

        DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();

        // Each wait lasts until inquiryCompleted or serviceSearchCompleted sets searchDone, or
        // closeAll leaves state 2. The search repeats until a service URL is found or the state
        // leaves 2.
        do {
            searchDone = false;
            agent.startInquiry(DiscoveryAgent.GIAC, instance);
            synchronized (lock) {
                while (!searchDone && state == 2) {
                    lock.wait();
                }
            }

            Thread.yield();
            // The wait can also end because closeAll left state 2, so the inquiry may still be
            // running here.
            agent.cancelInquiry(instance);

            RemoteDevice[] devices = agent.retrieveDevices(DiscoveryAgent.CACHED);
            if (devices != null) {
                // Every cached device is searched, last first, even after a URL is found, so a
                // later match replaces remoteUrl.
                for (int i = devices.length; --i >= 0;) {
                    Thread.yield();
                    searchDone = false;
                    int transId = agent.searchServices(null, uuids, devices[i], instance);

                    synchronized (lock) {
                        while (!searchDone && state == 2) {
                            lock.wait();
                        }
                    }

                    Thread.yield();
                    agent.cancelServiceSearch(transId);
                }
            }

            // Setting role to 0 releases closeAll, which waits for it.
            if (state != 2) {
                role = 0;
                return;
            }
        } while (remoteUrl == null);

        Thread.yield();
        // Opens the client end to the found URL; state 1 then lets waitForConnection send the
        // handshake.
        channel = (L2CAPConnection) Connector.open(remoteUrl);
        state = 1;
    }

    public final void deviceDiscovered(RemoteDevice d, DeviceClass c) {
    }

    public final void servicesDiscovered(int tid, ServiceRecord[] set) {
        // Appends the same 288-byte MTUs that openServer uses, so both ends agree on packet size.
        remoteUrl = new StringBuffer(set[0].getConnectionURL(1, false)).append(";ReceiveMTU=288;TransmitMTU=288").toString();

        if (remoteUrl != null) {
            return;
        }
        ServiceRecord record = set[0];

        Enumeration t = (Enumeration) record.getAttributeValue(0x0004).getValue();

        t = (Enumeration) ((DataElement) t.nextElement()).getValue();

        t.nextElement();

        long uuid = ((DataElement) t.nextElement()).getLong();
        String address = record.getHostDevice().getBluetoothAddress();

        remoteUrl = new StringBuffer("btl2cap://").append(address).append(":").append(Long.toString(uuid, 16)).append(";master=false;encrypt=false;authenticate=true").append(";ReceiveMTU=288;TransmitMTU=288").toString();
    }

    /**
     * Either completion ends the current wait in searchAndConnect; setting searchDone under lock
     * before notifying means the waiter's check can't miss it.
     */
    public final void serviceSearchCompleted(int tid, int c) {
        try {
            synchronized (lock) {
                searchDone = true;
                lock.notifyAll();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same handoff as serviceSearchCompleted, for the device inquiry.
     */
    public final void inquiryCompleted(int tid) {
        try {
            synchronized (lock) {
                searchDone = true;
                lock.notifyAll();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Frames t with a two-byte length, low byte first, and sends the frame in 288-byte packets,
     * the last shorter unless isNokia pads it. A 500-byte payload makes a 502-byte frame sent as
     * 288 then 214 bytes; 100 bytes go as one 102-byte packet. Payloads must be shorter than 65535
     * bytes, since the prefix holds 16 bits and 65535 marks the handshake.
     */
    public static void sendMessage(byte[] t) throws Exception {

        int len = t.length;
        byte[] buffer = new byte[len + 2];
        System.arraycopy(t, 0, buffer, 2, len);
        buffer[0] = (byte) len;
        buffer[1] = (byte) (len >> 8);

        len = buffer.length;

        if (len < 288) {
            byte[] t1 = buffer;
            if (isNokia) {
                t1 = new byte[288];
                System.arraycopy(buffer, 0, t1, 0, buffer.length);
            }
            channel.send(t1);
        } else {
            int p = 0;
            // Strictly greater, so a remainder of exactly 288 bytes goes out as the final packet
            // below.
            while (len - p > 288) {
                byte[] t2 = new byte[288];
                System.arraycopy(buffer, p, t2, 0, 288);
                channel.send(t2);
                p += 288;
                Thread.yield();
            }
            int tail = len - p;
            byte[] t3 = new byte[(isNokia ? 288 : tail)];
            System.arraycopy(buffer, p, t3, 0, tail);
            channel.send(t3);
        }
    }

    /**
     * Rebuilds one sendMessage frame and returns its payload. The first packet gives the length
     * and up to 286 payload bytes, later ones up to 288 each, so 500 bytes arrive as 286 plus 214.
     * Padding is ignored because only the stated length is copied.
     */
    public static byte[] receiveMessage() throws Exception {
        int loc = 0;
        int remaining = 0;
        byte[] buffer = null;

        long endTime;
        do {
            endTime = System.currentTimeMillis() + 5000;
            Thread.yield();

            // With nothing read yet it returns null at once instead of waiting; once part of a
            // message is in, each further packet may take up to 5 s before null is returned.
            while (!channel.ready() || channel.receive(BtLink.buffer) <= 0) {
                Thread.yield();

                if (loc == 0 || endTime < System.currentTimeMillis()) {
                    return null;
                }
            }

            int pos = 0;
            if (loc == 0) {

                remaining = (BtLink.buffer[0] & 255) | ((BtLink.buffer[1] & 255) << 8);

                // Handshake packet: with loc still 0 the loop condition holds, so it polls again
                // for the real first packet.
                if (remaining == 65535) {
                    continue;
                }

                pos += 2;
                buffer = new byte[remaining];
            }

            int msgLength = remaining - loc;
            // Limits the copy to what this packet holds after the 2-byte prefix.
            if ((msgLength + pos) > 288) {
                msgLength = 288 - pos;
            }

            System.arraycopy(BtLink.buffer, pos, buffer, loc, msgLength);
            loc += msgLength;

        } while (loc < remaining);

        return buffer;
    }
}
