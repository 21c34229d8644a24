/*
 * Application subclass that keeps process-wide static references (the instance, the application
 * context, the current activity and an ad init listener) and offers helpers for storage
 * directories, preferences, connectivity checks and copying bundled ROM assets. The statics are
 * set in onCreate or by setters, so they are null until then. The ad readiness checks pass
 * whichever activity was last given to setCurrentActivity.
 */
package com.solvivan.advanced;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dormevex.engine.GBAManager;
import com.solvivan.advanced.downloader.SetupModel;
import com.solvivan.advanced.downloader.SetupParser;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.listeners.TMInitListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class App extends Application {
    public String romsDirKey = "PREF_ROMsDIR_2";
    public String dateKey = "PREF_DATE";
    // this context is a static reference to retrieve the application Context
    private static Context appContext;
    private static App instance; // Singleton Instance
    private static Activity currentActivity;
    /**
     * Only stored and returned through the static setter and getter; App itself never invokes it.
     */
    private static TMInitListener listener;
    public String appFolderName = "/SOLVIVAN/";
    public String[] requiredPermissions = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_COARSE_LOCATION"
    };
    private String installDirKey = "PREF_INSTALLATION_DIR";

    public static Context getContext() {
        return appContext;
    }

    public static synchronized App getInstance() {
        return instance;
    }

    public static TMInitListener getListener() {
        return listener;
    }

    /**
     * Passes the activity stored by setCurrentActivity, so that must be called first or null is
     * passed.
     */
    public static boolean isInterstitialReady() {
        return Tapdaq.getInstance()
                .isInterstitialReady(currentActivity, null);
    }

    public static boolean isVideoReady() {
        return Tapdaq.getInstance()
                .isVideoReady(currentActivity, null);
    }

    public static boolean isVideoRewardReady() {
        return Tapdaq.getInstance()
                .isRewardedVideoReady(currentActivity, null);
    }

    private String getVersionName() {
        // Falls back to "???" if the package lookup fails; the value ends up in the marker name
        // built by ensureSavesDir.
        String versionName = "???";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static void setListener(TMInitListener listener) {
        App.listener = listener;
    }

    public void setCurrentActivity(Activity currentActivity) {
        App.currentActivity = currentActivity;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing multidex in attachBaseContext lets classes from secondary dex files load
        // before onCreate runs.
        androidx.multidex.MultiDex.install(this);
    }




    // prepares the install directory and its saves subdirectory
    // true if everything was created OK
    public boolean createDirectories(String installpath) {

        File install = new File(installpath);
        // The path is expected to end with a separator because "saves/" is appended directly, as
        // with getInstallDir's "/.../" result.
        if (!install.exists()) if (!install.mkdirs()) return false;

        File installSaves = new File(installpath + "saves/");
        return installSaves.exists() || installSaves.mkdirs();
    }

    // save the installation folder to sharedprefs
    public void saveInstallDir(String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(installDirKey, value);
        // commit writes synchronously; its success result is ignored.
        editor.commit();
    }

    // save the rom folder to sharedprefs
    public void saveRomsDir(String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(romsDirKey, value);
        editor.commit();
    }

    // load app setup data from the saved "setup" file
    public SetupModel loadSetupModel() {
        // If no "setup" file exists, an empty string is parsed instead.
        return SetupParser.parse(GBAManager.isFilePresent(this, "setup") ? GBAManager.read(this, "setup") : "");
    }

    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    public boolean hasRequiredPermissions() {
        return EasyPermissions.hasPermissions(this, getInstance().requiredPermissions);
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection at all.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    public boolean isVpnConnected() {

        List<String> networkList = new ArrayList<>();

        try {
            // Any failure while listing interfaces is reported as no VPN. Only an up interface
            // named exactly "tun0" counts as one.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface networkInterface : interfaces) {
                if (networkInterface.isUp())
                    networkList.add(networkInterface.getName());
            }

        } catch (Exception e) {
            return false;
        }

        return networkList.contains("tun0");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, so getInstance and getContext return null before the application is created.
        instance = this;
        // This is a direct reference to the application Context
        appContext = getApplicationContext();
        GBAManager.setContext(this);
        GBAManager.init();
    }

    public String formatByteSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // Computes floor(log base 1024 of size) to pick the unit. For example 1536 gives about
        // 1.06, so 1, which yields 1536/1024 = "1.5 KB". A size of zero or less gives "0" with no
        // unit.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public String sanitizeFileName(String input) {
        // Replaces every character that is not an ASCII letter or digit, so "My Game.gba" becomes
        // "My_Game_gba".
        return input.replaceAll("[^a-zA-Z0-9]", "_");
    }

    /**
     * Copies each file under the assets "roms" folder into the install directory's roms folder,
     * overwriting files of the same name. A failing file is logged and skipped.
     */
    public void copyRomAssets() {
        String rootDirectory = getInstance().getInstallDir();
        AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            files = assetManager.list("roms");
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }
        File dest = new File(rootDirectory + File.separator + "roms/");
        // mkdir creates only the last folder, so the install directory must already exist, as
        // createDirectories ensures.
        if (!dest.exists())
            dest.mkdir();
        if (files != null) for (String filename : files) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open("roms/" + filename);
                File outFile = new File(rootDirectory + File.separator + "roms/", filename);
                out = new FileOutputStream(outFile);
                copyStream(in, out);
            } catch (IOException e) {
                Log.e("tag", "Failed to copy asset file: " + filename, e);
            } finally {
                // Each stream is closed separately so a failure closing one still lets the other
                // close.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
            }
        }
    }

    public String getInstallDir() {
        String installdir;
        try {
            installdir = Environment.getExternalStorageDirectory().getCanonicalPath() + getInstance().appFolderName;
        } catch (IOException e) {
            e.printStackTrace();
            // Falls back to a fixed "/sdcard" path when the canonical path cannot be resolved.
            installdir = "/sdcard" + getInstance().appFolderName;
        }
        return installdir;
    }

    public String getSavedInstallDir() {
        // Returns null when no install directory has been saved yet.
        return getPreferences().getString(installDirKey, null);
    }

    public void ensureSavesDir() {
        try {
            String markerPath = getInstance().getInstallDir()  + File.separator + "saves/dont-delete-" + getVersionName() + ".bin";
            File marker = new File(markerPath);
            if (marker.exists()) return;
            // mkdirs creates the marker itself as a directory, together with any missing parents
            // such as saves; an existing marker skips this.
            marker.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // read returns -1 at end of stream, and only the bytes actually read are written from the
        // 1 KB buffer.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }




}
