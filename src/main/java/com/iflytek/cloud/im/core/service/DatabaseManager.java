/*
 * Keeps one shared set of per-user database stores for messages, groups, sync sequence numbers and
 * group notifications, and answers queries and updates over them. createInstance builds the
 * instance for a user id or replaces it for another one, while close drops the helper and the
 * shared instance. Most accessors first call ensureStores to recreate a missing helper or store,
 * then check the ready flag and return null, false or an empty list when it is off. Conversation
 * lists are assembled from each chat's last message and unread count, plus one group-notification
 * entry.
 */
package com.iflytek.cloud.im.core.service;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.cloud.im.core.database.GroupMsgStore;
import com.iflytek.cloud.im.core.database.GroupStore;
import com.iflytek.cloud.im.core.database.ImDatabaseHelper;
import com.iflytek.cloud.im.core.database.MessageStore;
import com.iflytek.cloud.im.core.database.SyncInfoStore;
import com.iflytek.cloud.im.core.util.LogDebug;
import com.iflytek.cloud.im.core.util.StringUtil;
import com.iflytek.cloud.im.entity.conversation.Conversation;
import com.iflytek.cloud.im.entity.group.Group;
import com.iflytek.cloud.im.entity.msg.ACKMsg;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupMsgContent;
import com.iflytek.cloud.im.entity.msg.MessageConstant;
import com.iflytek.cloud.im.entity.msg.MessageContent;

import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {
    private static DatabaseManager instance;

    private Context context;
    private String uid;
    /**
     * Static, so getUid reports the user of the latest createInstance, not the uid given to this
     * object's constructor. It starts empty.
     */
    private static String currentUid = "";

    private MessageStore messageStore;
    private GroupStore groupStore;
    private SyncInfoStore seqStore;
    private GroupMsgStore groupNotifyStore;
    /**
     * Gate checked by the accessors: true from construction until close or setReady(false), and
     * set again when createInstance is called for the same user.
     */
    private boolean ready = false;
    /**
     * Taken only by saveGroup; no other method here synchronizes on it.
     */
    private Object lock = new Object();

    private DatabaseManager(Context context, String uid) {
        this.context = context;
        this.uid = uid;
        // The helper is opened for this user before any store is built, since each store is
        // created from the context alone.
        ImDatabaseHelper.init(this.context, this.uid);
        messageStore = new MessageStore(this.context);
        seqStore = new SyncInfoStore(this.context);
        groupStore = new GroupStore(this.context);
        groupNotifyStore = new GroupMsgStore(this.context);
        ready = true;
    }

    /**
     * 创建DatabaseManager实例
     *
     * @param context
     * @param userId
     */
    public static void createInstance(Context context, String userId) {
        // Example: a first call with an empty id while the session user is "u1" sets currentUid to
        // "u1" and opens that user's helper.
        if (instance == null) {
            LogDebug.d("IMClientDBCore", "createInstance uid is:" + userId);
            if (TextUtils.isEmpty(userId)) {
                currentUid = SessionManager.getCurrentUserId();
            } else {
                currentUid = userId;
            }
            instance = new DatabaseManager(context, currentUid);
        } else {
            // A different user replaces the instance. Sending messages are reset, the helper is
            // closed, and the instance is rebuilt recursively. The same user, also when given as
            // an empty userId, just re-enables the existing instance.
            if (!StringUtil.equals(instance.getUid(),
                    TextUtils.isEmpty(userId) ? SessionManager.getCurrentUserId() : userId)) {
                LogDebug.d("IMClientDBCore", "createInstance again");
                DatabaseManager.instance.resetSendingMessages();
                DatabaseManager.instance.close();
                DatabaseManager.instance = null;
                createInstance(context, userId);
            } else {
                instance.setReady(true);
            }
        }
    }

    /**
     * 获取DatabaseManager实例
     *
     * @return DatabaseManager实例
     */
    public static DatabaseManager getInstance() {
        return instance;
    }

    /**
     * 关闭
     */
    public void close() {
        // Closes the shared helper and clears the static instance even when called on some other
        // object. The stores are nulled, so a later accessor on this object rebuilds them through
        // ensureStores but still returns defaults while ready is false.
        ImDatabaseHelper.closeInstance();
        instance = null;
        messageStore = null;
        seqStore = null;
        groupStore = null;
        groupNotifyStore = null;
        ready = false;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Lazily rebuilds what close nulled. A missing helper is reopened for getUid, the static
     * current user, and each missing store is created anew. The ready flag is left unchanged.
     */
    private void ensureStores() {
        if (ImDatabaseHelper.getInstance() == null) {
            ImDatabaseHelper.init(context, getUid());
        }
        if (messageStore == null) {
            messageStore = new MessageStore(context);
        }
        if (groupStore == null) {
            groupStore = new GroupStore(context);
        }
        if (seqStore == null) {
            seqStore = new SyncInfoStore(context);
        }
        if (groupNotifyStore == null) {
            groupNotifyStore = new GroupMsgStore(context);
        }
    }

    public String getUid() {
        return currentUid;
    }

    /**
     * 获取会话列表
     *
     * @return 会话列表
     */
    public List<Conversation> getConversations() {
        // Returns null rather than an empty list when there are no contacts other than the
        // system-notify id and no group notify conversation.
        Conversation conversation = null;
        List<Conversation> results = null;
        List<String> users = getContactList();
        // The system-notify id is dropped from the contact list so that it never becomes a
        // conversation of its own.
        users.remove("$SystemNotify$");
        // When not ready the contact list is empty and the group-notify lookup gives null, so this
        // path returns null as well.
        if (users.size() == 0 && getGroupNotifyConversation() == null) {
            LogDebug.d("IMClientDBCore", "contact was null");
            return null;
        }

        results = new ArrayList<Conversation>();
        for (String user : users) {
            // A chat without a last message gives null and is skipped, so results can be shorter
            // than users.
            conversation = getConversation(user);
            if (conversation != null) {
                results.add(conversation);
            }
        }

        // 处理群通知
        conversation = getGroupNotifyConversation();
        // The group-notification entry, when present, is added after all the chat conversations.
        if (conversation != null) {
            results.add(conversation);
        }

        return results;
    }

    /**
     * 获取指定会话
     *
     * @param conversationTile 会话title
     * @return Conversation
     */
    public Conversation getConversation(String conversationTile) {
        // Builds a view from the chat's last message. Its type is that message's receive type, and
        // its unread count is the size of getUnreadMessages, where null or empty gives 0. A chat
        // with no last message yields null.
        ensureStores();
        if (!ready) {
            return null;
        }
        Conversation conversation = null;
        MessageContent lastMessage = messageStore.getLastMessage(conversationTile);
        if (lastMessage != null) {
            conversation = new Conversation();
            conversation.setConversationTile(conversationTile);
            conversation.setConversationType(lastMessage.getRecvType());
            conversation.setLastMsg(lastMessage);
            conversation.setLastMsgID(lastMessage.getCMsgID());
            conversation.setLastSendTime(lastMessage.getSendTime());

            ArrayList<MessageContent> results = getUnreadMessages(conversationTile);
            if (results != null && results.size() > 0) {
                conversation.setNumOfNotReadMsg(results.size());
            } else {
                conversation.setNumOfNotReadMsg(0);
            }
        }
        return conversation;
    }

    /**
     * 获取联系人列表
     *
     * @return 联系人列表
     */
    public List<String> getContactList() {
        ensureStores();
        if (!ready) {
            return new ArrayList<String>();
        }
        return messageStore.getAllChatIds();
    }

    /**
     * 获取指定消息
     *
     * @param msgId 消息ID
     * @return MessageContent
     */
    public MessageContent getMessage(String msgId) {
        ensureStores();
        if (!ready) {
            return null;
        }

        return messageStore.findMessage(msgId);
    }

    /**
     * 保存消息内容
     *
     * @param content MessageContent
     */
    public boolean saveMessage(MessageContent content) {
        ensureStores();
        if (!ready) {
            return false;
        }
        if (content == null) {
            LogDebug.w("IMClientDBCore", "content is null");
            return false;
        }

        return messageStore.saveMessage(content);
    }

    public boolean deleteConversation(Conversation conversation) {
        ensureStores();
        if (!ready) {
            return false;
        }
        boolean result = false;
        // Personal and group chats delete their messages by title. A group-notify conversation
        // deletes every group notification whatever its title. Any other type deletes nothing and
        // returns false.
        if (conversation.getConversationType() == MessageConstant.MESSAGE_CONTENT_RECEIVE_TYPE_PERSONAL ||
                conversation.getConversationType() == MessageConstant.MESSAGE_CONTENT_RECEIVE_TYPE_GROUP) {
            result = messageStore.deleteChatMessages(conversation.getConversationTitle());
        } else if (conversation.getConversationType() == MessageConstant.MESSAGE_CONTENT_RECEIVE_TYPE_GROUP_NOTIFY) {
            result = groupNotifyStore.deleteAllGroupMsgs();
        }

        return result;
    }

    public boolean deleteConversationByTitle(String title) {
        ensureStores();
        if (!ready) {
            return false;
        }

        return messageStore.deleteChatMessages(title);
    }

    public boolean markChatRead(String chatId) {
        ensureStores();
        if (!ready) {
            return false;
        }

        return messageStore.markChatRead(chatId);
    }

    /**
     * Marks this chat read up to maxSeqId in the message store; updateMaxSeq below passes the same
     * kind of bound as the other side's read point.
     */
    public Boolean updateSeqId(String chatId, long maxSeqId) {
        ensureStores();
        if (!ready) {
            return false;
        }

        return messageStore.markReadUpTo(chatId, maxSeqId);
    }

    public Boolean updateMaxSeq(String chatId, long maxSeqId) {
        ensureStores();
        if (!ready) {
            return false;
        }

        return messageStore.markOtherSideRead(chatId, maxSeqId);
    }

    /**
     * 更新消息状态
     *
     * @param msgId 消息的CMsgId
     * @param state 状态
     * @return 更新是否成功的标志位
     */
    public boolean updateMessageStatus(String msgId, int state) {
        // States outside the four send states are refused before any store work, so an unknown
        // value returns false without touching the database.
        if (state != MessageConstant.MESSAGE_CONTENT_SEND_ING &&
                state != MessageConstant.MESSAGE_CONTENT_SEND_DONE &&
                state != MessageConstant.MESSAGE_CONTENT_SEND_DEFAULT &&
                state != MessageConstant.MESSAGE_CONTENT_SEND_UN) {
            return false;
        }
        ensureStores();
        if (!ready) {
            return false;
        }

        return messageStore.updateMessageState(msgId, state);
    }

    public boolean removeConversation(String conversationTitle) {
        ensureStores();
        if (!ready) {
            return false;
        }

        return messageStore.deleteChatMessages(conversationTitle);
    }

    /**
     * 更新ACK信息
     *
     * @param msg ACK消息
     * @return 更新是否成功的标志位
     */
    public boolean saveAck(ACKMsg msg) {
        ensureStores();
        if (!ready) {
            return false;
        }

        // An ack fills in the server sequence id and the send time for its client message id and
        // marks that message done.
        return messageStore.updateMessageInfo(msg.getCMsgID(), msg.getSeqID(), msg.getSendTime(),
                MessageConstant.MESSAGE_CONTENT_SEND_DONE);
    }

    /**
     * 获取指定会话下的所有消息
     *
     * @param conversationTitle 会话标题
     * @return null or List<MessageContent>
     */
    public ArrayList<MessageContent> getMessagesByConversation(String conversationTitle) {
        ensureStores();
        if (!ready) {
            return null;
        }

        return messageStore.getMessagesByChat(conversationTitle);
    }

    /**
     * Reads earlier messages of the chat relative to reference, with limit passed on to the store;
     * returns null when not ready.
     */
    public ArrayList<MessageContent> getMessagesBefore(String chat, int limit, MessageContent reference) {
        ensureStores();
        if (!ready) {
            return null;
        }

        return messageStore.getMessagesBefore(chat, limit, reference);
    }

    /**
     * 获取未读消息
     *
     * @param conversationTitle 会话title
     */
    public ArrayList<MessageContent> getUnreadMessages(final String conversationTitle) {
        ensureStores();
        if (!ready) {
            return null;
        }

        return messageStore.getUnreadMessages(conversationTitle);
    }

    /**
     * 重置发送中的消息
     */
    public boolean resetSendingMessages() {
        ensureStores();
        if (!ready) {
            return false;
        }

        // Only messages still in the sending state are reset; no message is removed.
        return messageStore.resetSendingMessages();
    }

    /**
     * 保存群组通知
     */
    public boolean saveGroupNotify(GroupMsgContent groupMsgContent) {
        ensureStores();
        // The null check comes before the ready check, so a null notification logs and returns
        // false even when not ready. The stores are ensured either way.
        if (groupMsgContent == null) {
            LogDebug.d("IMClientDBCore", "content is null");
            return false;
        }

        if (!ready) {
            return false;
        }

        return groupNotifyStore.saveGroupMsg(groupMsgContent);
    }

    /**
     * 获取群通知会话
     */
    public Conversation getGroupNotifyConversation() {
        ensureStores();
        if (!ready) {
            return null;
        }

        Conversation conversation = new Conversation();
        Conversation returnConversation = null;

        // Only the latest group notification decides whether the entry exists. Its title is a
        // fixed string, and its unread count is the number of unread notifications, with 0 when
        // the list is null.
        GroupMsgContent lastGroup = groupNotifyStore.getLastGroupMsg();
        if (lastGroup != null) {
            conversation.setLastMsg(lastGroup);
            conversation.setLastSendTime(lastGroup.getSendTime());
            conversation.setLastMsgID(lastGroup.getCMsgID());

            conversation.setConversationTile("\u7fa4\u901a\u77e5");
            conversation.setConversationType(MessageConstant.MESSAGE_CONTENT_RECEIVE_TYPE_GROUP_NOTIFY);

            List<GroupMsgContent> groupNotifyList = getGroupNotifyList();
            conversation.setNumOfNotReadMsg(groupNotifyList == null ? 0 : groupNotifyList.size());

            returnConversation = conversation;
        }

        return returnConversation;
    }

    /**
     * 标记所有群组通知为已经读
     */
    public boolean markGroupNotifiesRead() {
        ensureStores();
        if (!ready) {
            return false;
        }

        return groupNotifyStore.markAllRead();
    }

    /**
     * 获取群组通知
     */
    public ArrayList<GroupMsgContent> getGroupNotifies() {
        ensureStores();
        if (!ready) {
            return null;
        }

        return groupNotifyStore.getAllGroupMsgs();
    }

    public boolean setGroupNotifyHandleStatus(String msgId, int state) {
        ensureStores();
        if (!ready) {
            return false;
        }

        boolean result = false;
        // State 1 accepts, 2 rejects and 3 ignores the notification; any other state changes
        // nothing and returns false.
        switch (state) {
            case 1:
                result = groupNotifyStore.markAccepted(msgId);
                break;
            case 2:
                result = groupNotifyStore.markRejected(msgId);
                break;
            case 3:
                result = groupNotifyStore.markIgnored(msgId);
                break;
            default:
                break;
        }

        return result;
    }


    public ArrayList<GroupMsgContent> getGroupNotifyList() {
        ensureStores();
        if (!ready) {
            return null;
        }

        return groupNotifyStore.getUnreadGroupMsgs();
    }

    public void saveSeqId(MessageContent content, boolean isGroupNoitfy) {
        // A null message is ignored and nothing is written.
        if (content == null) {
            return;
        }

        long seqId = content.getSeqID();
        String client = "";
        // The key is chosen by kind: group notifications use group_notify_seqid, group chat
        // messages use the group's receiver id, and everything else uses user_seqid. Example: a
        // group message to "g1" with sequence 42 writes 42 under "g1" and then under max_seq_id.
        if (isGroupNoitfy) {
            client = "group_notify_seqid";
        } else {
            int recvType = content.getRecvType();
            if (recvType == MessageConstant.MESSAGE_CONTENT_RECEIVE_TYPE_GROUP) {
                client = content.getReceiver();
            } else {
                client = "user_seqid";
            }
        }

        ensureStores();
        if (ready) {
            seqStore.saveSyncSeq(seqId, client);

            seqStore.saveSyncSeq(seqId, "max_seq_id");
        }
    }

    public long getSeqId(String client) {
        // No ready check is made here, so the store is queried even after setReady(false). The
        // value comes from getMaxSeqId for the given key.
        ensureStores();
        return seqStore.getMaxSeqId(client);
    }

    public long getUserSeqId() {
        // Reads the same key that saveSeqId writes for non-group messages.
        return getSeqId("user_seqid");
    }

    public long getGroupNotifySeqId() {
        return getSeqId("group_notify_seqid");
    }

    /**
     * 保存群的信息
     */
    public boolean saveGroup(Group group) {
        ensureStores();
        // The ready check and the save run together under lock, which serializes concurrent
        // saveGroup calls against each other.
        synchronized (lock) {
            boolean result = false;
            if (!ready) {
                return false;
            }

            result = groupStore.saveGroup(group);
            return result;
        }
    }

    /**
     * 获取所有群组
     */
    public List<Group> getAllGroups() {
        ensureStores();
        if (!ready) {
            return null;
        }

        return groupStore.getAllGroups();
    }

    /**
     * 获取加入的群组
     */
    public List<Group> getJoinedGroups() {
        ensureStores();
        if (!ready) {
            return null;
        }

        // Joined groups come from the store's type-zero query, and managed groups below come from
        // its type-one query.
        return groupStore.getGroupsTypeZero();
    }

    /**
     * 获取拥有的群组
     */
    public List<Group> getManagedGroups() {
        ensureStores();
        if (!ready) {
            return null;
        }

        return groupStore.getGroupsTypeOne();
    }

    /**
     * 获取指定的群
     */
    public Group getGroup(String groupId) {
        ensureStores();
        // A null or empty id returns null without a query.
        if (!ready || TextUtils.isEmpty(groupId)) {
            return null;
        }

        return groupStore.findGroup(groupId);
    }

    public String getGroupNameById(String groupId) {
        ensureStores();
        if (!ready || TextUtils.isEmpty(groupId)) {
            return null;
        }
        return groupStore.getGroupName(groupId);
    }

    public String getGroupOwner(String groupName) {
        ensureStores();
        if (!ready || TextUtils.isEmpty(groupName)) {
            return null;
        }
        return groupStore.getGroupOwner(groupName);
    }

    /**
     * 删除组
     */
    public boolean deleteGroup(String gid) {
        ensureStores();
        if (!ready) {
            return false;
        }

        return groupStore.deleteGroup(gid);
    }
}
