package com.sellebex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * One drum pad. DrumpadLayout takes every touch and presses or releases the pad itself; the
 * pressed state shows through the pad's state-list background.
 */
public class Pad extends View {

    // Constructor can be called from XML
    public Pad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void actionDown() {
        // setPressed refreshes the drawable state, so the state-list background switches.
        setPressed(true);
    }

    /**
     * Only clears this pad's own state; it does not check for other fingers.
     */
    public void actionUp() {
        setPressed(false);
    }
}
