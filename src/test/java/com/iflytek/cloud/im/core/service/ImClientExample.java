/*
 * Runs one chat end to end under Robolectric. The client logs in as ann, a second user ben logs in
 * through ImPeer's raw protocol client, ann sends ben a text and ben sends one back. Every
 * callback appends to a shared log, and the test waits on that log between steps, so login
 * finishes before ben logs in and the message goes out. The log lines are printed at the end, not
 * asserted.
 */
package com.iflytek.cloud.im.core.service;

import static com.iflytek.cloud.im.core.service.IMClientCoreTest.await;

import android.os.Environment;

import com.iflytek.cloud.im.entity.User;
import com.iflytek.cloud.im.entity.msg.CommonMsgContent;
import com.iflytek.cloud.im.entity.msg.MessageContent;
import com.iflytek.cloud.im.listener.ResultCallback;
import com.iflytek.cloud.im.listener.SendMessageCallback;
import com.iflytek.cloud.im.utils.MessageBuilder;
import com.velnerix.stubs.ImService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * README example: the IM client's init, importUser, send and receive, against the IM stand-in.
 * Run with {@code mvn -B test -Dtest=ImClientExample}; a friend (ImPeer) chats back.
 */
@RunWith(RobolectricTestRunner.class)
public class ImClientExample {

    @Test
    public void chat() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ImService.start();
        // A concurrent list, since callbacks may add lines from other threads while await reads
        // it.
        List<String> log = new CopyOnWriteArrayList<>();

        IMClientCore im = new IMClientCore(RuntimeEnvironment.getApplication());
        // The listener is set before login, so it is in place before any message can arrive.
        ImMessageHandler.getInstance().setMsgListener((MessageContent msg) ->
                log.add("received " + ((CommonMsgContent) msg).getMsgBody() + " from " + msg.getSender()));
        im.importUser(new User("ann", "Ann", null, null), false, "ann-token", new ResultCallback<String>() {
            public void onSuccess(String uid) {
                log.add("logged in as " + uid);
            }

            public void onError(int code) {
                log.add("login failed " + code);
            }
        });
        // Either login outcome ends this wait, so a failed login shows up only in the printed log.
        await(() -> !log.isEmpty());

        ImPeer ben = new ImPeer("ben", SessionManager.getAppId()).login();
        im.sendContent(MessageBuilder.buildTextMsgcontent("ben", "hello ben", false, 0, null), 5000,
                new SendMessageCallback<String>() {
                    public void onSuccess(String msgId, long seqId) {
                        log.add("sent, seqID " + seqId);
                    }

                    public void onFaile(String msgId, int code) {
                        log.add("send failed " + code);
                    }
                });
        ben.sendText("ann", "hello ann");
        // Three lines are expected: the login result, the send result and ann's received message.
        // The last two may arrive in either order.
        await(() -> log.size() == 3);
        for (String line : log) {
            System.out.println(line);
        }
    }
}
