/*
 * Tests the per-user IM message store on Robolectric. It covers messages and their conversations,
 * read and acknowledgement marks, groups and group notices, sequence ids, reopening and upgrading
 * old database files, and the not-ready state. setUp creates the singleton for user bob and
 * tearDown closes it, so each test starts from the store that createInstance opens for that user.
 * msg builds a common message from JSON, then sets its seq id, a send time of 1000 + seq and its
 * read flag. seqs turns a result list into its seq ids for order checks.
 */
package com.iflytek.cloud.im.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.iflytek.cloud.im.core.database.ImDatabaseHelper;
import com.iflytek.cloud.im.core.util.PreferenceStore;
import com.iflytek.cloud.im.entity.conversation.Conversation;
import com.iflytek.cloud.im.entity.group.Group;
import com.iflytek.cloud.im.entity.msg.ACKMsg;
import com.iflytek.cloud.im.entity.msg.CommonMsgContent;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupMsgContent;
import com.iflytek.cloud.im.entity.msg.MessageContent;
import com.iflytek.cloud.im.entity.msg.TipMsg;
import com.iflytek.cloud.im.utils.ParseMsg;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {
    private DatabaseManager db;

    @Before
    public void setUp() {
        PreferenceStore.init(RuntimeEnvironment.getApplication());
        // Messages between bob and another user are filed under that other user's chat id, as the
        // tests below show with alice.
        SessionManager.setCurrentUserId("bob");
        DatabaseManager.createInstance(RuntimeEnvironment.getApplication(), "bob");
        db = DatabaseManager.getInstance();
    }

    @After
    public void tearDown() {
        db.close();
    }

    private static CommonMsgContent msg(String id, String from, String to, long seq, int read) throws Exception {
        // The arguments go into the JSON text as they are, so they must not contain a double
        // quote.
        CommonMsgContent c = ParseMsg.parse2CommonContent("{\"from\":\"" + from + "\",\"to\":\"" + to
                + "\",\"cMsgID\":\"" + id + "\",\"recvType\":0,\"msgType\":0,\"msg\":{\"text\":\"t" + seq + "\"}}");
        c.setSeqID(seq);
        c.setSendTime(1000 + seq);
        c.setHasRead(read);
        return c;
    }

    private static List<Long> seqs(List<MessageContent> list) {
        List<Long> out = new ArrayList<Long>();
        for (MessageContent m : list) {
            out.add(m.getSeqID());
        }
        return out;
    }

    @Test
    public void savesAndPagesMessagesPerChat() throws Exception {
        for (int i = 1; i <= 4; i++) {
            assertTrue(db.saveMessage(msg("in" + i, "alice", "bob", i, 0)));
        }
        // An outgoing message to alice is filed under the same chat as the incoming ones from
        // alice.
        db.saveMessage(msg("out5", "bob", "alice", 5, 1));
        // The apostrophe checks that a chat id containing a quote character is stored and queried
        // without breaking the SQL.
        db.saveMessage(msg("q1", "o'neil", "bob", 1, 0));
        // a second save of the same id updates the row
        assertTrue(db.saveMessage(msg("in2", "alice", "bob", 2, 1)));

        // There are still five messages after in2 is saved again, in ascending seq order.
        assertEquals(List.of(1L, 2L, 3L, 4L, 5L), seqs(db.getMessagesByConversation("alice")));
        // With no anchor, the newest 2 come first in descending order: 5, 4.
        assertEquals(List.of(5L, 4L), seqs(db.getMessagesBefore("alice", 2, null)));
        // With in4 as the anchor, the page starts below seq 4, giving 3, 2.
        assertEquals(List.of(3L, 2L), seqs(db.getMessagesBefore("alice", 2, db.getMessage("in4"))));
        assertEquals(1, db.getMessagesByConversation("o'neil").size());
        // getMsgBody returns the stored msg object as JSON text.
        assertEquals("{\"text\":\"t3\"}", ((CommonMsgContent) db.getMessage("in3")).getMsgBody());
        assertNull(db.getMessage("none"));

        TipMsg tip = ParseMsg.parse2TipMsg("{\"from\":\"alice\",\"to\":\"bob\",\"cMsgID\":\"tip\",\"tipType\":1}");
        tip.setSeqID(6);
        tip.setSendTime(1006);
        db.saveMessage(tip);
        // The tip has seq 6, the latest, and becomes the conversation's last message.
        assertTrue(db.getConversation("alice").getLastMsg() instanceof TipMsg);
    }

    @Test
    public void unreadAndReadMarks() throws Exception {
        for (int i = 1; i <= 4; i++) {
            db.saveMessage(msg("in" + i, "alice", "bob", i, 0));
        }
        assertEquals(4, db.getUnreadMessages("alice").size());
        // Four unread messages give the conversation an unread count of 4.
        assertEquals(4, db.getConversation("alice").getNumOfNotReadMsg());
        // After updateSeqId to 2, only messages above seq 2 count as unread: 3 and 4.
        db.updateSeqId("alice", 2);
        assertEquals(List.of(3L, 4L), seqs(db.getUnreadMessages("alice")));
        db.markChatRead("alice");
        assertEquals(0, db.getUnreadMessages("alice").size());

        // sent messages: ack sets state 2 and the server seq; only acked ones get the other side's read mark
        db.saveMessage(msg("out1", "bob", "alice", 0, 1));
        db.saveMessage(msg("out2", "bob", "alice", 0, 1));
        // Both sent messages are put in state 1 before the ack.
        db.updateMessageStatus("out1", 1);
        db.updateMessageStatus("out2", 1);
        assertTrue(db.saveAck(new ACKMsg(new JSONObject("{\"cMsgID\":\"out1\",\"status\":0,\"seqID\":10,\"sendTime\":2000}"))));
        // A status of 7 is refused with false.
        assertFalse(db.updateMessageStatus("out2", 7));
        // A max seq of 10 reaches out1, whose ack gave it seq 10; out2 still has seq 0 and no ack.
        db.updateMaxSeq("alice", 10);
        assertEquals(2, db.getMessage("out1").getState());
        assertEquals(10, db.getMessage("out1").getSeqID());
        assertEquals(1, db.getMessage("out1").getOtherSideRead());
        assertEquals(0, db.getMessage("out2").getOtherSideRead());
        // messages still sending are reset to failed
        db.resetSendingMessages();
        assertEquals(0, db.getMessage("out2").getState());
    }

    @Test
    public void conversationsAndTheirRemoval() throws Exception {
        db.saveMessage(msg("a1", "alice", "bob", 1, 0));
        db.saveMessage(msg("a2", "alice", "bob", 2, 0));
        db.saveMessage(msg("c1", "carol", "bob", 1, 0));
        db.saveGroupNotify(ParseMsg.parse2GroupMsgContent("{\"cMsgID\":\"n1\",\"from\":\"x\",\"to\":\"bob\",\"gid\":\"g\"}", 1));

        List<Conversation> all = db.getConversations();
        // There are three conversations: alice, carol and the group-notice one.
        assertEquals(3, all.size());
        // The notice conversation is listed last, with type 2 and one unread notice.
        Conversation notify = all.get(2);
        assertEquals(2, notify.getConversationType());
        assertEquals("n1", notify.getLastMsgID());
        assertEquals(1, notify.getNumOfNotReadMsg());
        assertEquals("a2", db.getConversation("alice").getLastMsgID());

        assertTrue(db.removeConversation("alice"));
        assertNull(db.getConversation("alice"));
        // Deleting the notice conversation object also leaves getGroupNotifyConversation with
        // nothing.
        assertTrue(db.deleteConversation(notify));
        assertNull(db.getGroupNotifyConversation());
        assertTrue(db.deleteConversationByTitle("carol"));
        // With no conversations left, getConversations returns null rather than an empty list.
        assertNull(db.getConversations());

        // group notices alone still make a conversation
        db.saveGroupNotify(ParseMsg.parse2GroupMsgContent("{\"cMsgID\":\"n2\",\"from\":\"x\",\"to\":\"bob\",\"gid\":\"g\"}", 1));
        assertEquals("n2", db.getConversations().get(0).getLastMsgID());
    }

    @Test
    public void groupsByIdNameOwnerAndType() throws Exception {
        // Group JSON is accepted both wrapped in an info object and flat, as in the next save.
        db.saveGroup(new Group(new JSONObject("{\"info\":{\"gid\":\"g1\",\"gname\":\"Team\",\"type\":0,"
                + "\"owner\":\"alice\",\"maxusers\":50,\"members\":[\"alice\",\"bob\"],\"managers\":[\"bob\"]}}")));
        db.saveGroup(new Group(new JSONObject("{\"gid\":\"g2\",\"gname\":\"Mine\",\"type\":1,\"owner\":\"bob\"}")));
        assertEquals("Team", db.getGroupNameById("g1"));
        assertEquals("alice", db.getGroupOwner("g1"));
        assertEquals(List.of("alice", "bob"), db.getGroup("g1").getMemeber());
        // g1, with type 0 and alice as owner, comes first in the joined list. g2, with type 1 and
        // owned by bob, comes first in the managed list.
        assertEquals("g1", db.getJoinedGroups().get(0).getGid());
        assertEquals("g2", db.getManagedGroups().get(0).getGid());

        // an update with no member list keeps the stored members
        db.saveGroup(new Group(new JSONObject("{\"gid\":\"g1\",\"gname\":\"Renamed\",\"owner\":\"bob\"}")));
        assertEquals("Renamed", db.getGroupNameById("g1"));
        assertEquals(2, db.getGroup("g1").getMemeber().size());
        // The update replaced g1 in place, so there are still two groups.
        assertEquals(2, db.getAllGroups().size());
        assertTrue(db.deleteGroup("g2"));
        // The second delete finds no row and returns false.
        assertFalse(db.deleteGroup("g2"));
        assertNull(db.getGroup("g2"));
    }

    @Test
    public void groupNoticesAndHandlingState() throws Exception {
        for (int i = 1; i <= 3; i++) {
            GroupMsgContent n = ParseMsg.parse2GroupMsgContent("{\"cMsgID\":\"n" + i + "\",\"from\":\"x\",\"to\":\"bob\","
                    + "\"gid\":\"g\",\"inviter\":\"x\",\"seqID\":" + i + ",\"sendTime\":" + (100 + i) + "}", 1);
            assertTrue(db.saveGroupNotify(n));
            // Saving the same notice id again returns false.
            assertFalse(db.saveGroupNotify(n));
        }
        assertEquals(3, db.getGroupNotifies().size());
        // getGroupNotifies puts the newest first: n3, with seq 3 and send time 103.
        assertEquals("n3", db.getGroupNotifies().get(0).getCMsgID());
        db.setGroupNotifyHandleStatus("n1", 1);
        db.setGroupNotifyHandleStatus("n2", 2);
        db.setGroupNotifyHandleStatus("n3", 3);
        // Setting status 4 on n3 returns false, and the loop below still sees 3.
        assertFalse(db.setGroupNotifyHandleStatus("n3", 4));
        List<Integer> states = new ArrayList<Integer>();
        // getGroupNotifyList gives the notices oldest first, the reverse of getGroupNotifies, each
        // with the message type 1 passed when it was parsed.
        for (GroupMsgContent n : db.getGroupNotifyList()) {
            states.add(n.getHandleStatus());
            assertEquals(1, n.getgMsgType());
        }
        assertEquals(List.of(1, 2, 3), states);
        assertTrue(db.markGroupNotifiesRead());
        // After markGroupNotifiesRead the list is empty, so it holds only unread notices.
        assertEquals(0, db.getGroupNotifyList().size());
    }

    @Test
    public void sequenceIdsKeepTheirMaximum() throws Exception {
        // every cursor the store opens is closed again
        final List<Cursor> cursors = new ArrayList<Cursor>();
        // The store's SQLiteDatabase sits in ImDatabaseHelper's static field "database".
        // Reflection swaps in a second handle on the same file, whose cursor factory records every
        // cursor it creates.
        Field shared = ImDatabaseHelper.class.getDeclaredField("database");
        shared.setAccessible(true);
        SQLiteDatabase store = (SQLiteDatabase) shared.get(null);
        SQLiteDatabase tracked = SQLiteDatabase.openDatabase(store.getPath(), (base, driver, table, query) -> {
            Cursor cursor = new SQLiteCursor(driver, table, query);
            cursors.add(cursor);
            return cursor;
        }, SQLiteDatabase.OPEN_READWRITE);
        shared.set(null, tracked);

        // No user seq id is stored yet, so 0 comes back.
        assertEquals(0, db.getUserSeqId());
        db.saveSeqId(msg("a", "alice", "bob", 7, 0), false);
        // A lower seq of 5 saved after 7 does not lower the stored value.
        db.saveSeqId(msg("b", "alice", "bob", 5, 0), false);
        MessageContent groupMsg = msg("g", "alice", "g1", 9, 0);
        groupMsg.setRecvType(1);
        // A recvType of 1 files the seq under the receiver g1.
        db.saveSeqId(groupMsg, false);
        // The true flag stores the seq as the group-notice seq id.
        db.saveSeqId(msg("n", "x", "bob", 3, 0), true);
        assertEquals(7, db.getUserSeqId());
        assertEquals(9, db.getSeqId("g1"));
        assertEquals(3, db.getGroupNotifySeqId());
        // max_seq_id holds the highest seq saved, which is 9, from the group message.
        assertEquals(9, db.getSeqId("max_seq_id"));

        // The original handle is put back before the tracked one is closed, so the store never
        // uses a closed database.
        shared.set(null, store);
        tracked.close();
        for (Cursor cursor : cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void reopeningKeepsTheUserAndUpgradesOldFiles() throws Exception {
        // an empty user id stands for the session's user, whose store stays as it is
        db.saveMessage(msg("out1", "bob", "alice", 0, 1));
        db.updateMessageStatus("out1", 1);
        DatabaseManager.createInstance(RuntimeEnvironment.getApplication(), "");
        assertSame(db, DatabaseManager.getInstance());
        assertEquals(1, db.getMessage("out1").getState());

        // a version 2 file, whose tables lack the columns later versions added
        File file = RuntimeEnvironment.getApplication().getDatabasePath("IM_DBold.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE local_msg_tb(MSG_ID TEXT PRIMARY KEY,SEND_TIME INTEGER(10),REC_TYPE INTEGER NOT NULL,"
                + "CHAT_ID TEXT NOT NULL,CONTENT TEXT NOT NULL,SENDER TEXT NOT NULL,STATUS INTEGER,STATE INTEGER,SEQ_ID INTEGER)");
        old.execSQL("CREATE TABLE local_group_msg_tb(MSG_ID TEXT PRIMARY KEY,SEND_TIME INTEGER(10) NOT NULL,"
                + "RECV_TYPE INTEGER NOT NULL,SENDER TEXT NOT NULL,CONTENT TEXT NOT NULL,MSG_TYPE INTEGER NOT NULL,"
                + "STATUS INTEGER NOT NULL,SEQ_ID INTEGER NOT NULL,RECEIVER TEXT NOT NULL)");
        old.execSQL("INSERT INTO local_msg_tb VALUES('a0',1000,0,'alice',?,'alice',1,3,0)",
                new Object[] {msg("a0", "alice", "bob", 0, 1).local2String()});
        // Version 2 makes opening the file run the upgrade to the current schema.
        old.setVersion(2);
        old.close();
        DatabaseManager.createInstance(RuntimeEnvironment.getApplication(), "old");
        DatabaseManager upgraded = DatabaseManager.getInstance();
        assertTrue(upgraded.saveMessage(msg("a1", "alice", "bob", 1, 0)));
        // The row from the old file, with seq 0, is kept and sorts before the new seq 1.
        assertEquals(List.of(0L, 1L), seqs(upgraded.getMessagesByConversation("alice")));
        // A group notice can still be saved and listed after the upgrade.
        assertTrue(upgraded.saveGroupNotify(ParseMsg.parse2GroupMsgContent("{\"cMsgID\":\"n1\",\"from\":\"x\",\"to\":\"bob\",\"gid\":\"g\"}", 1)));
        assertEquals(1, upgraded.getGroupNotifyList().size());
    }

    @Test
    public void notReadyAnswersEmpty() throws Exception {
        db.saveMessage(msg("a1", "alice", "bob", 1, 0));
        // While not ready, reads return null or an empty list and writes return false.
        db.setReady(false);
        assertNull(db.getMessage("a1"));
        assertFalse(db.saveMessage(msg("a2", "alice", "bob", 2, 0)));
        assertTrue(db.getContactList().isEmpty());
        // Creating the instance again for the same user makes the held db answer again.
        DatabaseManager.createInstance(RuntimeEnvironment.getApplication(), "bob");
        assertEquals(1, db.getContactList().size());
    }
}
