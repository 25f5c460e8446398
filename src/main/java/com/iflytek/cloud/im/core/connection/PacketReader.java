/*
 * Runs a daemon thread that parses HTTP-style responses from the socket input stream in a loop,
 * turns each non-heartbeat response into a packet, and hands it to a single-threaded executor that
 * notifies PacketListeners. Heartbeats, which are acknowledgement responses, only refresh
 * lastReceivedTime. open() must run before start(), since it creates the thread and the executor.
 * If the loop throws while the reader is not stopped, the reader stops itself and reports the
 * exception to its ConnectionListener.
 */
package com.iflytek.cloud.im.core.connection;

import com.iflytek.cloud.im.core.entity.PacketListener;
import com.iflytek.cloud.im.core.entity.PacketParser;
import com.iflytek.cloud.im.core.entity.packet.Packet;
import com.iflytek.cloud.im.core.util.LogDebug;
import com.iflytek.cloud.im.core.util.http.HttpResponse;
import com.iflytek.cloud.im.core.util.http.HttpResponseParser;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Reads packets and sends them to packet listeners.
 *
 */
class PacketReader {
    private final String TAG = "PacketReader";

//  服务器数据输入流
    private InputStream inputStream;

//  读包线程
    private Thread readerThread;

//  停止标识
    private boolean stopped;

//  事件通知线程池
    private ExecutorService notifyExecutor;

//  消息通知监听器
    protected final List<PacketListener> listeners = new CopyOnWriteArrayList<PacketListener>();

//  上一次收到数据的时间
    protected long lastReceivedTime = 0;

//  读包出错时通知的连接监听器
    private ConnectionListener connectionListener;


    /**
     * Creates a new packet reader that reports read errors to the given listener.
     *
     * @param connectionListener
     */
    public PacketReader(ConnectionListener connectionListener)
    {
        this.connectionListener = connectionListener;
    }


    /**
     * 打开输入流
     *
     * @param p_inputStream
     */
    public void open(InputStream p_inputStream) {
        this.inputStream = p_inputStream;
        // Resetting the timestamp measures idle time from this open rather than from the previous
        // connection.
        this.lastReceivedTime = System.currentTimeMillis();

        // Clearing the flag lets a reader that was stopped earlier loop again on the new stream.
        stopped = false;
        readerThread = new Thread() {

            @Override
            public void run() {
                readLoop();
            }

        };

        readerThread.setName("PushConnection_Reader_Thread");
        readerThread.setDaemon(true);

        // A new executor is built on each open because stop() shuts the previous one down, and a
        // shut-down executor rejects new tasks. Its single thread keeps notifications in arrival
        // order.
        notifyExecutor = Executors
                .newSingleThreadExecutor(new ThreadFactory() {

                    @Override
                    public Thread newThread(Runnable run) {
                        Thread thread = new Thread(run,
                                "PacketReader_Notify_Thread");

                        thread.setDaemon(true);

                        return thread;
                    }

                });
    }

    /**
     * 启动读包线程
     */
    public void start() {
        // Call once per open(); starting the same Thread object twice throws
        // IllegalThreadStateException.
        readerThread.start();
    }

    /**
     * 读取循环
     */
    private void readLoop() {
        try {
            while (!stopped) {
                // Blocks until a full response arrives or the stream fails; closing the stream is
                // what ends a blocked read.
                HttpResponse response = HttpResponseParser.parse(this.inputStream);

                // 处理心跳包
                if(response != null && response.getAck()) {
                    LogDebug.d(TAG, "parserPacket | it is heartbeat message");
                    processHeartbeat();
                    continue;
                }

//              处理通知消息包
                Packet packet = PacketParser.parserPacket(response);
                 dispatchPacket(packet);


            }
        } catch (Exception ex) {
            // When stopped is already true, shutdown closed the stream on purpose, so the
            // exception is ignored.
            if (!stopped) {
                onError(ex);
            }
        }
    }

    protected void onError(Exception e)
    {
        // Stops first, so when IMConnection calls stop() again during shutdown, that call only
        // repeats the same steps.
        stop();
        if(connectionListener != null)
            connectionListener.onConnectionClosedOnError(e);
    }

    /**
     * Shuts the packet reader down: sets the stopped flag and shuts down the
     * notify executor.
     */
    public void stop()
    {
        // Shutting down the executor lets notifications that are already queued finish but rejects
        // new ones.
        stopped = true;
        if(notifyExecutor != null)
            notifyExecutor.shutdown();
    }

    /**
     * 清理监听器
     */
    public void clearListeners()
    {
        this.listeners.clear();
    }

    private void processHeartbeat()
    {
        LogDebug.d(TAG, "processHeartbeatPacket");
        lastReceivedTime = System.currentTimeMillis();
    }

    private void dispatchPacket(Packet packet)
    {
        LogDebug.d(TAG, "processPacket | nofify packet");
        notifyExecutor.submit(new PacketNotifier(packet, this.listeners));
        // Any non-heartbeat response counts as activity, just like a heartbeat.
        lastReceivedTime = System.currentTimeMillis();

    }

    /**
     * 接收IMConnection添加的监听器
     * @param listener
     */
    public void addListener(PacketListener listener)
    {
        this.listeners.add(listener);
    }
}
