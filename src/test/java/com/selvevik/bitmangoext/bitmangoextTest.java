/*
 * Tests that pin what each bitmangoext call returns or starts, under Robolectric, with a fresh
 * plain Activity as UnityPlayer.currentActivity before every test. Each test first shapes the
 * host: it edits its own package's info, registers intent handlers, or writes settings or shared
 * preferences. It then calls the plug-in and checks the result. Listener callbacks are appended as
 * text to one list and compared at the end, so their order and count are both checked.
 * NativeProxyActivity is launched from the intent the plug-in started and fed a result by hand.
 */
package com.selvevik.bitmangoext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class bitmangoextTest {
    private ActivityController<Activity> controller;
    private Activity activity;
    /**
     * Each callback appends a line such as "permission 2" or "clicked OK"; JUnit builds a new
     * instance per test, so the list starts empty each time.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        UnityPlayer.currentActivity = activity;
        bitmangoext.setListener(new NativeInterfaceListener() {
            public void OnPermissionGranted(int result) { heard.add("permission " + result); }
            public void alertButtonClicked(String button) { heard.add("clicked " + button); }
            public void alertButtonCanceled() { heard.add("canceled"); }
        });
    }

    private PackageInfo ownPackage() {
        // Returns the live PackageInfo the shadow answers from, so changing its fields takes
        // effect without reinstalling the package.
        return shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
    }

    /**
     * Registers a made-up viewer activity as the handler for this intent, so queries for it find a
     * match.
     */
    private void handles(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.viewer";
        info.activityInfo.name = "Viewer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void canOpenUrlAndOpenUrlOnlyWhenSomethingHandlesIt() {
        String url = "bitmango://level/3";
        // Nothing handles the bitmango scheme yet, so the check is false and OpenURL must start
        // nothing, which getNextStartedActivity shows by returning null.
        assertFalse(bitmangoext.CanOpenURL(url));
        bitmangoext.OpenURL(url);
        assertNull(shadowOf(activity).getNextStartedActivity());

        handles(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        assertTrue(bitmangoext.CanOpenURL(url));
        bitmangoext.OpenURL(url);
        assertEquals(Uri.parse(url), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void openStoreTriesThePlayStoreThenTheWebPage() {
        bitmangoext.OpenStore("com.example.game");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.game", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());

        // With activity checks on, startActivity throws for an intent nothing resolves, so the
        // market intent now fails and OpenStore is expected to fall back to the registered https
        // page.
        shadowOf(activity.getApplication()).checkActivities(true);
        handles(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.game")));
        bitmangoext.OpenStore("com.example.game");
        assertEquals("https://play.google.com/store/apps/details?id=com.example.game",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void bundleVersionCodeComesFromTheManifestOrIsMinusOne() {
        // The host's own package has versionCode 1 here; once the package is removed the lookup
        // fails, and -1 is expected.
        assertEquals(1, bitmangoext.GetBundleVersionCode());
        shadowOf(activity.getPackageManager()).removePackage(activity.getPackageName());
        assertEquals(-1, bitmangoext.GetBundleVersionCode());
    }

    @Test
    public void userLevelIsReadFromMetaDataAndDefaultsToZero() {
        // Covers three cases: no meta-data bundle, a bundle without userLevel, and one with it;
        // the first two both give "0".
        ownPackage().applicationInfo.metaData = null;
        assertEquals("0", bitmangoext.GetUserLevel());
        Bundle metaData = new Bundle();
        metaData.putString("unity.build-id", "abc");
        ownPackage().applicationInfo.metaData = metaData;
        assertEquals("0", bitmangoext.GetUserLevel());
        // The bundle is changed after being attached and the new value is seen, so the meta-data
        // is read at each call.
        metaData.putString("userLevel", "7");
        assertEquals("7", bitmangoext.GetUserLevel());
    }

    @Test
    public void deviceSizeIsTheDisplaySize() {
        Point size = bitmangoext.GetDeviceSize();
        assertEquals(new Point(320, 470), size);
    }

    @Test
    public void mediaVolumeIsSetAndRead() {
        bitmangoext.SetMediaVolume(5);
        assertEquals(5, bitmangoext.GetMediaVolume());
    }

    @Test
    public void pssIsThisProcessInMiBOrMinusOneWithoutActivity() {
        long pss = bitmangoext.getPSS();
        // getPSS is expected in MiB, with the bounds being more than 10 MiB and less than 24 GiB;
        // with no current activity it answers -1.
        assertTrue("pss " + pss, pss > 10 && pss < 24 * 1024);
        UnityPlayer.currentActivity = null;
        assertEquals(-1L, bitmangoext.getPSS());
    }

    @Test
    public void rotationIsLockedUnlessAutoRotateIsOn() {
        // With the ACCELEROMETER_ROTATION setting absent the lock is reported on; 1 reports it off
        // and 0 reports it on again.
        assertTrue(bitmangoext.isRotationLock()); // setting missing
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        assertFalse(bitmangoext.isRotationLock());
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        assertTrue(bitmangoext.isRotationLock());
    }

    @Test
    public void hasPermissionTellsManifestAndGrant() {
        ownPackage().requestedPermissions = null;
        // The codes checked are 0 when the manifest requests no such permission, 1 when requested
        // but not granted, 2 when granted, and -1 when the package info is gone.
        assertEquals(0, bitmangoext.HasPermission("android.permission.CAMERA"));
        ownPackage().requestedPermissions = new String[]{"android.permission.CAMERA"};
        assertEquals(0, bitmangoext.HasPermission("android.permission.RECORD_AUDIO"));
        assertEquals(1, bitmangoext.HasPermission("android.permission.CAMERA"));
        shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA");
        assertEquals(2, bitmangoext.HasPermission("android.permission.CAMERA"));
        shadowOf(activity.getPackageManager()).removePackage(activity.getPackageName());
        assertEquals(-1, bitmangoext.HasPermission("android.permission.CAMERA"));
    }

    private void answerPermissionRequest(int grantResult) {
        // Idles first so that any request posted to the main looper is started, checks that it is
        // the system REQUEST_PERMISSIONS action, then answers with one CAMERA result.
        idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.intent.getAction());
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{"android.permission.CAMERA"})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grantResult});
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        idle();
    }

    @Test
    public void grantPermissionAnswersTheListener() {
        ownPackage().requestedPermissions = null;
        // With no requested permissions the listener is expected to hear 0; once CAMERA is
        // requested, a denial gives 1 and a grant gives 2.
        bitmangoext.grantPermission(activity, "android.permission.CAMERA");
        ownPackage().requestedPermissions = new String[]{"android.permission.CAMERA"};
        bitmangoext.grantPermission(activity, "android.permission.CAMERA");
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        bitmangoext.grantPermission(activity, "android.permission.CAMERA");
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        // A request still pending when the activity is recreated reaches the listener.
        bitmangoext.grantPermission(activity, "android.permission.CAMERA");
        idle();
        // The activity is rebuilt while the request is pending and then re-read, so the answer
        // goes through the new instance, and the listener is still expected to hear 1.
        controller.recreate();
        activity = controller.get();
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA");
        bitmangoext.grantPermission(activity, "android.permission.CAMERA");
        // Five grantPermission calls give five callbacks, in the same order as the calls.
        assertEquals(Arrays.asList("permission 0", "permission 1", "permission 2", "permission 1", "permission 2"), heard);
    }

    private AlertDialog alert() {
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void showAlertReportsButtonsAndCancel() {
        bitmangoext.showAlert("Title", "Message", "OK");
        AlertDialog dialog = alert();
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());

        bitmangoext.showAlert("Title", "Message", "OK", "No");
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        // A null negative label behaves like the one-button form, leaving the button GONE.
        bitmangoext.showAlert("Title", "Message", "OK", null);
        dialog = alert();
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.cancel();
        idle();
        // Order and count are checked together, including both "canceled" entries that follow
        // "clicked No".
        assertEquals(Arrays.asList("clicked OK", "clicked No", "canceled", "canceled"), heard);
    }

    @Test
    public void mergeGameDataCopiesDecodedPrefsOnlyWhenInstalled() {
        SharedPreferences source = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        SharedPreferences rollback = activity.getSharedPreferences(activity.getPackageName() + ".rollback", Context.MODE_PRIVATE);
        rollback.edit().putString("kept", "yes").commit();
        source.edit().putString("name", "a%20b+c").commit();
        // The source has no InstallVersion key yet, so the answer is "unity5Prefempty" and "name"
        // does not reach the rollback store.
        assertEquals("unity5Prefempty", bitmangoext.MergeGameData());
        assertFalse(rollback.contains("name"));

        // Adds InstallVersion plus one value of each other type: a long beyond int range, a float,
        // a boolean and a string set, all expected to arrive with their type intact.
        source.edit().putInt("InstallVersion", 3).putLong("coins", 1L << 40).putFloat("speed", 1.5f)
                .putBoolean("sound", true).putStringSet("tags", new HashSet<>(Arrays.asList("x", "y"))).commit();
        assertEquals("success", bitmangoext.MergeGameData());
        // Strings are URL-decoded on copy, so "%20" and "+" both become a space and "a%20b+c"
        // arrives as "a b c"; "kept", already in rollback, survives the merge.
        assertEquals("a b c", rollback.getString("name", null));
        assertEquals(3, rollback.getInt("InstallVersion", 0));
        assertEquals(1L << 40, rollback.getLong("coins", 0));
        assertEquals(1.5f, rollback.getFloat("speed", 0), 0);
        assertTrue(rollback.getBoolean("sound", false));
        assertEquals(new HashSet<>(Arrays.asList("x", "y")), rollback.getStringSet("tags", null));
        assertEquals("yes", rollback.getString("kept", null));

        // With true as the third argument the target loses keys the source lacks, as the missing
        // "kept" shows.
        assertEquals("success", bitmangoext.copySharedPreferences(source, rollback, true));
        assertFalse(rollback.contains("kept"));
        // "%zz" is not a valid percent escape, so decoding fails and the copy reports something
        // other than "success".
        source.edit().putString("broken", "%zz").commit();
        assertFalse("success".equals(bitmangoext.copySharedPreferences(source, rollback, false)));
    }

    @Test
    public void initRunsOnTheUiThreadAndFindsAsyncTask() throws Exception {
        final boolean[] result = new boolean[1];
        Thread unity = new Thread(new Runnable() {
            public void run() {
                result[0] = bitmangoext.init();
            }
        });
        unity.start();
        // Calls init from another thread while this one drains the main looper between 10 ms
        // joins, so work init posts to the main thread can run.
        while (unity.isAlive()) {
            idle();
            unity.join(10);
        }
        assertTrue(result[0]);
    }

    private Activity launchProxy() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Builds the proxy from the exact intent the plug-in started, so its extras reach
        // onCreate.
        assertEquals(NativeProxyActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NativeProxyActivity.class, intent).setup().get();
    }

    private Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        return bitmap;
    }

    private void assertSaved(String fileName, int width, int height) {
        Bitmap saved = BitmapFactory.decodeFile(new File(activity.getExternalFilesDir(null), fileName).getPath());
        assertEquals(width + "x" + height, saved.getWidth() + "x" + saved.getHeight());
    }

    @Test
    public void showShareSendsTheTextThroughAChooser() {
        bitmangoext.showShare("Score", "I scored 100");
        Activity proxy = launchProxy();
        Intent chooser = shadowOf(proxy).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Score", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I scored 100", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void selectAlbumSavesThePickedImageScaledToFit() throws Exception {
        File picked = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            picture(400, 200).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        bitmangoext.selectAlbum(100, 100, "album.png");
        Activity proxy = launchProxy();
        ShadowActivity.IntentForResult pick = shadowOf(proxy).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(bitmangoext.OPEN_GALLERY, pick.requestCode);
        shadowOf(proxy).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // 400x200 into 100x100 gives a scale of min(1, 100/400, 100/200) = 0.25, so the saved PNG
        // is 100x50.
        assertSaved("album.png", 100, 50);
        assertTrue(proxy.isFinishing());

        // cancelled, and a picked file that can't be read: nothing is written
        for (int resultCode : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            bitmangoext.selectAlbum(100, 100, "none.png");
            proxy = launchProxy();
            pick = shadowOf(proxy).getNextStartedActivityForResult();
            // gone.png was never written. On RESULT_CANCELED the result is ignored, and on
            // RESULT_OK opening the Uri fails and is caught, so none.png never appears.
            shadowOf(proxy).receiveResult(pick.intent, resultCode, new Intent().setData(Uri.fromFile(new File(activity.getCacheDir(), "gone.png"))));
            assertFalse(new File(activity.getExternalFilesDir(null), "none.png").exists());
            assertTrue(proxy.isFinishing());
        }
    }

    @Test
    public void takePhotoSavesTheCameraPicture() {
        bitmangoext.takePhoto(100, 100, "photo.png");
        Activity proxy = launchProxy();
        ShadowActivity.IntentForResult capture = shadowOf(proxy).getNextStartedActivityForResult();
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.intent.getAction());
        assertEquals(bitmangoext.OPEN_CAMERA_APP, capture.requestCode);
        shadowOf(proxy).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture(60, 80)));
        // 60x80 fits inside 100x100, so the scale is min(1, 1.67, 1.25) = 1 and the photo is saved
        // unchanged.
        assertSaved("photo.png", 60, 80);
        assertTrue(proxy.isFinishing());
    }
}
