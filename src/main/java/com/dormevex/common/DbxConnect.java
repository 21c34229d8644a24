/*
 * Launches and queries a separate sync app, found by the package name com.dormevex.dbxsync, for
 * this emulator's save data. Install checks decide whether an action runs or the user is sent to
 * the app's store page instead. The activity and service launchers build the same intent extras:
 * EmuIndex 2, the ROM path, its save-file list from SaveFileName, the upload direction and the
 * redirect-directory setting. They then start the named component. Launchers return false when the
 * app is missing, the save list is null or the start call throws.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.solvivan.gba.gameboyadvancedemulator.R;

import java.util.ArrayList;

public class DbxConnect {
    /**
     * Returns true once the start call returns without throwing. A requestCode of 0 means no
     * result is expected.
     */
    private static boolean startDbxActivity(Activity activity,
                                            String action, String romPath, int requestCode, boolean isUpload) {
        //
        // start the Dropbox sync activity.
        //
        if (!isDbxSyncInstalled(activity)) {
            return false;
        }

        ArrayList<String> pathList = SaveFileName.createSaveFileList(romPath);
        if (pathList == null) {
            return false;
        }

        try {
            Intent intent = new Intent();
            intent.setClassName("com.dormevex.dbxsync",
                    "com.dormevex.dbxsync.DbxDlUlActivity");
            intent.putExtra("EmuIndex", 2);
            intent.putExtra("RomPath", romPath);
            intent.putStringArrayListExtra("PathList", pathList);
            intent.putExtra("Upload", isUpload);
            intent.putExtra("RedirectDir", SaveFileName.isRedirectDir());
            intent.setAction(action);
            // A request code of 0 uses plain startActivity, so the caller gets no onActivityResult
            // for this launch.
            if (requestCode == 0) {
                activity.startActivity(intent);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True for any installed version; a missing package throws, and the exception is turned into
     * false.
     */
    public static boolean isDbxSyncInstalled(Context context) {
        boolean is_installed = true;
        try {
            context.getPackageManager().getApplicationInfo("com.dormevex.dbxsync", PackageManager.GET_META_DATA);
        } catch (Exception e) {
            is_installed = false;
        }
        return is_installed;
    }

    public static boolean isDbxSyncV2Installed(Context context) {
        boolean is_installed = false;
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.dormevex.dbxsync", 0);
            // Only version codes of 2000 or more count as the newer app; for example, 1999 gives
            // false.
            is_installed = packageInfo.versionCode >= 2000;
        } catch (Exception ex) {
            //ignored
        }
        return is_installed;
    }

    /**
     * Broadcasts the stored ROM paths, restricted to the sync app's package so no other app
     * receives them.
     */
    public static void sendRomListIntent(Context context) {
        final ArrayList<String> romList = RomListActivity.getRomPathList(PreferenceManager.getDefaultSharedPreferences(context));
        final Intent intent = new Intent();
        intent.setAction("com.dormevex.dbxsync.ROMLIST");
        intent.setPackage("com.dormevex.dbxsync");
        intent.putExtra("EmuIndex", 2);
        intent.putStringArrayListExtra("PathList", romList);
        context.sendBroadcast(intent);
    }

    /**
     * Lists three actions: synchronize data, delete data and upload game. Only synchronize passes
     * REQ_DBX_TRANSFER_ONLY and expects a result; the other two use request code 0. Without the
     * newer app it opens the store page instead.
     */
    public static void showManageDropboxDialog(final Activity activity, final String romPath) {
        if (isDbxSyncV2Installed(activity)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.menu_romlistctx_manage_dropbox);
            builder.setNegativeButton(R.string.button_cancel, null);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The checked position of the single-choice list maps to the cases below, with
                    // -1 or any other value doing nothing.
                    int selected = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                    switch (selected) {
                        case 0:
                            DbxConnect.startDbxActivity(activity,
                                    "com.dormevex.dbxsync.DbxDlUlService.SYNCHRONIZEDATA",
                                    romPath, RomListActivity.REQ_DBX_TRANSFER_ONLY, true);
                            break;

                        case 1:
                            DbxConnect.startDbxActivity(activity,
                                    "com.dormevex.dbxsync.DbxDlUlService.DELETEDATA",
                                    romPath, 0, true);
                            break;

                        case 2:
                            DbxConnect.startDbxActivity(activity,
                                    "com.dormevex.dbxsync.DbxDlUlService.UPLOADGAME",
                                    romPath, 0, true);
                            break;

                        default:
                            //ignored
                    }
                }
            });
            // The initial checked item of -1 means nothing starts selected.
            builder.setSingleChoiceItems(R.array.title_array_manage_drobox, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(which != -1);
                }
            });
            final AlertDialog dlg = builder.show();
            // The positive button exists only after show, so it is disabled here until an item is
            // picked.
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        } else {
            //not installed or installed old version
            openDbxMarketPage(activity);
        }
    }

    /**
     * Returns false when the app is missing, after opening the store page.
     */
    public static boolean showPreferences(Activity activity, int request_code) {
        if (isDbxSyncInstalled(activity)) {
            return showDbxPreferences(activity, request_code);
        } else {
            openDbxMarketPage(activity);
            return false;
        }
    }

    public static boolean startDlUlActivity(Activity activity,
                                            String romPath, int requestCode, boolean isUpload) {
        // A null action leaves the intent with no action, so the target is picked by class name
        // alone.
        return startDbxActivity(activity,
                null, romPath, requestCode, isUpload);
    }

    /**
     * Same extras as the activity launch, but it starts the sync app's service with no action.
     */
    public static boolean startDlUlService(Activity activity,
                                           String romPath, boolean isUpload) {
        return startDbxService(activity,
                null, romPath, isUpload);
    }

    /**
     * True only if startActivityForResult returned without throwing.
     */
    private static boolean showDbxPreferences(Activity activity, int request_code) {
        boolean result = false;
        try {
            Intent intent = new Intent();
            intent.setClassName("com.dormevex.dbxsync",
                    "com.dormevex.dbxsync.DbxSyncPrefActivity");
            intent.putExtra("RedirectDir", SaveFileName.isRedirectDir());
            activity.startActivityForResult(intent, request_code);
            result = true;
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from any Context, and a device with no store app just
     * does nothing.
     */
    private static void openDbxMarketPage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dormevex.dbxsync"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Applies the same install and save-list checks as startDbxActivity, then uses startService
     * instead of starting an activity.
     */
    private static boolean startDbxService(Activity activity, String action, String romPath, boolean isUpload) {
        //
        // start the Dropbox sync service.
        //
        if (!isDbxSyncInstalled(activity)) {
            return false;
        }

        ArrayList<String> pathList = SaveFileName.createSaveFileList(romPath);
        if (pathList == null) {
            return false;
        }

        try {
            final Intent intent = new Intent();
            intent.setClassName("com.dormevex.dbxsync", "com.dormevex.dbxsync.DbxDlUlService");
            intent.putExtra("EmuIndex", 2);
            intent.putExtra("RomPath", romPath);
            intent.putStringArrayListExtra("PathList", pathList);
            intent.putExtra("Upload", isUpload);
            intent.putExtra("RedirectDir", SaveFileName.isRedirectDir());
            intent.setAction(action);
            activity.startService(intent);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
