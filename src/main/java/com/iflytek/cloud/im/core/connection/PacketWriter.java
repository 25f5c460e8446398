/*
 * Serializes queued packets to the socket output stream on a daemon writer thread, then notifies
 * PacketListeners of each sent packet on a single-threaded executor. enqueue() puts packets into a
 * bounded, fair queue of 50 and wakes the writer through the queue's monitor; stop() sets the flag
 * and wakes it the same way, so the wait ends. open() must run before start(). A write failure
 * while not stopped stops the writer and reports the error to its ConnectionListener. lastSentTime
 * records the time of the last flushed write.
 */
package com.iflytek.cloud.im.core.connection;

import com.iflytek.cloud.im.core.entity.PacketListener;
import com.iflytek.cloud.im.core.entity.packet.Packet;
import com.iflytek.cloud.im.core.util.LogDebug;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 使用内置队列的包写类
 */
class PacketWriter {
    private final String TAG = "PacketWriter";

//  socket连接写线程
    private Thread writerThread;

//  发送通知线程池
    private ExecutorService notifyExecutor;

//  写消息线程是否中断,默认false
    private boolean stopped;

//  socket连接输出流
    private OutputStream outputStream;

//  上一次发送消息时间
    private long lastSentTime = 0;

//  发送包监听器
    private final List<PacketListener> listeners = new CopyOnWriteArrayList<PacketListener>();

//  待发送消息队列
    private final BlockingQueue<Packet> outgoingQueue = new ArrayBlockingQueue<Packet>(
        50, true);

//  写包出错时通知的连接监听器
    private ConnectionListener connectionListener;


    /**
     * PacketWriter代理，向其传递接收连接关闭事件的IMConnection
     *
     * @param connectionListener
     */
    public PacketWriter(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    /**
     * 打开包输出流
     *
     * @param outputStream
     */
    public void open(OutputStream outputStream) {
        this.outputStream = outputStream;

        // Measures idle time from this open rather than from the previous connection.
        this.lastSentTime = System.currentTimeMillis();

        // Only the flag is reset; packets left in the queue from an earlier connection stay there
        // and are written to the new stream.
        this.stopped = false;

        this.writerThread = new Thread() {

            @Override
            public void run() {
                writeLoop();
            }

        };

        this.writerThread.setName("PushConnection_Writer_Thread");

        this.writerThread.setDaemon(true);

        // A fresh executor is needed on each open because stop() shuts the previous one down.
        this.notifyExecutor = Executors
                .newSingleThreadExecutor(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable run) {
                        Thread thread = new Thread(run,
                                "PacketWriter_Notify_Thread");

                        thread.setDaemon(true);

                        return thread;
                    }

                });
    }

    /**
     * 写包循环
     *
     */
    private void writeLoop() {
        Packet packet;
        try {
            while (!stopped) {
                packet = takeNextPacket();

                // takeNextPacket returns null only once stopped is set, so continue goes back to
                // the loop test, which then exits.
                if (packet == null) {
                    continue;
                }

                synchronized (this.outputStream) {
                    String content = packet.serialize();
                    LogDebug.id(TAG, "writePackets | packet = "+content);

                    // The serialized text is written as UTF-8 bytes exactly as produced; no length
                    // prefix or delimiter is added here.
                    this.outputStream.write(content.getBytes("UTF-8"));
                    this.outputStream.flush();

                    this.lastSentTime = System.currentTimeMillis();
                }

                // Listeners are told only after the flush has succeeded, so they never hear about
                // a packet whose write failed.
                notifyPacketSent(packet);
            }
        } catch (IOException ex) {
            LogDebug.e(TAG, "writePackets | write exception");

            // After stop() the closed stream's IOException is expected, so it is not reported.
            if (!stopped) {
                onError(ex);
            }
        }
    }

    /**
     * Each sent packet becomes one PacketNotifier task, so listeners see packets in the order they
     * were written.
     */
    private void notifyPacketSent(Packet packet)
    {
//      通知包发送情况
        if(this.notifyExecutor != null)
        {
            notifyExecutor.submit(new PacketNotifier(packet, listeners));
        }
    }


    /**
     * Returns a packet, or null once stopped; it never returns null while running.
     */
    private Packet takeNextPacket()
    {
        Packet packet = null;
        if(outgoingQueue != null)
        {
            // Wait and notify on the queue monitor replace the blocking take, so stop() can wake
            // the thread. The queue and the flag are checked again under the monitor, so a packet
            // or stop() that came after the poll is not missed. A spurious wakeup just polls again.
            while (!stopped)
            {
                // A non-blocking poll, so a packet already in the queue is returned without
                // touching the monitor.
                packet = outgoingQueue.poll();
                if(packet != null)
                {
                    return packet;
                }

//              队列为空时等待唤醒
                try {
                    synchronized (outgoingQueue) {
                        if (outgoingQueue.isEmpty() && !stopped) {
                            outgoingQueue.wait();
                        }
                    }
                }
                catch (InterruptedException ex)
                {

                }
            }
        }

        return packet;
    }

    public void enqueue(final Packet packet) {
        // Packets passed in after stop() are dropped without notice.
        if ((this.stopped == false) && (outgoingQueue != null)) {
            try {
                // put blocks the caller while the queue holds 50 packets; if the caller is
                // interrupted while waiting, the packet is dropped.
                this.outgoingQueue.put(packet);
            } catch (InterruptedException e) {
                e.printStackTrace();

                return;
            }

            // The notifyAll must hold the same monitor the writer waits on, or it throws
            // IllegalMonitorStateException.
            synchronized (outgoingQueue) {
                outgoingQueue.notifyAll();
            }
        }
    }

    public void start()
    {
        writerThread.start();
    }

    private void onError(Exception e) {
        // Stopping before the callback means the IOException from the stream that the listener's
        // shutdown closes is not reported a second time.
        stop();

        if(this.connectionListener != null)
        {
            connectionListener.onConnectionClosedOnError(e);
        }
    }

    /**
     * Shuts down the packet writer and its notify executor.
     */
    public void stop()
    {
        // The flag is set before notifyAll, so the woken writer thread sees it and leaves
        // takeNextPacket.
        this.stopped = true;

        if(this.outgoingQueue != null)
        {
            synchronized (this.outgoingQueue) {
                this.outgoingQueue.notifyAll();
            }

            if(notifyExecutor != null)
                notifyExecutor.shutdown();
        }
    }

    /**
     * 清楚所有监听事件的监听器
     */
    public void clearListeners()
    {
        this.listeners.clear();
    }

    /**
     * 获取上一次发送消息的时间
     * @return
     */
    public long getLastSentTime()
    {
        return lastSentTime;
    }

    /**
     * 接收IMConnection中添加的监听器
     *
     * @param listener
     */
    public void addListener(PacketListener listener)
    {
        this.listeners.add(listener);
    }


}
