/*
 * Static helpers that let a Unity game query the device and package, change media volume, copy
 * saved preferences, ask for runtime permissions, show alerts and start viewer, store or
 * NativeProxyActivity screens, all through UnityPlayer.currentActivity. Calls that finish later,
 * such as permission requests and alert buttons, report back through niListener, so setListener
 * must run before grantPermission or showAlert. Permission state is encoded by HasPermission as
 * -1, 0, 1 or 2, and grantPermission reuses 0, 1 and 2 in its callback. Photo, album and share
 * requests are described by intent extras, and the "type" extra selects the action.
 */
package com.selvevik.bitmangoext;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

public class bitmangoext {
    /**
     * Receives permission results and alert button events. It stays null until setListener runs,
     * and the callbacks below call it without a null check.
     */
    public static NativeInterfaceListener niListener;
    static final int OPEN_GALLERY = 0, OPEN_CAMERA_APP = 1, SAVE_IMAGE = 2;

    /**
     * Written by the runnable in init on the UI thread and read by the caller after its wait
     * returns. init resets it to true before each probe.
     */
    private static boolean isAsyncTaskExist = true;

    private bitmangoext() {
    }

    /**
     * Only checks whether some installed activity resolves ACTION_VIEW for the URI. Nothing is
     * launched, and OpenURL repeats the same check itself.
     */
    public static boolean CanOpenURL(String url) {
        Activity activity = com.unity3d.player.UnityPlayer.currentActivity;
        Uri uri = Uri.parse(url);
        // check if intent captures custom url
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
        if (viewIntent.resolveActivity(activity.getPackageManager()) != null) {
            Log.v("NativeInterface", "bitmangoext.CanOpenURL : true");
            return true;
        }

        Log.v("NativeInterface", "bitmangoext.CanOpenURL : false");
        return false;
    }

    /**
     * Returns the versionCode of the running package, or -1 when the package lookup fails.
     */
    public static int GetBundleVersionCode() {
        Log.i("BundleVersionCodeGetter", "GetBundleVersionCode called");

        try {
            PackageInfo pInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("BundleVersionCodeGetter", "Package Not Found");
        }
        return -1;
    }

    public static Point GetDeviceSize() {
        Display display = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getRealSize reports the full display, including areas used by system bars, not only the
        // app window.
        display.getRealSize(size);

        return size;
    }

    public static int GetMediaVolume() {
        AudioManager audioManager = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
        // The value is a step index on the music stream, not a percentage. Its top value is
        // whatever getStreamMaxVolume reports for that stream.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Returns "0" when the lookup fails, there is no meta-data bundle, or the bundle has no
     * "userLevel" string.
     */
    public static String GetUserLevel() {
        String userLevel = "0";
        try {
            Context context = UnityPlayer.currentActivity;
            ApplicationInfo aInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle aBundle = aInfo.metaData;
            // The default covers a missing key and also a non-string value: a numeric meta-data
            // value is stored as an Integer, and getString then yields "0". A null metaData bundle
            // throws here instead and is caught below.
            userLevel = aBundle.getString("userLevel", "0");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("bitmangoext", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e("bitmangoext", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        return userLevel;
    }

    /**
     * Result codes: -1 means the package lookup failed, 0 means the permission is not declared in
     * the manifest, 1 means it is declared but not granted, and 2 means it is granted. For
     * example, a permission listed in the manifest but denied by the user returns 1.
     */
    public static int HasPermission(String permissionString) {
        Log.i("PermissionGranter", "isPermissionGranted called : " + permissionString);

        try {
            String packageName = UnityPlayer.currentActivity.getPackageName();
            PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);

            String[] requestedPermissions = packageInfo.requestedPermissions;
            // requestedPermissions is null when the manifest requests nothing.
            boolean isInAndroidManifest = requestedPermissions != null && Arrays.asList(requestedPermissions).contains(permissionString);

            if (isInAndroidManifest == false) {
                Log.i("PermissionGranter", permissionString + " - not in AndroidManifest.xml ");
                return 0; // not defined in manifest - means no permission
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("PermissionGranter", "Package Not Found");
            return -1;
        }
        // This is reached only for a declared permission, so a denied check here means 1 rather
        // than 0.
        if (UnityPlayer.currentActivity.checkCallingOrSelfPermission(permissionString) == PackageManager.PERMISSION_GRANTED)
            return 2; // granted

        return 1; // defined in manifest but not granted
    }


    /**
     * Copies every entry from the "<package>.v2.playerprefs" file into "<package>.rollback"
     * without clearing the target first. Keys found in both files take the source value, and keys
     * found only in the target are kept. It returns "success", an exception message, or
     * "unity5Prefempty".
     */
    public static String MergeGameData() {
        Context context = UnityPlayer.currentActivity.getApplicationContext();

        SharedPreferences currentPref = context.getSharedPreferences(context.getPackageName() + ".rollback", Context.MODE_PRIVATE);
        SharedPreferences copyPref = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);


        // The "InstallVersion" key acts as the marker that the source file holds data. Without it,
        // nothing is copied.
        if (!copyPref.contains("InstallVersion")) {
            return "unity5Prefempty";
        }
        return copySharedPreferences(copyPref, currentPref, false);
    }

    public static void OpenStore(String packageName) {
        Activity activity = com.unity3d.player.UnityPlayer.currentActivity;
        try {
            // try to launch the app by package name
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
            // Limiting the intent to the Play Store package makes startActivity throw
            // ActivityNotFoundException when that app is absent, which triggers the web fallback
            // below.
            intent.setPackage("com.android.vending");
            activity.startActivity(intent);

        } catch (ActivityNotFoundException e) {
            // failed to launch app it means google play app is not installed. launch web
            // browser instead
            activity.startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://play.google.com/store/apps/details?id=" + packageName)));
        } catch (Exception e) {
            Log.v("NativeInterface", "bitmangoext.OpenStore can't load store : " + packageName);
        }
    }

    public static void OpenURL(String url) {
        Activity activity = com.unity3d.player.UnityPlayer.currentActivity;
        Uri uri = Uri.parse(url);
        // check if intent captures custom url
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
        // Resolving first avoids the ActivityNotFoundException that startActivity throws when no
        // app handles the URI. An unhandled URL is only logged.
        if (viewIntent.resolveActivity(activity.getPackageManager()) != null) {
            Log.v("NativeInterface", "bitmangoext.OpenURL : " + url);
            activity.startActivity(viewIntent);
        } else {
            Log.v("NativeInterface", "bitmangoext.OpenURL can't load url : " + url);
        }
    }

    public static void SetMediaVolume(int volume) {
        AudioManager audioManager = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
        // Flag 0 changes the volume without showing the system volume panel or playing a feedback
        // sound.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    /**
     * Editor.clear is applied before all puts when the edit is committed, so values copied after
     * the clear survive even though clear is called first.
     */
    public static String copySharedPreferences(SharedPreferences inputPreferences,
                                               SharedPreferences outputPreferences, boolean shouldClean) {
        SharedPreferences.Editor outEditor = outputPreferences.edit();
        if (shouldClean) {
            outEditor.clear();
        }

        String result = copySharedPreferences(inputPreferences, outEditor);
        // Commit runs even when the copy returns an error, so entries put before the failing one
        // are still written. commit is synchronous and writes the file before returning.
        outEditor.commit();
        return result;
    }

    /**
     * Returns this process's total PSS in megabytes, or -1 when there is no activity, no
     * ActivityManager or no memory info. getTotalPss is in kilobytes, and the integer division
     * truncates: 150000 kB becomes 146.
     */
    public static long getPSS() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return -1L;
        }
        ActivityManager activityManager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
        if ( activityManager == null ) return -1L;
        android.os.Debug.MemoryInfo[] memInfos = activityManager.getProcessMemoryInfo(new int[] {android.os.Process.myPid() });
        long pss = -1L;
        if ( memInfos.length > 0 ) {
            pss = memInfos[0].getTotalPss();
            pss = pss/1024;
        }
        return pss;
    }

    /**
     * Reports through niListener.OnPermissionGranted: 0 when the permission is not declared, 2
     * when it is granted, and 1 when it is denied or the request could not be made. When a dialog
     * is needed, the answer arrives later from PermissionRequestFragment rather than before this
     * method returns.
     */
    public static void grantPermission(final Activity activity, final String permissionString)
    {
        if (HasPermission(permissionString) == 0)
        {
            // not declared in manifest
            niListener.OnPermissionGranted(0);
            return;
        }

        // Below API 23, declared permissions are granted at install time, so 2 is reported without
        // asking the user.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            niListener.OnPermissionGranted(2);
            return;
        }

        try {
            if (activity.checkCallingOrSelfPermission(permissionString) == PackageManager.PERMISSION_GRANTED) {
                Log.i("PermissionGranter", "already granted");
                niListener.OnPermissionGranted(2);
                return;
            }

            final FragmentManager fragmentManager = activity.getFragmentManager();
            // A headless fragment is used so that the permission result comes back to
            // its onRequestPermissionsResult, without the host activity having to forward it.
            Fragment permissionRequestFragment = new PermissionRequestFragment();
            Bundle arguments = new Bundle();
            arguments.putString("permission", permissionString);
            permissionRequestFragment.setArguments(arguments);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Container id 0 adds the fragment without any view, so it exists only to receive the
            // permission result.
            fragmentTransaction.add(0, permissionRequestFragment);
            fragmentTransaction.commit();

        } catch (Exception ex) {
            Log.w("[PermissionGranter]", String.format("Unable to request permission: %s", ex.getMessage()));
            // Any failure while checking or adding the fragment is reported as not granted.
            niListener.OnPermissionGranted(1);
        }
    }

    /**
     * Public and static, as FragmentManager refuses to add a fragment it could not recreate from
     * instance state; the permission comes in its "permission" argument.
     */
    public static class PermissionRequestFragment extends Fragment {
        @Override
        public void onStart() {
            super.onStart();
            Log.i("PermissionGranter", "fragment start");
            // Request code 0 is the value that onRequestPermissionsResult checks before reporting.
            requestPermissions(new String[]{getArguments().getString("permission")}, 0);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            Log.i("PermissionGranter", "onRequestPermissionsResult");

            // A result with any other request code is ignored, and the fragment then stays
            // attached.
            if (requestCode != 0) {
                return;
            }
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                Log.i("PermissionGranter", "Permission Granted");
                niListener.OnPermissionGranted(2);
            } else {
                // permission denied
                Log.i("PermissionGranter", "Permission Denied");
                niListener.OnPermissionGranted(1);
            }
            // remove itself from fragment manager
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(this);
            fragmentTransaction.commit();
        }
    }

    /**
     * Blocks the calling thread until a probe on the UI thread has tried to load
     * android.os.AsyncTask. Class.forName also runs that class's static initialization, on the UI
     * thread. It returns false only when the class cannot be found.
     */
    public static boolean init() {
        isAsyncTaskExist = true;
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    Class.forName("android.os.AsyncTask");
                }
                catch (ClassNotFoundException e) {
                    // couldn't find the base class to init
                    Log.e("NativeInterface", "android.os.AsyncTask not exist");
                    isAsyncTaskExist = false;
                } catch (Throwable e) {
                    // just in case something else happens, to avoid races, etc. don't let
                    // exceptions occur that cause the main thread to not be able to init
                }
                // The lock is the runnable object itself, the same one the caller locks at the
                // wait below. The caller holds that lock while posting the runnable, so this
                // notify cannot run before wait has released the monitor, and the wake-up is not
                // lost.
                synchronized (this) {
                    this.notify();
                }
            }
        };

        try {
            synchronized (runnable) {
                UnityPlayer.currentActivity.runOnUiThread(runnable);
                runnable.wait(); // wait until done.
            }
        } catch (InterruptedException ie) {
            Log.e("NativeInterface", "Thread interrupted while waiting");
        }

        Log.v("NativeInterface", "init end");
        // Throwables other than ClassNotFoundException are swallowed in the probe and leave the
        // result true.
        return isAsyncTaskExist;
    }


    public static boolean isRotationLock() {
        boolean autoRotationOn = false;

        try {
            // ACCELEROMETER_ROTATION is 1 when auto-rotate is enabled. When reading it fails,
            // autoRotationOn stays false and the method reports the rotation as locked.
            autoRotationOn = (Settings.System.getInt(com.unity3d.player.UnityPlayer.currentActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1);
        } catch (Exception e) {
            Log.i("RotationLockUtil", "Couldn't retrieve auto rotation setting: " + e.getMessage());
        }

        return !autoRotationOn;
    }

    /**
     * Starts NativeProxyActivity with type "album". The requested width, height and file name
     * travel as extras and are read by that activity.
     */
    public static void selectAlbum(int width, int height, String fileName) {
        Intent intent = new Intent(com.unity3d.player.UnityPlayer.currentActivity, NativeProxyActivity.class);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        intent.putExtra("fileName", fileName);
        intent.putExtra("type", "album");
        com.unity3d.player.UnityPlayer.currentActivity.startActivity(intent);
    }

    public static void setListener(NativeInterfaceListener listener) {
        niListener = listener;
        Log.v("NativeInterface", "bitmangoext : set Listener");
    }

    public static void showAlert(final String title, final String message, final String positiveButton) {
        // Passing an empty negative label produces a dialog with the positive button only.
        showAlert(title, message, positiveButton, "");
    }

    public static void showShare(final String title, final String text) {
        Intent intent = new Intent(com.unity3d.player.UnityPlayer.currentActivity, NativeProxyActivity.class);
        // The share request carries a "text/plain" MIME type with zero size and an empty file
        // name, because only title and text apply to "share".
        intent.setType("text/plain");
        intent.putExtra("width", 0);
        intent.putExtra("height", 0);
        intent.putExtra("fileName", "");
        intent.putExtra("title", title);
        intent.putExtra("text", text);
        intent.putExtra("type", "share");
        com.unity3d.player.UnityPlayer.currentActivity.startActivity(intent);
    }

    /**
     * Same extras as selectAlbum, but with type "camera".
     */
    public static void takePhoto(int width, int height, String fileName) {
        Intent intent = new Intent(com.unity3d.player.UnityPlayer.currentActivity, NativeProxyActivity.class);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        intent.putExtra("fileName", fileName);
        intent.putExtra("type", "camera");
        com.unity3d.player.UnityPlayer.currentActivity.startActivity(intent);
    }

    /**
     * An empty or null negativeButton shows only the positive button.
     */
    public static void showAlert(final String title, final String message, final String positiveButton, final String negativeButton) {
        Log.d("SelvevikExt", "called showAlert");

        final Activity activity = com.unity3d.player.UnityPlayer.currentActivity;

        if (activity == null) {
            Log.e("SelvevikExt", "showAlert : Activity is null..");
            return;
        }

        // The dialog is built and shown on the UI thread, since this method can be called from the
        // game's own thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This reads currentActivity again, so the dialog uses the activity that is
                // current when the runnable runs, not the one checked above.
                Activity activity = UnityPlayer.currentActivity;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title)
                        .setMessage(message);
                builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        niListener.alertButtonClicked(positiveButton);
                        dialog.dismiss();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Log.v("devuser", "alert canceled");
                        niListener.alertButtonCanceled();
                    }
                });

                if (negativeButton != null && !negativeButton.equals("")) {
                    builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            niListener.alertButtonClicked(negativeButton);
                            dialog.cancel();
                        }
                    });
                }

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }


    /**
     * Copies each entry into the editor without committing. String values are URL-decoded as
     * UTF-8, so "a%20b+c" becomes "a b c". Value types not listed below are skipped.
     */
    public static String copySharedPreferences(SharedPreferences inputPreferences,
                                               SharedPreferences.Editor outEditor) {
        try {
            Map<String, ?> inMap = inputPreferences.getAll();
            for (Map.Entry<String, ?> entry : inMap.entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();

                if (v instanceof String) {
                    // A malformed percent sequence makes decode throw IllegalArgumentException.
                    // The general catch below then returns its message, and the remaining entries
                    // are not copied.
                    outEditor.putString(key, URLDecoder.decode((String) v, "utf-8"));
                } else if (v instanceof Set<?>) {
                    // SharedPreferences stores only string sets, so the unchecked cast matches
                    // what getAll can return.
                    outEditor.putStringSet(key, (Set<String>) v);
                } else if (v instanceof Integer) {
                    outEditor.putInt(key, (Integer) v);
                } else if (v instanceof Long) {
                    outEditor.putLong(key, (Long) v);
                } else if (v instanceof Float) {
                    outEditor.putFloat(key, (Float) v);
                } else if (v instanceof Boolean) {
                    outEditor.putBoolean(key, (Boolean) v);
                }
            }

        } catch (UnsupportedEncodingException e) {
            return e.getMessage();
        } catch (Exception e) {
            return e.getMessage();
        }

        return "success";
    }
}
