/*
 * A process-wide singleton that gathers device details from Android's Build class, the display,
 * and the telephony and Wi-Fi services. The instance must first be created with
 * getInstance(Context), whose constructor builds a "|"-separated device summary once and caches
 * the TelephonyManager that getSubscriberId and getDeviceId query. Build fields are read by
 * reflection and fall back to an empty string, and the telephony and Wi-Fi getters return an empty
 * string when the system call throws.
 */
package com.iflytek.cloud.im.core.environment;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.iflytek.cloud.im.core.util.LogDebug;

import java.lang.reflect.Field;

/**
 * 存储设备支持环境信息
 */
public class DeviceEnvironment {
    private static volatile DeviceEnvironment instance;
    private TelephonyManager telephonyManager;
//  设备信息
    private String deviceInfo;
    //  logger tag
    private final String TAG = "Environment";

//  应用上下文
    private Context context;

    private DeviceEnvironment(Context context)
    {
        // The context is kept for the instance's lifetime and is used later by getScreenResolution
        // and getMacAddress.
        this.context = context;
        collectDeviceInfo();
    }

    /**
     * Double-checked locking; instance is volatile, so no thread sees a partly built object.
     */
    public static DeviceEnvironment getInstance(Context context)
    {
            if(instance == null)
            {
                synchronized (DeviceEnvironment.class)
                {
                    if(instance == null)
                    {
                        // Only the first caller's context is used; later calls return the existing
                        // instance and ignore their argument.
                        instance = new DeviceEnvironment(context);
                    }
                }
            }

            return  instance;
    }


    /**
     * Returns null until getInstance(Context) has run once.
     */
    public static DeviceEnvironment getInstance()
    {
        return instance;
    }

    private void collectDeviceInfo()
    {
//      获取设备的系统版本号
        String version;
        version = Build.VERSION.RELEASE;

        // The summary reads maker|model|product|ANDROID<release>|width*height, for example
        // m|x|p|ANDROID4.4|1080*1920.
        StringBuffer buffer = new StringBuffer();
        buffer.append(getBuildField("MANUFACTURER"));
        buffer.append('|');
        buffer.append(getBuildField("MODEL"));
        buffer.append('|');
        buffer.append(getBuildField("PRODUCT"));
        buffer.append('|');
        buffer.append("ANDROID" + version);
        buffer.append('|');
        buffer.append(getScreenResolution());

        // ECLAIR_MR1 is API level 7, so the HARDWARE field is appended only on API 8 and later.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            buffer.append("|" + getBuildField("HARDWARE"));
        }

        deviceInfo = buffer.toString();

//      移动电话服务（sim信息，网络状态信息)
        telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

    }

    /**
     * 获取Build中的属性
     *
     * @param name
     *            属性名称
     *
     * @return {@link String}
     */
    private String getBuildField(String name) {
        // 返回对象
        Object ret = null;

        // getField finds only public fields, and since Build's fields are static, field.get
        // ignores the instance it is given. A missing field throws NoSuchFieldException, which is
        // swallowed.
        try {
            // 反射获取Build属性名称
            Field field = Build.class.getField(name);
            // 实例化Build模型
            Build build = new Build();

            if (field != null) {
                // 获取field的属性
                ret = field.get(build);
            }
        } catch (Exception ex) {
            // 不做任何处理
        }

        // A failed lookup or a null value both give an empty string, so no null is ever appended
        // to the summary.
        return (ret == null) ? ("") : (ret.toString());
    }


    /**
     * 获取屏幕尺寸
     *
     *
     * @return {@link String}
     */
    public String getScreenResolution() {
        // WindowManager管理器
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // 获取默认Dispay对象
        Display display = manager.getDefaultDisplay();
        // 度量模型
        DisplayMetrics metrics = new DisplayMetrics();
        // 重置DisplayMetrics对象
        display.getMetrics(metrics);

        // 设备宽度
        int width = 0;
        // 设备高度
        int height = 0;

//      根据屏幕方向确定宽高
        if (display.getOrientation() == Surface.ROTATION_0) {
            // getOrientation returns the display rotation: at ROTATION_0 the reported size is used
            // as is, and at any other rotation (including 180) width and height are swapped, so
            // 1920x1080 turned 90 degrees gives "1080*1920".
            width = display.getWidth();
            height = display.getHeight();
        } else {
            width = display.getHeight();
            height = display.getWidth();
        }

        return (width + "*" + height);
    }


    /**
     * 获取SubscriberId
     *
     *
     * @return {@link String}
     */
    public String getSubscriberId() {
        // 获取IMSI
        String value = "";

        try {
            // A missing telephony service or a missing permission throws here and yields an empty
            // string, while a null returned by the service is passed through unchanged.
            value = telephonyManager.getSubscriberId();
        } catch (Exception e) {
            // 记录获取异常
            LogDebug.d(TAG, "", e);
        }

        return value;
    }

    /**
     * 获取设备id
     *
     * @return {@link String}
     */
    public String getDeviceId() {
        // 获取设备id
        String value = "";

        try {
            value = telephonyManager.getDeviceId();
        } catch (Exception e) {
            // 记录获取异常
            LogDebug.d(TAG, "", e);
        }

        return value;
    }

    /**
     * 获取设备名称
     *
     *
     * @return {@link String }
     */
    public String getModel()
    {
        return getBuildField("MODEL");
    }

    /**
     *  获取操作系统版本号
     * @return
     */
    public String getOsVersion()
    {
        return Build.VERSION.RELEASE;
    }


    public String getManufacturer()
    {
        return getBuildField("MANUFACTURER");
    }


    /**
     * 网络类型，固定返回wifi
     */
    public String getNetworkType()
    {

        // The same value is returned whatever network the device actually uses.
        return"wifi";
    }


    public String getMacAddress()
    {
        String macAddress = "";
        // A failure in any step, such as a null WifiManager or connection info, gives an empty
        // string, while a null MAC returned by the service is passed through.
        try {
            WifiManager wifiManager =
                    (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            macAddress = wifiInfo.getMacAddress();

        }
        catch (Exception ex)
        {
            LogDebug.e(TAG, "getMacAddress error");
            macAddress = "";
        }

        return macAddress;
    }
}
