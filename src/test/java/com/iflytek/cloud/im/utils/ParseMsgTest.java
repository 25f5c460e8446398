/*
 * Feeds hand-written push JSON to ParseMsg and the message classes, then checks the fields that
 * come out. chat builds a full envelope around a chat body and parses the envelope before its
 * content, so every chat case also checks the envelope fields. The other tests parse content JSON
 * built directly from BASE plus extra fields. In the cases asserted here, the parsers return null
 * instead of throwing on a wrong message type, a missing status, an unknown group type or text
 * that is not JSON.
 */
package com.iflytek.cloud.im.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.iflytek.cloud.im.entity.msg.ACKMsg;
import com.iflytek.cloud.im.entity.msg.AVControlInviteRequestMsg;
import com.iflytek.cloud.im.entity.msg.AudioMsg;
import com.iflytek.cloud.im.entity.msg.CommonMsgContent;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.*;
import com.iflytek.cloud.im.entity.msg.ImMessage;
import com.iflytek.cloud.im.entity.msg.ImageMsg;
import com.iflytek.cloud.im.entity.msg.OtherSideReadedNotifyMsg;
import com.iflytek.cloud.im.entity.msg.PostRltVoice;
import com.iflytek.cloud.im.entity.msg.ReadedReceiptMsg;
import com.iflytek.cloud.im.entity.msg.SystemMsgContent;
import com.iflytek.cloud.im.entity.msg.TipMsg;
import com.iflytek.cloud.im.entity.msg.VideoMsg;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParseMsgTest {

    /**
     * Fields shared by every content below: sender alice, receiver bob, client id c1, seqID 42, a
     * send time and read flag 1.
     */
    private static final String BASE = "\"from\":\"alice\",\"to\":\"bob\",\"cMsgID\":\"c1\",\"seqID\":42,"
            + "\"sendTime\":1700000000,\"readFlag\":1,\"recvType\":0";

    private static CommonMsgContent chat(int msgType, String body) throws Exception {
        String push = "{\"version\":\"1.2.0\",\"serviceType\":1,\"cmd\":1,\"appid\":\"app\",\"deviceType\":1,"
                + "\"content\":{" + BASE + ",\"msgType\":" + msgType + ",\"postType\":0,\"msg\":" + body + "}}";
        // Parses the outer envelope first. Its content is then handed on as a string for the
        // second parse.
        ImMessage envelope = ParseMsg.parse2MsgFromJson(push);
        assertEquals(1, envelope.getServiceType());
        assertEquals(1, envelope.getCmd());
        assertEquals("app", envelope.getAppid());
        return ParseMsg.parse2CommonContent(envelope.getContent());
    }

    @Test
    public void chatBodiesParseByMessageType() throws Exception {
        CommonMsgContent text = chat(0, "{\"text\":\"hi\"}");
        assertEquals("alice", text.getSender());
        assertEquals("bob", text.getReceiver());
        assertEquals("c1", text.getCMsgID());
        assertEquals(42, text.getSeqID());
        assertEquals(1700000000L, text.getSendTime());
        assertEquals("hi", ParseMsg.parse2TextMsg(text).getContent());
        // A text message read as an image yields null, because the typed parsers reject content of
        // another msgType.
        assertNull(ParseMsg.parse2ImageMsg(text));

        ImageMsg image = ParseMsg.parse2ImageMsg(chat(1,
                "{\"text\":\"pic\",\"name\":\"m5\",\"md5\":\"m5\",\"fmt\":\"png\",\"size\":12,\"fid\":\"f1\"}"));
        assertEquals("f1", image.getFid());
        assertEquals("png", image.getFormat());
        assertEquals(12, image.getSize());

        AudioMsg audio = ParseMsg.parse2AudioMsg(chat(2, "{\"dur\":3,\"fmt\":\"spx\",\"fid\":\"f2\"}"));
        assertEquals(3, audio.getDuration());
        assertEquals("f2", audio.getFid());

        VideoMsg video = ParseMsg.parse2VideoMsg(chat(3,
                "{\"dur\":9,\"w\":640,\"h\":480,\"fid\":\"f3\",\"thumbFid\":\"t3\",\"thumbName\":\"tn\"}"));
        assertEquals(640, video.getWidth());
        assertEquals(480, video.getHeight());
        assertEquals("t3", video.getThumbnailFid());
        // msgType 3 is a video, so the audio parser returns null even for an empty body.
        assertNull(ParseMsg.parse2AudioMsg(chat(3, "{}")));
    }

    @Test
    public void voicePostResultOnlyForTextWithPostTypeOne() throws Exception {
        CommonMsgContent c = ParseMsg.parse2CommonContent("{" + BASE + ",\"msgType\":0,\"postType\":1,"
                + "\"msg\":{\"text\":\"x\"},\"postRlt\":{\"fid\":\"pf\",\"md5\":\"pm\",\"fmt\":\"spx\",\"name\":\"n\"}}");
        PostRltVoice voice = ParseMsg.parse2PostVoiceRlt(c);
        assertEquals("pf", voice.getPostRlt_fid());
        assertEquals("n", voice.getLocalName());
        // Changing postType after parsing is enough to get null, because the voice result follows
        // the content object's current postType.
        c.setPostType(2);
        assertNull(ParseMsg.parse2PostVoiceRlt(c));
    }

    @Test
    public void ackNeedsStatus() {
        // status 0 means OK. Any other status still parses but is not OK, and without a status
        // field the ack is null.
        ACKMsg ok = ParseMsg.parse2Ack("{" + BASE + ",\"status\":0}");
        assertTrue(ok.isOK());
        assertEquals("c1", ok.getCMsgID());
        assertEquals(42, ok.getSeqID());
        assertFalse(ParseMsg.parse2Ack("{\"cMsgID\":\"c1\",\"status\":5}").isOK());
        assertNull(ParseMsg.parse2Ack("{\"cMsgID\":\"c1\",\"seqID\":3}"));
        assertNull(ParseMsg.parse2Ack("not json"));
    }

    @Test
    public void receiptsTipAndSystem() throws Exception {
        ReadedReceiptMsg receipt = ParseMsg.parse2ReadedReceiptMsg("{" + BASE + "}");
        assertEquals("alice", receipt.getSender());
        assertEquals(42, receipt.getSeqID());

        // The JSON field updateID becomes the update sequence id.
        OtherSideReadedNotifyMsg read = ParseMsg.parse2OtherSideReadedNotifyMsg("{" + BASE + ",\"updateID\":40}");
        assertEquals(40, read.getUpdateSeqID());

        TipMsg tip = ParseMsg.parse2TipMsg("{" + BASE + ",\"tipType\":2,\"exContent\":\"recalled\"}");
        assertEquals(2, tip.getTipType());
        assertEquals("recalled", tip.getExContent());

        SystemMsgContent system = ParseMsg.parse2SystemMsgContent("{" + BASE + "}");
        assertEquals("bob", system.getReceiver());
    }

    @Test
    public void avInviteTakesAMemberListArray() throws Exception {
        // The constructor accepts memberList as a JSON array.
        AVControlInviteRequestMsg invite = new AVControlInviteRequestMsg(
                new JSONObject("{" + BASE + ",\"sessionID\":\"s1\",\"memberList\":[\"alice\",\"bob\"]}"));
        assertEquals("s1", invite.getSessionID());
        assertEquals("alice", invite.getSender());
    }

    @Test
    public void eachGroupNoticeTypeKeepsItsFields() throws Exception {
        // Each row gives the group notice type, the class it must parse to, one field specific to
        // that class and a value for that field.
        Object[][] kinds = {
                {1, GroupOperInviteMsg.class, "inviter", "u1"},
                {2, GroupOperJoinMsg.class, "applicant", "u2"},
                {3, GroupOperVerifyMsg.class, "invitee", "u3"},
                {4, GroupOperInviteRespMsg.class, "invitee", "u4"},
                {5, GroupOperJoinRespMsg.class, "identifier", "u5"},
                {6, GroupExitMsg.class, "exitMember", "u6"},
                {7, GroupNotifyKickMsg.class, "kicked", "u7"},
                {8, GroupOperInviteVerifyRespMsg.class, "verifyType", 2},
                {9, GroupAppointMgrMsg.class, "operator", "u9"},
                {10, GroupRevokeMgrMsg.class, "operator", "u10"},
                {11, GroupTransferOwnerMsg.class, "oldOwner", "u11"},
                {12, GroupRemoveGroupMsg.class, "operator", "u12"},
                {13, GroupOpMgrMsg.class, "modifyManager", "u13"},
                {14, GroupNewOwnerNotifyMsg.class, "newOwner", "u14"},
        };
        for (Object[] kind : kinds) {
            JSONObject json = new JSONObject("{" + BASE + ",\"gid\":\"g1\"}");
            // Adds the type-specific field on top of the shared fields and the group id.
            json.put((String) kind[2], kind[3]);
            GroupMsgContent notice = ParseMsg.parse2GroupMsgContent(json.toString(), (Integer) kind[0]);
            // assertSame on the class, so a subclass or a shared fallback class fails.
            assertSame(kind[1], notice.getClass());
            assertEquals(kind[0], notice.getgMsgType());
            assertEquals("g1", notice.getGid());
            JSONObject stored = new JSONObject(notice.local2String());
            // Compared in string form, so type 8's integer verifyType 2 also matches. The message
            // names the type that failed.
            assertEquals("type " + kind[0], String.valueOf(kind[3]), stored.getString((String) kind[2]));
            assertEquals("g1", stored.getString("gid"));
        }
        // Type 15 lies past the table and gives null, and so does text that is not JSON.
        assertNull(ParseMsg.parse2GroupMsgContent("{\"gid\":\"g1\"}", 15));
        assertNull(ParseMsg.parse2GroupMsgContent("not json", 1));
    }
}
