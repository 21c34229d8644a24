/*
 * Shows ROM entries from RomAdapter in a two-column grid, downloads an entry the user picks and
 * starts the emulator activity for a ROM that is opened. A download request stores its parameters
 * in static fields, passes the network check and the permission and directory setup in
 * requiredPermsTask, and then this fragment is passed to GBAManager.downloadROM. startDownload
 * reads the stored fields, writes the file into CachedDownload/ and renames it into roms/ with a
 * .zip suffix. The list comes from FavoritesLoadTask, which fetches the list URL when online and
 * keeps the reply under the name "more" for offline use. The progress views and the dialog sit in
 * static fields so that the download listener and the cancel button can reach them.
 */
package com.solvivan.advanced;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.thin.downloadmanager.ThinDownloadManager;

import com.androidsx.rateme.OnCostumDialogListener;
import com.dormevex.common.EmuEnvironment;
import com.dormevex.common.SaveFileName;
import com.dormevex.engine.GBAManager;
import com.dormevex.johngba.MainActivity;
import com.solvivan.advanced.downloader.ROM;
import com.solvivan.advanced.downloader.RomListParser;
import com.solvivan.advanced.downloader.UrlFetcher;
import com.solvivan.advanced.view.RomAdapter;
import com.solvivan.advanced.view.ThumbnailTransform;
import com.solvivan.gba.gameboyadvancedemulator.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Lists ROM entries in a two-column grid, downloads a chosen entry and launches it. Nearly all
 * state is static so that loadRoms, showDisclaimer and openActivity can reach it without an
 * instance. Each new instance overwrites these fields.
 */
public class FavoritesArcadeFragment extends DialogFragment implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks  {

    // views
    RecyclerView romList;
    /**
     * Created in onCreateView and shared with FavoritesLoadTask and the download listener, which
     * call setRoms and refresh on it. It stays null until a view has been created.
     */
    static  RomAdapter romAdapter;

    // download params
    static Context context;
    /**
     * Both are captured in onCreate. The static helpers use context for toasts, dialogs and
     * resources, and activity for launching the game and showing the disclaimer.
     */
    static Activity activity;
    /**
     * Set in onDownloadRequested and read later by showDisclaimer, which passes them on to
     * startDownload.
     */
    static int downloadId;
    static String downloadTitle;
    static String downloadUrl;
    static String downloadFileName;
    static String downloadThumbUrl;
    /**
     * The id given to downloadManager.add by the latest startDownload. The cancel button cancels
     * this id.
     */
    static int currentDownloadId;
    /**
     * True while a cancel is pending, so repeated taps during the 2000 ms delay do not issue a
     * second cancel.
     */
    static boolean isCancelling;

    /**
     * Replaced on every onCreate. startDownload and the cancel button use whichever manager was
     * created last.
     */
    private static ThinDownloadManager downloadManager;
    /**
     * Rebound by showProgressDialog each time a dialog is built. The download listener writes into
     * the views that were bound last.
     */
    static ProgressBar progressBar;
    static TextView statusText;
    static androidx.appcompat.app.AlertDialog progressDialog;
    /**
     * The path from the adapter's onRomOpened. The static openActivity reads it instead of taking
     * a parameter.
     */
    static String romPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        activity = getActivity();
        // Each instance builds its own manager and overwrites the shared static field.
        downloadManager = new ThinDownloadManager();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Routes the system result to EasyPermissions. EasyPermissions calls onPermissionsGranted
        // or onPermissionsDenied and, once code 124 is granted, runs requiredPermsTask again
        // through its annotation.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Runs on each download request, and again through EasyPermissions after code 124 is granted.
     * When the permissions are held and no install dir is saved yet, it creates the directories
     * and saves the install dir and its roms/ subfolder before calling GBAManager.downloadROM. If
     * createDirectories fails, nothing further happens. Without the permissions it requests them
     * under code 124, so the annotation can re-enter this method.
     */
    @pub.devrel.easypermissions.AfterPermissionGranted(124)
    public void requiredPermsTask() {
        // check if request permitions granted
        if (App.getInstance().hasRequiredPermissions()) {
            // check if download directories are set up
            if (App.getInstance().getSavedInstallDir() == null) {
                // if successfully created directory
                if (App.getInstance().createDirectories(App.getInstance().getInstallDir())) {
                    // The roms dir is the install dir plus "roms/". It is the same folder that
                    // onDownloadComplete renames finished downloads into.
                    App.getInstance().saveInstallDir(App.getInstance().getInstallDir());
                    App.getInstance().saveRomsDir(App.getInstance().getInstallDir() +"roms/");
                    App.getInstance().ensureSavesDir();
                    GBAManager.downloadROM(this);
                }
            } else {
                // The directories were set up on an earlier request, so only the download step is
                // needed here.
                GBAManager.downloadROM(this);
            }
        } else {
            // request for required permissions
            EasyPermissions.requestPermissions(this, "This app needs access to your storage and internets.",
                    124,App.getInstance().requiredPermissions);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_newarcade, container, false);
        // init recycler view
        // Layout Managers:
        romList = view.findViewById(R.id.romlistview);
        // Two spans per row, vertical and not reversed, give a two-column grid that scrolls
        // downward.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2,LinearLayoutManager.VERTICAL,false);

        romList.setLayoutManager(gridLayoutManager);

        romAdapter = new RomAdapter(getContext());

        // An empty anonymous body compiles only because AdapterCallback leaves nothing abstract to
        // implement.
        romAdapter.setCallback(new RomAdapter.AdapterCallback() {
        });

        romAdapter.setListener(new RomAdapter.RomActionListener(){
            @Override
            public void onDownloadRequested(int downloadId, String title, String url, String fileName, String thumbnailUrl) {
                // Qualified with the class name because the parameter downloadId hides the static
                // field. The stored values are what showDisclaimer later passes to startDownload.
                FavoritesArcadeFragment.downloadId = downloadId;
                downloadTitle = title;
                downloadUrl = url;
                downloadFileName = fileName;
                downloadThumbUrl = thumbnailUrl;
                // When offline, the request goes no further. The dialog's only button just
                // dismisses it, and the stored parameters wait to be overwritten by the next
                // request.
                if (App.getInstance().isNetworkConnected()) {
                    requiredPermsTask();
                }else{
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                    builder.setTitle("No internet Connection!");
                    builder.setCancelable(false);
                    builder.setMessage("Please enabled internet connection.");
                    builder.setPositiveButton("exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            }
            @Override
            public void onRomOpened(String path)
            {
                romPath = path;
                // The path is stored before playGame is called, so openActivity sees this ROM.
                GBAManager.playGame(FavoritesArcadeFragment.this,getActivity());
            }
        });

        romList.setAdapter(romAdapter);
        // Passes this fragment to GBAManager.LoadAllJSONROM after the adapter is attached, so a
        // list delivered through loadRoms has an adapter to fill.
        GBAManager.LoadAllJSONROM(this);
        return view;
    }

    /**
     * Canonicalizes the base and base+name, then requires the target to lie strictly below the
     * base. The appended File.separator stops a sibling with the same prefix from matching: base
     * /x/roms rejects /x/roms2/a. For base /x/CachedDownload/, the name "game" gives
     * /x/CachedDownload/game and is accepted. The name "../game" resolves to /x/game and is
     * rejected. An empty name resolves to the base itself, which lacks the trailing separator, so
     * it is rejected too. An IOException also yields false.
     */
    private static boolean isInsideDir(String baseDir, String name) {
        try {
            File base = new File(baseDir).getCanonicalFile();
            File target = new File(baseDir + name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Called from the disclaimer's positive button with the fields stored by onDownloadRequested.
     * The network is checked again here; when offline only a toast is shown.
     */
    private static void startDownload(int downloadId, String url, final String fileName, String title, String thumbUrl) {
        if (App.getInstance().isNetworkConnected()) {
            String installDir = App.getInstance().getSavedInstallDir();
            // Both folders are checked because the file lands in CachedDownload/fileName and is
            // then renamed to roms/fileName.zip. A null name, or one escaping either folder,
            // aborts before any dialog or request exists.
            if (fileName == null
                    || !isInsideDir(installDir + "CachedDownload/", fileName)
                    || !isInsideDir(installDir + "roms/", fileName + ".zip")) {
                Toast.makeText(context, "Invalid file name!", Toast.LENGTH_LONG).show();
                return;
            }
            // show progress dialogue
            showProgressDialog(title, thumbUrl);
            // start downloading process
            Uri downloadUri = Uri.parse(url);
            // The cached file has no suffix; .zip is added only when the file moves into roms/.
            Uri destinationUri = Uri.parse(App.getInstance().getSavedInstallDir()+"CachedDownload/"+fileName);
            // showProgressDialog has already run, so progressBar and statusText are bound before
            // any listener callback fires.
            com.thin.downloadmanager.DownloadRequest request = new com.thin.downloadmanager.DownloadRequest(downloadUri);
            request.setRetryPolicy(new com.thin.downloadmanager.DefaultRetryPolicy());
            request.setDestinationURI(destinationUri);
            request.setPriority(com.thin.downloadmanager.DownloadRequest.Priority.HIGH);
            request.setDownloadListener(new com.thin.downloadmanager.DownloadStatusListener() {
                @Override
                public void onDownloadComplete(int downloadId) {
                    // rename downloaded files
                    File dir = new File(App.getInstance().getSavedInstallDir()+"roms/");
                    // renameTo needs the target folder to exist, so roms/ is recreated if it is
                    // missing.
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    try {
                        File from = new File(App.getInstance().getSavedInstallDir()+"CachedDownload/"+fileName);
                        // save into relative directory
                        File to = new File(App.getInstance().getSavedInstallDir()+"roms/"+fileName+".zip");
                        // Dismissing the dialog, refreshing the list and calling GBAManager.exit
                        // happen only after a successful rename. If renameTo returns false, none
                        // of them run and the dialog stays open until the cancel button is used.
                        if (from.renameTo(to)) {
                            progressDialog.dismiss();
                            romAdapter.refresh();
                            GBAManager.exit(activity);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        e.getMessage();
                    }
                }

                @Override
                public void onDownloadFailed(int downloadId, int statusCode, String error) {
                    // Only the status text changes. The dialog closes through the cancel button's
                    // delayed runnable.
                    statusText.setText("download failed/cancelled...");
                }

                @Override
                public void onProgress(int downloadId, long totalBytes, long downloadedBytes, int progress) {
                    // The bar takes progress directly. The text shows downloaded over total bytes,
                    // each formatted by App.formatByteSize.
                    progressBar.setProgress(progress);
                    statusText.setText(App.getInstance().formatByteSize(downloadedBytes) + "/" + App.getInstance().formatByteSize(totalBytes));
                }
            });
            downloadManager.add(request,downloadId);
            // Recorded so that the cancel button targets this request. A later startDownload
            // overwrites it.
            currentDownloadId = downloadId;
        }else {
            Toast.makeText(context, "No Internet Connection!", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Builds the ROM list off the main thread and hands it to the static romAdapter on the main
     * thread.
     */
    private static class FavoritesLoadTask extends AsyncTask<String, String, ArrayList<ROM>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<ROM> doInBackground(String... params) {
            // Stays empty when offline with no cached copy, so parseRoms then receives "".
            String json="";
            if (App.getInstance().isNetworkConnected()) {
                json = UrlFetcher.fetch(params[0]);
                // Each online fetch overwrites the "more" copy that the offline branch reads.
                GBAManager.write(context,"more",json);
            }else{
                // no connection
                if (GBAManager.isFilePresent(context,"more")) {
                    json = GBAManager.read(context, "more");
                }
            }
            return RomListParser.parseRoms(json);
        }

        @Override
        protected void onPostExecute(ArrayList<ROM> result) {
            // A null or empty result leaves the adapter's current list in place, so a failed fetch
            // or empty cache does not clear the grid.
            if(result!=null && !result.isEmpty())
                romAdapter.setRoms(result);
        }

    }

    /**
     * listUrl is the URL passed to UrlFetcher.fetch.
     */
    public static void loadRoms(String listUrl)
    {
        // run async task
        new FavoritesLoadTask().execute(listUrl);
    }

    /**
     * Launches only when the file at romPath exists; otherwise it returns without feedback.
     * SaveFileName is initialised and the save is imported before the writability check, which
     * reads SaveFileName.getCurrentSaveDir(). Before KitKat the check is skipped. If the check
     * fails, no activity starts and no message is shown.
     */
    public static void openActivity() {
        File romFile = new File(romPath);
        if (romFile.exists()) {
            // Initialize with the ROM file name
            SaveFileName.init(activity);
            SaveFileName.importSaveFile(romPath);

            // On KitKat or later, check that the save directory is writable
            if(!EmuEnvironment.isKitkatOrLater() || isSaveDirWritable(romFile)) {
                Intent launchSelectedGame = new Intent(activity, MainActivity.class);
                // The emulator activity receives the ROM path under the extra key "Path".
                launchSelectedGame.putExtra("Path", romPath);
                activity.startActivity(launchSelectedGame);
            }
        }
    }

    /**
     * Returns true unless createNewFile throws IOException. A false return from createNewFile, as
     * when test.tmp already exists, still counts as writable. Example: "/sdcard/saves" becomes
     * "/sdcard/saves/test.tmp", which is created and deleted at once.
     */
    static boolean canWriteDir(String path) {
        // Ensure there is a slash by the directory
        if(!path.endsWith("/")) {
            path += "/";
        }

        // Try to create a file in the directory
        File testFile = new File(path + "test.tmp");
        try {
            testFile.createNewFile();
            testFile.delete();
            return true;
        }
        catch(IOException e) {
            // Removes any leftover test file before reporting the folder as not writable.
            testFile.delete();
            return false;
        }
    }

    /**
     * Checks SaveFileName's current save dir when one is set, and falls back to the ROM's parent
     * folder otherwise.
     */
    static boolean isSaveDirWritable(File romFile) {
        // The save directory should have been initialized
        String saveDir = SaveFileName.getCurrentSaveDir();
        if(saveDir != null) {
            return canWriteDir(saveDir);
        }

        // Check the ROM's parent directory
        return canWriteDir(romFile.getParent());
    }

    /**
     * Builds a dialog that back-press cannot cancel and stores its bar, status text and the dialog
     * itself in static fields. Each call replaces those fields, so only the latest dialog receives
     * updates and dismissals.
     */
    private static void showProgressDialog(String title, String thumbUrl) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialoglayout = inflater.inflate(R.layout.custom_progress_dialog, null);
        builder.setView(dialoglayout);
        builder.setCancelable(false);
        progressBar = dialoglayout.findViewById(R.id.progressBar);
        TextView titleText = dialoglayout.findViewById(R.id.tittleText);
        titleText.setText(title);
        statusText = dialoglayout.findViewById(R.id.statusText);
        statusText.setText("wait...");
        ImageView imageThumb = dialoglayout.findViewById(R.id.imageThumb);

        com.bumptech.glide.RequestBuilder<android.graphics.drawable.Drawable> requestGlide;

        // Glide loads the thumbnail URL with center crop, ThumbnailTransform and full disk
        // caching. The progress animation is shown as a placeholder until the image arrives.
        requestGlide = com.bumptech.glide.Glide.with(context).load(thumbUrl);

        requestGlide = requestGlide.centerCrop();
        requestGlide = requestGlide.transform(new ThumbnailTransform(context));

        // Diskcache configuration
        requestGlide = requestGlide.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);

        // show the thumbnail while download in progress
        requestGlide = requestGlide.placeholder(R.drawable.progress_animation);

        // show imageView in progressDialog
        requestGlide.into(imageThumb);

        Button btnCancel = dialoglayout.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag turns repeat taps into no-ops until the delayed runnable resets it.
                if (!isCancelling) {
                    isCancelling = true;
                    downloadManager.cancel(currentDownloadId);
                    // wait before calling dismiss
                    new Handler().postDelayed(new Runnable() {
                        // The Handler was created in the click handler, so this runs 2000 ms later
                        // on the main looper. It dismisses the dialog and re-enables cancelling.
                        public void run() {
                            progressDialog.dismiss();
                            isCancelling = false;
                        }
                    }, 2000);
                }
            }});

        // show dialog
        progressDialog = builder.create();
        // progressDialog is assigned before show, so the listener and the cancel runnable act on
        // this dialog.
        progressDialog.show();
    }

    /**
     * Shows the disclaimer. Only onPositiveClick() acts, starting the download with the values
     * stored by onDownloadRequested; onNegativeClick() and onClose do nothing.
     */
    public static void showDisclaimer() {

        // display disclaimer warning
        String msg = "<div style=\"text-align: center\">The resources in this file are for testing purposes only. " +
                "\nThey may not be used commercially.\n" +
                "<p><b>Please Buy the original games</b></p>" +
                "</div>";

        // The HTML-style message becomes the dialog body, with "Attention!" as the title.
        com.androidsx.rateme.CustomDialog.Builder customBuilder = new com.androidsx.rateme.CustomDialog.Builder(msg, "Attention!");
        customBuilder.setPositiveButtonColor(context.getResources().getColor(R.color.colorPrimary));
        customBuilder.setNegativeButtonTextColor(context.getResources().getColor(R.color.gray));
        customBuilder.setPositiveButtonTextColor(context.getResources().getColor(R.color.white));
        customBuilder.setPositiveButtonText("Yes");
        customBuilder.setNegativeButtonText("Cancel");
        customBuilder.setListener(new OnCostumDialogListener() {
            @Override
            public void onNegativeClick() {
            }
            @Override
            public void onClose() {
            }
            // The static download fields are read at click time, so a newer onDownloadRequested
            // before the click changes what is downloaded.
            @Override
            public void onPositiveClick() {
                // let user download the resources
                startDownload(downloadId, downloadUrl, downloadFileName,
                        downloadTitle, downloadThumbUrl);
            }
            // The listener is also Parcelable here. It reports no special contents and writes
            // nothing to the parcel.
            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {

            }
        });
        // Shown through the platform fragment manager of the static activity, under the tag
        // "costum-dialog".
        customBuilder.build().show(activity.getFragmentManager(), "costum-dialog");
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    /**
     * When somePermissionPermanentlyDenied holds, AppSettingsDialog opens. Its result returns to
     * onActivityResult with DEFAULT_SETTINGS_REQ_CODE.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }
    /**
     * Handles the return from the settings screen opened in onPermissionsDenied. If the
     * permissions are now held, it repeats requiredPermsTask's directory setup and calls
     * GBAManager.downloadROM. Other request codes, or permissions that are still missing, reach
     * only super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE
                && App.getInstance().hasRequiredPermissions()) {
            // check if download directories are set up
            if (App.getInstance().getSavedInstallDir() == null) {
                // if successfully created directory
                if (App.getInstance().createDirectories(App.getInstance().getInstallDir())) {
                    App.getInstance().saveInstallDir(App.getInstance().getInstallDir());
                    App.getInstance().saveRomsDir(App.getInstance().getInstallDir() +"roms/");
                    App.getInstance().ensureSavesDir();
                    GBAManager.downloadROM(this);
                }
            } else {
                GBAManager.downloadROM(this);
            }

        }
    }

    /**
     * Empty: neither answer to the rationale prompt triggers anything here.
     */
    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    @Override
    public void onRationaleDenied(int requestCode) {

    }
}
