/*
 * Runs DrumpadActivity under Robolectric and checks the DrumpadLayout it shows. setUp fills
 * drumpad and pads the same way the activity does, and every test depends on that list order. The
 * touch tests build synthetic multi-finger MotionEvents with touch and on, then read each pad's
 * pressed state. Other tests force exact measure specs to check the 3:4 ratio, and draw the whole
 * window into a bitmap to check the shadow and colour under each pad.
 */
package com.sellebex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.paullipnyagov.electrodrumpads24.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import static android.view.MotionEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DrumpadLayoutTest {

    private DrumpadActivity activity;
    private DrumpadLayout drumpad;
    /**
     * Filled in setUp in row order, so indexes 0 to 2 are the top row and 3 to 5 the next.
     */
    private ArrayList<Pad> pads = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(DrumpadActivity.class).setup().get();
        drumpad = activity.findViewById(R.id.drumpad);
        for (int i = 0; i < drumpad.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) drumpad.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                pads.add((Pad) row.getChildAt(j));
            }
        }
    }

    @Test
    public void showsTwelvePadsInThreeColumnsAndFourRows() {
        // Four rows and twelve pads give the 3 by 4 grid.
        assertEquals(4, drumpad.getChildCount());
        assertEquals(12, pads.size());
    }

    @Test
    public void fingersPressAndReleaseThePadsUnderThem() {
        Pad first = pads.get(0);
        Pad second = pads.get(1);

        // Two fingers on one pad: lifting one leaves it down
        touch(ACTION_DOWN, 0, on(0, first));
        assertTrue(first.isPressed());
        touch(ACTION_POINTER_DOWN, 1, on(0, first), on(1, first));
        // Finger id 0, at pointer index 0, lifts while finger 1 still rests on the same pad.
        touch(ACTION_POINTER_UP, 0, on(0, first), on(1, first));
        assertTrue(first.isPressed());
        // For finger 0 the pad is still held by finger 1, but for finger 1 no other finger holds
        // it.
        assertTrue(drumpad.isPadPressedWithOtherPointer(first, 0));
        assertFalse(drumpad.isPadPressedWithOtherPointer(first, 1));
        // Finger 1 is now the only pointer, at index 0, and its lift releases the pad.
        touch(ACTION_UP, 0, on(1, first));
        assertFalse(first.isPressed());

        // Sliding across a border
        touch(ACTION_DOWN, 0, on(0, first));
        touch(ACTION_MOVE, 0, on(0, second));
        assertFalse(first.isPressed());
        assertTrue(second.isPressed());
        touch(ACTION_UP, 0, on(0, second));
        assertFalse(second.isPressed());

        // Landing between two pads, then sliding onto one
        float[] gap = on(0, first);
        // Index 1 is x; it is set to the midpoint between first's right edge and second's left
        // edge, where the test expects no pad.
        gap[1] = (first.getRight() + second.getLeft()) / 2f;
        touch(ACTION_DOWN, 0, gap);
        assertFalse(first.isPressed() || second.isPressed());
        touch(ACTION_MOVE, 0, on(0, second));
        assertTrue(second.isPressed());
        // A cancel must release the pad just as an up does.
        touch(ACTION_CANCEL, 0, on(0, second));
        assertFalse(second.isPressed());
    }

    @Test
    public void padHeldByAnotherFingerStaysDownWhenOneSlidesOff() {
        // With 3 columns, index 4 is the middle of the second row, 5 lies to its right and 7 lies
        // below it.
        Pad held = pads.get(4);

        touch(ACTION_DOWN, 0, on(0, held));
        touch(ACTION_POINTER_DOWN, 1, on(0, held), on(1, held));
        // Finger 1 slides onto pad 5 while finger 0 stays on held.
        touch(ACTION_MOVE, 0, on(0, held), on(1, pads.get(5)));
        assertTrue(held.isPressed());
        assertTrue(pads.get(5).isPressed());
        // Finger 0 now leaves for pad 7, so no finger remains on held.
        touch(ACTION_MOVE, 0, on(0, pads.get(7)), on(1, pads.get(5)));
        assertFalse(held.isPressed());
    }

    @Test
    public void keepsThreeToFourInAnySpace() {
        // A 600 by 600 space limits the width to 3/4 of 600, which is 450.
        measure(600, 600);
        assertEquals(450, drumpad.getMeasuredWidth());
        assertEquals(600, drumpad.getMeasuredHeight());

        // A 300 by 800 space limits the height to 4/3 of 300, which is 400.
        measure(300, 800);
        assertEquals(300, drumpad.getMeasuredWidth());
        assertEquals(400, drumpad.getMeasuredHeight());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawsAShadowUnderEachPad() {
        Bitmap shadow = BitmapFactory.decodeResource(activity.getResources(), R.drawable.pad_shadow);
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Pressing the last pad lets the final checks compare a pressed pad with an unpressed one.
        pads.get(11).actionDown();
        root.draw(new Canvas(screen));

        int[] loc = new int[2];
        for (Pad pad : pads) {
            pad.getLocationInWindow(loc);
            // under is the first window row below the pad.
            int under = loc[1] + pad.getHeight();
            assertEquals(shadow.getPixel(0, 0), screen.getPixel(loc[0], under + shadow.getHeight() - 1));
            assertEquals(shadow.getPixel(0, 0), screen.getPixel(loc[0] + pad.getWidth() - 1, under));
            // The pixel just left of the pad's bottom-left corner must not show the shadow colour.
            assertTrue(shadow.getPixel(0, 0) != screen.getPixel(loc[0] - 1, under));
        }
        // After the loop, loc still holds the position of pad 11, the pressed one.
        assertEquals(activity.getColor(R.color.pad_pressed), screen.getPixel(loc[0], loc[1]));
        pads.get(0).getLocationInWindow(loc);
        assertEquals(activity.getColor(R.color.pad), screen.getPixel(loc[0], loc[1]));
    }

    private void measure(int width, int height) {
        drumpad.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    /** Finger id in the middle of a pad, as {id, x, y} relative to the DrumpadLayout. */
    private float[] on(int id, Pad pad) {
        View row = (View) pad.getParent();
        // The pad's offset inside its row plus the row's offset gives a centre relative to the
        // layout; the id is stored as a float and cast back in touch.
        return new float[]{id, row.getLeft() + pad.getLeft() + pad.getWidth() / 2f,
                row.getTop() + pad.getTop() + pad.getHeight() / 2f};
    }

    /** Sends action for the finger at index to the DrumpadLayout, with every finger that is down. */
    private void touch(int action, int index, float[]... fingers) {
        PointerProperties[] properties = new PointerProperties[fingers.length];
        PointerCoords[] coords = new PointerCoords[fingers.length];
        for (int i = 0; i < fingers.length; i++) {
            properties[i] = new PointerProperties();
            properties[i].id = (int) fingers[i][0];
            coords[i] = new PointerCoords();
            coords[i].x = fingers[i][1];
            coords[i].y = fingers[i][2];
        }
        // The pointer index goes into the action's index bits; index 0 leaves ACTION_DOWN,
        // ACTION_UP and ACTION_MOVE unchanged, and the array order sets each finger's pointer
        // index.
        drumpad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action | index << ACTION_POINTER_INDEX_SHIFT,
                fingers.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
