/*
 * A custom view that draws a progress bar as layered rounded rectangles, either horizontal or
 * vertical, with one or two centred lines of text, and lets the user set the progress by touch.
 * Settings come from XML attributes or from setters, and each setter invalidates the view so the
 * next onDraw uses the new value. Pressing or dragging maps the finger position onto 0..mMax
 * through setProgress. The listener hears only the final value, on release or cancel, posted
 * through a Handler. Measuring fixes the thickness across the bar to mProgressHeight and takes the
 * length from the parent's spec.
 */
package org.quanotro.flatplayer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ProgressView extends View {
    public enum Orientation {
        Horizontal,
        Vertical
    }
    public interface OnProgressChangedListener {
        /**
         * Called once per gesture with the value left when the finger lifts, not on every move.
         */
        public void onProgressChanged(ProgressView sender, int progress);
    }
    private OnProgressChangedListener mOnProgressChangedListener;
    /**
     * When false, touches are ignored and the bar is drawn full whatever mProgress holds.
     */
    private boolean mActive = true;
    /**
     * Corner radius in pixels, used for all three rounded rectangles.
     */
    private int mRound = 10;
    /**
     * Thickness across the bar in pixels: the measured height when horizontal, the measured width
     * when vertical.
     */
    private int mProgressHeight = 32;
    /**
     * setProgress keeps this within 0..mMax. The XML attribute is read without that clamp.
     */
    private int mProgress = 0;
    /**
     * Used as the divisor both when mapping touches to progress and when sizing the filled part.
     */
    private int mMax = 100;
    private int mBgColor = 0xffff0000;
    private int mProgressColor = 0xff00ff00;
    private int mTextColor = 0xffffffff;
    private int mTextSize = 32;
    /**
     * A non-empty secondary text switches the drawing from one centred line to two.
     */
    private String mPrimaryText = "", mSecondaryText = "";
    private Orientation mOrientation = Orientation.Horizontal;

    public ProgressView(Context context) {
        super(context);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Any attribute that is absent keeps the field's initial value as its default.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ProgressViewWidget);
        mActive = array.getBoolean(R.styleable.ProgressViewWidget_active, mActive);
        mRound = array.getDimensionPixelSize(R.styleable.ProgressViewWidget_round, mRound);
        mProgressHeight = array.getDimensionPixelSize(R.styleable.ProgressViewWidget_progressHeight, mProgressHeight);
        mProgress = array.getInt(R.styleable.ProgressViewWidget_progress, mProgress);
        mMax = array.getInt(R.styleable.ProgressViewWidget_max, mMax);
        mBgColor = array.getColor(R.styleable.ProgressViewWidget_bgColor, mBgColor);
        mProgressColor = array.getColor(R.styleable.ProgressViewWidget_progressColor, mProgressColor);
        mTextColor = array.getColor(R.styleable.ProgressViewWidget_textColor, mTextColor);
        mTextSize = array.getDimensionPixelSize(R.styleable.ProgressViewWidget_textSize, mTextSize);
        mPrimaryText = array.getString(R.styleable.ProgressViewWidget_primaryText);
        mSecondaryText = array.getString(R.styleable.ProgressViewWidget_secondaryText);
        // The integer indexes Orientation.values(), so 0 is Horizontal and 1 is Vertical. A
        // missing attribute means Horizontal.
        mOrientation = Orientation.values()[array.getInt(R.styleable.ProgressViewWidget_orientation, 0)];
        // getString gives null for a missing attribute, and both draw methods call isEmpty on the
        // secondary text.
        if(mPrimaryText == null) mPrimaryText = "";
        if(mSecondaryText == null) mSecondaryText = "";
        array.recycle();
    }

    public void setBgColor(int bgColor) {
        mBgColor = bgColor;
        invalidate();
    }

    public void setProgressColor(int progressColor) {
        mProgressColor = progressColor;
        invalidate();
    }

    /**
     * The current progress is not re-clamped here. Drawing scales it against the new maximum.
     */
    public void setMax(int max) {
        mMax = max;
        invalidate();
    }
    public void setTextSize(int textSize) {
        mTextSize =  textSize;
        invalidate();
    }
    public void setProgressHeight(int heightInPixels) {
        mProgressHeight =  heightInPixels;
        invalidate();
    }
    public void setRound(int roundInPixels) {
        mRound =roundInPixels;
        invalidate();
    }

    public void setOnProgressChangedListener(OnProgressChangedListener onProgressChangedListener) {
        mOnProgressChangedListener = onProgressChangedListener;
    }
    /**
     * Set only by a press on an active view. Moves, ups and cancels without it do nothing except
     * return true.
     */
    private boolean mIsDown = false;
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false lets the event go to the parents, and no gesture starts.
        if(!mActive) return false;
        int action = ev.getAction();
        switch (action){
            case (MotionEvent.ACTION_DOWN):
                mIsDown = true;
                // falls through: a press also sets the progress
            case (MotionEvent.ACTION_MOVE):
                if(mIsDown) {
                    if(mOrientation == Orientation.Horizontal) onHorizontalTouchEvent(ev);
                    else if(mOrientation == Orientation.Vertical) onVerticalTouchEvent(ev);
                }
                break;
            case (MotionEvent.ACTION_CANCEL):
            case (MotionEvent.ACTION_UP):
                // Only the value at release is reported. A drag from 10 to 60 calls the listener
                // once with 60.
                if(mIsDown) callOnProgressChanged(mProgress);
                mIsDown = false;
                break;
            default:
                // Other actions, such as extra pointers, get View's default handling.
                return super.onTouchEvent(ev);
        }
        return true;
    }

    private void onVerticalTouchEvent(MotionEvent ev) {
        // The top edge maps to mMax. With height 200 and mMax 100, y = 50 gives 100 - 25 = 75.
        // Dragging above the view, at y = -20, gives 110, which setProgress clamps to 100.
        setProgress(mMax - (int)(ev.getY() / getHeight() * mMax));
    }

    private void onHorizontalTouchEvent(MotionEvent ev) {
        // With width 400 and mMax 100, x = 100 gives 25. Negative x past the left edge clamps to
        // 0.
        setProgress((int)(ev.getX() / getWidth() * mMax));
    }

    public void setOrientation(Orientation orientation) {
        mOrientation = orientation;
        invalidate();
    }

    public void setProgress(int progress) {
        // With mMax 100, 150 becomes 100 and -3 becomes 0.
        mProgress = Math.max(0, Math.min(mMax, progress));
        invalidate();
    }

    public void setPrimaryText(String text){
        mPrimaryText = text;
        invalidate();
    }
    public void setSecondaryText(String text){
        mSecondaryText = text;
        invalidate();
    }
    public void setActive(boolean active) {
        mActive = active;
        invalidate();
    }

    private void callOnProgressChanged(final int progress){
        // A Handler created here is bound to the calling thread's looper, the UI thread during
        // touch handling. The listener therefore runs after the touch event has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (mOnProgressChangedListener != null)
                    mOnProgressChangedListener.onProgressChanged(ProgressView.this, progress);
            }
        });
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both enum values lead to a branch, so setMeasuredDimension is called on every pass.
        if(mOrientation == Orientation.Horizontal) onHorizontalMeasure(widthMeasureSpec, heightMeasureSpec);
        else if (mOrientation == Orientation.Vertical) onVerticalMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void onVerticalMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Only the size of the height spec is used, whatever its mode, so this view fills the
        // length the parent offers.
        setMeasuredDimension(mProgressHeight, height);
    }

    private void onHorizontalMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Here the width spec's size is taken as is and the height is fixed to the bar thickness.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, mProgressHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(mOrientation == Orientation.Horizontal) onHorizontalDraw(canvas);
        else if(mOrientation == Orientation.Vertical) onVerticalDraw(canvas);
    }

    /**
     * Three layers: a darker rectangle over the full bounds, the background inset by 2 pixels, and
     * the filled part inset by 1 pixel and growing up from the bottom.
     */
    private void onVerticalDraw(Canvas canvas) {
        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        // Each RGB channel is lowered by 5, down to 0, so the default 0xffff0000 gives 0xfffa0000.
        shadowPaint.setColor(shiftChannels(mBgColor, -5));
        canvas.drawRoundRect(new RectF(0,0,getWidth(), getHeight()), mRound, mRound, shadowPaint);

        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        bgPaint.setColor(mBgColor);
        canvas.drawRoundRect(new RectF(2,2,getWidth()-2, getHeight()-2), mRound, mRound, bgPaint);

        Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        // The gradient runs bottom to top toward the progress colour with each channel raised by
        // 0x22, up to 0xff.
        LinearGradient shader = new LinearGradient(0,getHeight(),0,0,mProgressColor, shiftChannels(mProgressColor, 0x22), Shader.TileMode.CLAMP);
        progressPaint.setShader(shader);
        // With height 200, mMax 100 and progress 30, the fill is 60 pixels tall, running from top
        // 141 to bottom 199.
        float progressHeight = (float)getHeight() / mMax * drawableProgress();
        canvas.drawRoundRect(new RectF(1,getHeight()-progressHeight + 1,getWidth()-1,getHeight()-1), mRound, mRound, progressPaint);

        // text runs along the bar, rotated around the view centre
        canvas.save();
        // Rotating 90 degrees about the centre lays the text along the tall bar while keeping its
        // centre fixed.
        canvas.rotate(90f, getWidth() / 2f, getHeight() / 2f);
        // With one line, the baseline sits a quarter of the text size below the centre, so the
        // glyphs look centred. With two lines, the primary text moves a quarter above the centre
        // and the secondary text sits one text size lower. For mTextSize 32, that puts them at
        // centre - 8 and centre + 24.
        float offset = -mTextSize / 4f;
        if(!mSecondaryText.isEmpty()) offset = mTextSize / 4f;

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setColor(mTextColor);
        textPaint.setTextSize(mTextSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(mPrimaryText, getWidth() / 2f, getHeight() / 2f - offset, textPaint);
        if(!mSecondaryText.isEmpty()) {
            Paint textPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
            textPaint2.setColor(mTextColor);
            // The secondary line is two thirds the primary size, so 32 becomes about 21.3 pixels.
            textPaint2.setTextSize(mTextSize / 1.5f);
            textPaint2.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mSecondaryText, getWidth() / 2f, getHeight() / 2f - offset + mTextSize, textPaint2);
        }
        // Undoes the rotation so nothing drawn later is turned.
        canvas.restore();
    }

    private void onHorizontalDraw(Canvas canvas) {
        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        shadowPaint.setColor(shiftChannels(mBgColor, -5));
        canvas.drawRoundRect(new RectF(0,0,getWidth(), getHeight()), mRound, mRound, shadowPaint);

        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        bgPaint.setColor(mBgColor);
        canvas.drawRoundRect(new RectF(2,2,getWidth()-2, getHeight()-2), mRound, mRound, bgPaint);

        Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        // The gradient runs along the y axis even in this orientation. For the default 0xff00ff00,
        // raising each channel by 0x22 gives 0xff22ff22 at the top edge.
        LinearGradient shader = new LinearGradient(0,getHeight(),0,0,mProgressColor, shiftChannels(mProgressColor, 0x22), Shader.TileMode.CLAMP);
        progressPaint.setShader(shader);
        // With width 400, mMax 100 and progress 25, the fill is 100 pixels wide, so its right edge
        // is at 99.
        float progressWidth = (float)getWidth() / mMax * drawableProgress();
        canvas.drawRoundRect(new RectF(1,1,progressWidth -1,getHeight()-1), mRound, mRound, progressPaint);

        float offset = -mTextSize / 4f;
        if(!mSecondaryText.isEmpty()) offset = mTextSize / 4f;

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setColor(mTextColor);
        textPaint.setTextSize(mTextSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(mPrimaryText, getWidth() / 2f, getHeight() / 2f - offset, textPaint);
        if(!mSecondaryText.isEmpty()) {
            Paint textPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
            textPaint2.setColor(mTextColor);
            textPaint2.setTextSize(mTextSize / 1.5f);
            textPaint2.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mSecondaryText, getWidth() / 2f, getHeight() / 2f - offset + mTextSize, textPaint2);
        }
    }

    // an inactive view is drawn as a full bar
    private int drawableProgress() {
        return mActive ? mProgress : mMax;
    }

    /**
     * Alpha passes through unchanged, and each colour channel is clamped to 0..255, so a channel
     * already at 0xff stays there when raised.
     */
    private static int shiftChannels(int color, int delta) {
        return Color.argb(Color.alpha(color),
                Math.max(0, Math.min(255, Color.red(color) + delta)),
                Math.max(0, Math.min(255, Color.green(color) + delta)),
                Math.max(0, Math.min(255, Color.blue(color) + delta)));
    }
}
