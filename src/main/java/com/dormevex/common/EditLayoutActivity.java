/*
 * Lets the user rearrange and resize the emulator's on-screen controls over a grid, then save or
 * drop the result. The activity creates one EmuLayout, which holds every control's Rect keyed by
 * item id, and both inner classes read and change it. LayoutView draws LayoutItems and turns
 * touches into edits: a touch down picks an item, a move drags it in whole grid steps, a touch up
 * snaps it to the grid and keeps it on screen, and a long press opens a size context menu. A
 * transparent overlay view pinned over the menu button's area opens the options menu, whose save
 * entry writes the settings through the layout and finishes.
 */
package com.dormevex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import com.dormevex.engine.GBAManager;
import com.solvivan.gba.gameboyadvancedemulator.R;

public class EditLayoutActivity extends Activity
{
	/**
	 * Layout View.
	 */
	private class LayoutView extends View
	{
		/**
		 * Sixteen slots fit the largest set built below: 5 base items, plus L/R, A+B, X/Y and Y+B
		 * when enabled, plus save, load, fast forward, menu and screen. Lower indices win both
		 * drawing (onDraw paints last to first) and hit testing (onTouchDown scans from 0).
		 */
		private LayoutItem items[] = new LayoutItem[16];
		/**
		 * Also stored in items; its Rect sizes the overlay view, and no dragged item except
		 * screenItem may overlap it.
		 */
		private LayoutItem menuButton = null;
		private LayoutItem screenItem = null;
		private Paint paint = new Paint();

		/**
		 * True only from a touch down on a long-pressable item until the first whole grid step of
		 * dragging or the long press firing.
		 */
		private boolean longPressPending = true;
		/**
		 * Copy of the pressed item's bounds at touch down; drag offsets are added to it, and a
		 * long press restores it.
		 */
		private Rect pressedRect = null;
		private int touchDownX = 0;
		private int touchDownY = 0;
		private Handler handler = new Handler();
		private LayoutItem pressedItem = null;
		/**
		 * Item whose size the context menu will change; set by a long press or the menu button
		 * size option, cleared once a size is chosen.
		 */
		private LayoutItem contextItem = null;

		/**
		 * Draw layout.
		 */
		@Override
		protected void onDraw(Canvas canvas)
		{
			// The grid goes down first so every item covers it.
			drawGrid(canvas);
			for (int i = items.length - 1; i >= 0; --i) {
				if (items[i] != null) {
					items[i].draw(canvas);
				}
			}
		}

		/**
		 * Initialize layouts and elements.
		 */
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			// Only when the bounds change: the layout recomputes item rects from the container
			// size, then the overlay is fitted again to the menu button's new rect.
			if (changed) {
				layout.onSizeChanged(EditLayoutActivity.this, layoutContainer.getWidth(), layoutContainer
						.getHeight());
				updateMenuButton();
			}
		}

		/**
		 * Handle touch event.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// Masking drops the pointer index; other actions such as a second pointer or cancel
			// are ignored. Returning true keeps the rest of the gesture coming to this view.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN :
					onTouchDown((int) event.getX(), (int) event.getY());
					break;
				case MotionEvent.ACTION_MOVE :
					onTouchMove((int) event.getX(), (int) event.getY());
					break;
				case MotionEvent.ACTION_UP :
					onTouchUp((int) event.getX(), (int) event.getY());
					break;
			}
			return true;
		}

		/**
		 * Constructor.
		 */
		private LayoutView(Context context)
		{
			super(context);
			paint.setColor(Color.DKGRAY);
			paint.setAlpha(96);

			// Each id is the key used with layout.getRect and layout.isButtonVisible, so an item's
			// position lives in the layout, not in the LayoutItem.
			items[0] = new LayoutItem(context, 0, R.drawable.dpad, R.drawable.dpad2, true, true, true);
			items[1] = new LayoutItem(context, 1, R.drawable.a_button, R.drawable.a_button2, true, true,
					true);
			items[2] = new LayoutItem(context, 2, R.drawable.b_button, R.drawable.b_button2, true, true,
					true);
			items[3] = new LayoutItem(context, 3, R.drawable.start, R.drawable.start2, true, true,
					true);
			items[4] = new LayoutItem(context, 4, R.drawable.select, R.drawable.select2, true, true,
					true);

			// index is the next free slot; L and R take slots 5 and 6 only in fixed aspect mode.
			int index = 5;
			if (layout.isFixedAspect()) {
				items[5] = new LayoutItem(context, 5, R.drawable.l_button, R.drawable.l_button2, true,
						true, true);
				items[6] = new LayoutItem(context, 6, R.drawable.r_button, R.drawable.r_button2, true,
						true, true);

				index = 7;
			}

			// display "A+B"
			if (layout.isAbEnabled()) {
				// A+B has no border, so onTouchDown never selects it; its rect follows A and B
				// through updateAbLayout.
				items[index] = new LayoutItem(7, Color.GRAY, getString(R.string.msg_editlayout_ab),
						true, false, false);
				++index;
			}

			// display "X" and "Y"
			if (layout.isExtraButtons()) {
				items[index] = new LayoutItem(context, 13, R.drawable.x_button, R.drawable.x_button2, true,
						true, true);
				++index;
				items[index] = new LayoutItem(context, 14, R.drawable.y_button, R.drawable.y_button2, true,
						true, true);
				++index;
			}

			// display "Y+B"
			if (layout.isYbAllowed()) {
				items[index] = new LayoutItem(15, Color.GRAY, getString(R.string.msg_editlayout_yb), true,
						false, false);
				++index;
			}

			// A pressed image of 0 leaves no pressed bitmap, so these three always draw the normal
			// image.
			items[index] = new LayoutItem(context, 10, R.drawable.save_button, 0, true, true, true);
			items[index + 1] = new LayoutItem(context, 11, R.drawable.load_button, 0, true, true, true);
			items[index + 2] = new LayoutItem(context, 12, R.drawable.ff_button, 0, true, true, true);

			// With no border the menu button can't be dragged or long-pressed; it is resized only
			// through the options menu.
			menuButton = new LayoutItem(context, 8, R.drawable.menu, R.drawable.menu2, true,
					false, false);
			items[index + 3] = menuButton;
			// The screen area has a border, so it can be dragged, but it is not long-pressable.
			screenItem = new LayoutItem(9, Color.CYAN, getString(R.string.msg_editlayout_screen),
					true, true, false);
			items[index + 4] = screenItem;
		}

		/**
		 * Save layout settings.
		 */
		private void saveLayout()
		{
			layout.saveSettings(EditLayoutActivity.this);
		}

		/**
		 * [Event] Touch up.
		 */
		private void onTouchUp(int x, int y) {
			// Settles the drag: the item's rect is trimmed to the grid, kept inside the view, and
			// the combo rects built from it are rebuilt. The Rect from getRect is edited in place.
			if (pressedItem != null) {
				Rect rect = pressedItem.getRect();

				// tidy item's size
				DefaultLayout.trim(rect, layout.getGridSize(), pressedItem.id);

				DefaultLayout.reviseRect(layout.getViewWidth(), layout.getViewHeight(), rect);

				// A+B depends on ids 1 and 2 and Y+B on ids 14 and 2, so moving either part
				// rebuilds the combo before the redraw.
				if (layout.isAbEnabled()) {
					if (pressedItem.id == 1 || pressedItem.id == 2) {
						layout.updateAbLayout();
					}
				}
				if (layout.isYbAllowed()) {
					if (pressedItem.id == 14 || pressedItem.id == 2) {
						layout.updateYbLayout();
					}
				}

				pressedItem.pressed = false;
				pressedItem = null;
				invalidate();
			}
		}

		/**
		 * Draw the grid.
		 */
		private void drawGrid(Canvas canvas)
		{
			int gridSize = layout.getGridSize();
			int width = layout.getViewWidth();
			int height = layout.getViewHeight();
			// For example a 1080-pixel width with gridSize 40 gives 27 vertical lines, at x = 0,
			// 40, up to 1040.
			int xCount = width / gridSize;
			int yCount = height / gridSize;

			for (int i = 0; i < xCount; ++i) {
				canvas.drawLine(i * gridSize, 0, i * gridSize, height, paint);
			}
			for (int j = 0; j < yCount; ++j) {
				canvas.drawLine(0, j * gridSize, width, j * gridSize, paint);
			}
		}

		/**
		 * [Event] Moving(Drag)
		 */
		private void onTouchMove(int x, int y) {
			if (pressedItem != null) {
				Rect rect = pressedItem.getRect();
				int xGap = x - touchDownX;
				int yGap = y - touchDownY;
				// Java's % keeps the dividend's sign, so the gap snaps toward zero: with gridSize
				// 40, 95 becomes 80 and -95 becomes -80. Less than one full step leaves the item
				// still and the long press pending.
				xGap -= xGap % layout.getGridSize();
				yGap -= yGap % layout.getGridSize();

				if (xGap != 0 || yGap != 0) {
					longPressPending = false;
					// Built from the touch-down bounds, not the current rect, so the offset is
					// always the total from the start of the drag.
					Rect newRect = new Rect(pressedRect.left + xGap, pressedRect.top + yGap, pressedRect.right + xGap,
							pressedRect.bottom + yGap);
					DefaultLayout.reviseRect(layout.getViewWidth(), layout.getViewHeight(), newRect);

					// A move that would overlap the menu button is dropped and the item stays at
					// its last accepted position; the screen item is exempt.
					if (menuButton != null && pressedItem != screenItem && Rect.intersects(newRect, menuButton
							.getRect())) {
						longPressPending = false;
					} else {
						// Fields are copied into the layout's Rect instead of replacing it, so the
						// layout sees the move.
						rect.left = newRect.left;
						rect.right = newRect.right;
						rect.top = newRect.top;
						rect.bottom = newRect.bottom;

						if (layout.isAbEnabled()) {
							if (pressedItem.id == 1 || pressedItem.id == 2) {
								layout.updateAbLayout();
							}
						}
						if (layout.isYbAllowed()) {
							if (pressedItem.id == 14 || pressedItem.id == 2) {
								layout.updateYbLayout();
							}
						}
						invalidate();
					}
				}
			}
		}

		/**
		 * [Event] Pressed.
		 */
		private void onTouchDown(int x, int y) {
			// A second touch down while an item is held is ignored.
			if (pressedItem == null) {
				for (int i = 0; i < items.length; ++i) {
					// showBorder doubles as the touchable flag; the first match in index order,
					// which is also the topmost drawn, takes the touch.
					if (items[i] != null && items[i].showBorder && items[i].containsPoint(x, y)) {
						if (items[i].getRect() != null) {
							touchDownX = x;
							touchDownY = y;
							// A copy, so changes to the live rect while dragging leave this
							// snapshot intact.
							pressedRect = new Rect(items[i].getRect());

							pressedItem = items[i];
							pressedItem.pressed = true;

							longPressPending = false;
							if (pressedItem.longPressable) {
								longPressPending = true;
								// A task left by an earlier press is removed. onLongPress does
								// nothing once a touch up has cleared pressedItem or a drag has
								// cleared longPressPending.
								handler.removeCallbacksAndMessages(null);
								handler.postDelayed(new Runnable() {
									@Override
									public void run()
									{
										onLongPress();
									}
								}, ViewConfiguration.getLongPressTimeout());
							}
							invalidate();
						}
						return;
					}
				}
			}
		}

		/**
		 * [Event] Long Press
		 */
		private void onLongPress() {
			// Fires on the view's handler after the long-press timeout and acts only if the press
			// is still held without a grid-step drag. It puts the rect back to its touch-down
			// bounds, ends the press, and opens the context menu, which onCreateContextMenu fills
			// because contextItem is now set.
			if (longPressPending && pressedItem != null) {
				Rect rect = pressedItem.getRect();
				if (rect != null) {
					contextItem = pressedItem;
					longPressPending = false;

					rect.left = pressedRect.left;
					rect.top = pressedRect.top;
					rect.right = pressedRect.right;
					rect.bottom = pressedRect.bottom;

					pressedItem.pressed = false;
					pressedItem = null;
					invalidate();

					// display context Menu
					EditLayoutActivity.this.openContextMenu(this);
				}
			}
		}
	}

	/**
	 * Holds only drawing state and flags; the item's bounds are looked up in the layout by id each
	 * time they are needed.
	 */
	private class LayoutItem
	{
		private boolean pressed = false;
		private Bitmap normalBitmap = null;
		private Bitmap pressedBitmap = null;
		/**
		 * Covers the whole bitmap, which drawBitmap scales into the item's rect.
		 */
		private Rect srcRect = null;
		private int id = 0;
		private Paint bitmapPaint = new Paint();
		private Paint textPaint = new Paint();
		private Paint borderPaint = new Paint();
		private Paint fillPaint = new Paint();
		private boolean showBorder = true;
		private boolean longPressable = true;
		private String label = "";
		/**
		 * Vertical shift from the rect's centre to the text baseline so the label looks centred.
		 */
		private int textOffset = 0;

		/**
		 * Constructor. (for bitmap items)
		 */
		private LayoutItem(Context context, int id, int normalImage, int pressedImage, boolean dim,
				boolean showBorder, boolean longPressable)
		{
			this.id = id;
			this.showBorder = showBorder;
			this.longPressable = longPressable;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decoding without density scaling keeps the bitmap at the resource's pixel size; it
			// is scaled only when drawn into the rect.
			options.inScaled = false;

			Resources res = context.getResources();
			// A normal image id of 0 leaves normalBitmap null, and draw then paints the item as a
			// filled rectangle with a label.
			if (normalImage != 0) {
				normalBitmap = BitmapFactory.decodeResource(res, normalImage, options);
				srcRect = new Rect(0, 0, normalBitmap.getWidth(), normalBitmap.getHeight());
			}
			if (pressedImage != 0) {
				pressedBitmap = BitmapFactory.decodeResource(res, pressedImage, options);
			}

			bitmapPaint.setAntiAlias(true);

			borderPaint.setColor(Color.BLUE);
			if (dim) {
				borderPaint.setAlpha(153);
			}
		}

		/**
		 * Constructor.
		 */
		private LayoutItem(int id, int color, String label, boolean dim, boolean showBorder, boolean longPressable)
		{
			this.id = id;
			this.showBorder = showBorder;
			this.longPressable = longPressable;
			this.label = label;
			fillPaint.setColor(color);

			textPaint.setColor(Color.BLUE);
			borderPaint.setColor(Color.BLUE);
			// 14 scaled by the layout's scale, which onCreate sets from the display density before
			// any item is built; a density of 2.0 gives 28 pixels.
			textPaint.setTextSize(14 * layout.getScale());
			textPaint.setAntiAlias(true);
			textPaint.setTextAlign(Align.CENTER);

			if (dim) {
				fillPaint.setAlpha(153);
				borderPaint.setAlpha(153);
				textPaint.setAlpha(153);
			}

			FontMetrics metrics = textPaint.getFontMetrics();
			// Ascent is negative and descent positive; with ascent -26 and descent 7 the offset is
			// -(-19)/2 = 9.5, cast to 9, so the baseline sits 9 pixels below the centre.
			textOffset = (int) (-(metrics.ascent + metrics.descent) / 2);
		}

		/**
		 * Check if the item contains a point or not.
		 */
		private boolean containsPoint(int x, int y)
		{
			Rect rect = getRect();
			if (rect == null) {
				return false;
			}
			return rect.contains(x, y);
		}

		/**
		 * Draw the item.
		 */
		private void draw(Canvas canvas)
		{
			// Nothing is drawn for an item that has no rect, has an empty one, or that the layout
			// reports as hidden, for example after it is unchecked in the items dialog.
			Rect rect = layout.getRect(id);
			if (rect == null || rect.isEmpty()) {
				return;
			}
			if (!layout.isButtonVisible(id)) {
				return;
			}

			if (normalBitmap == null) {
				// draw rectangle item
				canvas.drawRect(rect, fillPaint);
				canvas.drawText(label, rect.centerX(), rect.centerY() + textOffset, textPaint);
			} else if (pressedBitmap != null) {
				// draw bitmap item with pressed state
				canvas.drawBitmap(pressed ? pressedBitmap : normalBitmap, srcRect, rect, bitmapPaint);
			} else {
				// draw bitmap item
				canvas.drawBitmap(normalBitmap, srcRect, rect, bitmapPaint);
			}

			if (showBorder) {
				// Red marks the item being dragged.
				borderPaint.setColor(pressed ? Color.RED : Color.BLUE);
				canvas.drawLine(rect.left, rect.top, rect.left, rect.bottom, borderPaint);
				canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, borderPaint);
				canvas.drawLine(rect.right, rect.bottom, rect.right, rect.top, borderPaint);
				canvas.drawLine(rect.right, rect.top, rect.left, rect.top, borderPaint);
			}
		}

		/**
		 * Get rect.
		 */
		private Rect getRect()
		{
			return layout.getRect(id);
		}

		/**
		 * Set rect size.
		 */
		private void setSize(int size)
		{
			// Passes the size step, -2 to 2 from the context menu, to the layout, which rebuilds
			// this item's rect.
			layout.layoutItem(id, size);
		}
	}

	/**
	 * Transparent view pinned over the top-right corner; clicks on it open the options menu, and
	 * it anchors the popup.
	 */
	private View overlayView = null;
	private FrameLayout layoutContainer = null;
	private boolean fullscreen = true;
	private boolean hideNavbar = true;
	private EmuLayout layout = null;
	/**
	 * Replaced in onCreate by the "Orientation" intent extra when present.
	 */
	private int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	private LayoutView layoutView = null;

	/**
	 * Show "size for button" dialog.
	 */
	private void showResetDialog()
	{
		// Index i in sizes pairs with titles[i]; the normal entry, index 2, is preselected when
		// the current size matches none of them.
		final int sizes[] = {-2, -1, 0, 1, 2};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String titles[] = new String[5];
		titles[0] = getString(R.string.menu_editlayout_button_smallest);
		titles[1] = getString(R.string.menu_editlayout_button_small);
		titles[2] = getString(R.string.menu_editlayout_button_normal);
		titles[3] = getString(R.string.menu_editlayout_button_large);
		titles[4] = getString(R.string.menu_editlayout_button_largest);
		int selected = 2;

		builder.setTitle(R.string.menu_editlayout_reset);
		for (int i = 0; i < sizes.length; ++i) {
			if (layout.getCurrentSize() == sizes[i]) {
				selected = i;
				break;
			}
		}

		builder.setTitle(R.string.menu_editlayout_button_title);
		builder.setSingleChoiceItems(titles, selected, new DialogInterface.OnClickListener() {
			/**
			 * [Event] Size selected.
			 */
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The size applies to the whole layout for this orientation, so the view is
				// redrawn and the overlay refitted to the menu button.
				layout.setSizeForOrientation(EditLayoutActivity.this, sizes[which]);
				layoutView.invalidate();
				updateMenuButton();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getString(R.string.button_cancel), null);
		builder.show();
	}

	/**
	 * Update menu button.
	 */
	private void updateMenuButton()
	{
		// The overlay is removed and added again with the menu button's width and height, pinned
		// top right.
		Rect rect = layoutView.menuButton.getRect();
		if (rect != null) {
			layoutContainer.removeView(overlayView);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(rect.width(), rect.height());
			lp.gravity = Gravity.TOP | Gravity.RIGHT;
			layoutContainer.addView(overlayView, lp);
		}
	}

	/**
	 * [Event] BACK key
	 */
	@Override
	public void onBackPressed()
	{
		// Back opens the options menu; leaving happens through its save or cancel entries.
		showOptionsMenu();
	}

	/**
	 * [Event] Context menu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// 0 is used for the normal entry and for any item id not listed.
		int size = 0;
		if (layoutView.contextItem != null) {
			switch (item.getItemId()) {
				case R.id.menu_editlayout_button_smallest :
					size = -2;
					break;
				case R.id.menu_editlayout_button_small :
					size = -1;
					break;
				case R.id.menu_editlayout_button_large :
					size = 1;
					break;
				case R.id.menu_editlayout_button_largest :
					size = 2;
					break;
			}
			layoutView.contextItem.setSize(size);
			// The overlay copies the menu button's size, so it must follow a resize.
			if (layoutView.contextItem == layoutView.menuButton) {
				updateMenuButton();
			}
			layoutView.contextItem = null;
			layoutView.invalidate();
		}

		return true;
	}

	/**
	 * [Event] Initialize this activity.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Loaded first because applyImmersiveMode reads fullscreen and hideNavbar.
		loadPreferences();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_layout);
		layoutContainer = findViewById(R.id.FrameLayout_main);
		orientation = getIntent().getIntExtra("Orientation", orientation);

		if (!EmuEnvironment.isAdSupportedPlatform(this)) {
			View view = findViewById(R.id.adViewDummy);
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		}

		setRequestedOrientation(orientation);

		// The layout and its scale must exist before LayoutView, whose constructor reads layout
		// flags and builds label paints from the scale.
		layout = new EmuLayout(this, 5);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		layout.setScale(metrics.density);
		layoutView = new LayoutView(this);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		layoutContainer.addView(layoutView, lp);
		// Registration lets openContextMenu(layoutView) show the size menu.
		registerForContextMenu(layoutView);
		overlayView = new View(this);
		overlayView.setOnClickListener(new View.OnClickListener() {
			/**
			 * [Event] Menu button clicked.
			 */
			@Override
			public void onClick(View v)
			{
				showOptionsMenu();
			}
		});
		applyImmersiveMode();
		if (EmuEnvironment.isHoneycombOrLater()) {
			layoutContainer.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
				/**
				 * [Event] SystemUiVisibility changed.
				 */
				@Override
				public void onSystemUiVisibilityChange(int visibility)
				{
					// Immersive mode is reapplied whenever the system bars come back while hiding
					// is on.
					if (hideNavbar && visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
						applyImmersiveMode();
					}
				}
			});
		}
	}

	/**
	 * [Event] Create context menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// The size menu is inflated only when an item is targeted.
		if (layoutView.contextItem != null) {
			menu.clear();
			getMenuInflater().inflate(R.menu.editlayout_button, menu);
			menu.setHeaderTitle(R.string.menu_editlayout_button_title);
		}
	}

	/**
	 * [Event] Menu item selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case R.id.menu_editlayout_save :
				// GBAManager.exit runs before the settings are saved and the activity finishes.
				GBAManager.exit(this);
				saveAndExit();
				break;
			case R.id.menu_editlayout_menu_button_size :
				showMenuButtonSizeMenu();
				break;
			case R.id.menu_editlayout_reset :
				resetLayout();
				break;
			case R.id.menu_editlayout_cancel :
				finish();
				break;
			case R.id.menu_editlayout_items :
				showItemsDialog();
				break;
		}
		return true;
	}

	/**
	 * [Event] onPrepareOptionsMenu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Cleared and inflated again each time, since showOptionsMenu also fills popup menus with
		// it.
		menu.clear();
		this.getMenuInflater().inflate(R.menu.editlayout, menu);
		return true;
	}

	/**
	 * onWindowFocusChanged
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			applyImmersiveMode();
		}
	}

	/**
	 * Load preferences.
	 */
	private void loadPreferences()
	{
		fullscreen = EmuPreferences.getBoolean(this, R.string.pref_key_other_fullscreen, fullscreen);
		hideNavbar = EmuPreferences.getBoolean(this, R.string.pref_key_other_hide_navbar, hideNavbar);
	}

	/**
	 * Show "items" dialog.
	 */
	private void showItemsDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_editlayout_items);
		// Checked states are listed in the same order as the which values 0 to 3 handled below;
		// each toggle applies at once and redraws, with no undo on close.
		builder.setMultiChoiceItems(R.array.title_array_editlayout_items, new boolean[]{layout.isVpadEnabled(),
				layout.isQuickSaveEnabled(), layout.isQuickLoadEnabled(), layout.isFastForwardEnabled()}, new DialogInterface.OnMultiChoiceClickListener() {
			/**
			 * [Event] clicked choice.
			 */
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked)
			{
				switch (which) {
					case 0:
						layout.setVpadEnabled(isChecked);
						break;
					case 1:
						layout.setQuickSaveEnabled(isChecked);
						break;
					case 2:
						layout.setQuickLoadEnabled(isChecked);
						break;
					case 3:
						layout.setFastForwardEnabled(isChecked);
						break;
				}
				layoutView.invalidate();
			}
		});
		builder.setNegativeButton(getString(R.string.button_close), null);
		builder.show();
	}

	/**
	 * Show "menu button size" dialog.
	 */
	private void showMenuButtonSizeMenu()
	{
		// The menu button is resized through the same context menu that a long press uses.
		layoutView.contextItem = layoutView.menuButton;
		EditLayoutActivity.this.openContextMenu(layoutView);
	}

	/**
	 * Reset layout data.
	 */
	private void resetLayout()
	{
		showResetDialog();
	}

	/**
	 * Save layout data.
	 */
	private void saveAndExit()
	{
		layoutView.saveLayout();
		finish();
	}

	/**
	 * Apply fullscreen and hide software navigation bar.
	 */
	@SuppressLint("NewApi")
	private void applyImmersiveMode() {
		if (fullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// Navigation bar hiding needs the immersive sticky flags, so it is applied only from
		// KitKat on.
		if (hideNavbar && EmuEnvironment.isKitkatOrLater()) {
			layoutContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
	}

	/**
	 * Show option menu.
	 */
	@SuppressLint("NewApi")
	private void showOptionsMenu()
	{
		// From Honeycomb on, a popup anchored to the overlay shows the options menu; otherwise a
		// MenuKeyEventSender is executed.
		if (EmuEnvironment.isHoneycombOrLater()) {
			PopupMenu menu = new PopupMenu(this, overlayView);
			onPrepareOptionsMenu(menu.getMenu());

			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					return onOptionsItemSelected(item);
				}
			});
			menu.show();
		} else {
			new MenuKeyEventSender().execute();
		}
	}
}
