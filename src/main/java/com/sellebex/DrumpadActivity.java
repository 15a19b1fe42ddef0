/*
 * Inflates the drumpad screen, then walks the DrumpadLayout's direct children as rows and collects
 * their Pad children in row order. It passes that list to setPads, so the list order runs across
 * the top row first and ends at the bottom right.
 */
package com.sellebex;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.paullipnyagov.electrodrumpads24.R;

import java.util.ArrayList;

/**
 * Example: shows a DrumpadLayout of 12 pads, 3 columns by 4 rows.
 */
public class DrumpadActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drumpad);

        DrumpadLayout drumpad = findViewById(R.id.drumpad);

        // The pads, row by row
        ArrayList<Pad> pads = new ArrayList<>();
        for (int i = 0; i < drumpad.getChildCount(); i++) {
            // Each direct child must be a ViewGroup row holding only Pads, or one of the casts
            // fails.
            ViewGroup row = (ViewGroup) drumpad.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                pads.add((Pad) row.getChildAt(j));
            }
        }
        drumpad.setPads(pads);
    }
}
