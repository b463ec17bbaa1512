/*
 * Gives the draggable floating button base the button_suspension layout; the constructors only
 * pass their arguments up.
 */
package com.rensanor.meixiaoya.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.rensanor.meixiaoya.R;

public class SuspensionButton extends AbstractDragFloatActionButton{
    public SuspensionButton(Context context) {
        super(context);
    }

    public SuspensionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuspensionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getLayoutId() {
        return R.layout.button_suspension;
    }

    /**
     * Left empty, so the inflated layout is shown without further setup.
     */
    @Override
    public void renderView(View view) {

    }
}
