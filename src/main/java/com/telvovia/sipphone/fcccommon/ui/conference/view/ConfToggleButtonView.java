/*
 * Draws a two-state toggle as two child text labels placed side by side, with only the label for
 * the current state visible. A click on the whole view flips the state through setIsOn, which
 * updates visibility and notifies the listener. onMeasure gives both halves the same width and
 * onLayout splits the view's width in two, left for on and right for off.
 */
package com.telvovia.sipphone.fcccommon.ui.conference.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvovia.sipphone.fcccommon.R;

public class ConfToggleButtonView extends ViewGroup {
    private TextView mOnText = null;
    private TextView mOffText = null;
    private boolean mIsOn = false;
    private Listener mListener = null;

    public ConfToggleButtonView(Context context) {
        super(context);
        init();
    }

    public ConfToggleButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConfToggleButtonView(
            Context context,
            AttributeSet attrs,
            int defStyle) {

        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs from every constructor; the final update() applies the initial off state, hiding the on
     * label and showing the off label.
     */
    private void init() {
        setBackgroundResource(R.drawable.toggle_button_bg);
        mOnText = createTextView(R.string.toggle_on, R.drawable.toggle_button_on_bg);
        mOffText = createTextView(R.string.toggle_off, R.drawable.toggle_button_off_bg);
        addView(mOnText);
        addView(mOffText);
        // Only the on label is marked selected, so its background drawable can use its selected
        // state.
        mOnText.setSelected(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setIsOn(!mIsOn);
            }
        });
        update();
    }

    /**
     * Padding is read before setBackgroundResource because a new background can replace the view's
     * padding with the drawable's own; taking the maximum of each side keeps whichever is larger,
     * for example layout padding 8 with drawable padding 12 gives 12, and 8 with 4 gives 8.
     */
    private TextView createTextView(int textResId, int backgroundResId) {
        final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Inflated without a parent; the label is attached later by addView in init().
        final TextView textView = (TextView) layoutInflater.inflate(R.layout.conf_toggle_button_text, null);
        final int paddingLeft = textView.getPaddingLeft();
        final int paddingTop = textView.getPaddingTop();
        final int paddingRight = textView.getPaddingRight();
        final int paddingBottom = textView.getPaddingBottom();
        textView.setBackgroundResource(backgroundResId);
        textView.setPadding(
                Math.max(paddingLeft, textView.getPaddingLeft()),
                Math.max(paddingTop, textView.getPaddingTop()),
                Math.max(paddingRight, textView.getPaddingRight()),
                Math.max(paddingBottom, textView.getPaddingBottom()));
        textView.setText(textResId);
        return textView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default size set here is replaced by setMeasuredDimension at the end.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //  Measure as necessary
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            mOnText.measure(
                    MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) / 2, MeasureSpec.EXACTLY),
                    heightMeasureSpec);

            mOffText.measure(
                    MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) / 2, MeasureSpec.EXACTLY),
                    heightMeasureSpec);
        } else {
            // Otherwise labels measure to their content; labels 60 and 80 wide give a view 160
            // wide, so both halves match the wider label.
            mOnText.measure(widthMeasureSpec, heightMeasureSpec);
            mOffText.measure(widthMeasureSpec, heightMeasureSpec);
        }

        //  Set view's dimension
        final int onWidth = mOnText.getMeasuredWidth();
        final int offWidth = mOffText.getMeasuredWidth();
        final int onHeight = mOnText.getMeasuredHeight();
        final int offHeight = mOffText.getMeasuredHeight();
        setMeasuredDimension(Math.max(onWidth, offWidth) * 2, Math.max(onHeight, offHeight));
    }

    @Override
    protected void onLayout(
            boolean changed,
            int l,
            int t,
            int r,
            int b) {

        // Uses the size given by the parent, not the measured one; a width of 161 places on at 0
        // to 80 and off at 80 to 161.
        final int width = r - l;
        final int height = b - t;

        //  Layout buttons
        mOnText.layout(0, 0, width / 2, height);
        mOffText.layout(width / 2, 0, width, height);
    }

    private void update() {
        // INVISIBLE rather than GONE, so the hidden label keeps its laid-out half.
        mOnText.setVisibility(mIsOn ? VISIBLE : INVISIBLE);
        mOffText.setVisibility(mIsOn ? INVISIBLE : VISIBLE);
    }

    public void setIsOn(boolean isOn) {
        setIsOn(isOn, true);
    }

    public void setIsOn(
            boolean isOn,
            boolean notifyListeners) {

        // Setting the current state again does nothing, so the listener fires only on an actual
        // change.
        if (mIsOn != isOn) {
            mIsOn = isOn;
            update();
            // Passing false lets callers set the state from their own data without a callback back
            // into them.
            if (notifyListeners) {
                if (mListener != null) {
                    mListener.onToggle(this, mIsOn);
                }
            }
        }
    }

    public boolean isOn() {
        return mIsOn;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public interface Listener {
        void onToggle(
                ConfToggleButtonView button,
                boolean isOn);
    }
}
