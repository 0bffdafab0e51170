/*
 * A vertical LinearLayout that shows an ImageView above a one-line TextView and picks the image
 * from the button's state. Drawables for the normal, selected, disabled and blinking looks are set
 * through setters, and updateStatus chooses among them; the state setters (setEnabled,
 * setSelected, setBlinking) and setImage call it to refresh the icon. Touch events other than
 * ACTION_DOWN re-apply the state. Subclasses can override init to build a different layout and
 * updateStatus to add their own refresh step.
 */
package com.ralrara.browser.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrara.browser.toolbar.ResourceMappings;
import com.ralrara.browser.utils.DisplayUtils;
import com.ralrara.browser.utils.MLog;

/**
 * Icon with a label below it. This class has no drawing code; it swaps
 * drawables when transitioning through states of the button.
 */
public class HLTouchText extends LinearLayout implements View.OnTouchListener {
    public interface LongClickListener {
        public void onLongClick();
    }

    /**
     * When true, updateStatus shows mBlinking ahead of every other state; it changes only through
     * setBlinking.
     */
    private boolean isBlinking;
    private LongClickListener longClickListener;
    static final long BLINK_OFF_TIME = 250;
    static final long BLINK_ON_TIME = 500;
    static final String TAG = HLTouchText.class.getName();
    ImageView mImage;
    TextView mText;

    static final int MSG_BLINK_ON = 201;
    static final int MSG_BLINK_OFF = 202;
    static final int MSG_LONGPRESS = 111;

    protected Drawable mNormal;
    protected Drawable mSelected;
    protected Drawable mSelectedBG;
    protected int mSelectedColor;
    protected Drawable mHighlight;
    protected Drawable mTransBg;
    protected Drawable mDisabled;
    protected Drawable mBlinking;
    protected int mTextColor;

    public HLTouchText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HLTouchText(Activity context) {
        super(context.getApplicationContext());
        init(context);
    }

    /**
     * The new normal image shows at once only if the button is enabled, not selected and not
     * blinking; otherwise it waits for that state to return.
     */
    public void setImageAndText(Drawable image, String text) {
        mNormal = image;
        setText(text);
        updateStatus();
        postInvalidate();
    }

    public void setSelectedImage(Drawable image, Drawable bg, int txtColor) {
        mSelected = image;
        mSelectedBG = bg;
        mSelectedColor = Color.BLACK;
    }

    public void setSelectedBkgImage(Drawable bg) {
        mSelectedBG = bg;
    }

    public void setDisabledImage(Drawable image) {
        mDisabled = image;
        postInvalidate();
    }

    public void setBlinkingImage(Drawable image) {
        mBlinking = image;
    }

    /**
     * Runs inside the constructors, before any subclass field initializers, so an override must
     * not rely on subclass fields being set and must fill mImage and mText itself.
     */
    protected void init(Context ctx) {
        MLog.enable(TAG);
        setOrientation(LinearLayout.VERTICAL);
        mTextColor = Color.WHITE;

        mImage = new ImageView(ctx);

        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lParams.topMargin = DisplayUtils.dip(ctx, 4);
        mImage.setLayoutParams(lParams);
        addView(mImage);

        mText = new TextView(ctx);
        mText.setTextColor(ctx.getResources().getColorStateList(ResourceMappings.drawable.toolbar_icon_text_color));
        mText.setTextSize(9);
        mText.setMaxLines(1);
        mText.setMinLines(1);
        mText.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams textLParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        textLParams.gravity = Gravity.CENTER_HORIZONTAL;
        textLParams.bottomMargin = DisplayUtils.dip(mText.getContext(), 4);
        mText.setLayoutParams(textLParams);
        addView(mText);

        // Listening to its own touches lets the view re-apply its state after each gesture step.
        this.setOnTouchListener(this);
        mHighlight = ctx.getResources().getDrawable(ResourceMappings.drawable.ic_menu_highlight);
        mTransBg = ctx.getResources().getDrawable(ResourceMappings.drawable.transbg);
    }

    /**
     * Setting blinking to false falls back to the selected, normal or disabled image, in that
     * order.
     */
    public void setBlinking(boolean blink) {
        isBlinking = blink;
        updateStatus();
    }

    /**
     * A null or empty string is ignored, so the previous label stays.
     */
    public void setText(String text) {
        if(text != null && !text.equals("")) {
            mText.setText(text);
            postInvalidate();
        }        
    }

    public boolean isBlinking() {
        return isBlinking;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        updateStatus();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        updateStatus();
    }

    /**
     * The order of checks is the priority: blinking beats selected, selected beats enabled, and
     * disabled comes last. A null drawable for the chosen state leaves the current image as it is;
     * it does not clear it.
     */
    protected void updateStatus() {
        Drawable img;
        if(isBlinking) {
            img = mBlinking;
        } else if(this.isSelected()) {
            img = mSelected;
        } else if(this.isEnabled()) {
            img = mNormal;
        } else {
            img = mDisabled;
        }
        if(img!=null) {
            mImage.setImageDrawable(img);
        }
    }

    /**
     * Returning false lets normal click handling go on after the state is refreshed.
     */
    public boolean onTouch(View v, MotionEvent evt) {
        if(evt.getAction()!=MotionEvent.ACTION_DOWN) {
            updateStatus();
        }
        return false;
    }

    public ImageView getImage() {
        return mImage;
    }

    public TextView getTextView() {
        return mText;
    }

    public void setImage(Drawable buttonImage) {
        mNormal = buttonImage;
        updateStatus();
        postInvalidate();
    }

    /**
     * No refresh happens here; the image first shows at the next updateStatus, for example after
     * setSelected(true).
     */
    public void setSelectedImage(Drawable buttonImage) {
        mSelected = buttonImage;
    }
    public void setLongClickListener(LongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }
    public LongClickListener getLongClickListener() {
        return longClickListener;
    }
}
