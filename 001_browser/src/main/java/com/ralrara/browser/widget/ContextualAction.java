/*
 * Shows a PopupWindow built from an inflated layout that holds a container for item rows and two
 * arrow views. addActionItem adds one row to the container per call. showOnTopOf measures the
 * whole content, picks above or below the anchor, clamps x to the screen, lines the visible arrow
 * up with the anchor's centre and picks an enter animation by the screen quarter the anchor sits
 * in. After destroy the container is empty, so showOnTopOf returns at once until items are added
 * again.
 */
package com.ralrara.browser.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralrara.browser.toolbar.ResourceMappings;

/**
 * Pop-up row of icon-and-title items, shown above an anchor view (below it when there is no room
 * above) with an arrow at the anchor. Tapping an item that has a listener dismisses the pop-up and
 * calls the listener; an item without one does nothing.
 */
public class ContextualAction extends PopupWindow {
    private final LayoutInflater inflater;
    private final View root;
    private final ViewGroup tracks;
    private final View arrowUp;
    private final View arrowDown;

    public ContextualAction(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        root = inflater.inflate(ResourceMappings.layout.contextualmenu, null);
        tracks = (ViewGroup) root.findViewById(ResourceMappings.id.tracks);
        arrowUp = root.findViewById(ResourceMappings.id.arrow_up);
        arrowDown = root.findViewById(ResourceMappings.id.arrow_down);
        setContentView(root);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent background, so only the inflated layout shows; with outside-touchable and
        // focusable set, a tap outside the window or the back key dismisses it.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    public void addActionItem(ContextualActionItem item) {
        // Passing tracks with attach false gives the row layout params for that container without
        // adding it; it is added last, after its click handler is set.
        View v = inflater.inflate(ResourceMappings.layout.contextual_item, tracks, false);
        ((ImageView) v.findViewById(ResourceMappings.id.iv_icon)).setImageDrawable(item.icon);
        ((TextView) v.findViewById(ResourceMappings.id.tv_title)).setText(item.title);
        // The listener is read now, so setting a new one on the item later does not change this
        // row.
        final ContextualActionItem.OnActionItemClickListener listener = item.listener;
        if (listener != null) {
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The window is closed before the listener runs, so the listener may open
                    // another pop-up or change the screen.
                    dismiss();
                    listener.onItemClick();
                }
            });
        }
        tracks.addView(v);
    }

    public void showOnTopOf(View anchor) {
        // With no items there is nothing to show and the window stays closed.
        if (tracks.getChildCount() == 0) return;
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        arrowUp.setVisibility(View.GONE);
        arrowDown.setVisibility(View.VISIBLE);
        // The size is taken with the down arrow showing, which is the layout used above the
        // anchor; the same h then sets the gap below it too.
        root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int w = root.getMeasuredWidth(), h = root.getMeasuredHeight();
        int screenW = anchor.getResources().getDisplayMetrics().widthPixels;
        int center = loc[0] + anchor.getWidth() / 2;
        // Centres the pop-up on the anchor, kept on screen: with screenW 1080 and w 400, a centre
        // of 1000 gives min(800, 680) = 680, and a centre of 100 gives max(0, -100) = 0.
        int x = Math.max(0, Math.min(center - w / 2, screenW - w));
        boolean above = loc[1] >= h;
        // The arrow's left margin puts its middle on the anchor's centre: centre 1000, x 680 and
        // arrow width 40 give 1000 - 680 - 20 = 300.
        View arrow = above ? arrowDown : arrowUp;
        if (!above) {
            arrowDown.setVisibility(View.GONE);
            arrowUp.setVisibility(View.VISIBLE);
            arrowUp.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        }
        ((ViewGroup.MarginLayoutParams) arrow.getLayoutParams()).leftMargin =
                Math.max(0, center - x - arrow.getMeasuredWidth() / 2);
        // Asks for a new layout so the changed margin takes effect.
        arrow.requestLayout();
        // With screenW 1080, a centre under 270 counts as left and one over 810 as right; anything
        // else uses the centre animation.
        boolean left = center < screenW / 4, right = center > screenW * 3 / 4;
        if (above) {
            setAnimationStyle(left ? ResourceMappings.style.Animations_PopUpMenu_Left : right
                    ? ResourceMappings.style.Animations_PopUpMenu_Right : ResourceMappings.style.Animations_PopUpMenu_Center);
        } else {
            setAnimationStyle(left ? ResourceMappings.style.Animations_PopDownMenu_Left : right
                    ? ResourceMappings.style.Animations_PopDownMenu_Right : ResourceMappings.style.Animations_PopDownMenu_Center);
        }
        // Both coordinates are screen coordinates: the window's bottom meets the anchor's top when
        // above, and its top meets the anchor's bottom when below.
        showAtLocation(anchor, Gravity.NO_GRAVITY, x, above ? loc[1] - h : loc[1] + anchor.getHeight());
    }

    public void destroy() {
        dismiss();
        tracks.removeAllViews();
    }
}
