package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * An image button that a click turns on or off; it shows the state as selected.
 */
public class ToggleImageView extends ImageView {

    public interface OnChangeListener {
        void onChange(ToggleImageView button);
    }

    private OnChangeListener mListener;

    public ToggleImageView(Context context) {
        this(context, null);
    }

    public ToggleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(!isChecked());
                if (mListener != null) mListener.onChange(ToggleImageView.this);
            }
        });
    }

    public void setOnChangeListener(OnChangeListener listener) {
        mListener = listener;
    }

    public boolean isChecked() {
        return isSelected();
    }

    /**
     * Sets the state without telling the listener.
     */
    public void setChecked(boolean checked) {
        setSelected(checked);
    }
}
