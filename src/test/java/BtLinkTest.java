/*
 * Tests BtLink's message framing by putting a fake L2CAP channel into its private static fields
 * through reflection. sendMessage writes a two-byte length, low byte first, then the data, cut
 * into packets of at most the 288-byte MTU. receiveMessage returns null when nothing is ready,
 * skips a leading 255,255 handshake packet and rebuilds the message. The second test delays each
 * packet to show the wait applies to each packet, not to the whole message.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.bluetooth.L2CAPConnection;

import org.junit.Test;

public class BtLinkTest {

    /** An L2CAP channel that keeps what is sent and hands out the packets queued for it. */
    static class Channel implements L2CAPConnection {
        /**
         * Each sent packet is cloned, so the record is unaffected if the sender reuses its buffer.
         */
        final List<byte[]> sent = new ArrayList<byte[]>();
        final LinkedList<byte[]> incoming = new LinkedList<byte[]>();

        public int getTransmitMTU() {
            return 288;
        }

        public int getReceiveMTU() {
            return 288;
        }

        public void send(byte[] data) {
            sent.add(data.clone());
        }

        public int receive(byte[] into) {
            // removeFirst throws on an empty queue, so packets may only be taken after ready
            // returns true.
            byte[] packet = incoming.removeFirst();
            System.arraycopy(packet, 0, into, 0, packet.length);
            return packet.length;
        }

        public boolean ready() {
            return !incoming.isEmpty();
        }

        public void close() {
        }
    }

    /**
     * Sets a private static BtLink field; the null target works because the field is static.
     */
    private static void set(String field, Object value) throws Exception {
        Field f = BtLink.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void aLongMessageGoesInFramedPacketsAndComesBackWholePastTheHandshake() throws Exception {
        Channel channel = new Channel();
        set("channel", channel);
        set("buffer", new byte[288]);
        byte[] message = new byte[600];
        for (int i = 0; i < message.length; i++) {
            message[i] = (byte) i;
        }
        BtLink.sendMessage(message);
        // 600 data bytes plus the 2-byte length make 602: 288 + 288 + 26.
        assertEquals(3, channel.sent.size());
        assertEquals(288, channel.sent.get(0).length);
        assertEquals(288, channel.sent.get(1).length);
        assertEquals(26, channel.sent.get(2).length);
        // The length, 600, low byte first.
        assertEquals(0x58, channel.sent.get(0)[0] & 255);
        assertEquals(0x02, channel.sent.get(0)[1]);

        assertNull(BtLink.receiveMessage());
        // The handshake packet goes ahead of the message packets and must not appear in the
        // result.
        channel.incoming.add(new byte[] {(byte) 255, (byte) 255});
        channel.incoming.addAll(channel.sent);
        assertArrayEquals(message, BtLink.receiveMessage());

        channel.sent.clear();
        BtLink.sendMessage(new byte[] {5, 0, 0});
        // A 3-byte message fits one packet: length 3, 0, then the three data bytes.
        assertArrayEquals(new byte[] {3, 0, 5, 0, 0}, channel.sent.get(0));
    }

    @Test
    public void aMessageWhosePacketsComeEachWithinFiveSecondsArrivesWholeThoughItTakesLonger() throws Exception {
        final long start = System.currentTimeMillis();
        Channel channel = new Channel() {
            public boolean ready() {
                // Packet n is ready 3 seconds after packet n - 1.
                return super.ready() && System.currentTimeMillis() - start >= 3000L * (3 - incoming.size());
            }
        };
        set("channel", channel);
        set("buffer", new byte[288]);
        // With three packets queued, they become ready at 0, 3 and 6 seconds: each gap is under
        // five seconds, but the whole message takes longer than that.
        BtLink.sendMessage(new byte[600]);
        channel.incoming.addAll(channel.sent);
        assertArrayEquals(new byte[600], BtLink.receiveMessage());
    }
}
