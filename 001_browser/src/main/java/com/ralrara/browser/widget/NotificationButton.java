/*
 * An HLTouchText whose icon carries a round red badge with a short status text in its top right
 * corner. init replaces the parent layout with a RelativeLayout that holds the image and a
 * StatusView pinned to the image's right edge, followed by the label. setStatus passes the text to
 * the StatusView and then runs updateStatus, which lets the parent pick the image and then moves
 * the badge to match the icon's width. A null status draws no badge.
 */
package com.ralrara.browser.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrara.browser.toolbar.ResourceMappings;
import com.ralrara.browser.utils.DisplayUtils;
import com.ralrara.browser.utils.MLog;

public class NotificationButton extends HLTouchText {
    private static final String TAG = NotificationButton.class.getName();
    StatusView statusView;

    public NotificationButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotificationButton(Activity context) {
        super(context);
    }

    /**
     * Fully replaces the parent's init rather than extending it, since the image must sit inside a
     * RelativeLayout; statusView has no field initializer, so the value assigned here survives
     * construction.
     */
    protected void init(Context ctx) {
        MLog.enable(TAG);
        setOrientation(LinearLayout.VERTICAL);
        // The icon block and the label each get weight 1, so they split any spare height evenly.
        this.setWeightSum(2);

        mImage = new ImageView(ctx);
        // The id is needed so the ALIGN_RIGHT rule below can refer to the image.
        mImage.setId(9183);
        RelativeLayout combo = new RelativeLayout(ctx);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lParams.topMargin = DisplayUtils.dip(ctx, 4);
        mImage.setLayoutParams(lParams);
        combo.addView(mImage);
        statusView = new StatusView(ctx);
        // The badge view takes the fixed size StatusView worked out for a "99+" text, not
        // WRAP_CONTENT.
        lParams = new RelativeLayout.LayoutParams(statusView.width, statusView.height);
        lParams.addRule(RelativeLayout.ALIGN_RIGHT, mImage.getId());
        statusView.setLayoutParams(lParams);
        combo.addView(statusView);
        LinearLayout.LayoutParams comboLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        comboLP.weight = 1;
        comboLP.gravity = Gravity.CENTER_HORIZONTAL;
        addView(combo, comboLP);

        mText = new TextView(ctx);
        mText.setTextColor(ctx.getResources().getColorStateList(ResourceMappings.drawable.toolbar_icon_text_color));
        mText.setTextSize(9);
        mText.setMaxLines(1);
        mText.setMinLines(1);
        mText.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams textLParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        textLParams.gravity = Gravity.CENTER_HORIZONTAL;
        textLParams.weight = 1;
        textLParams.bottomMargin = DisplayUtils.dip(mText.getContext(), 4);
        mText.setLayoutParams(textLParams);
        addView(mText);

        this.setOnTouchListener(this);
        mHighlight = ctx.getResources().getDrawable(ResourceMappings.drawable.ic_menu_highlight);
        mTransBg = ctx.getResources().getDrawable(ResourceMappings.drawable.transbg);
    }

    /**
     * The text is drawn as given; its width is not checked against the "99+" space reserved for
     * the badge.
     */
    public void setStatus(String status) {
        statusView.setStatus(status);
        updateStatus();
    }

    /**
     * The badge margin is adjusted only once the image has a drawable and a status is set. Both
     * the badge and the whole view are asked to redraw.
     */
    protected void updateStatus() {
        super.updateStatus();
        if(getImage().getDrawable() != null) {
            if(statusView.status != null) {
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) statusView.getLayoutParams();
                // Places the badge from half the icon width plus half the badge width; for example
                // a 48 px icon and a 30 px badge give a left margin of (48 + 30) / 2 = 39.
                rlp.leftMargin = (getImage().getDrawable().getIntrinsicWidth() + statusView.width) / 2;
            }
            statusView.postInvalidate();
        }
        postInvalidate();
    }

    /**
     * Draws the badge: a filled red circle with the status text centred in white over it.
     */
    class StatusView extends View {
        protected Paint _txtPaint;
        protected int height;
        protected int width;
        protected String status;

        public StatusView(Context context) {
            super(context);
            init();
        }

        private void init() {
            _txtPaint = new Paint();
            _txtPaint.setAntiAlias(true);
            _txtPaint.setColor(Color.WHITE);
            _txtPaint.setTextAlign(Paint.Align.CENTER);
            _txtPaint.setTextSize(14 * this.getResources().getDisplayMetrics().density);
            _txtPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            // Height is the text size plus 10 px; at density 2 the text size is 28, so the height
            // is 38.
            height = (int)(_txtPaint.getTextSize() + 10);
            // Width fits the widest text the badge is sized for, "99+".
            width = (int)_txtPaint.measureText("99+");
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)  {
            int mWidth = MeasureSpec.getSize(widthMeasureSpec);
            int mHeight = MeasureSpec.getSize(heightMeasureSpec);
            if(width > mWidth) {
                mWidth  = width;
            }
            setMeasuredDimension(mWidth, mHeight);

        }

        @Override
        public void onDraw(Canvas aCanvas) {
            super.onDraw(aCanvas);
            if(status != null) {
                int offsetX = 0;
                if(status.length() == 1) {
                    offsetX = (int)_txtPaint.measureText(status);
                }

                int outerRectWidth = width - offsetX;
                int rectWidth = outerRectWidth < height ? outerRectWidth : height;

                if(outerRectWidth >= height) {
                    offsetX = outerRectWidth - height;  
                }
                int offsetY = (height - rectWidth) / 2;

                ShapeDrawable oval = new ShapeDrawable(new ArcShape(0, 360));
                oval.setBounds(0 + offsetX, 0 + offsetY, rectWidth + offsetX, rectWidth + offsetY);
                Paint ovalPaint = oval.getPaint();
                ovalPaint.setColor(Color.RED); //Here you can set the color of the arc
                ovalPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                oval.draw(aCanvas);
                // The text is centred on the circle's middle, with its baseline one text size
                // below the top.
                offsetX = offsetX + (rectWidth / 2);
                offsetY =  (int)_txtPaint.getTextSize();

                aCanvas.drawText(status, offsetX, offsetY, _txtPaint);
            }
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }
}
