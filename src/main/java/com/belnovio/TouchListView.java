/*
 * A ListView that lets the user drag a row by its handle view and drop it at another position.
 * onInterceptTouchEvent starts a drag when a touch falls inside a row's handle, and shows a bitmap
 * of that row in a separate floating window. onTouchEvent then moves the window, recomputes the
 * target position, reshapes rows to open a gap and scrolls near the edges. On up or cancel it
 * removes the window, reports the start and final positions to the drop listener, and restores row
 * layouts. Dragging is active only while a drag or drop listener is set.
 */
package com.belnovio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.words.koreans.R;

public class TouchListView extends ListView {

	private ImageView dragView;
	private WindowManager windowManager;
	private WindowManager.LayoutParams dragParams;
	private int currentPosition;
	private int startPosition;
	/**
	 * Distance from the touch point down to the top of the dragged row, so the floating image
	 * keeps its grip point under the finger.
	 */
	private int touchOffsetY;
	/**
	 * Difference between screen y and list y at the touch, used to place the floating window in
	 * screen coordinates.
	 */
	private int rawOffsetY;
	private DragListener dragListener;
	private DropListener dropListener;
	private int upperScrollBound;
	private int lowerScrollBound;
	private int listHeight;
	private Bitmap dragBitmap;
	private final int touchSlop;
	private Rect hitRect = new Rect();
	private int itemHeight = -1;
	private int handleId = -1;
	private int backgroundColor = 0;

	public TouchListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TouchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		if (attrs != null) {
			// Rows of a list inflated from XML default to 64 pixels high and use the icon view as
			// their handle; setItemHeight can change the height.
			itemHeight = 64;
			handleId = R.id.icon;
		}
	}

	/**
	 * Returns the adapter position of the visible child containing x,y, or -1 when none does.
	 */
	private int findPositionAt(int x, int y) {
		Rect rect = hitRect;
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			child.getHitRect(rect);
			if (rect.contains(x, y))
				return getFirstVisiblePosition() + i;
		}
		return -1;
	}

	private void updateItemLayouts() {
		// Rows below the start shift the gap row down by one, because the collapsed dragged row
		// still occupies its old slot.
		int listPos = currentPosition - getFirstVisiblePosition();
		if (currentPosition > startPosition)
			listPos += 1;
		View dragged = getChildAt(startPosition - getFirstVisiblePosition());
		int visibility;
		int height;
		int gravity;
		for (int i = 0; ; i++) {
			View item = getChildAt(i);
			if (item == null)
				break;
			height = itemHeight;
			gravity = Gravity.CENTER_VERTICAL;
			visibility = View.VISIBLE;
			if (item.equals(dragged)) {
				// The dragged row is hidden while over its own slot, and collapses to a height of
				// 1 once the target moves away.
				if (currentPosition == startPosition) {
					visibility = View.INVISIBLE;
				}
				else {
					visibility = View.VISIBLE;
					height = 1;
				}
			}
			else if (i == listPos) {
				// The gap row doubles in height with its content pushed to the bottom, leaving an
				// empty slot above it. This is skipped for the last position.
				if (currentPosition < getCount() - 1) {
					gravity = Gravity.BOTTOM;
					height *= 2;
				}
			}
			// Only rows that contain the handle are resized.
			if (hasDragHandle(item)) {
				ViewGroup.LayoutParams params = item.getLayoutParams();
				params.height = height;
				if (item instanceof LinearLayout) {
					((LinearLayout)item).setGravity(gravity);
				} else if (item instanceof RelativeLayout) {
					((RelativeLayout)item).setGravity(gravity);
				}
				item.setLayoutParams(params);
				item.setVisibility(visibility);
			}
		}
		layoutChildren();
	}

	/**
	 * A drag that starts near an edge sets that zone one touch slop beyond the finger. Once the
	 * finger reaches the middle third, the zones return to thirds of the height. With height 900,
	 * y 100 and slop 16, the upper bound is 84 until y reaches 300, then it becomes 300.
	 */
	private void updateScrollBounds(int y) {
		if (y >= listHeight / 3)
			upperScrollBound = listHeight / 3;
		if (y <= listHeight * 2 / 3)
			lowerScrollBound  = listHeight * 2 / 3;
	}

	/**
	 * Replaces any earlier floating view and shows bm in a window that is neither focusable nor
	 * touchable, so touches still reach the list; stopDrag recycles bm.
	 */
	private void startDrag(Bitmap bm, int startX, int startY) {	
		stopDrag();
		dragParams = new WindowManager.LayoutParams();
		dragParams.gravity = Gravity.TOP | Gravity.LEFT;
		dragParams.x = startX;
		dragParams.y = startY - touchOffsetY + rawOffsetY;
		dragParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dragParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		dragParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		dragParams.format = PixelFormat.TRANSLUCENT;
		dragParams.windowAnimations = 0;
		ImageView v = new ImageView(getContext());
		v.setBackgroundColor(backgroundColor);
		v.setImageBitmap(bm);
		dragBitmap = bm;
		windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(v, dragParams);
		dragView = v;
	}

	/**
	 * Restores every handle row to itemHeight, centered and visible. When it runs out of children
	 * it lays out again and stops only if still none is found.
	 */
	private void refreshLayouts(boolean onlyVisibles) {
		int position = 0;
		View item;
		int i;
		for (i = 0; ; i++) {
			item = getChildAt(i);
			if (item == null) {
				if (onlyVisibles) {
					position = getFirstVisiblePosition();
					int y = getChildAt(0).getTop();
					setAdapter(getAdapter());
					setSelectionFromTop(position, y);
				}
				layoutChildren();
				item = getChildAt(i);
				if (item == null)
					break;
			}
			if (hasDragHandle(item)) {
				ViewGroup.LayoutParams params = item.getLayoutParams();
				params.height = itemHeight;
				if (item instanceof LinearLayout) {
					((LinearLayout)item).setGravity(Gravity.CENTER_VERTICAL);
				} else if (item instanceof RelativeLayout) {
					((RelativeLayout)item).setGravity(Gravity.CENTER_VERTICAL);
				}
				item.setLayoutParams(params);
				item.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Probes half a row above the image's top, so the target changes when the image is about half
	 * over a row. Above the list this gives 0; below every row it gives -1, which the caller
	 * ignores.
	 */
	private int getDragTargetPosition(int x, int y) {
		int itemnum = findPositionAt(x, y - touchOffsetY - (itemHeight / 2));
		if (itemnum >= 0) {
			if (itemnum <= startPosition)
				++itemnum;
		} else if (y - touchOffsetY - (itemHeight / 2) < 0) {
			itemnum = 0;
		}
		return itemnum;
	}

	/**
	 * Clears only what is set, so it can also run before each new drag.
	 */
	private void stopDrag() {
		if (dragView != null) {
			WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(dragView);
			dragView.setImageDrawable(null);
			dragView = null;
		}
		if (dragBitmap != null) {
			dragBitmap.recycle();
			dragBitmap = null;
		}
	}

	private void moveDragView(int x, int y) {
		// Only y follows the finger; the image keeps its starting x.
		dragParams.y = y - touchOffsetY + rawOffsetY;
		windowManager.updateViewLayout(dragView, dragParams);
	}

	protected boolean hasDragHandle(View item) {
		return (item.findViewById(handleId) != null);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (dragListener == null && dropListener == null) {
			return super.onInterceptTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			int x = (int)event.getX();
			int y = (int)event.getY();
			int itemnum = pointToPosition(x, y);
			if (itemnum == INVALID_POSITION)
				break;
			View item = getChildAt(itemnum - getFirstVisiblePosition());
			if (hasDragHandle(item)) {
				touchOffsetY = y - item.getTop();
				rawOffsetY = (int)event.getRawY() - y;
				View dragHandle = item.findViewById(handleId);
				Rect rect = hitRect;
				rect.left = dragHandle.getLeft();
				rect.right = dragHandle.getRight();
				rect.top = dragHandle.getTop();
				rect.bottom = dragHandle.getBottom();
				// Handle bounds are relative to the row, so the row's left edge and padding move
				// them into list coordinates; only the horizontal extent is tested.
				int x0Offset = item.getPaddingLeft() + item.getLeft();
				if (rect.left + x0Offset < x && x < rect.right + x0Offset) {
					item.setDrawingCacheEnabled(true);
					// Copies the cache so the bitmap outlives disabling it.
					Bitmap bm = Bitmap.createBitmap(item.getDrawingCache());
					item.setDrawingCacheEnabled(false);
					Rect listRect = new Rect();
					getGlobalVisibleRect(listRect, null);
					startDrag(bm, listRect.left + item.getLeft(), y);
					currentPosition = itemnum;
					startPosition = currentPosition;
					listHeight = getHeight();
					int touchSlop = this.touchSlop;
					upperScrollBound = Math.min(y - touchSlop, listHeight / 3);
					lowerScrollBound  = Math.max(y + touchSlop, listHeight * 2 / 3);
					return false;
				}
				// A touch outside the handle leaves dragView null, so onTouchEvent handles the
				// gesture as a normal list touch.
				dragView = null;
			}
			break;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if ((dragListener != null || dropListener != null)
				&& dragView != null) {
			int action = event.getAction(); 
			switch (action) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				Rect rect = hitRect;
				dragView.getDrawingRect(rect);
				stopDrag();
				// The drop is reported only for a position from 0 to getCount() - 1.
				if (dropListener != null && currentPosition >= 0 && currentPosition < getCount())
					dropListener.drop(startPosition, currentPosition);
				refreshLayouts(false);
				break;

			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				int x = (int)event.getX();
				int y = (int)event.getY();
				moveDragView(x, y);
				int oldPosition = currentPosition;
				int newPosition = getDragTargetPosition(x, y);
				if (newPosition >= 0) {
					// ACTION_DOWN always notifies, so the listener gets a first pair even without
					// movement.
					if (action == MotionEvent.ACTION_DOWN || newPosition != oldPosition) {
						if (dragListener != null)
							dragListener.onDragged(currentPosition, newPosition);
						currentPosition = newPosition;
						updateItemLayouts();
					}
					updateScrollBounds(y);
					int offset = 0;
					// With height 900 and lower bound 600, y from 601 to 750 scrolls 4 pixels per
					// event and y beyond 750 scrolls 16.
					if (y > lowerScrollBound) {
						if (y > (listHeight + lowerScrollBound) / 2)
							offset = 16;
						else
							offset = 4;
					} else if (y < upperScrollBound) {
						if (y < upperScrollBound / 2)
							offset = -16;
						else
							offset = -4;
					}
					if (offset != 0) {
						// Scrolls by re-anchoring the middle row offset pixels higher or lower; if
						// the middle falls on a divider, it probes a fixed amount lower.
						int position = pointToPosition(0, listHeight / 2);
						if (position == INVALID_POSITION)
							position = pointToPosition(0, listHeight / 2 + getDividerHeight() + 64);
						View item = getChildAt(position - getFirstVisiblePosition());
						if (item != null)
							setSelectionFromTop(position, item.getTop() - offset);
					}
				}
				break;
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Listener (optional) that is notified while an item is dragged to a new position.
	 *
	 * @see TouchListView#setDragListener(DragListener)
	 */
	public static interface DragListener {
		/**
		 * Called when the dragged item moves over a new position.
		 * @param from the previous target position
		 * @param to the new target position
		 */
		void onDragged(int from, int to);
	}

	/**
	 *  Listener that is notified when a drag ends over a valid position.
	 *
	 *  @see TouchListView#setDropListener(DropListener) */
	public static interface DropListener {
		/** 
		 * Called when the dragged item is released.
		 * @param from the original position of the dragged item
		 * @param to the position the item was dropped at
		 */
		void drop(int from, int to);
	}

	/** Set drag listener. */
	public void setDragListener(DragListener dl) {
		dragListener = dl;
	}
	/** Set drop listener. */
	public void setDropListener(DropListener dl) {
		dropListener = dl;
	}
	public void setItemHeight(int height) {
		itemHeight = height;
	}

}
