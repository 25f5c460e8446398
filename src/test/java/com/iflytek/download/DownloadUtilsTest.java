package com.iflytek.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.iflytek.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DownloadUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sizesTitlesAndErrorDescriptions() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            assertEquals("0", DownloadUtils.getSize(0));
            assertEquals("512Bytes", DownloadUtils.getSize(512));
            assertEquals("1.5K", DownloadUtils.getSize(1536));
            assertEquals("3M", DownloadUtils.getSize(3 * 1024 * 1024));
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(context.getString(R.string.http_error_general), DownloadUtils.getDownloadErrorDescription(context, 404));
        assertEquals(context.getString(R.string.http_error_ok), DownloadUtils.getDownloadErrorDescription(context, 0));
        assertEquals(context.getString(R.string.http_error_space_not_enough),
                DownloadUtils.getDownloadErrorDescription(context, 801802));
        assertEquals(context.getString(R.string.http_error_unknown), DownloadUtils.getDownloadErrorDescription(context, 700));
        assertEquals(context.getString(R.string.downloadType_mmp_application), DownloadUtils.getDefaultDownloadTitle(context, 3));
        assertEquals(context.getString(R.string.downloadType_unknown), DownloadUtils.getDefaultDownloadTitle(context, 1));
    }

    @Test
    public void storageIsCheckedBeforeNetwork() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(801801, DownloadUtils.checkSdAndNet(context));
        assertFalse(DownloadUtils.isSdAndNetReady(801801));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(900, DownloadUtils.checkSdAndNet(context));
        assertFalse(DownloadUtils.showSdAndNetToast(context));
        assertEquals(context.getString(R.string.http_error_network_exception), ShadowToast.getTextOfLatestToast());
        assertTrue(DownloadUtils.isSdAndNetReady(907));
        assertTrue(DownloadUtils.getDownloadPath().endsWith("/download/"));
    }
}
