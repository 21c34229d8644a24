/*
 * Static checks of the running device: navigation bar size and placement from framework dimension
 * resources and display measurements, total memory, screen aspect, touchscreen presence, API level
 * thresholds and tablet size. A directory listing falls back to fixed storage paths when the root
 * cannot be read. No state is shared, so each method can be called on its own.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.File;
import java.io.FileFilter;

// 実行環境チェッククラス
public class EmuEnvironment {
    private static File[] listFilesFiltered(File dir, FileFilter filter) {
        // A null filter gives the unfiltered listing, and listFiles returns null for a directory
        // it cannot read.
        return (filter == null) ? dir.listFiles() : dir.listFiles(filter);
    }

    // ソフトキーを含むスクリーンの下のナビゲーションバーの高さを取得
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // Looks up the framework dimension by name. getIdentifier returns 0 when it is absent,
        // giving a height of 0.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return (id > 0) ? resources.getDimensionPixelSize(id) : 0;
    }

    // ナビゲーションバーの幅を取得
    public static int getNavigationBarWidth(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("navigation_bar_width", "dimen", "android");
        return (id > 0) ? resources.getDimensionPixelSize(id) : 0;
    }

    // メモリ量取得用
    public static long getTotalMemorySize(Context context) {
        // totalMem is only available from API 16, so older systems get -1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            manager.getMemoryInfo(info);
            return info.totalMem;
        } else {
            return -1;
        }
    }

    // ナビゲーションバーの有無取得(Activityクラスから指定)
    public static boolean hasNavigationBar(Activity activity) {
        // Below API 11 no bar is assumed, from 11 to 16 a bar is assumed without measuring, and
        // from 17 on the real and usable display sizes are compared.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { // < API 11
            return false;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) { // API 11-16
            return true;
        } else {
            // 実サイズと表示サイズが異なればナビゲーションバーあり
            Point realDisplayPoint = new Point();
            Point displayPoint = new Point();
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            realDisplayPoint.x = dm.widthPixels;
            realDisplayPoint.y = dm.heightPixels;

            activity.getWindowManager().getDefaultDisplay().getSize(displayPoint);
            // getSize leaves out system decoration, so real 1080x1920 against usable 1080x1794
            // means a bar is present.
            return realDisplayPoint.x != displayPoint.x || realDisplayPoint.y != displayPoint.y;
        }
    }

    // ナビゲーションバーが右に表示されるか?
    public static boolean hasRightNavigationBar(Activity activity) {
        boolean hasRightNavBar = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) { // < 17
            return hasRightNavBar; // 横に来ない
        }
        // 実サイズと表示サイズの横幅が異なれば右に表示されていると判断
        Point realDisplayPoint = new Point();
        Point displayPoint = new Point();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        realDisplayPoint.x = dm.widthPixels;
        realDisplayPoint.y = dm.heightPixels;

        activity.getWindowManager().getDefaultDisplay().getSize(displayPoint);
        if( realDisplayPoint.x != displayPoint.x ||
                realDisplayPoint.y != displayPoint.y) {
            // Only a width difference counts as a side bar. In landscape, real 1920x1080 against
            // 1794x1080 gives true, while a height-only difference, meaning a bottom bar, gives
            // false.
            hasRightNavBar = (realDisplayPoint.x != displayPoint.x);
        }
        return hasRightNavBar;
    }

    // 画面の四隅に丸み(カーブ)があるか?
    public static boolean hasRoundedCornersDisplay(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false; // Api23

        // 長辺と短辺の比が2以上なら丸みありと判定
        Display display = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY);
        Point displayPoint = new Point();
        display.getRealSize(displayPoint);
        float longSide = (displayPoint.y > displayPoint.x) ? displayPoint.y : displayPoint.x;
        float shortSide = (displayPoint.y > displayPoint.x) ? displayPoint.x : displayPoint.y;
        // For example, 1080x2160 gives a ratio of 2.0 and counts as rounded, while 1080x1920 gives
        // about 1.78 and does not.
        return (longSide / shortSide >= 2);
    }

    // タッチスクリーン有無取得
    public static boolean isExistTouchScreen(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }
    // API11=3.0 Honeycomb
    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    // API14= 4.0 Ice Cream Sandwitch
    public static boolean isIceCreamSandwichOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    // API16 4.1 Jellybean
    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    // API19 4.4 kitkat
    public static boolean isKitkatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    // API23 6.0 Mashmallow
    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    // API25 7.1 Nougat1
    public static boolean isNougat1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }
    // API24 7.0 Nougat
    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    // API26 8.0 Oreo
    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    // タブレットか? スクリーンの短い辺が600dp以上ならtrue
    public static boolean isTablet(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            return false;
        // API levels 11 to 13 always count as tablet; from API 14 on, the smallest screen width
        // must be at least 600 dp.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ||
           context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // ファイル一覧取得 ルートで一覧が取得できない場合は/sdcard, /storageを返す
    public static File[] listFiles(File baseDir, FileFilter filter) {
        // Only the filesystem root has no parent, so only the root gets the fallback below.
        if (baseDir.getParent() != null) {
            // ルート以外はそのまま実行
            return listFilesFiltered(baseDir, filter);
        } else {
            // ルートのファイル一覧を試す
            File[] files = null;
            // An exception at the root is treated the same as a null listing.
            try { files = listFilesFiltered(baseDir, filter); } catch (Exception ignored) {}
            // 一覧が取得できたらそれを返す
            if (files != null) return files;
            // 一覧が取得できなかったら/sdcardと/storageを返す
            return new File[]{new File("/sdcard"), new File("/storage")};
        }
    }

    // 広告サポートOSか?
    public static boolean isAdSupportedPlatform(Context context) {
        // Always false, whatever the context.
        return false;
    }

    // デフォルトローカルROMフォルダを取得
    static public String getDefaultRomDir() {
        // Starting at the root means the listFiles fallback to /sdcard and /storage applies when
        // the root is unreadable.
        return "/";
    }
}
