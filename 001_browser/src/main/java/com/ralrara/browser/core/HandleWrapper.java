/*
 * Controls the handle of the toolbar slider in one of two styles, fixed at construction from the
 * OS version: below Jelly Bean the given view becomes a horizontal slider, and from Jelly Bean on
 * that view is hidden and a separate ToolbarHandleView shows a corner triangle. show, hide and the
 * drawer open and close callbacks switch on that style; triangle work is posted through
 * ThreadWrapper.executeInUiThread, and its exceptions are logged. setToolbarSlider must be called
 * before any drawer callback on the triangle path, which reads the slider without a null check.
 */
package com.ralrara.browser.core;

import android.os.Build;
import android.view.View;

import com.ralrara.browser.toolbar.ResourceMappings;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.Task;
import com.ralrara.browser.utils.ThreadWrapper;
import com.ralrara.browser.widget.SlidingDrawer;

public class HandleWrapper {
    private static final String TAG = HandleWrapper.class.getName();
    private static final int HORIZONTAL_SLIDER = 0;
    private static final int CORNER_TRIANGLE = 1;
    /**
     * Set once in the constructor and never changed, so every switch below takes the same branch
     * for the object's life.
     */
    private int mHandleType;
    /**
     * Only assigned on the slider path; the triangle path never reads it.
     */
    private View mHandle;
    private MainActivity mMain;
    private SlidingDrawer mToolbarSlider;
    private ToolbarHandleView toolbarHandleView;
    
    public HandleWrapper(MainActivity m, View v) {
        MLog.enable(TAG);
        mMain = m;
        mHandleType = chooseHandleType();
        create(v);
    }
    
    public void create(View h) {
        switch(mHandleType) {
            case HORIZONTAL_SLIDER:
                MLog.i(TAG, "create: non-jellybean");
                mHandle = h;
                mHandle.setBackgroundDrawable(mMain.getResources()
                        .getDrawable(ResourceMappings.drawable.menubar_slider));
                break;
            case CORNER_TRIANGLE:
                MLog.i(TAG, "create: jellybean");
                // The supplied view is hidden rather than reused, because the triangle is a
                // separate ToolbarHandleView.
                h.setVisibility(View.GONE);
                createSATHandle();
                break;
        }
    }
    
    public void setToolbarSlider(SlidingDrawer s) {
        mToolbarSlider = s;
    }
    
    public void show() {
        MLog.i(TAG, "show");
        switch(mHandleType) {
          case HORIZONTAL_SLIDER:
              // Show the horizontal slider
              mHandle.setVisibility(View.VISIBLE);
              break;
          case CORNER_TRIANGLE:
              // Show the corner triangle
              attachSATHandle();
              break;
        }
    }
    
    public void hide() {
        MLog.i(TAG, "hide");
        switch(mHandleType) {
            case HORIZONTAL_SLIDER:
                // Hide the horizontal slider
                mHandle.setVisibility(View.GONE);
                break;
            case CORNER_TRIANGLE:
                // Hide the corner triangle
                detachSATHandle();
                break;
        }
    }
    
    public void onDrawerClosed() {
        MLog.i(TAG, "onDrawerClosed");
        switch (mHandleType) {
            case HORIZONTAL_SLIDER:
                if (mToolbarSlider != null) {
                    mToolbarSlider.getHandle().setVisibility(View.VISIBLE);
                }
                break;
            case CORNER_TRIANGLE:
                // If toolbar is disabled, do not show the handle
                if (!mMain.isToolbarEnabled()) {
                    return;
                }
                attachSATHandle();
                // The slider's built-in handle stays hidden on this path, so the triangle is the
                // only visible opener.
                mToolbarSlider.getHandle().setVisibility(View.GONE);
                break;
        }
    }
    
    public void onDrawerOpened() {
        MLog.i(TAG, "onDrawerOpened");
        switch (mHandleType) {
            case HORIZONTAL_SLIDER:
            if (mToolbarSlider != null) {
                mToolbarSlider.getHandle().setVisibility(View.GONE);
                MLog.i(TAG, "onDrawerOpened: calling show menubar");
            }
                break;
            case CORNER_TRIANGLE:
                detachSATHandle();
                mToolbarSlider.getHandle().setVisibility(View.GONE);
                break;
        }
    }
    
    public static boolean isJellyBeanOrHigher() {
        return (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN);
    }
    
    private void createSATHandle() {
        MLog.i(TAG, "createSATHandle");
        // The field receives whatever create() returns, and the open callback acts through that
        // field: it hides the triangle, then shows the main activity's bottom bar.
        toolbarHandleView = new ToolbarHandleView(mMain, mMain.getPackageName())
        {
            @Override
            public void onToolbarHandleOpened() {
                toolbarHandleView.hide();
                mMain.getMenuBar().showBottomBar();
            }
        }.create();
    }
    
    private void attachSATHandle() {
        MLog.i(TAG, "attachSATHandle");
        // If toolbar is disabled, do not show the handle
        if (!mMain.isToolbarEnabled()) {
            return;
        }
        ThreadWrapper.executeInUiThread(mMain, new Task() { 
            @Override 
            public void execute() { 
                try { 
                    toolbarHandleView.show();
                } catch (Exception e) { 
                    MLog.e(TAG, "Can not attach handle: ", e); 
                } 
            }
        });
    }
    
    private void detachSATHandle() {
        MLog.i(TAG, "detachSATHandle");
        // Unlike attach, there is no enabled check here, so hiding is always posted.
        ThreadWrapper.executeInUiThread(mMain, new Task() { 
            @Override 
            public void execute() { 
                try { 
                    toolbarHandleView.hide(); 
                } catch (Exception e) { 
                    MLog.e(TAG, "Can not detach handle: ", e); 
                } 
            }
        });
    }
    
    private int chooseHandleType() {
        return isJellyBeanOrHigher()?CORNER_TRIANGLE:HORIZONTAL_SLIDER;
    }
    
    /**
     * Acts only when the style is the triangle, since the same version test chose it; below Jelly
     * Bean it does nothing and leaves the slider as it is.
     */
    public void removeSATHandle() {
        if (isJellyBeanOrHigher()) {
            MLog.i(TAG, "removeSATHandle: removing SAT handle views");
            hide();
        }
    }
    
    public void restoreSATHandle() {
        if (isJellyBeanOrHigher()) {
            MLog.i(TAG, "restoreSATHandle: restoring SAT handle");
            show();
        }
    }
    
    public void onConfigurationChanged() {
        MLog.i(TAG, "onConfigurationChanged");
        // Non-null only on the triangle path after createSATHandle, so below Jelly Bean this does
        // nothing.
        if (toolbarHandleView != null) {
            ThreadWrapper.executeInUiThread(mMain, new Task() { 
                @Override 
                public void execute() { 
                    try { 
                        toolbarHandleView.hideCircleAndDragLayer(); 
                    } catch (Exception e) { 
                        MLog.e(TAG, "Can not hide drag layer: ", e); 
                    } 
                }
            });
        }
    }
}
