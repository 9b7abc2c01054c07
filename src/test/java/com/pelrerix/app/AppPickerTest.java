package com.pelrerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

// The app picker from the launcher shortcut (AppsActivity) and from the main screen's button 11.
@RunWith(RobolectricTestRunner.class)
public class AppPickerTest {
    Context ctx;
    SharedPreferences dapps;

    @Before public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        dapps = ctx.getSharedPreferences("dapps", Context.MODE_PRIVATE);
    }

    void install(String pkg, String label) throws Exception {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager spm = shadowOf(ctx.getPackageManager());
        spm.installPackage(pi);
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        spm.addActivityIfNotPresent(cn);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(cn, f);
    }

    void installThree() throws Exception {
        install("com.calc", "计算器");
        install("com.tx.video", "爱看视频");
        install("com.hg.drama", "红果短剧");
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);   // AppListLoader runs on its own thread
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }

    static View root(AlertDialog d) { return d.getWindow().getDecorView(); }

    /** The picker is the shown dialog with a search box. */
    static AlertDialog awaitPicker() throws InterruptedException {
        await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && find(root(d), EditText.class) != null;
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static List<String> rows(AlertDialog d) {
        ListView lv = find(root(d), ListView.class);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add(lv.getAdapter().getItem(i).toString());
        return out;
    }

    static View tap(AlertDialog d, String label) {
        ListView lv = find(root(d), ListView.class);
        int pos = rows(d).indexOf(label);
        View row = lv.getAdapter().getView(pos, null, lv);
        lv.performItemClick(row, pos, pos);
        return row;
    }

    static void search(AlertDialog d, String text) {
        find(root(d), EditText.class).setText(text);
    }

    static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    AppsActivity startFromShortcut() {
        Intent i = new Intent(Intent.ACTION_VIEW).setClassName("com.pelrerix.app", "com.pelrerix.app.AppsActivity");
        return Robolectric.buildActivity(AppsActivity.class, i).setup().get();
    }

    static HashSet<String> set(String... s) { return new HashSet<>(Arrays.asList(s)); }

    @Test public void shortcutOpensSeededSortedPickerAndCancelChangesNothing() throws Exception {
        installThree();
        AppsActivity act = startFromShortcut();
        AlertDialog d = awaitPicker();
        // the drama app is seeded into the allow list and comes first; video next; others (and this app) hidden
        assertEquals(Arrays.asList("红果短剧", "爱看视频"), rows(d));
        assertEquals("com.hg.drama", dapps.getString("on", ""));
        assertTrue(dapps.getBoolean("seeded", false));
        tap(d, "爱看视频");
        click(d, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("com.hg.drama", dapps.getString("on", ""));
        assertFalse(dapps.contains("off"));
        assertTrue(act.isFinishing());
    }

    @Test public void mainScreenButton11OpensPickerAndSaves() throws Exception {
        installThree();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View button = findButton11(main.getWindow().getDecorView());
        assertNotNull("no button with MainButtonListener 11", button);
        button.performClick();
        AlertDialog d = awaitPicker();
        tap(d, "爱看视频");
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(set("com.hg.drama", "com.tx.video"), DramaAppUtils.getAllowedPackages(ctx));
        assertFalse(main.isFinishing());
    }

    static View findButton11(View v) {
        View.OnClickListener l = shadowOf(v).getOnClickListener();
        if (l instanceof MainButtonListener && ((MainButtonListener) l).kind == 11) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View b = findButton11(((ViewGroup) v).getChildAt(i));
            if (b != null) return b;
        }
        return null;
    }

    @Test public void searchShowsSearchOnlyRowsAndMatchesPackageNames() throws Exception {
        installThree();
        startFromShortcut();
        AlertDialog d = awaitPicker();
        search(d, "CALC");   // package name, any case; the label 计算器 does not hold it
        assertEquals(Arrays.asList("计算器"), rows(d));
        search(d, "视频");
        assertEquals(Arrays.asList("爱看视频"), rows(d));
        search(d, "");
        assertEquals(Arrays.asList("红果短剧", "爱看视频"), rows(d));
    }

    @Test public void saveWritesOnlyChangedRows() throws Exception {
        installThree();
        dapps.edit().putBoolean("seeded", true).putString("on", "com.hg.drama,com.gone")
                .putString("off", "com.tx.video").apply();
        AppsActivity act = startFromShortcut();
        AlertDialog d = awaitPicker();
        View row = tap(d, "红果短剧");   // unchecked
        assertEquals(R.drawable.cb_frame_off,
                shadowOf(((ImageView) row.findViewById(R.id.cbApp)).getDrawable()).getCreatedFromResId());
        tap(d, "爱看视频");
        tap(d, "爱看视频");   // toggled back: not a change
        search(d, "com.calc");
        tap(d, "计算器");
        assertTrue(summaryText(d), summaryText(d).startsWith("已选 1 个"));
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(set("com.gone", "com.calc"), DramaAppUtils.getAllowedPackages(ctx));
        assertEquals(set("com.tx.video", "com.hg.drama"), DramaAppUtils.getBlockedPackages(ctx));
        assertTrue(act.isFinishing());
    }

    static String summaryText(AlertDialog d) {
        ViewGroup box = (ViewGroup) find(root(d), EditText.class).getParent();
        return ((TextView) box.getChildAt(1)).getText().toString();
    }

    @Test public void emptyListEndsAppsActivity() throws Exception {
        AppsActivity act = startFromShortcut();
        await(act::isFinishing);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(d.isShowing());   // only the loading dialog, closed
    }
}
