/*
 * Exercises the com.iflytek.util helpers under Robolectric: gzip and zip round trips, and INI and
 * JSON reading and writing on files in a temporary folder. It also covers number, size and
 * screen-unit conversions on an hdpi configuration, time formatting, and the dialog and toast
 * builders checked through Robolectric's shadows. The TemporaryFolder rule gives each test fresh
 * files, and the write and read helpers keep all text in UTF-8.
 */
package com.iflytek.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Looper;
import android.widget.Toast;

import com.iflytek.util.data.CalculateUtils;
import com.iflytek.util.data.ConvertUtils;
import com.iflytek.util.data.IniUtils;
import com.iflytek.util.data.JsonUtils;
import com.iflytek.util.data.ZipUtils;
import com.iflytek.util.time.TimeUtils;
import com.iflytek.util.ui.DialogUtils;
import com.iflytek.util.ui.ToastUtils;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(File file, String text) throws Exception {
        // Creates any missing parent folders, so callers can name nested paths such as
        // top/sub/b.txt. Returns the file so that it can be used inline.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void gzipRoundTrip() {
        byte[] data = "hello hello hello hello".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(data, ZipUtils.unGZip(ZipUtils.gZip(data)));
        // Plain bytes that are not gzip data give null rather than an exception.
        assertNull(ZipUtils.unGZip(data));
    }

    @Test
    public void zipUnzipRoundTripStaysInTargetDir() throws Exception {
        File src = tmp.newFolder("pack");
        write(new File(src, "top/a.txt"), "alpha");
        write(new File(src, "top/sub/b.txt"), "beta");
        String zip = new File(tmp.getRoot(), "pack.zip").getPath();
        assertTrue(ZipUtils.zip(src.getPath(), zip));

        File out = tmp.newFolder("out");
        // The target is passed with a trailing slash. unZip returns top, the folder the entries
        // sit under, and rebuilds the nested paths beneath out.
        assertEquals("top", ZipUtils.unZip(zip, out.getPath() + "/"));
        assertEquals("alpha", read(new File(out, "top/a.txt")));
        assertEquals("beta", read(new File(out, "top/sub/b.txt")));

        File evil = new File(tmp.getRoot(), "evil.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(evil))) {
            // If it were joined to the target path as written, an entry named ../escaped.txt would
            // land in the temporary root, one level above out. The check below requires that it
            // does not appear there.
            zos.putNextEntry(new ZipEntry("../escaped.txt"));
            zos.write(1);
        }
        ZipUtils.unZip(evil.getPath(), out.getPath() + "/");
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
    }

    @Test
    public void iniParseAndSave() throws Exception {
        HashMap<String, HashMap<String, String>> ini = new HashMap<>();
        ini.put("net", new HashMap<>());
        ini.get("net").put("host", "example");
        ini.get("net").put("port", "80");
        ini.put("ui", new HashMap<>());
        ini.get("ui").put("theme", "dark");
        String path = new File(tmp.getRoot(), "conf/app.ini").getPath();
        // The conf folder does not exist yet, so saving must create it. Parsing the file back must
        // give an equal map of sections to key/value maps.
        assertTrue(IniUtils.saveHashMapIni(ini, path, false));
        assertEquals(ini, IniUtils.parseIni(path));

        HashMap<String, String> flat = new HashMap<>();
        flat.put("a", "1");
        String kv = new File(tmp.getRoot(), "kv.ini").getPath();
        assertTrue(IniUtils.saveKeyValueIni(flat, kv, false));
        // The flat form has no sections, only one map of keys to values.
        assertEquals(flat, IniUtils.parseKeyValueIni(kv));

        // A leading BOM is dropped, comments and keys before any section are skipped, "[]" keeps
        // the section, and keys and values are trimmed.
        File raw = write(new File(tmp.getRoot(), "raw.ini"),
                "\ufeff# note\nstray=1\n[s]\n k = v \n[]\nk2=v2=x\n");
        HashMap<String, String> s = new HashMap<>();
        s.put("k", "v");
        s.put("k2", "v2=x");
        HashMap<String, HashMap<String, String>> expected = new HashMap<>();
        expected.put("s", s);
        // Traced through: the BOM and "# note" are dropped, and stray=1 is skipped because no
        // section is open yet. [s] opens s, and " k = v " trims to k and v. [] leaves s current,
        // and k2=v2=x splits at the first =, giving the value v2=x.
        assertEquals(expected, IniUtils.parseIni(raw));
    }

    @Test
    public void jsonFromStringFileAndAsset() throws Exception {
        assertEquals(2, JsonUtils.getJsonObjectFromString("{\"a\":2}").getInt("a"));
        // Text that is not JSON gives null.
        assertNull(JsonUtils.getJsonObjectFromString("not json"));
        JSONObject built = JsonUtils.putArrayValueToJson(JsonUtils.putValueToJson("k", "v"),
                "list", Arrays.<Object>asList(1, 2));
        // The expected string fixes the key order, k before list, and writes the list as a JSON
        // array of the two numbers.
        assertEquals("{\"k\":\"v\",\"list\":[1,2]}", built.toString());

        File file = write(new File(tmp.getRoot(), "conf.json"), "{\"name\":\"demo\"}");
        assertEquals("demo", JsonUtils.getJsonObjectFromFile(file.getPath()).getString("name"));
        // A missing file gives null.
        assertNull(JsonUtils.getJsonObjectFromFile(file.getPath() + ".missing"));

        // An asset package holding assets/conf.json, opened by a context's AssetManager.
        File apk = new File(tmp.getRoot(), "assets.apk");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(apk))) {
            zos.putNextEntry(new ZipEntry("assets/conf.json"));
            zos.write("{\"level\":3}".getBytes(StandardCharsets.UTF_8));
        }
        // AssetManager's no-argument constructor and addAssetPath are not public SDK members, so
        // reflection is used to reach them. The zip above is then read as an asset package with
        // conf.json under assets/.
        final AssetManager assets = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        // JsonUtils reads through context.getAssets(), so this wrapper swaps in the new manager
        // and leaves the rest of the application context as it is.
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        assertEquals(3, JsonUtils.getJsonObjectFromAssetsFile("conf.json", context).getInt("level"));
        // An asset that is not in the package gives null.
        assertNull(JsonUtils.getJsonObjectFromAssetsFile("none.json", context));
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void convertsNumbersSizesAndUnits() {
        // Sizes below 1024 are shown in bytes, and zero alone prints as 0. 1536 is 1.5 × 1024,
        // shown as 1.5K.
        assertEquals("0", ConvertUtils.getSize(0));
        assertEquals("512Bytes", ConvertUtils.getSize(512));
        assertEquals("1.5K", ConvertUtils.getSize(1536));
        assertEquals("2M", ConvertUtils.getSize(2 * 1024 * 1024));
        // Byte order differs by helper: shortToBytes, intToBytes and bytes2Long are big-endian,
        // while bytes2Int reads {1, 2, 3, 4} low byte first as 0x04030201.
        assertArrayEquals(new byte[] {1, 2}, ConvertUtils.shortToBytes((short) 0x0102));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, ConvertUtils.intToBytes(0x01020304));
        assertEquals(0x0403020100000000L + 0x05L,
                ConvertUtils.bytes2Long(new byte[] {4, 3, 2, 1, 0, 0, 0, 5}));
        assertEquals(0x04030201, ConvertUtils.bytes2Int(new byte[] {1, 2, 3, 4}));
        // Both TRUE and 1 count as true, so case is ignored; yes does not count.
        assertTrue(ConvertUtils.getBool("TRUE") && ConvertUtils.getBool("1"));
        assertFalse(ConvertUtils.getBool("yes"));
        assertEquals(255, ConvertUtils.get16BandInt("ff"));
        // getInt reads a 0x prefix as hex, and text it cannot parse gives 0, as null does for
        // getLong.
        assertEquals(16, ConvertUtils.getInt("0x10"));
        assertEquals(0, ConvertUtils.getInt("x"));
        assertEquals(-8, ConvertUtils.getByte("-8"));
        assertEquals(1.5f, ConvertUtils.getFloat("1.5"), 0f);
        assertEquals(0L, ConvertUtils.getLong(null));

        Context context = RuntimeEnvironment.getApplication();
        // hdpi sets the density to 1.5: 3 dip is 4.5 px, rounded to 5, and -3 gives -5. Going
        // back, 5 px is 3.33 dip, giving 3.
        assertEquals(5, CalculateUtils.convertDipOrPx(context, 3));
        assertEquals(-5, CalculateUtils.convertDipOrPx(context, -3));
        assertEquals(3, CalculateUtils.convertPxOrDip(context, 5));
        // With density 1.5 and the default font scale, 10 sp is 15 px. 10 px is 6.67 sp, which
        // px2sp turns into 7 and px2spCeil into 6.
        assertEquals(15, CalculateUtils.sp2px(context, 10));
        assertEquals(7, CalculateUtils.px2sp(context, 10));
        assertEquals(6, CalculateUtils.px2spCeil(context, 10));
        // Each string goes through the same parsing as getInt, so 0x10 becomes 16 and z falls back
        // to 0.
        assertArrayEquals(new int[] {1, 16, 0}, CalculateUtils.strArrayToIntArray(new String[] {"1", "0x10", "z"}));
        assertEquals(1, CalculateUtils.getIntArrayPos(16, new int[] {1, 16}));
        // A value that is not in the array gives -1.
        assertEquals(-1, CalculateUtils.getIntArrayPos(2, new int[] {1, 16}));
        assertEquals(-3, CalculateUtils.minimum(4, -3, 0));
        // The unit follows the total. 2 MiB picks M, so 5000 bytes shows as 0.00M; with a total of
        // 9, both numbers stay in B.
        assertEquals("0.00M/2.00M", CalculateUtils.byteCountToDisplaySize(5000, 2 * 1024 * 1024));
        assertEquals("5.00B/9.00B", CalculateUtils.byteCountToDisplaySize(5, 9));
    }

    @Test
    public void currentTimeIsFormatted() {
        // Only the shape yyyy-MM-dd HH:mm:ss is checked, because the value changes with the clock.
        assertTrue(TimeUtils.getCurrentTime().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
    }

    @Test
    public void dialogsAndToasts() {
        // An Activity that has been created and resumed gives the dialogs a window to show in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] clicked = new boolean[1];
        // The listener records whether the click came from the positive button; OK and Cancel are
        // passed as the button texts.
        AlertDialog dialog = (AlertDialog) DialogUtils.createDialogWithButtons(activity, "Title",
                "Message", (d, which) -> clicked[0] = which == DialogInterface.BUTTON_POSITIVE,
                "OK", null, "Cancel", null);
        dialog.show();
        ShadowAlertDialog shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Title", shown.getTitle().toString());
        assertEquals("Message", shown.getMessage().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the messages the click queued on the main looper; the listener's result and the
        // dismissal are checked after that.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(clicked[0]);
        assertFalse(dialog.isShowing());

        AlertDialog bare = (AlertDialog) DialogUtils.createDialog(activity, "", "Only text", null);
        bare.show();
        // Created with an empty title and no listener, the dialog hides its positive button.
        assertEquals(android.view.View.GONE, bare.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

        ToastUtils.showToast(activity, "", true);
        // Empty text shows no toast at all.
        assertEquals(0, ShadowToast.shownToastCount());
        ToastUtils.showToast(activity, "Saved", true);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // The true argument selects the long duration.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
