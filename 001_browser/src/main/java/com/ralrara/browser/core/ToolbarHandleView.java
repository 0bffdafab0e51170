/*
 * Shows two handle images plus an inner circle and a drag layer as window-manager views, anchored
 * by gravity to the bottom-right. Pressing a handle hides both handles and shows the circle and
 * drag layer. Moving the finger drags the circle while the drag layer reports it inside, and
 * otherwise calls the subclass's onToolbarHandleOpened. Lifting the finger restores the handles,
 * and a long press hides them briefly through onToolbarHandleClosed. create() must run before
 * show(), hide() or any touch, since those use the views and params it builds.
 */
package com.ralrara.browser.core;

import android.content.Context;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ralrara.browser.toolbar.R;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.Task;
import com.ralrara.browser.utils.ThreadWrapper;

/**
 * Subclasses decide what opening the toolbar does; the rest of the handle behaviour is fixed here.
 */
public abstract class ToolbarHandleView {
	private static final String TAG = ToolbarHandleView.class.getName();

	private MainActivity context;
	private ImageView menuHandle1;
	private ImageView menuHandle2;

	private LayoutParams handleParams1;
	private LayoutParams handleParams2;

	private LayoutParams innerCircleParams;
	private DragLayerView dragLayer;

	private LayoutParams dragLayerParams;
	private WindowManager windowManager;
	private ImageView innerCircle;

	private GestureDetector gestureDetector;
	private View.OnTouchListener gestureListener;

	/**
	 * Set true by show() even when addView throws, and false by hide(); it guards repeated
	 * show/hide calls.
	 */
	private boolean isAttachedToWindow;

	private static final int SWIPE_MIN_DISTANCE = 20;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	private String packageName;

	public ToolbarHandleView(MainActivity context, String packageName) {
		MLog.enable(TAG);
		this.context = context;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		this.packageName = packageName;
	}

	/**
	 * Returns this so construction can be chained, as in new Subclass(activity,
	 * pkg).create().show().
	 */
	public ToolbarHandleView create() {

		menuHandle1 = createHandleImageView(context, "handle1");
		menuHandle2 = createHandleImageView(context, "handle2");

		handleParams1 = createLayoutParams(windowManager, 1001, packageName);
		handleParams2 = createLayoutParams(windowManager, 1002, packageName);

		innerCircle = new ImageView(context);
		innerCircle.setImageResource(R.drawable.drag_circle);

		dragLayer = new DragLayerView(context);

		innerCircleParams = createLayoutParams(windowManager, 1004, packageName);
		dragLayerParams = createLayoutParams(windowManager, 1005, packageName);

		// The drag layer window is a square whose side equals the layer's radius in pixels.
		dragLayerParams.width = dragLayer.getRadiusInPixels();
		dragLayerParams.height = dragLayer.getRadiusInPixels();

		gestureDetector = new GestureDetector(new HandleGestureListener());
		gestureListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return gestureDetector.onTouchEvent(event);
			}
		};

		// Both handles share one listener and one detector, so a long press is tracked the same
		// way on either handle.
		menuHandle1.setOnTouchListener(gestureListener);
		menuHandle2.setOnTouchListener(gestureListener);

		return this;
	}

	/**
	 * subTag is used only in the key-event log line.
	 */
	private ImageView createHandleImageView(Context context, final String subTag) {
		ImageView imageView = new ImageView(context) {

			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				MLog.i(TAG, "Key press in ", subTag, " : ", event.getKeyCode(), " : ", event.getAction());

				return super.dispatchKeyEvent(event);
			}

			@Override
			public boolean dispatchTouchEvent(MotionEvent ev) {

				// ACTION_DOWN, ACTION_UP and ACTION_MOVE are consumed here and never passed to
				// super, so they are handed to the touch listener's gesture detector here. Only
				// other actions reach the normal dispatch and the touch listener.
				boolean retVal = true;
				switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					gestureListener.onTouch(this, ev);

					// Each press restarts the circle at offset 0,0, the same corner the handles
					// are anchored to.
					innerCircleParams.x = 0;
					innerCircleParams.y = 0;

					windowManager.updateViewLayout(innerCircle, innerCircleParams);
					innerCircle.setVisibility(View.VISIBLE);
					dragLayer.setVisibility(View.VISIBLE);

					menuHandle1.setVisibility(View.GONE);
					menuHandle2.setVisibility(View.GONE);
					break;
				case MotionEvent.ACTION_UP:
					gestureListener.onTouch(this, ev);

					innerCircle.setVisibility(View.GONE);
					dragLayer.setVisibility(View.GONE);

					menuHandle1.setVisibility(View.VISIBLE);
					menuHandle2.setVisibility(View.VISIBLE);
					break;
				case MotionEvent.ACTION_MOVE:
					gestureListener.onTouch(this, ev);
					// The touch position inside the handle is truncated and negated; a touch at
					// x=30.7, y=12.2 gives params x=-30, y=-12.
					innerCircleParams.x = -((int) ev.getX());
					innerCircleParams.y = -((int) ev.getY());

					// Once the offset leaves the drag layer the circle stops moving, and
					// onToolbarHandleOpened runs on every further move event outside it.
					if (dragLayer.isInside(innerCircleParams.x, innerCircleParams.y)) {
						windowManager.updateViewLayout(innerCircle, innerCircleParams);
					} else {
						onToolbarHandleOpened();
					}
					break;
				default:
					// Actions such as ACTION_CANCEL take normal dispatch, which leaves the circle
					// and drag layer as they were.
					retVal = super.dispatchTouchEvent(ev);
					break;
				}

				return retVal;
			}

		};
		return imageView;
	}

	/**
	 * The id is passed to the LayoutParams constructor; size, offsets and gravity are the same for
	 * all four views until create() resizes the drag layer.
	 */
	private LayoutParams createLayoutParams(WindowManager windowManager, int id, String packageName) {
		LayoutParams params = new LayoutParams(windowManager, id);
		params.x = 0;
		params.y = 0;

		params.packageName = packageName;
		params.layoutAnimationParameters = null;

		params.height = LayoutParams.WRAP_CONTENT;
		params.width = LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		return params;
	}

	public abstract void onToolbarHandleOpened();

	public void onToolbarHandleClosed() {
		makeHandleBezelSwipable();
	}

	/**
	 * The handles are hidden, given their invisible images, and shown again after 175 ms. The
	 * sleep runs on a new thread and the re-show is posted to the UI thread, because views must be
	 * changed there.
	 */
	private void makeHandleBezelSwipable() {

		setVisible(false);

		menuHandle1.setImageResource(R.drawable.bottom_invisible_handle);
		menuHandle2.setImageResource(R.drawable.side_invisible_handle);

		(new Thread() {

			@Override
			public void run() {
				SystemClock.sleep(175);
				ThreadWrapper.executeInUiThread(context, new Task() {

					@Override
					public void execute() {

						setVisible(true);
					}

				});
			}
		}).start();
	}

	/**
	 * Handles use INVISIBLE rather than GONE here. Whatever the flag, the circle and drag layer
	 * are always set to GONE.
	 */
	private void setVisible(boolean visible) {
		menuHandle1.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		menuHandle2.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		innerCircle.setVisibility(View.GONE);
		dragLayer.setVisibility(View.GONE);
	}

	private void makeHandleDark() {
		menuHandle1.setImageResource(R.drawable.handle_slice_11);
		menuHandle2.setImageResource(R.drawable.handle_slice_22);
	}

	/**
	 * makeHandleDark runs even when already attached, so calling show() again restores the dark
	 * images after a bezel swipe.
	 */
	public synchronized void show() {
		makeHandleDark();

		if (isAttachedToWindow) {
			return;
		}

		MLog.i(TAG, "show: adding views to window manager");
		try {
			// adding menu handle views
			windowManager.addView(menuHandle1, handleParams1);
			windowManager.addView(menuHandle2, handleParams2);

			// adding circle and drag layer
			windowManager.addView(innerCircle, innerCircleParams);
			windowManager.addView(dragLayer, dragLayerParams);
		} catch (Exception e) {
			MLog.e(TAG, "addView exception: ", e);
		}

		isAttachedToWindow = true;
		setVisible(true);
	}

	public synchronized void hide() {
		if (!isAttachedToWindow) {
			return;
		}

		// Views are hidden before removal so none stays drawn if a removal throws part way.
		setVisible(false);

		MLog.i(TAG, "hide: removing views from window manager");
		try {
			// removeViewImmediate removes each view synchronously, before hide() returns.
			windowManager.removeViewImmediate(menuHandle1);
			windowManager.removeViewImmediate(menuHandle2);
			// removing circle and drag layer
			windowManager.removeViewImmediate(innerCircle);
			windowManager.removeViewImmediate(dragLayer);
		} catch (Exception e) {
			MLog.e(TAG, "removeViewImmediate exception: ", e);
		}

		isAttachedToWindow = false;
	}

	/**
	 * Only the second handle is exposed.
	 */
	public View getView() {
		return menuHandle2;
	}

	public synchronized void hideCircleAndDragLayer() {
		if (!isAttachedToWindow) {
			return;
		}

		MLog.i(TAG, "hide: circle and drag layer views");
		// setVisible(true) hides the circle and drag layer and also makes both handles visible
		// again.
		setVisible(true);
	}

	/**
	 * Only a long press acts. onFling returns false, and onScroll and onDown return the base class
	 * result.
	 */
	class HandleGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return super.onDown(e);
		}

		@Override
		public void onLongPress(MotionEvent e) {

			onToolbarHandleClosed();
		}
	}
}
