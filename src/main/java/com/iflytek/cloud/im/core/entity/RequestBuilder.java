/*
 * Static factories that turn the current session and caller input into unsent HttpRequest objects
 * for a chat server. Most methods build a JSON body, post it to a fixed absolute endpoint and tag
 * it as UTF-8 JSON, with the app id and token sent either as X-Appid/X-Token headers or inside the
 * body. The device and message methods instead post to "/" with a Host header, the session id in
 * X-Sid and an X-Sub value naming the action. Session values are read from SessionManager on every
 * call, so they must be set before building; the class keeps no state of its own.
 */
package com.iflytek.cloud.im.core.entity;

import android.text.TextUtils;

import com.iflytek.cloud.im.core.entity.packet.HttpRequest;
import com.iflytek.cloud.im.core.service.SessionManager;
import com.iflytek.cloud.im.core.util.LogDebug;
import com.iflytek.cloud.im.entity.User;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupMsgContent;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupOperInviteMsg;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupOperJoinMsg;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupOperVerifyMsg;
import com.iflytek.cloud.im.entity.msg.ImMessage;
import com.iflytek.cloud.im.entity.msg.MessageConstant;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields; every method is static and returns a new request, so calls may come in any
 * order.
 */
public class RequestBuilder {

    // -----------------------------------------------------------------
    // User
    // -----------------------------------------------------------------
    
    public static HttpRequest buildImportUserRequest(User user) {
        // The fields below are put in order inside one try, so a JSONException leaves only the
        // earlier fields in the body and the request is still built and returned.
        JSONObject jsonObject = new JSONObject();
        
        try {
            // A fresh random UUID is made on each call, so rebuilding the same request, for
            // example for a retry, sends a different cMsgID.
            jsonObject.put("cMsgID", java.util.UUID.randomUUID().toString());
            jsonObject.put("uid", user.getUid());
            jsonObject.put("name", user.getName());
            
            // TextUtils.isEmpty is true for both null and "", so in either case the "icons" key is
            // left out of the body rather than sent empty.
            if (!TextUtils.isEmpty(user.getIcon())) {
                jsonObject.put("icons", user.getIcon());
            }
            
            if (!TextUtils.isEmpty(user.getProps())) {
                jsonObject.put("props", user.getProps());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        String buf = jsonObject.toString();
        final HttpRequest request = HttpRequest.post("https://chat-server.example:444/v1/user/import.do", buf);
        request.addHeader("Content-Type", "application/json;charset=utf-8");
        // An empty app id or token is only logged, at warn and debug level respectively; the
        // header is still added with whatever value the session holds.
        if (TextUtils.isEmpty(SessionManager.getAppId())) {
            LogDebug.w(RequestBuilder.class.getSimpleName(), "buildImportUserRequest: appid = null");
        }
        request.addHeader("X-Appid", SessionManager.getAppId());
        if (TextUtils.isEmpty(SessionManager.getToken())) {
            LogDebug.d(RequestBuilder.class.getSimpleName(), "buildImportUserRequest: token == null");
        }
        request.addHeader("X-Token", SessionManager.getToken());
        
        return request;
    }
    
    // -----------------------------------------------------------------
    // HTTP
    // -----------------------------------------------------------------
    
    public static HttpRequest buildLoginRequest(boolean isPad, boolean force) throws JSONException {
        // Unlike the group builders, this one lets JSONException reach the caller. The body
        // carries the credentials, not headers; with force true and isPad false, for example, it
        // has cmd 1, force 2 and deviceType 1.
        JSONObject json = new JSONObject();
        json.put("appid", SessionManager.getAppId());
        json.put("token", SessionManager.getToken());
        json.put("did", SessionManager.getDid());
        json.put("uid", SessionManager.getCurrentUserId());
        json.put("cmd", 1);
        json.put("force", force ? 2 : 1);
        json.put("deviceType", isPad ? 3 : 1);
        
        String buf = json.toString();
        final HttpRequest request = HttpRequest.post("https://chat-server.example:444/v1/IM/register.do", buf);
        request.addHeader("Content-Type", "application/json;charset=utf-8");
        
        return request;
    }
    
    /**
     * The same register endpoint as login, told apart only by cmd 2. Here push maps to pushflag 1
     * or 2, and it is isPad, not push, that picks deviceType 3 or 1.
     */
    public static HttpRequest buildLogoutRequest(boolean push, boolean isPad) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("appid", SessionManager.getAppId());
        json.put("token", SessionManager.getToken());
        json.put("did", SessionManager.getDid());
        json.put("uid", SessionManager.getCurrentUserId());
        json.put("cmd", 2);
        json.put("pushflag", push ? 1 : 2);
        json.put("deviceType", isPad ? 3 : 1);

        String buf = json.toString();
        final HttpRequest request = HttpRequest.post("https://chat-server.example:444/v1/IM/register.do", buf);
        request.addHeader("Content-Type", "application/json;charset=utf-8");

        return request;
    }
    
    /**
     * No body is sent; the server is reached through the Host header and the action is chosen by
     * X-Sub, which is the only line that differs from buildDeviceLogoutRequest.
     */
    public static HttpRequest buildDeviceLoginRequest() {
        final HttpRequest request = HttpRequest.post("/", null);
        request.addHeader("Host", "chat-server.example:444");
        request.addHeader("X-Sid", SessionManager.getSid());
        request.addHeader("X-Appid", SessionManager.getAppId());
        request.addHeader("X-Token", SessionManager.getToken());
        request.addHeader("X-Sub", "device_login");
        return request;
    }
    
    /**
     * Mirror of buildDeviceLoginRequest, with the X-Sub action set to device_logout.
     */
    public static HttpRequest buildDeviceLogoutRequest() {
        final HttpRequest request = HttpRequest.post("/", null);
        request.addHeader("Host", "chat-server.example:444");
        request.addHeader("X-Sid", SessionManager.getSid());
        request.addHeader("X-Appid", SessionManager.getAppId());
        request.addHeader("X-Token", SessionManager.getToken());
        request.addHeader("X-Sub", "device_logout");
        return request;
    }
    
    public static HttpRequest buildMsgRequest(ImMessage message)
            throws JSONException, UnsupportedEncodingException {
        // The body is the message's own JSON text, so any failure to serialize it surfaces as the
        // declared JSONException.
        String buf = message.json2String();
        final HttpRequest request = HttpRequest.post("/", buf);
        // Content-length counts UTF-8 bytes, not chars: a body of two ASCII letters and one
        // Chinese character has length 3 but is 5 bytes, since that character takes 3 bytes in
        // UTF-8.
        request.addHeader("Content-length",
                String.valueOf(buf.getBytes("utf-8").length));
        request.addHeader("Host", "chat-server.example:444");
        request.addHeader("X-Sid", SessionManager.getSid());
        // The app id comes from the message itself, not from SessionManager, unlike the other
        // headers.
        request.addHeader("X-Appid", message.getAppid());
        request.addHeader("X-Token", SessionManager.getToken());
        request.addHeader("X-Sub", "device_upload");
        return request;
    }
    
    /**
     * 消息确认
     * 
     * @param msgId
     *            消息的唯一编号
     */
    public static HttpRequest buildMsgAckRequest(long msgId) {
        // An empty-body acknowledgement that carries only the session id and the acked id, with no
        // app id or token header.
        final HttpRequest request = HttpRequest.post("/", null);
        request.addHeader("Content-length", "0");
        request.addHeader("Host", "chat-server.example:444");
        request.addHeader("X-Sid", SessionManager.getSid());
        request.addHeader("X-Ack-Only", "true");
        // 消息的id
        request.addHeader("X-Ack-Id", String.valueOf(msgId));
        return request;
    }
    
    /**
     * The single notifyUid is wrapped in a one-element array because "to" is sent as a list; the
     * sender's uid travels in the X-Uid header rather than in the body.
     */
    public static HttpRequest buildSystemNotifyRequest(String notifyUid,
            int objectType, int notifyType, int deviceType) {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        array.put(notifyUid);
        try {
            // 目标对象的id，支持多个id
            json.put("to", array);
            json.put("objectType", objectType);
            json.put("notifyType", notifyType);
            json.put("deviceType", deviceType);
            json.put("did", SessionManager.getDid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        String buf = json.toString();
        final HttpRequest request = HttpRequest.post("https://chat-server.example:444/v1/IM/sysNotify.do",
                buf);
        request.addHeader("Content-Type", "application/json;charset=utf-8");
        request.addHeader("X-Appid", SessionManager.getAppId());
        request.addHeader("X-Token", SessionManager.getToken());
        request.addHeader("X-Uid", SessionManager.getCurrentUserId());
        return request;
    }
    
    
    /**
     * 同步上线请求，包括用户的seqId和所在的组的seqId
     */
    public static HttpRequest buildSyncRequest(long userSeqId, JSONObject groupsSeqIds, boolean isNeedQueryUser) throws JSONException {
        // The body carries the app id and token instead of headers, as in buildLoginRequest.
        JSONObject json = new JSONObject();
        json.put("appid", SessionManager.getAppId());  // 应用的APPId
        json.put("uid", SessionManager.getCurrentUserId());  // 登录用户的uid
        // When isNeedQueryUser is false the userSeqID key is omitted entirely, so only the group
        // sequence ids are sent.
        if (isNeedQueryUser) {
            json.put("userSeqID", userSeqId);      // 用户的SeqId
        }
        // The caller's object is nested as is; org.json's put removes the key when the value is
        // null, so a null groupsSeqIds means no groupsSeqIDs field.
        json.put("groupsSeqIDs", groupsSeqIds);  // 群组分组的SeqId
        json.put("token", SessionManager.getToken());
        
        String buf = json.toString();
        final HttpRequest request = HttpRequest.post("https://chat-server.example:444/v1/IM/syncMsgV3.do", buf);
        request.addHeader("Content-Type", "application/json;charset=utf-8");
        return request;
    }
    
    
    // ---------------------------------------------------------------------------
    // Group
    // ---------------------------------------------------------------------------
    
    /**
     * 创建群
     */
    public static HttpRequest buildCreateGroupRequest(String appid, String token, String uid, Map<String, String> contentMap) {
        // Unlike the other group builders, the app id and token come from the arguments, and the
        // owner is the uid argument rather than the session's current user.
        JSONObject json = new JSONObject();
        try {
            json.put("owner", uid);
            json.put("gname", contentMap.get("gname"));
            // Integer.valueOf throws NumberFormatException if "type" is missing or not numeric;
            // only JSONException is caught here, so that exception reaches the caller.
            json.put("type", Integer.valueOf(contentMap.get("type")));
            json.put("cMsgID",  java.util.UUID.randomUUID().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String buf = json.toString();
        final HttpRequest request = HttpRequest.post("https://chat-server.example:444/v1/group/create.do", buf);
        request.addHeader("Content-Type", "application/json;charset=utf-8");
        request.addHeader("X-Appid", appid);
        request.addHeader("X-Token", token);
        return request;
    }

    /**
     * 添加成员
     */
    public static HttpRequest addMemberRequest(Map<String, String> map) {
        JSONObject json = new JSONObject();
        try {
            // the current user's uid
            json.put("uid", SessionManager.getCurrentUserId());    
            // the group's number
            json.put("gid", map.get("gid"));
            // the unique number of msg
            json.put("cMsgID", java.util.UUID.randomUUID().toString());    
            
            // "members" must be JSON array text, such as ["a","b"]. If it does not parse, the
            // JSONException is caught after uid, gid and cMsgID were put, so the body is sent
            // without members, type or msg.
            String members = map.get("members");
            // the array of the adding members's uid
            json.put("members", new JSONArray(members));    
            // The type string is parsed as an integer; a missing or non-numeric value throws
            // NumberFormatException out of the method.
            json.put("type", Integer.valueOf(map.get("type")));        
            // 可选的附加消息
            String msg = map.get("msg");
            // The optional note is sent only when it is neither null nor empty.
            if (!TextUtils.isEmpty(msg)) {
                json.put("msg", msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String buf = json.toString();
        final HttpRequest request = HttpRequest.post("https://chat-server.example:444/v1/group/add.do", buf);
        request.addHeader("Content-Type", "application/json;charset=utf-8");
        request.addHeader("X-Appid",  SessionManager.getAppId());
        request.addHeader("X-Token",  SessionManager.getToken());
        return request;
    }

    /**
     * The body is gid, current uid and a fresh cMsgID; exitGroupRequest, removeGroupRequest and
     * getGroupInfoRequest build the same shape and differ only in endpoint.
     */
    public static HttpRequest joinGroupRequest(Map<String, String> map) {
        JSONObject json = new JSONObject();
        try {
            json.put("gid", map.get("gid"));
            json.put("uid", SessionManager.getCurrentUserId());
            json.put("cMsgID", java.util.UUID.randomUUID().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String buf = json.toString();
        final HttpRequest request = HttpRequest.post("https://chat-server.example:444/v1/group/join.do", buf);
        request.addHeader("Content-Type", "application/json;charset=utf-8");
        request.addHeader("X-Appid",  SessionManager.getAppId());
        request.addHeader("X-Token",  SessionManager.getToken());
        return request;
    }

    /**
     * Same body as joinGroupRequest, posted to the exit endpoint.
     */
    public static HttpRequest exitGroupRequest(Map<String, String> map) {
        JSONObject json = new JSONObject();
        
        try {
            json.put("gid", map.get("gid"));
            json.put("uid", SessionManager.getCurrentUserId());
            json.put("cMsgID", java.util.UUID.randomUUID().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String buf = json.toString();
        final HttpRequest request = HttpRequest.post("https://chat-server.example:444/v1/group/exit.do", buf);
        request.addHeader("Content-Type", "application/json;charset=utf-8");
        request.addHeader("X-Appid",  SessionManager.getAppId());
        request.addHeader("X-Token",  SessionManager.getToken());
        return request;
    }

    /**
     * The caller's "owner" entry is sent under the key "newowner", while "uid" stays the current
     * user making the transfer.
     */
    public static HttpRequest transferGroupOwnerRequest(Map<String, String> map) {
        JSONObject json = new JSONObject();
        try {
            json.put("gid", map.get("gid"));
            json.put("newowner", map.get("owner"));
            json.put("uid", SessionManager.getCurrentUserId());
            json.put("cMsgID", java.util.UUID.randomUUID().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String buf = json.toString();
        final HttpRequest request = HttpRequest.post("https://chat-server.example:444/v1/group/transfer.do", buf);
        request.addHeader("Content-Type", "application/json;charset=utf-8");
        request.addHeader("X-Appid",  SessionManager.getAppId());
        request.addHeader("X-Token",  SessionManager.getToken());
        return request;
    }

    /**
     * Same body as joinGroupRequest, posted to the remove endpoint.
     */
    public static HttpRequest removeGroupRequest(Map<String, String> map) {
        JSONObject json = new JSONObject();
        try {
            json.put("gid", map.get("gid"));
            json.put("uid", SessionManager.getCurrentUserId());
            json.put("cMsgID", java.util.UUID.randomUUID().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String buf = json.toString();
        final HttpRequest request = HttpRequest.post("https://chat-server.example:444/v1/group/remove.do", buf);
        request.addHeader("Content-Type", "application/json;charset=utf-8");
        request.addHeader("X-Appid",  SessionManager.getAppId());
        request.addHeader("X-Token",  SessionManager.getToken());
        return request;
    }

    /**
     * The array is parsed before any field is put, so if "members" is not valid JSON array text
     * the body is sent as an empty object "{}".
     */
    public static HttpRequest kickGroupers(Map<String, String> map) {
        JSONObject json = new JSONObject();
        try {
            String groupers = map.get("members");
            JSONArray grouperArray = new JSONArray(groupers);
            
            json.put("gid", map.get("gid"));
            json.put("uid", SessionManager.getCurrentUserId());
            json.put("members", grouperArray);
            json.put("cMsgID", java.util.UUID.randomUUID().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String buf = json.toString();
        final HttpRequest request = HttpRequest.post("https://chat-server.example:444/v1/group/kick.do", buf);
        request.addHeader("Content-Type", "application/json;charset=utf-8");
        request.addHeader("X-Appid",  SessionManager.getAppId());
        request.addHeader("X-Token",  SessionManager.getToken());
        return request;
    }

    /**
     * Same body as joinGroupRequest, posted to the getinfo endpoint.
     */
    public static HttpRequest getGroupInfoRequest(Map<String, String> map) {
        JSONObject json = new JSONObject();
        try {
            json.put("gid", map.get("gid"));
            json.put("uid", SessionManager.getCurrentUserId());
            json.put("cMsgID", java.util.UUID.randomUUID().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String buf = json.toString();
        final HttpRequest request = HttpRequest.post("https://chat-server.example:444/v1/group/getinfo.do", buf);
        request.addHeader("Content-Type", "application/json;charset=utf-8");
        request.addHeader("X-Appid",  SessionManager.getAppId());
        request.addHeader("X-Token",  SessionManager.getToken());
        return request;
    }

    /**
     * The map carries a String under "gid" and a List<String> under "managers"; other value types
     * fail the casts with ClassCastException before any JSON is built.
     */
    public static HttpRequest appointGroupManagerRequest(Map<String, Object> map) {
        String gid = (String) map.get("gid");
        @SuppressWarnings("unchecked")
        List<String> managers = (List<String>) map.get("managers");
        JSONObject json = new JSONObject();
        try {
            json.put("gid", gid);
            json.put("uid", SessionManager.getCurrentUserId());
            json.put("cMsgID", java.util.UUID.randomUUID().toString());
            // The manager ids are copied into a JSONArray and sent under the key "members", not
            // "managers".
            json.put("members", new JSONArray(managers));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String buf = json.toString();
        final HttpRequest request = HttpRequest.post("https://chat-server.example:444/v1/group/appointmgr.do", buf);
        request.addHeader("Content-Type", "application/json;charset=utf-8");
        request.addHeader("X-Appid",  SessionManager.getAppId());
        request.addHeader("X-Token",  SessionManager.getToken());
        return request;
    }

    /**
     * Same body as appointGroupManagerRequest, posted to the revoke endpoint.
     */
    public static HttpRequest removeGroupManagerRequest(Map<String, Object> map) {
        String gid = (String) map.get("gid");
        @SuppressWarnings("unchecked")
        List<String> managers = (List<String>) map.get("managers");
        JSONObject json = new JSONObject();
        try {
            json.put("gid", gid);
            json.put("uid", SessionManager.getCurrentUserId());
            json.put("cMsgID", java.util.UUID.randomUUID().toString());
            json.put("members", new JSONArray(managers));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String buf = json.toString();
        final HttpRequest request = HttpRequest.post("https://chat-server.example:444/v1/group/revokemgr.do", buf);
        request.addHeader("Content-Type", "application/json;charset=utf-8");
        request.addHeader("X-Appid",  SessionManager.getAppId());
        request.addHeader("X-Token",  SessionManager.getToken());
        return request;
    }

    /**
     * Picks the verify type code and the parties to name from the notification's message type;
     * each cast assumes the content object is the subclass matching that type.
     */
    public static HttpRequest handleGroupRequest(boolean isAgree, GroupMsgContent content) {
        String gid = content.getGid();
        
        String inviter = null;
        String invitee = null;
        String applicant = null;
        // If the message type matches none of the three cases, type stays 0 and no inviter,
        // invitee or applicant is set.
        int type = 0;
        
        switch (content.getgMsgType()) {
        case MessageConstant.MESSAGE_CMD_GRP_OPERINVITE:
            GroupOperInviteMsg groupOperInviteMsg = (GroupOperInviteMsg) content;
            inviter = groupOperInviteMsg.getInviter();
            // For an invite, the invitee is taken as the notification's receiver rather than read
            // from the invite message.
            invitee = content.getReceiver();
            type = 1;
            break;
        case MessageConstant.MESSAGE_CMD_GRP_OPERVERIFY:
            GroupOperVerifyMsg groupOperVerifyMsg = (GroupOperVerifyMsg) content;
            inviter = groupOperVerifyMsg.getInviter();
            invitee = groupOperVerifyMsg.getInvitee();
            type = 2;
            break;
        case MessageConstant.MESSAGE_CMD_GRP_OPERJOIN:
            GroupOperJoinMsg groupOperJoinMsg = (GroupOperJoinMsg) content;
            applicant = groupOperJoinMsg.getApplicant();
            type = 3;
            break;
        }
        // 0 == agree ; 1 == deny
        int oper = isAgree ? 0 : 1;
        
        JSONObject json = new JSONObject();
        try {
            json.put("gid", gid);
            json.put("uid", SessionManager.getCurrentUserId());
            json.put("cMsgID", java.util.UUID.randomUUID().toString());
            // type: 1/invite_verify 2/verify_invitation 3/verify_join
            json.put("type", type);    
            // oper == 0/agree  1/deny
            json.put("oper", oper);    
            
            // Only the parties set by the matching case are written, so a join approval body
            // carries applicant but neither inviter nor invitee.
            if (inviter != null) {
                json.put("inviter", inviter);            
            } 
            if (invitee != null) {
                json.put("invitee", invitee);

            } 
            if (applicant != null) {                
                json.put("applicant", applicant);
            } 
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String buf = json.toString();
        final HttpRequest request = HttpRequest.post("https://chat-server.example:444/v1/group/verify.do", buf);
        request.addHeader("Content-Type", "application/json;charset=utf-8");
        request.addHeader("X-Appid",  SessionManager.getAppId());
        request.addHeader("X-Token",  SessionManager.getToken());
        return request;
    }

    public static HttpRequest getGroupListRequest() {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", SessionManager.getCurrentUserId());
            json.put("cMsgID", java.util.UUID.randomUUID().toString());
            // The body is logged at debug level before the request is built, so the current uid
            // appears in the log.
            LogDebug.d("RequestBuilder", "request:" + json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String buf = json.toString();
        final HttpRequest request = HttpRequest.post("https://chat-server.example:444/v1/group/getlist.do", buf);
        request.addHeader("Content-Type", "application/json;charset=utf-8");
        request.addHeader("X-Appid",  SessionManager.getAppId());
        request.addHeader("X-Token",  SessionManager.getToken());
        return request;
    }

    /**
     * The body has only the search text and a cMsgID; the user is identified through the headers
     * alone.
     */
    public static HttpRequest searchGroupRequest(String word) {
        JSONObject json = new JSONObject();
        try {
            json.put("condition", word);
            json.put("cMsgID", java.util.UUID.randomUUID().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String buf = json.toString();
        final HttpRequest request = HttpRequest.post("https://chat-server.example:444/v1/group/search.do", buf);
        request.addHeader("Content-Type", "application/json;charset=utf-8");
        request.addHeader("X-Appid",  SessionManager.getAppId());
        request.addHeader("X-Token",  SessionManager.getToken());
        return request;
    }

    /**
     * Like buildSyncRequest, the credentials go in the body and no X-Appid or X-Token header is
     * added.
     */
    public static HttpRequest buildQueryGroupReadedSeqIDsRequst() {
        JSONObject json = new JSONObject();
        try {
            json.put("appid", SessionManager.getAppId());
            json.put("token", SessionManager.getToken());
            json.put("uid", SessionManager.getCurrentUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String buf = json.toString();
        final HttpRequest request = HttpRequest.post("https://chat-server.example:444/v1/IM/syncSeqIDs.do", buf);
        request.addHeader("Content-Type", "application/json;charset=utf-8");
        return request;
    }

    /**
     * Only the current user's uid is sent, so this asks about the session's own user; the
     * credentials go in headers.
     */
    public static HttpRequest isOnlineRequest() {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", SessionManager.getCurrentUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String buf = json.toString();
        final HttpRequest request = HttpRequest.post(" https://chat-server.example:444/v1/query/userstate.do", buf);
        request.addHeader("Content-Type", "application/json;charset=utf-8");
        request.addHeader("X-Appid",  SessionManager.getAppId());
        request.addHeader("X-Token",  SessionManager.getToken());
        return request;
    }
    
}
