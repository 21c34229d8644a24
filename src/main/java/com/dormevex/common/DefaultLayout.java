/*
 * Computes the default on-screen rectangles for a virtual gamepad overlay and the emulated
 * picture, writing them by index into a caller-supplied Rect array whose slots follow
 * controlNames. layoutControls drives the flow: a compact or standard button layout (each with a
 * portrait and a landscape variant) fills the button slots and reports where the controls begin.
 * The game frame, menu and top-row buttons are then placed, the combo rect between A and B is
 * recomputed, and every rect is snapped to a grid. The public helpers give per-item default sizes,
 * the game picture size, keep rects inside the screen, shift a whole layout horizontally or
 * vertically, and snap rects to a grid. No method holds mutable static state; each writes into
 * Rect objects it is given or returns new ones.
 */
package com.dormevex.common;

import android.graphics.Rect;

import com.dormevex.engine.EmuEngine;

public class DefaultLayout {
	/**
	 * Slot names in array order, so a name's position is the index used everywhere below: 0 dpad,
	 * 1 A, 2 B, 3 start, 4 select, 5 L, 6 R, 7 A+B combo, 8 menu, 9 game frame, 10 to 12 quick
	 * save, quick load and fast forward, 13 X, 14 Y, 15 Y+B combo.
	 */
	public static final String[] controlNames = { "dpad", "button_a", "button_b", "start", "select",
        "button_l", "button_r", "button_ab", "menu", "game_frame", "quick_save", "quick_load", "fast_forward",
        "button_x", "button_y", "button_yb" };

    /**
     * Fills slots 0 to 15 of controlRects, so the array needs at least 16 entries or an
     * ArrayIndexOutOfBoundsException is thrown. scale multiplies the base pixel sizes, gameScale
     * picks how the picture is fitted, and flags bit 8 chooses the compact layout while bit 4
     * enables the L/R buttons.
     */
    protected static void layoutControls(Rect[] controlRects, int width, int height, float scale, float gameScale, int aspectRatioMode, int controlSizeMode, int flags) {
        int controlsTop = 0;
        // controlsTop is the y where the buttons begin in portrait; both layouts return the full
        // height in landscape, so the frame is centered on the whole screen there.
        if (flagOn(flags, 8))
            controlsTop = layoutCompactButtons(controlRects, width, height, scale, controlSizeMode, flags);
        else
            controlsTop = layoutStandardButtons(controlRects, width, height, scale, controlSizeMode, flags);
        // The game frame must come after the buttons because its vertical centering in portrait
        // uses controlsTop.
        placeGameFrame(controlRects, width, height, gameScale, aspectRatioMode, controlsTop, flags);
        placeMenuButton(controlRects, width, height, scale, controlSizeMode);
        placeTopButtons(controlRects, width, height, scale, controlSizeMode);
        // Recomputes slot 7 as the midpoint of A and B, replacing the strip the button layout
        // placed between them. Slot 15 is left as the layout computed it.
        getCustomABYB(controlRects[1], controlRects[2], controlRects[7]);
        // Grid step for snapping, e.g. scale 2 gives 16. A scale below 0.125 gives 0, and the
        // modulo in trimPos and trimSize then throws ArithmeticException.
        int gridSize = (int) (8 * scale);
        // Entries beyond index 15 may be null in a longer array and are skipped; trim itself
        // decides per slot what is snapped.
        for (int i = 0; i < controlRects.length; ++i) {
            if (controlRects[i] != null)
                trim(controlRects[i], gridSize, i);
        }
    }

    /**
     * Puts the menu button (slot 8) as a square in the top-right corner, sized by controlSizeMode,
     * with 40 for any unlisted mode.
     */
    private static void placeMenuButton(Rect[] controlRects, int width, int height, float scale, int controlSizeMode) {
        int buttonSize = 0;
        switch (controlSizeMode) {
                case 2:
                    buttonSize = 64;
                    break;
                case 1:
                    buttonSize = 48;
                    break;
                case -1:
                    buttonSize = 32;
                    break;
                case -2:
                    buttonSize = 24;
                    break;
                default:
                    buttonSize = 40;
                    break;
            }

        // Compound assignment truncates the float product to int, e.g. 40 at scale 1.5 becomes 60,
        // giving the rect (width-60, 0, width, 60).
        buttonSize *= scale;
        controlRects[8] = new Rect(width - buttonSize, 0, width, buttonSize);
    }

    // Centers the game frame in the space above the controls (portrait) or on the whole screen.
    private static void placeGameFrame(Rect[] controlRects, int width, int height, float gameScale, int aspectRatioMode, int controlsTop, int flags) {
        Rect gameFrameSize = getGameFrameSize(width, height, gameScale, aspectRatioMode, flags);
        int left;
        int top;
        // gameScale values -1 and -2 are special modes that match getGameFrameSize: -1 is
        // fit-to-screen and -2 is stretch to the full screen; any other value is a multiplier.
        if (gameScale == -1F) {
            if (width < height) {
                left = (width - gameFrameSize.width()) / 2;
                top = (controlsTop - gameFrameSize.height()) / 2;
            } else {
                left = (width - gameFrameSize.width()) / 2;
                top = (height - gameFrameSize.height()) / 2;
            }
        } else if (gameScale == -2F) {
            top = 0;
            left = 0;
        } else {
            // For a multiplier the frame is always centered horizontally; in portrait it is
            // centered in the band above controlsTop, e.g. controlsTop 1200 and a 720-high frame
            // give top 240.
            left = (width - gameFrameSize.width()) / 2;
            if (width < height) {
                top = (controlsTop - gameFrameSize.height()) / 2;
            } else {
                top = (height - gameFrameSize.height()) / 2;
            }
        }
        // Only top is clamped: a frame taller than the space above the controls is pinned to the
        // top edge. A frame wider than the screen keeps its negative left.
        if (top < 0) {
            top = 0;
        }
        controlRects[9] = new Rect(left, top, gameFrameSize.width() + left, gameFrameSize.height() + top);
    }

    /**
     * Returns a Rect at the origin whose right and bottom carry the default width and height of
     * one slot, using the compact table when flags bit 8 is set.
     */
    public static Rect getItemDefaultSize(int item, int controlSizeMode, float scale, int flags) {
        Rect defaultSize = null;
        if (flagOn(flags, 8))
            defaultSize = getCompactItemSize(item, controlSizeMode, scale);
        else
            defaultSize = getStandardItemSize(item, controlSizeMode, scale);
        return defaultSize;
    }

    /**
     * Size tables for the compact layout. Slots 7, 9 and 15, and any index not listed, return an
     * empty Rect (0, 0, 0, 0).
     */
    private static Rect getCompactItemSize(int item, int controlSizeMode, float scale) {
        int size = 0;
        int dpadSize = 0;
        int startSelectSize = 0;
        int buttonSize = 0;
        int quickButtonSize = 0;
        int xyButtonSize = 0;
        int triggerButtonSize = 0;
        int menuButtonSize = 0;
        switch (controlSizeMode) {
            case 2:
                dpadSize = 192;
                startSelectSize = 80;
                buttonSize = 80;
                quickButtonSize = 64;
                menuButtonSize = 64;
                xyButtonSize = 72;
                triggerButtonSize = 112;
                break;
            case 1:
                dpadSize = 160;
                startSelectSize = 72;
                buttonSize = 72;
                quickButtonSize = 48;
                menuButtonSize = 48;
                xyButtonSize = 64;
                triggerButtonSize = 96;
                break;
            case -1:
                dpadSize = 128;
                startSelectSize = 56;
                buttonSize = 56;
                quickButtonSize = 32;
                menuButtonSize = 32;
                xyButtonSize = 48;
                triggerButtonSize = 80;
                break;
            case -2:
                dpadSize = 112;
                startSelectSize = 48;
                buttonSize = 48;
                quickButtonSize = 24;
                menuButtonSize = 24;
                xyButtonSize = 40;
                triggerButtonSize = 56;
                break;
            // Mode -100 zeroes every size except the menu button, so every slot except 8 comes
            // back empty.
            case -100:
                dpadSize = 0;
                startSelectSize = 0;
                buttonSize = 0;
                quickButtonSize = 0;
                menuButtonSize = 40;
                xyButtonSize = 0;
                triggerButtonSize = 0;
                break;
            default:
                dpadSize = 144;
                startSelectSize = 64;
                buttonSize = 64;
                quickButtonSize = 40;
                menuButtonSize = 40;
                xyButtonSize = 56;
                triggerButtonSize = 88;
                break;
        }
        // The rect stays anchored at (0, 0); only right and bottom are filled, so width() and
        // height() equal the size.
        Rect defaultSize = new Rect();
        switch (item) {
            case 0:
                size = (int) (dpadSize * scale);
                defaultSize.right = size;
                defaultSize.bottom = size;
                break;
            case 1:
            case 2:
                size = (int) (buttonSize * scale);
                defaultSize.right = size;
                defaultSize.bottom = size;
                break;
            // Start/select and the triggers are bars one third as tall as they are wide, e.g. the
            // default start size 64 at scale 1.5 gives 96 by 32.
            case 3:
            case 4:
                size = (int) (startSelectSize * scale);
                defaultSize.right = size;
                defaultSize.bottom = size / 3;
                break;
            case 5:
            case 6:
                size = (int) (triggerButtonSize * scale);
                defaultSize.right = size;
                defaultSize.bottom = size / 3;
                break;
            case 8:
                size = (int) (menuButtonSize * scale);
                defaultSize.right = size;
                defaultSize.bottom = size;
                break;
            case 10:
            case 11:
            case 12:
                size = (int) (quickButtonSize * scale);
                defaultSize.right = size;
                defaultSize.bottom = size;
                break;
            case 13:
            case 14:
                size = (int) (xyButtonSize * scale);
                defaultSize.right = size;
                defaultSize.bottom = size;
                break;
            // Unlisted slots keep the empty rect.
            default:
                break;
        }
        return defaultSize;
    }

    /**
     * Builds the compact layout, which adds X and Y buttons, and returns the y where the controls
     * begin in portrait, or height in landscape. 16 is the base gap (dSize) used between buttons.
     */
    private static int layoutCompactButtons(Rect[] controls, int width, int height, float scale, int controlSizeMode, int flags) {
        boolean portrait = width < height;
        int buttonSize = 64;
        int startSelectSize = 72;
        int sizeDPad = 112;
        int lrSize = 56;
        int xyButtonSize = 48;
        // Cases that do not assign a size keep the initial value. For example, mode 1 keeps
        // startSelectSize 72 and mode -2 keeps sizeDPad 112.
        switch (controlSizeMode) {
            case 2:
                sizeDPad = 192;
                startSelectSize = 80;
                xyButtonSize = 72;
                buttonSize = 80;
                lrSize = 112;
                break;
            case 1:
                sizeDPad = 160;
                xyButtonSize = 64;
                buttonSize = 72;
                lrSize = 96;
                break;
            case -1:
                sizeDPad = 128;
                startSelectSize = 56;
                buttonSize = 56;
                lrSize = 80;
                break;
            case -2:
                startSelectSize = 48;
                xyButtonSize = 40;
                buttonSize = 48;
                break;
            default:
                sizeDPad = 144;
                startSelectSize = 64;
                xyButtonSize = 56;
                lrSize = 88;
                break;
        }
        // Without flag 4, lrSize becomes 0, so the L/R rects come out empty.
        if (!flagOn(flags, 4))
            lrSize = 0;
        // Portrait returns the top of the control area for the game frame; the landscape helper's
        // own return value is not used and height is returned instead.
        if (portrait) {
            return layoutPortraitButtons(controls, width, height, scale, sizeDPad, 16, buttonSize, startSelectSize, lrSize, xyButtonSize);
        } else {
            layoutLandscapeButtons(controls, width, height, scale, sizeDPad, 16, buttonSize, startSelectSize, lrSize, xyButtonSize);
            return height;
        }
    }

    /**
     * Size tables for the standard layout, same shape as the compact ones but without X/Y sizes.
     */
    private static Rect getStandardItemSize(int item, int controlSizeMode, float scale) {
        int size = 0;
        int dpadSize = 0;
        int buttonSize = 0;
        int startSelectSize = 0;
        int quickButtonSize = 0;
        int triggerButtonSize = 0;
        int menuButtonSize = 0;
        switch (controlSizeMode) {
            case 2:
                dpadSize = 208;
                buttonSize = 96;
                startSelectSize = 80;
                quickButtonSize = 64;
                menuButtonSize = 64;
                triggerButtonSize = 112;
                break;
            case 1:
                dpadSize = 176;
                buttonSize = 80;
                startSelectSize = 72;
                quickButtonSize = 48;
                menuButtonSize = 48;
                triggerButtonSize = 96;
                break;
            case -1:
                dpadSize = 144;
                buttonSize = 64;
                startSelectSize = 56;
                quickButtonSize = 32;
                menuButtonSize = 32;
                triggerButtonSize = 80;
                break;
            case -2:
                dpadSize = 112;
                buttonSize = 48;
                startSelectSize = 48;
                quickButtonSize = 24;
                menuButtonSize = 24;
                triggerButtonSize = 56;
                break;
            case -100:
                dpadSize = 0;
                buttonSize = 0;
                startSelectSize = 0;
                quickButtonSize = 0;
                menuButtonSize = 40;
                triggerButtonSize = 0;
                break;
            default:
                dpadSize = 160;
                buttonSize = 72;
                startSelectSize = 64;
                quickButtonSize = 40;
                menuButtonSize = 40;
                triggerButtonSize = 88;
                break;
        }

        Rect defaultSize = new Rect();
        switch (item) {
            case 0:
                size = (int) (dpadSize * scale);
                defaultSize.right = size;
                defaultSize.bottom = size;
                break;
            case 1:
            case 2:
                size = (int) (buttonSize * scale);
                defaultSize.right = size;
                defaultSize.bottom = size;
                break;
            case 3:
            case 4:
                size = (int) (startSelectSize * scale);
                defaultSize.right = size;
                defaultSize.bottom = size / 3;
                break;
            case 5:
            case 6:
                size = (int) (triggerButtonSize * scale);
                defaultSize.right = size;
                defaultSize.bottom = size / 3;
                break;
            case 8:
                size = (int) (menuButtonSize * scale);
                defaultSize.right = size;
                defaultSize.bottom = size;
                break;
            case 10:
            case 11:
            case 12:
                size = (int) (quickButtonSize * scale);
                defaultSize.right = size;
                defaultSize.bottom = size;
                break;
            // The standard layout has no X or Y buttons, so slots 13 and 14 give an empty rect
            // here, matching the 0 xyButtonSize layoutStandardButtons passes.
            case 13:
            case 14:
            default:
                break;
        }
        return defaultSize;
    }

    /**
     * Builds the standard layout; same flow as the compact one but with larger A/B defaults and no
     * X/Y buttons.
     */
    private static int layoutStandardButtons(Rect[] controls, int width, int height, float scale, int controlSizeMode, int flags) {
        boolean portrait = width < height;
        int buttonSize = 96;
        int startSelectSize = 56;
        int sizeDPad = 112;
        int lrSize = 80;
        // Cases that do not assign keep the initial value. For example, mode 2 keeps buttonSize 96
        // and mode -1 keeps startSelectSize 56 and lrSize 80.
        switch (controlSizeMode) {
            case 2:
                startSelectSize = 80;
                sizeDPad = 208;
                lrSize = 112;
                break;
            case 1:
                buttonSize = 80;
                startSelectSize = 72;
                sizeDPad = 176;
                lrSize = 96;
                break;
            case -1:
                sizeDPad = 144;
                buttonSize = 64;
                break;
            case -2:
                buttonSize = 48;
                startSelectSize = 48;
                lrSize = 56;
                break;
            default:
                buttonSize = 72;
                startSelectSize = 64;
                sizeDPad = 160;
                lrSize = 88;
                break;
        }
        if (!flagOn(flags, 4))
            lrSize = 0;
        if (portrait) {
            // Passing 0 for xyButtonSize makes the layout helpers store empty rects in slots 13,
            // 14 and 15.
            return layoutPortraitButtons(controls, width, height, scale, sizeDPad, 16, buttonSize, startSelectSize, lrSize, 0);
        } else {
            layoutLandscapeButtons(controls, width, height, scale, sizeDPad, 16, buttonSize, startSelectSize, lrSize, 0);
            return height;
        }
    }

    /**
     * Places quick save (10) at the top-left corner, quick load (11) one gap to its right, and
     * fast forward (12) left of the menu area on the top edge.
     */
    private static void placeTopButtons(Rect[] controlRects, int width, int height, float scale, int controlSizeMode) {
        int size = 64;
        int space = 48;
        switch (controlSizeMode) {
            case 2:
                space = 64;
                break;
            case 1:
                size = 48;
                break;
            case -1:
                size = 32;
                space = 32;
                break;
            case -2:
                size = 24;
                space = 24;
                break;
            default:
                size = 40;
                space = 40;
                break;
        }

        // Both values are truncated after scaling. interval is the gap between neighbouring
        // buttons.
        size *= scale;
        space *= scale;
        int interval = (int) (52 * scale);
        // With the default mode at scale 2 (size 80, space 80, interval 104) on a 1080-wide
        // screen: slot 10 is (0,0,80,80), slot 11 is (184,0,264,80), slot 12 is (816,0,896,80).
        controlRects[10] = new Rect(0, 0, size, size);
        controlRects[11] = new Rect(interval + size, 0, interval + size * 2, size);
        controlRects[12] = new Rect(width - space - interval - size, 0, width - space - interval, size);
    }

    /**
     * Writes into comboRect, in place, a rect centered halfway between the two rects' centers and
     * sized as the average of their sizes; comboRect must be non-null.
     */
    public static void getCustomABYB(Rect firstRect, Rect bRect, Rect comboRect) {
        // With either source button absent, the combo button is made empty too, so it is hidden
        // along with them.
        if (firstRect.isEmpty() || bRect.isEmpty()) {
            comboRect.setEmpty();
            return;
        }
        int firstCenterX = (firstRect.left + firstRect.right) / 2;
        int firstCenterY = (firstRect.top + firstRect.bottom) / 2;
        int bCenterX = (bRect.left + bRect.right) / 2;
        int bCenterY = (bRect.top + bRect.bottom) / 2;
        // Example: A (904,1478,1048,1622) and B (904,1654,1048,1798) have centers (976,1550) and
        // (976,1726), giving combo center (976,1638).
        int comboCenterX = (firstCenterX + bCenterX) / 2;
        int comboCenterY = (firstCenterY + bCenterY) / 2;
        int firstWidth = firstRect.width();
        int firstHeight = firstRect.height();
        int bWidth = bRect.width();
        int bHeight = bRect.height();
        // With both 144 by 144 the combo is 144 by 144, so the example becomes
        // (904,1566,1048,1710). Halving comboWidth can drop one pixel when it is odd.
        int comboWidth = (firstWidth + bWidth) / 2;
        int comboHeight = (firstHeight + bHeight) / 2;
        comboRect.left = comboCenterX - (comboWidth / 2);
        comboRect.top = comboCenterY - (comboHeight / 2);
        comboRect.right = comboCenterX + (comboWidth / 2);
        comboRect.bottom = comboCenterY + (comboHeight / 2);
        // These swaps keep left no greater than right and top no greater than bottom, so width()
        // and height() stay non-negative.
        if (comboRect.left > comboRect.right) {
            int left = comboRect.left;
            int right = comboRect.right;
            comboRect.left = right;
            comboRect.right = left;
        }
        if (comboRect.top > comboRect.bottom) {
            int top = comboRect.top;
            int bottom = comboRect.bottom;
            comboRect.top = bottom;
            comboRect.bottom = top;
        }
    }

    /**
     * True when any bit of what is set in flags. The bits tested in this class are 1, 2, 4 (L/R
     * buttons) and 8 (compact layout).
     */
    public static boolean flagOn(int flags, int what) {
        return (flags & what) != 0;
    }

    /**
     * Returns a Rect at the origin sized for the game picture, starting from the engine's bitmap
     * size for index 0. The bitmap width and height must be non-zero for the fit modes, whose
     * divisions would otherwise throw ArithmeticException.
     */
    public static Rect getGameFrameSize(int width, int height, float gameScale, int aspectRatioMode, int flags) {
        flagOn(flags, 2);
        flagOn(flags, 1);
        int gameWidth = EmuEngine.getBitmapWidth(0);
        flagOn(flags, 1);
        int gameHeight = EmuEngine.getBitmapHeight(0);
        // aspectRatioMode 2 forces 16:9 and 1 forces 4:3 from the bitmap height, e.g. height 224
        // gives 398 or 298 after integer division; other modes keep the native width.
        switch (aspectRatioMode) {
            default:
                break;
            case 2:
                gameWidth = gameHeight * 16 / 9;
                break;
            case 1:
                gameWidth = gameHeight * 4 / 3;
                break;
        }
        int fitWidth = width;
        int fitHeight = height;
        // Fit mode: fitW1/fitH1 fill the screen width, fitW/fitH fill the screen height, both
        // keeping the picture's ratio.
        if (gameScale == -1F) {
            int fitW1 = width;
            int fitH1 = gameHeight * fitW1 / gameWidth;
            int fitH = height;
            int fitW = gameWidth * fitH / gameHeight;
            // Portrait fills the width unless the result is taller than the screen. Landscape
            // fills the height when that fits the width, e.g. 256x224 on 1920x1080 gives
            // 1234x1080.
            if (width < height) {
                if (fitH1 > height) {
                    fitW1 = fitW;
                    fitH1 = fitH;
                }
            } else if (fitW <= width) {
                fitW1 = fitW;
                fitH1 = fitH;
            }
            fitWidth = fitW1;
            fitHeight = fitH1;
        } else if (gameScale == -2F) {
            return new Rect(0, 0, width, height);
        } else if (gameScale == -3F) {
            // largest integer multiple that fits the width, then the height
            int fitH1 = gameHeight;
            int fitW1 = gameWidth;
            int i = 1;
            do {
                // Caps the multiplier at 99. If even 1x is wider than the screen, the native size
                // is kept.
                if (i >= 100)
                    break;
                // Largest multiple fitting the width, e.g. 256 wide on 1920 stops at 7
                // (1792x1568); the loop below does the same for height, e.g. 224 on 1080 stops at
                // 4 (1024x896).
                if (gameWidth * i > width)
                    break;
                fitW1 = gameWidth * i;
                fitH1 = gameHeight * i;
                ++i;
            } while (true);
            int fitH2 = gameHeight;
            int fitW2 = gameWidth;
            int i1 = 1;
            do {
                if (i1 >= 100)
                    break;
                if (gameHeight * i1 > height)
                    break;
                fitW2 = gameWidth * i1;
                fitH2 = gameHeight * i1;
                ++i1;
            } while (true);
            // Landscape keeps the height-based multiple unless it is too wide (1024x896 in the
            // example); portrait prefers the width-based multiple when its height fits the screen.
            int fitWidth1 = fitW2;
            int fitHeight1 = fitH2;
            if (width < height) {
                if (fitH1 <= height) {
                    fitWidth1 = fitW1;
                    fitHeight1 = fitH1;
                }
            } else if (fitW2 > width) {
                fitWidth1 = fitW1;
                fitHeight1 = fitH1;
            }
            fitWidth = fitWidth1;
            fitHeight = fitHeight1;
        } else {
            // Any other gameScale is a plain multiplier, truncated, e.g. 2.5 turns 256 into 640.
            fitWidth = (int) (gameWidth * gameScale);
            fitHeight = (int) (gameHeight * gameScale);
        }
        return new Rect(0, 0, fitWidth, fitHeight);
    }

    /**
     * Places dpad, start/select, A, B, the A+B strip, optional X/Y and L/R from the bottom of the
     * screen upward, and returns the y where the control area begins. All size arguments are base
     * values that are scaled here.
     */
    private static int layoutPortraitButtons(Rect[] controlRects, int width, int height, float scale, int dpadSize, int dSize, int buttonSize, int startSelectSize, int lrSize,
            int xyButtonSize) {
        // Each *= truncates, e.g. with the standard default at scale 2: dpad 320, dSize 32, button
        // 144, start/select 128 wide and 42 high, space 32.
        dpadSize *= scale;
        dSize *= scale;
        buttonSize *= scale;
        int space = (int) (16 * scale);
        int spaceMiddle = (int) (24 * scale);
        startSelectSize *= scale;
        int startSelectHeight = startSelectSize / 3;
        // offset lifts the dpad and buttons clear of the start/select row plus margins, 42+32+48 =
        // 122 in that example.
        int offset = startSelectHeight + space + spaceMiddle;
        xyButtonSize *= scale;
        // On a 1080x1920 screen this gives dpadTop 1478 and a dpad of (32,1478,352,1798).
        int dpadTop = height - dpadSize - offset;
        controlRects[0] = new Rect(space, dpadTop, space + dpadSize, dpadTop + dpadSize);
        int left = width / 2;
        // Select sits left of the center and start right of it, split by spaceMiddle, both one
        // space above the bottom: select (388,1846,516,1888), start (564,1846,692,1888).
        int startLeft = left - spaceMiddle / 2 - startSelectSize;
        int buttonTop = height - space - startSelectHeight;
        controlRects[4] = new Rect(startLeft, buttonTop, startLeft + startSelectSize, buttonTop + startSelectHeight);
        startLeft = left + spaceMiddle / 2;
        controlRects[3] = new Rect(startLeft, buttonTop, startLeft + startSelectSize, buttonTop + startSelectHeight);
        int buttonLeft = width - buttonSize - space;
        int buttonTop2 = height - buttonSize;
        int buttonTop3 = buttonTop2 - dSize;
        // A, the A+B strip and B stack down the right edge so B's bottom lines up with the dpad's:
        // A gets (904,1478,1048,1622) in the example.
        buttonTop = buttonTop3 - buttonSize - offset;
        controlRects[1] = new Rect(buttonLeft, buttonTop, buttonLeft + buttonSize, buttonTop + buttonSize);
        // X sits left of A, bottom-aligned with it; the compact layout's smaller X height means
        // xTop is below A's top.
        if (xyButtonSize != 0) {
            startLeft = buttonLeft - xyButtonSize - space;
            int xTop = buttonTop + (buttonSize - xyButtonSize);
            controlRects[13] = new Rect(startLeft, xTop, xyButtonSize + startLeft, xyButtonSize + xTop);
        } else {
            controlRects[13] = new Rect();
        }

        buttonTop = buttonTop3 - offset;
        // The A+B strip is dSize tall and fills the gap between A and B: (904,1622,1048,1654) in
        // the example.
        controlRects[7] = new Rect(controlRects[1].left, buttonTop, controlRects[1].right, buttonTop + dSize);
        buttonTop3 = buttonTop2 - offset;
        // B comes out as (904,1654,1048,1798), ending at the same y as the dpad.
        controlRects[2] = new Rect(controlRects[1].left, buttonTop3, controlRects[1].right, buttonTop3 + buttonSize);
        if (xyButtonSize != 0) {
            startLeft = buttonLeft - xyButtonSize - space;
            // Y sits left of B and shares B's top edge.
            controlRects[14] = new Rect(startLeft, buttonTop3, startLeft + xyButtonSize, buttonTop3 + xyButtonSize);
        } else {
            controlRects[14] = new Rect();

        }
        // Slot 15 is created empty first so it is never null, then filled only when X/Y exist.
        controlRects[15] = new Rect();
        if (xyButtonSize != 0) {
            getCustomABYB(controlRects[14], controlRects[2], controlRects[15]);
        }

        // L and R are bars one third as tall as wide, placed above the dpad at the left and right
        // edges; with lrSize 176 in the example they get height 58 and top 1356.
        if (lrSize != 0) {
            lrSize *= scale;
            int lSize = lrSize / 3;
            buttonTop = height - lSize - dSize * 2 - dpadSize - offset;
            controlRects[5] = new Rect(space, buttonTop, space + lrSize, buttonTop + lSize);
            startLeft = width - lrSize - space;
            controlRects[6] = new Rect(startLeft, buttonTop, startLeft + lrSize, buttonTop + lSize);
            // With L/R the returned top subtracts two dSize gaps, e.g. 1920-42-32-320-122-32 =
            // 1372.
            return height - startSelectHeight - dSize - dpadSize - offset - dSize;
        } else {
            controlRects[5] = new Rect();
            controlRects[6] = new Rect();
            // Without L/R the control area starts one gap above the dpad, e.g. 1478-32 = 1446.
            return dpadTop - dSize;
        }
    }

    /**
     * Same set of buttons as the portrait layout, but anchored to a bottom row of start/select
     * with the dpad and buttons above it. It returns height, which callers do not use.
     */
    private static int layoutLandscapeButtons(Rect[] controlRects, int width, int height, float scale, int dpadSize, int dSize, int buttonSize, int startSelectSize, int lrSize,
            int xyButtonSize) {
        dpadSize *= scale;
        dSize *= scale;
        buttonSize *= scale;
        int space = (int) (16 * scale);
        int spaceMiddle = (int) (24 * scale);
        startSelectSize *= scale;
        int startSelectHeight = startSelectSize / 3;
        xyButtonSize *= scale;
        // The start/select row sits half a space above the bottom, e.g. 1080-16-42 = 1022 on a
        // 1920x1080 screen at scale 2.
        int buttonTop = height - space / 2 - startSelectHeight;
        // dpadTop 1022-320-32 = 670 in that example.
        int dpadTop = buttonTop - dpadSize - space;
        controlRects[0] = new Rect(space, dpadTop, space + dpadSize, dpadTop + dpadSize);
        int left = width / 2;
        int startLeft = left - spaceMiddle / 2 - startSelectSize;
        controlRects[4] = new Rect(startLeft, buttonTop, startLeft + startSelectSize, buttonTop + startSelectHeight);
        startLeft = left + spaceMiddle / 2;
        controlRects[3] = new Rect(startLeft, buttonTop, startLeft + startSelectSize, buttonTop + startSelectHeight);

        int buttonLeft = width - buttonSize - space;
        int buttonTop2 = buttonTop - buttonSize;

        int buttonTop3 = buttonTop2 - dSize;
        // A's top lands at 878-32-144-32 = 670, level with the dpad, and B's bottom at 990 matches
        // the dpad's bottom.
        int buttonTop4 = buttonTop3 - buttonSize - space;
        controlRects[1] = new Rect(buttonLeft, buttonTop4, buttonLeft + buttonSize, buttonTop4 + buttonSize);

        if (xyButtonSize != 0) {
            int startLeft2 = buttonLeft - xyButtonSize - space;
            // startSelectHeight is reused here to hold X's top; it is not read as a height after
            // this point.
            startSelectHeight = buttonTop4 + (buttonSize - xyButtonSize);
            controlRects[13] = new Rect(startLeft2, startSelectHeight, xyButtonSize + startLeft2, xyButtonSize + startSelectHeight);
        } else {
            controlRects[13] = new Rect();
        }
        buttonTop4 = buttonTop3 - space;
        // The strip between A and B: (1744,814,1888,846) for a 1920-wide screen in the example.
        controlRects[7] = new Rect(buttonLeft, buttonTop4, controlRects[1].right, buttonTop4 + dSize);
        buttonTop3 = buttonTop2 - space;
        controlRects[2] = new Rect(buttonLeft, buttonTop3, controlRects[1].right, buttonTop3 + buttonSize);
        if (xyButtonSize != 0) {
            // buttonTop4 is reused to hold Y's left edge, left of B by one space.
            buttonTop4 = buttonLeft - xyButtonSize - space;
            controlRects[14] = new Rect(buttonTop4, buttonTop3, buttonTop4 + xyButtonSize, buttonTop3 + xyButtonSize);
        } else {
            controlRects[14] = new Rect();
        }
        controlRects[15] = new Rect();
        if (xyButtonSize != 0) {
            getCustomABYB(controlRects[14], controlRects[2], controlRects[15]);
        }

        if (lrSize != 0) {
            lrSize *= scale;
            int lSize = lrSize / 3;
            // L/R sit above the dpad, e.g. 1022-58-64-320-32 = 548 with lrSize 176.
            buttonTop2 = buttonTop - lSize - dSize * 2 - dpadSize - space;
            controlRects[5] = new Rect(space, buttonTop2, space + lrSize, buttonTop2 + lSize);
            buttonTop4 = width - lrSize - space;
            controlRects[6] = new Rect(buttonTop4, buttonTop2, buttonTop4 + lrSize, buttonTop2 + lSize);
        } else {
            controlRects[5] = new Rect();
            controlRects[6] = new Rect();
        }
        // Callers ignore this value; landscape controls do not limit the game frame.
        return height;
    }

    /**
     * Moves a non-empty rect so it lies within 0..scrX and 0..scrY without changing its size. A
     * rect larger than the screen on an axis is moved so its leading edge sits at 0 or its
     * trailing edge at the screen edge.
     */
    public static void reviseRect(int scrX, int scrY, Rect rect) {
        if (rect.isEmpty()) {
            return;
        }

        // 水平
        if (rect.width() <= scrX) {
            // Fits horizontally: pull back from the right edge or push off the left, e.g. scrX
            // 1000 and 950..1050 becomes 900..1000.
            if (rect.right > scrX) {
                int move = rect.right - scrX;
                rect.left -= move;
                rect.right -= move;
            } else if (rect.left < 0) {
                int move = -rect.left;
                rect.left = 0;
                rect.right += move;
            }
        } else {
            // Wider than the screen: a positive left is moved to 0, keeping the width, e.g. width
            // 1200 at left 100 becomes 0..1200; otherwise a right short of scrX is moved out to
            // scrX.
            if (rect.left > 0) {
                int move = rect.left;
                rect.left = 0;
                rect.right -= move;
            } else if (rect.right < scrX) {
                int move = rect.right - scrX;
                rect.left -= move;
                rect.right -= move;
            }
        }

        // 垂直
        if (rect.height() <= scrY) {
            if (rect.bottom > scrY) {
                int move = rect.bottom - scrY;
                rect.top -= move;
                rect.bottom -= move;
            }

            // Unlike the horizontal case both checks run, but after the bottom correction a rect
            // no taller than the screen already has top at or above 0.
            if (rect.top < 0) {
                int move = -rect.top;
                rect.top = 0;
                rect.bottom += move;
            }
        } else {
            // Taller than the screen: same rule as the wider case, applied to top and bottom.
            if (rect.top > 0) {
                int move = rect.top;
                rect.top = 0;
                rect.bottom -= move;
            } else if (rect.bottom < scrY) {
                int move = rect.bottom - scrY;
                rect.top -= move;
                rect.bottom -= move;
            }
        }
    }

    /**
     * Finds the horizontal extent of the non-empty rects, ignoring menu (8) and game frame (9),
     * then shifts rects in the array when that extent passes the view width.
     */
    public static void reviseWidth(int viewSize, int savedSize, int gridSize, Rect[] rectArray) {
        int max = 0;
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < rectArray.length; ++i) {
            // Slot 9 is left out of the extent so the game frame does not count, but it is still
            // moved in the second loop.
            if (i == 8 || i == 9 || rectArray[i] == null || rectArray[i].isEmpty()) {
                continue;
            }
            if (rectArray[i].left < min)
                min = rectArray[i].left;
            if (rectArray[i].right > max)
                max = rectArray[i].right;
        }
        // move + up equals savedSize - viewSize, so each shift below moves a rect left by that
        // fixed amount, e.g. 1920 saved and 1600 view gives 320.
        int up = savedSize - max;
        int down = min - 0;
        int move = max - viewSize;
        for (int i = 0; i < rectArray.length; ++i) {
            // The menu button keeps its position; all other non-empty rects may be shifted.
            if (i == 8 || rectArray[i] == null || rectArray[i].isEmpty()) {
                continue;
            }
            if (max - min > viewSize) {
                // When the controls are wider than the view, a rect whose shifted left would reach
                // min or beyond is left where it is.
                if (rectArray[i].left - move - up <= min)
                    continue;
                rectArray[i].offsetTo(rectArray[i].left - move - up, rectArray[i].top);
            } else {
                if (min < 0)
                    rectArray[i].offsetTo(rectArray[i].left - min + down, rectArray[i].top);
                else if (max > viewSize)
                    rectArray[i].offsetTo(rectArray[i].left - move - up, rectArray[i].top);
            }
        }
    }

    /**
     * Vertical counterpart of reviseWidth: the same extent, exclusions and fixed shift, applied to
     * top and bottom with the rect's left kept.
     */
    public static void reviseHeight(int viewSize, int savedSize, int gridSize, Rect[] rectArray) {
        int max = 0;
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < rectArray.length; ++i) {
            if (i == 8 || i == 9 || rectArray[i] == null || rectArray[i].isEmpty()) {
                continue;
            }
            if (rectArray[i].top < min)
                min = rectArray[i].top;
            if (rectArray[i].bottom > max)
                max = rectArray[i].bottom;
        }
        int up = savedSize - max;
        int down = min - 0;
        int move = max - viewSize;
        for (int i = 0; i < rectArray.length; ++i) {
            if (i == 8 || rectArray[i] == null || rectArray[i].isEmpty()) {
                continue;
            }
            if (max - min > viewSize) {
                if (rectArray[i].top - move - up <= min)
                    continue;
                rectArray[i].offsetTo(rectArray[i].left, rectArray[i].top - move - up);
            } else {
                if (min < 0)
                    rectArray[i].offsetTo(rectArray[i].left, rectArray[i].top - min + down);
                else if (max > viewSize)
                    rectArray[i].offsetTo(rectArray[i].left, rectArray[i].top - move - up);
            }
        }
    }

    /**
     * Moves a non-empty rect so left and top land on the nearest multiple of grid, keeping its
     * size. grid must be at least 1.
     */
    public static void trimPos(Rect pos, int grid) {
        if (pos.isEmpty())
            return;
        int width = pos.width();
        int height = pos.height();
        // Java's % keeps the sign, so a negative left such as -5 with grid 16 gives offset -5 and
        // snaps to 0.
        int offset = pos.left % grid;
        int offset2 = grid - offset;
        // Ties round up, e.g. grid 16: left 37 snaps to 32, left 40 snaps to 48.
        if (offset < offset2) {
            pos.left = pos.left - offset;
        } else {
            pos.left = pos.left + offset2;
        }
        offset = pos.top % grid;
        offset2 = grid - offset;
        if (offset < offset2) {
            pos.top = pos.top - offset;
        } else {
            pos.top = pos.top + offset2;
        }
        // right and bottom are rebuilt from the saved size so the move does not resize the rect.
        pos.right = pos.left + width;
        pos.bottom = pos.top + height;
    }

    /**
     * Shrinks width and height down to multiples of grid, keeping left and top, e.g. 150 with grid
     * 16 becomes 144; anything under grid becomes 0 and the rect empties.
     */
    public static void trimSize(Rect size, int grid) {
        if (size.isEmpty())
            return;
        int width = size.width();
        int height = size.height();
        size.right = size.left + (width - (width % grid));
        size.bottom = size.top + (height - (height % grid));
    }

    /**
     * Size is snapped first; a rect shrunk to empty is then skipped by trimPos and stays where it
     * was.
     */
    public static void trimRect(Rect control, int grid) {
        trimSize(control, grid);
        trimPos(control, grid);
    }

    /**
     * Snaps one slot by its index. Most slots get size and position snapped.
     */
    public static void trim(Rect control, int grid, int item) {
        switch (item) {
            default:
                trimRect(control, grid);
                break;

            // Start/select and L/R bars keep their size and only move, e.g. a bar height of 42
            // would otherwise be cut to 32 on a 16 grid.
            case 3:
            case 4:
            case 5:
            case 6:
                trimPos(control, grid);
                break;
            // The menu button and game frame are neither moved nor resized.
            case 8:
            case 9:
                break;
        }
    }
}
