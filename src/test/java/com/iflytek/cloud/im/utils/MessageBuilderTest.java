/*
 * Checks MessageBuilder's outgoing messages for the current user bob. It covers the JSON of
 * envelopes and text contents, the storing of built texts, the error codes the attachment builders
 * report through the callback, and the file digest used for attachments. setUp initialises
 * preferences, sets bob as the current user and creates bob's database before any builder runs.
 * tearDown closes that database after each test.
 */
package com.iflytek.cloud.im.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.iflytek.cloud.im.IMClientError;
import com.iflytek.cloud.im.core.service.DatabaseManager;
import com.iflytek.cloud.im.core.service.SessionManager;
import com.iflytek.cloud.im.core.util.FileUtil;
import com.iflytek.cloud.im.core.util.PreferenceStore;
import com.iflytek.cloud.im.entity.msg.CommonMsgContent;
import com.iflytek.cloud.im.entity.msg.ImMessage;
import com.iflytek.cloud.im.entity.msg.MessageContent;
import com.iflytek.cloud.im.listener.BuildMsgResultCallback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageBuilderTest {
    private final List<Integer> errors = new ArrayList<Integer>();
    /**
     * Every build given this callback is expected to fail, so a success throws. Error codes are
     * collected in call order for a single comparison.
     */
    private final BuildMsgResultCallback<CommonMsgContent> callback = new BuildMsgResultCallback<CommonMsgContent>() {
        @Override
        public void onSuccess(CommonMsgContent content) {
            throw new AssertionError("unexpected success");
        }

        @Override
        public void onError(Object content, int code) {
            errors.add(code);
        }
    };

    @Before
    public void setUp() {
        PreferenceStore.init(RuntimeEnvironment.getApplication());
        SessionManager.setCurrentUserId("bob");
        DatabaseManager.createInstance(RuntimeEnvironment.getApplication(), "bob");
    }

    @After
    public void tearDown() {
        DatabaseManager.getInstance().close();
    }

    @Test
    public void envelopesCarryCommandAndDeviceType() throws Exception {
        MessageContent receipt = MessageBuilder.buildReadReceiptContent(1, "g1", 9);
        // The receipt's sender is the id passed in, and its receiver is the current user set in
        // setUp.
        assertEquals("g1", receipt.getSender());
        assertEquals("bob", receipt.getReceiver());

        // The receipt content is wrapped in a general envelope, and seqID 9 comes from the receipt
        // built above.
        JSONObject msg = new JSONObject(MessageBuilder.buildGernalMessage(true, "app", receipt.toString()).json2String());
        assertEquals("1.2.0", msg.getString("version"));
        assertEquals(1, msg.getInt("serviceType"));
        assertEquals(1, msg.getInt("cmd"));
        assertEquals(3, msg.getInt("deviceType"));
        assertEquals("app", msg.getString("appid"));
        assertEquals(9, msg.getJSONObject("content").getLong("seqID"));

        ImMessage read = MessageBuilder.buildReadReceiptMessage(false, "app", receipt.toString());
        // The read-receipt envelope carries cmd 3 where the general one carries 1. Built with
        // false, it carries deviceType 1 instead of 3.
        assertEquals(3, read.getCmd());
        assertEquals(1, read.getDeviceType());
    }

    @Test
    public void textMessageIsBuiltAndStored() throws Exception {
        // Send time is in seconds, compared with a tolerance of 2 so a tick during the build does
        // not fail the test.
        long now = System.currentTimeMillis() / 1000;
        CommonMsgContent text = MessageBuilder.buildTextMsgcontent("alice", "hello", false, 4, "spare");
        assertEquals("bob", text.getSender());
        assertEquals(0, text.getRecvType());
        assertEquals(1, text.getState());
        assertEquals(now, text.getSendTime(), 2);
        JSONObject wire = new JSONObject(text.toString());
        assertEquals("hello", wire.getJSONObject("msg").getString("text"));
        assertEquals(4, wire.getInt("postType"));
        assertEquals("spare", wire.getString("ext"));
        // Building a text also stores it, under the receiver's conversation.
        assertEquals(text.getCMsgID(), DatabaseManager.getInstance().getMessagesByConversation("alice").get(0).getCMsgID());

        // The group flag true gives receive type 1. An empty receiver, or postType 2, makes the
        // builder return null.
        assertEquals(1, MessageBuilder.buildTextMsgcontent("g1", "hi", true, 0, null).getRecvType());
        assertNull(MessageBuilder.buildTextMsgcontent("", "hi", false, 0, null));
        assertNull(MessageBuilder.buildTextMsgcontent("alice", "hi", false, 2, null));
    }

    @Test
    public void attachmentChecksReportTheirErrors() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File big = new File(dir, "big.png");
        RandomAccessFile raf = new RandomAccessFile(big, "rw");
        // One byte over 5 MiB, which the image builder reports as too big.
        raf.setLength(5 * 1024 * 1024 + 1);
        raf.close();
        File noExt = new File(dir, "noext");
        noExt.createNewFile();
        File clip = new File(dir, "clip.pcm");
        clip.createNewFile();
        String missing = new File(dir, "missing.png").getPath();

        // An empty receiver returns null and also reports ERROR_NULL_PARAMETER through the
        // callback, the first entry in the list below.
        assertNull(MessageBuilder.buildImgMsgContent("", big.getPath(), false, null, callback));
        MessageBuilder.buildImgMsgContent("alice", missing, false, null, callback);
        // A file without an extension is a parameter error. So is the audio clip built below with
        // the argument 1.
        MessageBuilder.buildImgMsgContent("alice", noExt.getPath(), false, null, callback);
        MessageBuilder.buildImgMsgContent("alice", big.getPath(), false, null, callback);
        MessageBuilder.buildAudioMsgContent("alice", clip.getPath(), false, 1, null, callback);
        MessageBuilder.buildAudioMsgContent("alice", missing, false, 0, null, callback);
        // Given one oversized existing file and one missing path, the video builder reports the
        // missing file rather than the size.
        MessageBuilder.buildVideoMsgContent("alice", false, big.getPath(), missing, null, callback);
        assertEquals(List.of(IMClientError.ERROR_NULL_PARAMETER, IMClientError.ERROR_NO_FILE_OR_DATA,
                IMClientError.ERROR_PARAMETER, IMClientError.ERROR_FILE_TOO_BIG, IMClientError.ERROR_PARAMETER,
                IMClientError.ERROR_NO_FILE_OR_DATA, IMClientError.ERROR_NO_FILE_OR_DATA), errors);
    }

    @Test
    public void attachmentMd5KeepsLeadingZeros() throws Exception {
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip1.pcm");
        Files.write(clip.toPath(), "clip1".getBytes(StandardCharsets.US_ASCII));
        // The expected digest begins with a zero, so this fails if the hex form drops leading
        // zeros. All 32 hex digits must be present.
        assertEquals("0dca4003ed3a384db065df09645256bb", FileUtil.getFileMd5(clip.getPath()));
    }
}
