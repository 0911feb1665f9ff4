/*
 * Drives each public bitmangoext call once under Robolectric, with a plain Activity in
 * UnityPlayer.currentActivity and a listener that prints every callback. First the package manager
 * is given a CAMERA request, a userLevel meta-data entry and a browser for one https link, so the
 * query calls have something to find. Calls that hand work to another activity are finished by
 * hand. The permission request is answered through the shadow, and each NativeProxyActivity intent
 * is launched and fed a gallery or camera result.
 */
package com.selvevik.bitmangoext;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: does Unity's part and no more, under Robolectric (the Android host here), and calls
 * each job of the plug-in once, printing what came back. Left out of the test run by its name;
 * run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private Activity unityActivity;

    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    /**
     * Runs every task queued on the main looper, so work posted there, such as showing a dialog or
     * calling the listener, happens before the next line.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the NativeProxyActivity intent the plug-in started, as Android would. */
    private Activity launchProxy() {
        Intent intent = shadowOf(unityActivity).getNextStartedActivity();
        return Robolectric.buildActivity(NativeProxyActivity.class, intent).setup().get();
    }

    /**
     * decodeFile returns null for a missing file, so a save that did not happen makes getWidth
     * throw here.
     */
    private void printSaved(String fileName) {
        File file = new File(unityActivity.getExternalFilesDir(null), fileName);
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        print("  saved", file.getPath() + " " + saved.getWidth() + "x" + saved.getHeight());
    }

    private static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffcc6633);
        return bitmap;
    }

    @Test
    public void run() throws Exception {
        // Unity's own activity, and its proxy for the listener
        unityActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any bitmangoext call, since the calls below expect Unity's activity in this
        // field.
        UnityPlayer.currentActivity = unityActivity;
        bitmangoext.setListener(new NativeInterfaceListener() {
            public void OnPermissionGranted(int result) { print("  listener OnPermissionGranted", result); }
            public void alertButtonClicked(String button) { print("  listener alertButtonClicked", button); }
            public void alertButtonCanceled() { print("  listener alertButtonCanceled", ""); }
        });

        // what the Unity app's own manifest gives its package: a permission and meta-data
        PackageManager pm = unityActivity.getPackageManager();
        // This is the live info the shadow package manager answers from, so editing its fields
        // changes what GetUserLevel and HasPermission see later.
        PackageInfo app = shadowOf(pm).getInternalMutablePackageInfo(unityActivity.getPackageName());
        app.requestedPermissions = new String[]{"android.permission.CAMERA"};
        app.applicationInfo.metaData = new Bundle();
        app.applicationInfo.metaData.putString("userLevel", "12");
        // a browser on the device
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")), browser);

        print("CanOpenURL(https://example.com/)", bitmangoext.CanOpenURL("https://example.com/"));
        print("CanOpenURL(nothing://here)", bitmangoext.CanOpenURL("nothing://here"));
        bitmangoext.OpenURL("https://example.com/");
        print("OpenURL(https://example.com/) started", shadowOf(unityActivity).getNextStartedActivity());
        bitmangoext.OpenStore("com.example.game");
        // Activity checks are off, so the store intent starts even with no store app registered,
        // and the market intent is what gets printed.
        print("OpenStore(com.example.game) started", shadowOf(unityActivity).getNextStartedActivity());
        print("GetBundleVersionCode()", bitmangoext.GetBundleVersionCode());
        print("GetUserLevel()", bitmangoext.GetUserLevel());
        print("GetDeviceSize()", bitmangoext.GetDeviceSize());
        bitmangoext.SetMediaVolume(7);
        print("SetMediaVolume(7), GetMediaVolume()", bitmangoext.GetMediaVolume());
        print("getPSS() MiB", bitmangoext.getPSS());
        print("isRotationLock()", bitmangoext.isRotationLock());
        print("HasPermission(android.permission.CAMERA)", bitmangoext.HasPermission("android.permission.CAMERA"));

        print("grantPermission(android.permission.CAMERA)", "the system asks the user, who allows it");
        // CAMERA is requested but not granted, so a system request is expected; idling lets it
        // land in the shadow's queue of intents started for a result.
        bitmangoext.grantPermission(unityActivity, "android.permission.CAMERA");
        idle();
        ShadowActivity.IntentForResult request = shadowOf(unityActivity).getNextStartedActivityForResult();
        // Answers the way the system's permission screen does, with parallel arrays of names and
        // results; the next idle lets the listener print its code.
        shadowOf(unityActivity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{"android.permission.CAMERA"})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
        idle();

        print("showAlert(Quit?, Progress is saved, Yes, No)", "the user presses Yes");
        bitmangoext.showAlert("Quit?", "Progress is saved", "Yes", "No");
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Without an InstallVersion key MergeGameData returns "unity5Prefempty" and copies
        // nothing; "Ada%20L" shows the URL-decoding applied on copy.
        unityActivity.getSharedPreferences(unityActivity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE).edit()
                .putInt("InstallVersion", 2).putString("playerName", "Ada%20L").commit();
        print("MergeGameData()", bitmangoext.MergeGameData());
        print("  rollback store", unityActivity.getSharedPreferences(unityActivity.getPackageName() + ".rollback", Context.MODE_PRIVATE).getAll());

        final boolean[] initResult = new boolean[1];
        Thread unityThread = new Thread(new Runnable() {
            public void run() {
                initResult[0] = bitmangoext.init();
            }
        });
        unityThread.start();
        // The main looper is drained between 10 ms joins, so anything init posts to the main
        // thread can run while this thread waits; a plain join could wait forever on such work.
        while (unityThread.isAlive()) {
            idle();
            unityThread.join(10);
        }
        print("init() from Unity's thread", initResult[0]);

        bitmangoext.showShare("My score", "I reached level 12");
        // Launching the proxy makes it start a chooser and finish; the chooser's EXTRA_INTENT
        // holds the ACTION_SEND intent whose extras are printed.
        Intent chooser = shadowOf(launchProxy()).getNextStartedActivity();
        print("showShare(My score, I reached level 12) shares", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getExtras());

        File picked = new File(unityActivity.getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            picture(800, 600).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print("selectAlbum(256, 256, album.png)", "the user picks an 800x600 picture");
        bitmangoext.selectAlbum(256, 256, "album.png");
        Activity proxy = launchProxy();
        Intent pick = shadowOf(proxy).getNextStartedActivityForResult().intent;
        // The proxy decodes the file behind this Uri and scales by min(1, 256/800, 256/600) =
        // 0.32, so 800x600 is saved as 256x192.
        shadowOf(proxy).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        printSaved("album.png");

        print("takePhoto(256, 256, photo.png)", "the camera answers with a 120x160 picture");
        bitmangoext.takePhoto(256, 256, "photo.png");
        proxy = launchProxy();
        Intent capture = shadowOf(proxy).getNextStartedActivityForResult().intent;
        // 120x160 already fits inside 256x256, so the scale stays 1 and the photo is saved at
        // 120x160.
        shadowOf(proxy).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", picture(120, 160)));
        printSaved("photo.png");
    }
}
