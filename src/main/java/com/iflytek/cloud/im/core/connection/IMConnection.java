/*
 * Owns one TCP socket to the push server and the PacketReader and PacketWriter that run on it.
 * connect() stores the configuration and opens the socket with a 5 second timeout, then
 * initConnect() opens the streams, starts the writer and reader threads, sets the connected flag
 * and notifies ConnectionListeners. Outgoing packets go from sendPacket into the writer's queue,
 * while received and sent packets reach PacketListeners through the reader and writer. The reader
 * and writer report I/O errors back to this object as their ConnectionListener, and
 * onConnectionClosedOnError shuts everything down before passing the error on to registered
 * listeners.
 */
package com.iflytek.cloud.im.core.connection;

import com.iflytek.cloud.im.core.entity.PacketListener;
import com.iflytek.cloud.im.core.entity.packet.Packet;
import com.iflytek.cloud.im.core.exception.IMError;
import com.iflytek.cloud.im.core.exception.IMException;
import com.iflytek.cloud.im.core.util.LogDebug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 推送服务器通讯类
 */
public final class IMConnection extends ConnectionAdapter {
    private final String TAG = "IMConnection";

    //  连接配置
    private ConnectionConfiguration configuration;

    /**
     * Replaced on each createSocket and set to null by closeSocket, so it is null after a failed
     * or closed connection.
     */
    protected Socket socket;

    //  包读写类
    private PacketWriter writer;
    protected PacketReader reader;
    //  连接输入输出流
    protected InputStream inputStream;
    protected OutputStream outputStream;

    //  连接状态
    private volatile boolean connected;

    //  连接状态监听器
    protected final Collection<ConnectionListener> listeners = new CopyOnWriteArrayList<ConnectionListener>();

    /**
     * The reader and writer are created once and reused across connects; each gets this object as
     * the listener for its I/O errors.
     */
    public IMConnection()
    {
        this.writer = new PacketWriter(this);
        this.reader = new PacketReader(this);
    }


    /**
     * Opens the connection synchronously on the caller's thread; any failure arrives as
     * IMException after partly opened resources have been released.
     */
    public void connect(String host, int port) throws IMException
    {
            this.configuration = new ConnectionConfiguration(host, port);
            createSocket(host, port);
    }


    /**
     * 创建socket
     *
     * @param host  服务器IP
     * @param port  服务器PORT
     * @throws IMException
     */
    private void createSocket(String host, int port) throws IMException
    {
        try {
            LogDebug.ii(TAG, "createSocket | connect: "+ host +":"+ port);
            socket = new Socket();
            // Waits at most 5000 ms for the TCP handshake; a timeout surfaces as an IOException
            // and takes the remote_server_error branch below.
            socket.connect(new InetSocketAddress(host, port), 5000);
            initConnect();
        }
        catch(UnknownHostException e)
        {
            // UnknownHostException must be caught before its superclass IOException; an
            // unresolvable host is reported with condition remote_server_timeout, and the
            // host:port text is only logged.
            String errorMessage = "Could not connect to " + host + ":" + port
                + ".";

            LogDebug.ie(TAG, "createSocket | throw UnknownHostException: "+errorMessage);

            throw  new IMException(
                "CreateSocket could not connect host, UnknownHostException",
                new IMError(IMError.Condition.remote_server_timeout,
                    "CreateSocket could not connect host, UnknownHostException"),e);
        }
        catch(IOException e)
        {
            String errorMessage = "Push Error connecting to " + host + ":" + port
                + ".";

            LogDebug.ie(TAG, "createSocket | throw IOException: "+errorMessage);

            throw new IMException(
                "CreateSocket, Push Error connecting host, IOException",
                new IMError(IMError.Condition.remote_server_error,
                    "CreateSocket, Push Error connecting host, IOException"),e);
        }
        catch(IMException  e)
        {
            throw  e;
        }

    }


    private void initConnect() throws IMException
    {
        try {
            openStreams();

            // open() must come before start(), because open() builds the threads and executors
            // that start() runs.
            this.writer.open(this.outputStream);
            this.reader.open(this.inputStream);

            this.writer.start();
            this.reader.start();

            // The flag is set only after both threads have started, so listeners called from
            // notifyConnected already see isConnected() return true.
            this.connected = true;
            this.notifyConnected();

            LogDebug.d(TAG, "initConnect | connected success!");
        }
        catch(IMException e)
        {
            LogDebug.d(TAG, "initConnect | connected failed!!!!!!!");

            // Writer and reader are stopped but kept, so this IMConnection can connect again.
            closeWriter();
            closeReader();

            // Streams are closed before the socket; each close helper ignores errors, so cleanup
            // continues past a failing step.
            closeInput();
            closeOutput();

            closeSocket();
            this.connected = false;

            throw e;
        }



    }

    /**
     * 获取输入/输出流
     *
     * @throws IMException
     */
    private void openStreams() throws IMException
    {
        try {
//          获取socket的输入输出流
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        }
        catch (IOException ex)
        {
            throw  new IMException("IMError get input or output from server",
                    new IMError(IMError.Condition.remote_server_error, "IMError get input or output from server"), ex);
        }
    }


    /**
     * The stopped flag is set on the reader and writer before the streams close, so the exceptions
     * their blocked threads get from the closed socket are ignored instead of being reported back
     * as connection errors. No listener is notified here.
     */
    public void shutdown()
    {
        LogDebug.d(TAG, "shutdown");
        this.connected = false;

        reader.stop();
        writer.stop();

        closeInput();
        closeOutput();

        closeSocket();

    }


    /**
     * Unlike shutdown(), reset also tells connection listeners that the connection is closing and
     * drops all packet listeners; connection listeners stay registered.
     */
    public void reset()
    {
        shutdown();
        notifyConnectionClosing();

        reader.clearListeners();
        writer.clearListeners();

    }

    public boolean isConnected()
    {
        return this.connected;
    }

    /**
     * When not connected, the state is only logged and the packet is still handed to the writer,
     * whose enqueue ignores packets once it is stopped.
     */
    public void sendPacket(Packet packet)
    {
        if(!this.isConnected())
        {
            try {
                throw  new IllegalStateException("Not connected to server.");
            }
            catch (IllegalStateException e)
            {
                LogDebug.e(TAG, "e = "+ e.toString());
            }
        }
        if(packet == null)
        {
            throw  new NullPointerException("Packet is null");
        }

        // Blocks the caller while 50 packets are already waiting in the writer's queue.
        this.writer.enqueue(packet);
    }


    public void addPacketListener(PacketListener listener)
    {
        writer.addListener(listener);
    }

    public void addReceiveListener(PacketListener listener)
    {
        reader.addListener(listener);
    }


    /**
     * Unlike getLastReceivedTime, this throws when disconnected.
     */
    public long getLastSentTime()
    {
        if(isConnected() == false)
        {
            throw new IllegalStateException("Not connected to server.");
        }
        return  writer.getLastSentTime();
    }

    /**
     * Set when the reader opens and refreshed on every heartbeat or dispatched packet.
     */
    public long getLastReceivedTime()
    {
        return reader.lastReceivedTime;
    }


    /**
     * The contains check keeps a listener from being registered twice, so it is notified once per
     * event.
     */
    public void addConnectionListener(ConnectionListener listener)
    {
        if(!listeners.contains(listener))
            listeners.add(listener);
    }


    /**
     * Runs on the reader or writer thread that hit the error, and may run once from each. Shutdown
     * comes first so the connection is closed before listeners react, and each listener's
     * exception is logged so the remaining listeners are still called.
     */
    @Override
    public void onConnectionClosedOnError(Exception e)
    {
        LogDebug.e(TAG, "", e);

        shutdown();

        for(ConnectionListener listener : listeners)
        {
            try
                {
                    listener.onConnectionClosedOnError(e);
                } catch (Exception ex)
                {
                    LogDebug.e(TAG, "", ex);
                }
        }
    }

    public void notifyConnected()
    {
        for(ConnectionListener listener : listeners)
        {
            try
            {
                listener.onConnectionSuccessful();
            } catch (Exception ex)
            {
                LogDebug.e(TAG, "", ex);
            }
        }
    }

    public void notifyConnectionClosing()
    {
        for(ConnectionListener listener : listeners)
        {
            try
            {
                listener.onConnectionClosing();
            } catch (Exception ex)
            {
                LogDebug.e(TAG, "", ex);
            }
        }
    }


    /**
     * Forwards the failure to every registered listener, logging any exception a listener throws.
     */
    @Override
    public void onReconnectionFailed(Exception e) {
        super.onReconnectionFailed(e);

        for(ConnectionListener listener : listeners)
        {
            try
            {
                listener.onReconnectionFailed(e);
            } catch (Exception ex)
            {
                LogDebug.e(TAG, "", ex);
            }
        }
    }

    /**
     * Forwards the event to every registered listener, logging any exception a listener throws.
     */
    @Override
    public void onConnectionClosed() {
        super.onConnectionClosed();

        for(ConnectionListener listener : listeners)
        {
            try
            {
                listener.onConnectionClosed();
            } catch (Exception ex)
            {
                LogDebug.e(TAG, "", ex);
            }
        }
    }


    /**
     * 关闭socket
     */
    private void closeSocket() {
        // Close errors are ignored, and nulling the field makes later calls do nothing.
        if (socket != null) {
            try
            {
                socket.close();
            } catch (Exception e)
            {
            }
            socket = null;
        }
    }

    private void closeReader() {
        if (reader != null) {
            try
            {
                reader.stop();
            }
            catch (Throwable t) {
                // Nothing to do
            }
        }
    }

    private void closeWriter() {
        if (writer != null) {
            try
            {
                writer.stop();
            }
            catch (Throwable t) {
                // Nothing to do
            }
        }
    }

    /**
     * The field is cleared only when close throws; after a successful close it keeps the old
     * reference until openStreams replaces it.
     */
    private void closeOutput() {
        if (outputStream != null) {
            try {
                outputStream.close();
            }
            catch (Throwable t) {
                outputStream = null;
            }
        }
    }

    private void closeInput() {
        if (inputStream != null) {
            try {
                inputStream.close();
            }
            catch (Throwable t) {
                inputStream = null;
            }
        }
    }

}
