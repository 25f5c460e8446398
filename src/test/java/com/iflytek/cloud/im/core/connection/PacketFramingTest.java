/*
 * Drives PacketWriter and PacketReader over in-memory streams. The writer turns queued packets
 * into bytes and hands each handled packet to a listener; the reader parses an HTTP-style byte
 * stream into HttpRequest packets. Results arrive through two queues: collector gathers delivered
 * packets, and onConnectionClosedOnError records the exception that stops reading. Reader and
 * writer run on their own threads after start, so the tests wait on the queues with 5 second
 * timeouts.
 */
package com.iflytek.cloud.im.core.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.iflytek.cloud.im.core.entity.PacketListener;
import com.iflytek.cloud.im.core.entity.RequestBuilder;
import com.iflytek.cloud.im.core.entity.packet.HeartbeatPacket;
import com.iflytek.cloud.im.core.entity.packet.HttpRequest;
import com.iflytek.cloud.im.core.entity.packet.Packet;
import com.iflytek.cloud.im.core.exception.IMException;
import com.iflytek.cloud.im.core.service.SessionManager;
import com.iflytek.cloud.im.core.util.PreferenceStore;
import com.iflytek.cloud.im.utils.MessageBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PacketFramingTest {
    private final BlockingQueue<Exception> closedOnError = new LinkedBlockingQueue<Exception>();
    private final BlockingQueue<Packet> packets = new LinkedBlockingQueue<Packet>();
    private final ConnectionAdapter connection = new ConnectionAdapter() {
        @Override
        public void onConnectionClosedOnError(Exception e) {
            closedOnError.add(e);
        }
    };
    private final PacketListener collector = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            packets.add(packet);
        }
    };

    @Before
    public void setUp() {
        // Session id and token are set before each test; the sid comes back as the X-Sid header of
        // written frames.
        PreferenceStore.init(RuntimeEnvironment.getApplication());
        SessionManager.setSid("sid1");
        SessionManager.setToken("tok");
    }

    private static String push(String body) {
        // Content-Length counts UTF-8 bytes, not characters, so bodies that are not ASCII still
        // frame correctly.
        return "POST /push HTTP/1.1\r\nX-Sub: push\r\nContent-Length: "
                + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
    }

    private PacketReader read(String stream) {
        PacketReader reader = new PacketReader(connection);
        reader.addListener(collector);
        // When the bytes run out, the reader reports an IOException through the connection, as the
        // tests below expect.
        reader.open(new ByteArrayInputStream(stream.getBytes(StandardCharsets.UTF_8)));
        reader.start();
        return reader;
    }

    @Test
    public void writerSendsHeartbeatsAndRequestFramesInOrder() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PacketWriter writer = new PacketWriter(connection);
        writer.addListener(collector);
        writer.open(out);
        writer.start();
        HttpRequest upload = RequestBuilder.buildMsgRequest(MessageBuilder.buildGernalMessage(false, "app",
                "{\"from\":\"bob\",\"to\":\"alice\",\"cMsgID\":\"c1\",\"msg\":{\"text\":\"你好\"}}"));
        Packet heartbeat = new HeartbeatPacket();
        writer.enqueue(heartbeat);
        writer.enqueue(upload);
        writer.enqueue(RequestBuilder.buildMsgAckRequest(3));
        // Packets reach the listener in the order they were enqueued.
        assertEquals(heartbeat, packets.poll(5, TimeUnit.SECONDS));
        assertEquals(upload, packets.poll(5, TimeUnit.SECONDS));
        // The ack's packet is waited for but not checked, so stop runs only after all three were
        // handled.
        packets.poll(5, TimeUnit.SECONDS);
        writer.stop();

        String wire = out.toString("UTF-8");
        // The heartbeat appears on the wire as the single leading "S", directly followed by the
        // upload frame.
        assertTrue(wire.startsWith("SPOST / HTTP/1.1\r\n"));
        // The lookahead split keeps each request line at the start of its frame, giving the upload
        // and the ack.
        String[] frames = wire.substring(1).split("(?=POST / HTTP/1.1\r\n)");
        assertEquals(2, frames.length);
        String body = upload.getBody();
        assertTrue(frames[0].endsWith("\r\n\r\n" + body));
        // The writer spells the header "Content-length". The Chinese text in the body makes its
        // byte count larger than its character count.
        assertTrue(frames[0].contains("Content-length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n"));
        assertTrue(frames[0].contains("X-Sub: device_upload\r\n"));
        assertTrue(frames[0].contains("X-Sid: sid1\r\n"));
        assertTrue(frames[1].contains("X-Ack-Id: 3\r\n"));
        assertTrue(frames[1].endsWith("\r\n\r\n"));
    }

    @Test
    public void readerSplitsHeartbeatRepliesAndPushes() throws Exception {
        String first = "{\"serviceType\":1,\"cmd\":1,\"content\":{\"msg\":{\"text\":\"hi\"}}}";
        // Each "A" before a frame stands for a heartbeat reply and yields no packet, so the first
        // poll gets the first push.
        PacketReader reader = read("A" + push(first) + "A" + push("{\"cmd\":2}"));
        HttpRequest packet = (HttpRequest) packets.poll(5, TimeUnit.SECONDS);
        assertEquals(HttpRequest.Method.POST, packet.getMethod());
        assertEquals("/push", packet.getPath());
        assertEquals(first, packet.getBody());
        assertEquals("push", packet.getHeaders().get("X-Sub"));
        assertEquals("{\"cmd\":2}", ((HttpRequest) packets.poll(5, TimeUnit.SECONDS)).getBody());
        // the end of the stream closes the connection
        assertTrue(closedOnError.poll(5, TimeUnit.SECONDS) instanceof IOException);
        // lastReceivedTime was set while reading, so it is above 0.
        assertTrue(reader.lastReceivedTime > 0);
    }

    @Test
    public void malformedFramesCloseTheConnection() throws Exception {
        // A response status line in place of a request is refused with IMException.
        read("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n{}");
        assertTrue(closedOnError.poll(5, TimeUnit.SECONDS) instanceof IMException);
        // A frame with an empty body is consumed without a packet, and the end of the stream then
        // gives IOException.
        read("POST / HTTP/1.1\r\nContent-Length: 0\r\n\r\n");
        assertTrue(closedOnError.poll(5, TimeUnit.SECONDS) instanceof IOException);
        // With no Content-Length header the length cannot be parsed, and NumberFormatException
        // closes the connection.
        read("POST / HTTP/1.1\r\nX-Sub: push\r\n\r\n{}");
        assertTrue(closedOnError.poll(5, TimeUnit.SECONDS) instanceof NumberFormatException);
        assertEquals(0, packets.size());
    }

    @Test
    public void pushWithAnEmptyBodyIsReadAndTheNextFollows() throws Exception {
        // The empty-body push is skipped without a packet, and the reader goes on to the next
        // frame.
        read("POST /push HTTP/1.1\r\nContent-Length: 0\r\n\r\n" + push("{\"cmd\":3}"));
        assertEquals("{\"cmd\":3}", ((HttpRequest) packets.poll(5, TimeUnit.SECONDS)).getBody());
        assertTrue(closedOnError.poll(5, TimeUnit.SECONDS) instanceof IOException);
    }

    @Test
    public void streamEndingInsideALineClosesTheConnection() throws Exception {
        // Input that ends inside the request line, or inside a header line below, gives
        // IOException.
        read("POST /push HT");
        assertTrue(closedOnError.poll(5, TimeUnit.SECONDS) instanceof IOException);
        read("POST /push HTTP/1.1\r\nContent-Len");
        assertTrue(closedOnError.poll(5, TimeUnit.SECONDS) instanceof IOException);
    }
}
