/*
 * Static helpers for downloads: building the download directory path, changing a file's mode,
 * launching an APK install, formatting byte sizes, and turning error codes into localized text.
 * checkSdAndNet produces a code from storage and network state. isSdAndNetReady and showAddedToast
 * interpret such codes, and checkAndShowToast and showSdAndNetToast chain the check with the
 * toast. The codes checkSdAndNet returns also appear in the description switch, so one value
 * serves both the check and the message lookup.
 */
package com.iflytek.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.iflytek.base.R;
import com.iflytek.util.device.NetworkUtils;
import com.iflytek.util.device.StorageUtils;
import com.iflytek.util.ui.ToastUtils;

import java.io.File;
import java.text.NumberFormat;

public final class DownloadUtils {

    private DownloadUtils() {
    }

    /**
     * 获取下载路径
     *
     * @return 下载路径
     */
    public static String getDownloadPath() {
        // Ends with a slash so callers can append a file name directly.
        return StorageUtils.getExternalStorageDir() + "/download/";
    }

    /**
     * 修改文件权限
     *
     * @param filePath 需要修改权限的路径
     */
    public static void changeFileModel(String filePath) {
        // Runtime.exec starts the process and returns without waiting, so the mode may not have
        // changed yet when this method returns. Any exception while starting the process is caught
        // here.
        try {
            String command = "chmod 755 " + filePath;
            Runtime.getRuntime().exec(command);
        } catch (Exception e) {

        }
    }

    /**
     * 安装应用
     *
     * @param context 上下文
     * @param apkPath 下载的apk文件路径
     */
    public static void installApp(final Context context, final String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity, such as an
        // application or service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * 文件的大小显示样式转化
     *
     * @param size 文件大小，单位转化为byte字节
     * @return 格式化后的数值
     */
    public static String getSize(long size) {
        // Zero returns a bare "0" with no unit. Below 1024 the raw count is shown with "Bytes".
        // Below 1024*1024 the size is divided by 1024 and shown with "K". Otherwise the megabyte
        // value computed up front is shown with "M". For example, 500 gives "500Bytes", 1536 gives
        // "1.5K", and 1600000 gives 1.5259, rounded to "1.53M". NumberFormat follows the default
        // locale, so separators can differ.
        if (size == 0) {
            return "0";
        } else {
            String strSize;
            NumberFormat df = NumberFormat.getInstance();
            df.setMaximumFractionDigits(2);
            double temp = size / (1024 * 1024.00);

            if (size < 1024) {
                strSize = size + "Bytes";
            } else if (size < (1024 * 1024)) {
                temp = size / 1024.00;
                strSize = df.format(temp) + "K";
            } else {
                strSize = df.format(temp) + "M";
            }

            return strSize;
        }
    }

    /**
     * 获取错误描述
     *
     * @param context   上下文
     * @param errorCode 错误码
     * @return 错误码描述
     */
    public static String getDownloadErrorDescription(Context context, int errorCode) {
        String downloadErrorType;

        // Every code from 1 to 699 gets the same general text, whatever the exact value. Zero and
        // the listed codes have their own strings. Everything else, including negative values such
        // as the -1 default of DownloadObserverInfo, falls to the unknown-error text.
        if (errorCode > 0 && errorCode < 700) {
            downloadErrorType = context.getString(R.string.http_error_general);
        } else {
            int iResId;
            switch (errorCode) {
                case 0:
                    iResId = R.string.http_error_ok;
                    break;
                case 801816:
                    iResId = R.string.http_error_file_create_failed;
                    break;
                case 801815:
                    iResId = R.string.http_error_file_write_exception;
                    break;
                case 801814:
                    iResId = R.string.http_error_file_read_exception;
                    break;
                case 801813:
                    iResId = R.string.http_error_file_is_empty;
                    break;
                case 801812:
                    iResId = R.string.http_error_file_not_found;
                    break;
                case 801811:
                    iResId = R.string.http_error_file_name_invalid;
                    break;
                case 801803:
                    iResId = R.string.error_sdcard_read_only;
                    break;
                case 801802:
                    iResId = R.string.http_error_space_not_enough;
                    break;
                case 801801:
                    iResId = R.string.error_sdcard_invalid;
                    break;
                case 801703:
                    iResId = R.string.http_error_data;
                    break;
                case 801702:
                    iResId = R.string.http_error_network_exception_retry;
                    break;
                case 801701:
                    iResId = R.string.http_error_bad_request;
                    break;
                case 900:
                    iResId = R.string.http_error_network_exception;
                    break;
                case 901:
                    iResId = R.string.http_error_exist_running_task;
                    break;
                case 907:
                    iResId = R.string.download_finished;
                    break;
                default:
                    iResId = R.string.http_error_unknown;
                    break;
            }

            downloadErrorType = context.getString(iResId);
        }

        return downloadErrorType;
    }

    /**
     * 获取下载标题
     *
     * @param context      上下文
     * @param downloadType 下载文件类型
     * @return 下载标题
     */
    public static String getDefaultDownloadTitle(Context context, int downloadType) {
        String title = null;

        // Only type 3 has its own title string; every other type, including 0, gets the
        // unknown-type title.
        switch (downloadType) {
            case 3:
                title = context.getString(R.string.downloadType_mmp_application);
                break;
            default:
                title = context.getString(R.string.downloadType_unknown);
                break;
        }
        return title;
    }

    /**
     * 检查sdcard卡以及网络状态
     *
     * @param context 上下文
     * @return 错误码
     */
    public static int checkSdAndNet(Context context) {
        // Storage is checked before the network, so when both fail the result is 801801, not 900.
        // A result of 0 means both checks passed.
        if (!StorageUtils.isExternalStorageMounted()) {
            return 801801;
        }

        if (!NetworkUtils.isNetworkAvailable(context)) {
            return 900;
        }

        return 0;
    }

    /**
     * 检查是否存在sdcard以及网络是否可用
     *
     * @param iCode 错误码
     * @return true:sdcard及网络正常 false:sdcard异常或网络不可用
     */
    public static boolean isSdAndNetReady(int iCode) {
        // Only the two failure codes that checkSdAndNet can return count as not ready. Any other
        // value, including 907 or a code in the general HTTP range, returns true.
        return iCode != 801801
                && iCode != 900;
    }

    /**
     * 根据错误码弹出toast提示
     *
     * @param context 上下文
     * @param iCode   错误码
     * @return true:sdcard及网络正常 false:sdcard异常或网络不可用
     */
    public static boolean showAddedToast(Context context, int iCode) {
        boolean bFlag = true;
        String strMsg = null;
        // Returns false only for 801801 and 900. For 907 the flag stays true and no message is
        // chosen. Every other code, 0 included, uses the pending text.
        switch (iCode) {
            case 801801:
                strMsg = context.getString(R.string.error_sdcard_invalid);
                bFlag = false;
                break;
            case 900:
                strMsg = context.getString(R.string.http_error_network_exception);
                bFlag = false;
                break;
            case 907:
                // 该任务已经下载完成
                break;
            default:
                strMsg = context.getString(R.string.download_pending);
        }
        ToastUtils.showToast(context, strMsg, false);
        return bFlag;
    }

    /**
     * 检查是否存在sdcard以及网络是否可用，并根据错误码弹出toast提示
     *
     * @param context 上下文
     * @return true:sdcard及网络正常 false:sdcard异常或网络不可用
     */
    public static boolean checkAndShowToast(Context context) {
        // A toast appears even when the check passes, because code 0 leads to the pending message.
        int iCode = checkSdAndNet(context);
        return showAddedToast(context, iCode);
    }

    /**
     * 检查sdcard以及网络状态，异常时弹出toast提示
     *
     * @param context 上下文
     * @return true:sdcard及网络正常 false:sdcard异常或网络不可用
     */
    public static boolean showSdAndNetToast(Context context) {
        int iCode = checkSdAndNet(context);
        // Short-circuits on 0, so no toast appears when everything is ready. Any other code
        // checkSdAndNet returns is one that showAddedToast answers with false, so this method
        // returns true only when both checks pass.
        return iCode == 0 || showAddedToast(context, iCode);
    }
}
