/*
 * Exercises the launcher's two catalogue pages, bundled and online, against an in-process HTTP
 * server that listens on a free local port. The server serves the online list JSON and ROM
 * downloads. Each test starts HomeActivity, finds a page's RecyclerView through its fragment, and
 * polls while worker threads and the main looper run. One download path streams 8 KB and then
 * blocks on a latch, so a test can cancel mid-transfer; stop releases the latch so no server
 * thread stays blocked.
 */
package com.solvivan.advanced;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dormevex.engine.GBAManager;
import com.dormevex.johngba.MainActivity;
import com.solvivan.gba.gameboyadvancedemulator.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import pub.devrel.easypermissions.AppSettingsDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The catalogue pages from the launcher, with a local server for the online list and downloads. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    /**
     * 64 × 1024 = 65536 zero bytes, served for every ROM, which is why a finished download reads
     * "64 KB/64 KB".
     */
    private static final byte[] ROM = new byte[64 * 1024];
    /**
     * Count of 1: the slow download waits until the test or stop counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, and base is then built from the actual port, so
        // the list's URLs point back here.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/list.json", ex -> {
            // The list is rebuilt for each request, and its exact byte length is sent as the
            // content length.
            byte[] body = list().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        // slow.zip sends 8 KB, then waits for the test before sending the rest
        server.createContext("/roms/", this::sendRom);
        // A cached pool lets other requests be served while a slow download is parked on the
        // latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private void sendRom(HttpExchange ex) throws IOException {
        // The full length is announced even for the slow file, so the client knows the total while
        // only 8 KB has arrived.
        ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, ROM.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (ex.getRequestURI().getPath().contains("slow")) {
                out.write(ROM, 0, 8192);
                out.flush();
                release.await();
                out.write(ROM, 8192, ROM.length - 8192);
            } else {
                out.write(ROM);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    @After
    public void stop() {
        // Counting down before stopping lets any handler parked in await finish.
        release.countDown();
        server.stop(0);
    }

    private String list() {
        // The third entry has an empty name, which the download test uses for the bad file name
        // case.
        return "{\"game\":[" + entry(1, "Paper Kite", "kite") + "," + entry(2, "Slow Boat", "slow") + ","
                + entry(3, "", "unnamed") + "]}";
    }

    private String entry(int id, String name, String file) {
        // Every entry claims size 64 and score 4; the icon URLs are not served by this server.
        return "{\"id\":" + id + ",\"name\":\"" + name + "\",\"size\":64,\"score\":4,\"down_url\":\"" + base
                + "/roms/" + file + ".zip\",\"icon\":\"" + base + "/icons/" + file + ".png\"}";
    }

    /** The setup's list url points at this test's server. */
    private void useServerSetup() {
        // Stores a setup JSON under the "setup" key whose list url is this server's list.
        GBAManager.write(App.getInstance(), "setup", "{\"ads\":false,\"emu\":true,\"update\":false,\"package\":\"p\","
                + "\"url\":\"" + base + "/list.json\",\"version\":\"1\",\"inads\":false,\"data\":[]}");
    }

    @Test
    public void launcherStartShowsBothPages() throws Exception {
        HomeActivity home = start();
        // Without useServerSetup the setup model keeps a fixed default url, not this server's.
        assertEquals("http://127.0.0.1:8642/list.json", App.getInstance().loadSetupModel().getUrl());
        assertEquals(2, ((ViewPager) home.findViewById(R.id.home_pager)).getAdapter().getCount());
        assertNotNull(page(home, FireGBAFragment.class));
        assertNotNull(page(home, FavoritesArcadeFragment.class));
    }

    @Test
    public void bundledPageListsCatalogueWithPlayWhereDownloaded() throws Exception {
        // An empty Star_Runner.zip in the install folder makes the first bundled card show PLAY.
        downloaded("Star_Runner");
        RecyclerView bundled = page(start(), FireGBAFragment.class);
        waitFor(() -> count(bundled) == 3);
        View star = row(bundled, 0), cave = row(bundled, 1);
        assertEquals("Star Runner", text(star, R.id.tittleText));
        assertEquals("256 KB", text(star, R.id.sizeText));
        assertEquals(4f, ((RatingBar) star.findViewById(R.id.ratingBar)).getRating(), 0f);
        assertEquals("PLAY", text(star, R.id.btnDownload));
        assertEquals("Cave Quest", text(cave, R.id.tittleText));
        // A card whose ROM is missing shows its size on the download button instead of PLAY.
        assertEquals("512 KB", text(cave, R.id.btnDownload));
    }

    @Test
    public void onlinePageFetchedCachedAndShownOffline() throws Exception {
        useServerSetup();
        RecyclerView online = page(start(), FavoritesArcadeFragment.class);
        waitFor(() -> count(online) == 3);
        assertEquals("Paper Kite", text(row(online, 0), R.id.tittleText));
        // The fetched list is cached verbatim under the "more" key.
        assertEquals(list(), GBAManager.read(App.getInstance(), "more"));

        // With no network and the server stopped, a new page is built from the cached list.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        server.stop(0);
        RecyclerView offline = page(start(), FavoritesArcadeFragment.class);
        waitFor(() -> count(offline) == 3);
        assertEquals("Slow Boat", text(row(offline, 1), R.id.tittleText));
    }

    @Test
    public void downloadLandsInRomsAndCardShowsPlay() throws Exception {
        useServerSetup();
        grantPermissions();
        RecyclerView online = page(start(), FavoritesArcadeFragment.class);
        waitFor(() -> count(online) == 3);
        row(online, 0).findViewById(R.id.btnDownload).performClick();
        answerDisclaimerYes();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The saved name comes from the game name with its space replaced: "Paper Kite" becomes
        // Paper_Kite.zip.
        File rom = new File(App.getInstance().getSavedInstallDir() + "roms/Paper_Kite.zip");
        waitFor(() -> rom.exists() && !progress.isShowing());
        assertEquals(ROM.length, rom.length());
        assertEquals("64 KB/64 KB", text(progress.getWindow().getDecorView(), R.id.statusText));
        // Once the file exists, the card switches to PLAY.
        waitFor(() -> "PLAY".equals(text(row(online, 0), R.id.btnDownload)));
    }

    @Test
    public void downloadRefusedOfflineOrForBadNameAndCancelled() throws Exception {
        useServerSetup();
        grantPermissions();
        HomeActivity home = start();
        RecyclerView bundled = page(home, FireGBAFragment.class);
        RecyclerView online = page(home, FavoritesArcadeFragment.class);
        waitFor(() -> count(bundled) == 3 && count(online) == 3);

        NetworkInfo network = connectivity().getActiveNetworkInfo();
        // With no active network, tapping a bundled download shows the no-connection dialog.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        row(bundled, 0).findViewById(R.id.btnDownload).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("No internet Connection!"));

        shadowOf(connectivity()).setActiveNetworkInfo(network);
        // Row 2 has an empty name, so after the disclaimer the download is refused with a toast.
        row(online, 2).findViewById(R.id.btnDownload).performClick();
        answerDisclaimerYes();
        assertEquals("Invalid file name!", ShadowToast.getTextOfLatestToast());

        row(online, 1).findViewById(R.id.btnDownload).performClick();
        answerDisclaimerYes();
        View progress = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The slow download sends 8 KB and then blocks, so the status is caught part way before
        // Cancel is pressed.
        waitFor(() -> text(progress, R.id.statusText).startsWith("8 KB/"));
        progress.findViewById(R.id.btnCancel).performClick();
        // Releasing the latch lets the server thread finish after the cancel.
        release.countDown();
        waitFor(() -> "download failed/cancelled...".equals(text(progress, R.id.statusText)));
        // No partial file is left behind.
        assertFalse(new File(App.getInstance().getSavedInstallDir() + "roms/Slow_Boat.zip").exists());
    }

    @Test
    public void permissionGrantedInSettingsSetsUpFoldersOnEachPage() throws Exception {
        HomeActivity home = start();
        RecyclerView bundled = page(home, FireGBAFragment.class);
        waitFor(() -> count(bundled) == 3);
        // Without permissions, tapping row 1 leads to the settings screen; returning is simulated
        // below.
        row(bundled, 1).findViewById(R.id.btnDownload).performClick();
        grantPermissions(); // on the settings screen
        for (Fragment fragment : new Fragment[] {fragment(home, FireGBAFragment.class), fragment(home, FavoritesArcadeFragment.class)}) {
            // Preferences are cleared before each fragment's turn, so each one must write the
            // install and roms folders itself.
            App.getInstance().getPreferences().edit().clear().commit();
            fragment.onActivityResult(AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE, Activity.RESULT_CANCELED, null);
            String installDir = App.getInstance().getInstallDir();
            assertEquals(installDir, App.getInstance().getSavedInstallDir());
            assertEquals(installDir + "roms/", App.getInstance().getPreferences().getString(App.getInstance().romsDirKey, null));
        }
    }

    @Test
    public void playButtonStartsEmulatorWithRomPath() throws Exception {
        File rom = downloaded("Star_Runner");
        HomeActivity home = start();
        RecyclerView bundled = page(home, FireGBAFragment.class);
        waitFor(() -> count(bundled) == 3);
        row(bundled, 0).findViewById(R.id.btnDownload).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(rom.getAbsolutePath(), started.getStringExtra("Path"));
    }

    private static HomeActivity start() {
        // visible() attaches the window, so the RecyclerViews lay out and create view holders.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        idle();
        return home;
    }

    private static File downloaded(String fileName) throws IOException {
        App app = App.getInstance();
        // Saving the install folder makes the pages look for ROMs under it.
        app.saveInstallDir(app.getInstallDir());
        File rom = new File(app.getInstallDir() + "roms/" + fileName + ".zip");
        assertTrue(rom.getParentFile().mkdirs() && rom.createNewFile());
        return rom;
    }

    private static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(App.getInstance().requiredPermissions);
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static void answerDisclaimerYes() {
        idle();
        android.app.AlertDialog disclaimer = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(disclaimer.getWindow().getDecorView()).contains("Please Buy the original games"));
        disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static RecyclerView page(HomeActivity home, Class<? extends Fragment> type) {
        // The list lives in the fragment's own view under romlistview.
        return fragment(home, type).getView().findViewById(R.id.romlistview);
    }

    private static Fragment fragment(HomeActivity home, Class<? extends Fragment> type) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment;
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    private static int count(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    private static View row(RecyclerView list, int position) {
        idle();
        // Idling first matters because findViewHolderForAdapterPosition returns null for a row
        // that is not laid out yet.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        // Depth first, each TextView's text is followed by a newline.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private static void idle() {
        // Advances 20 ms of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper while worker threads (list tasks, downloads) finish. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds with 20 ms real sleeps give the 5 s limit named in the failure message.
        for (int i = 0; i < 250; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("condition not met in 5 s");
    }
}
