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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DrumpadLayoutTest {

    private DrumpadActivity activity;
    private DrumpadLayout drumpad;
    private ArrayList<Pad> pads = new ArrayList<>();
    private ArrayList<float[]> pointers = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(DrumpadActivity.class).setup().get();
        drumpad = (DrumpadLayout) activity.findViewById(R.id.drumpad);
        for (int i = 0; i < drumpad.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) drumpad.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                pads.add((Pad) row.getChildAt(j));
            }
        }
    }

    @Test
    public void showsTwelvePadsInThreeColumnsAndFourRows() {
        assertEquals(4, drumpad.getChildCount());
        assertEquals(12, pads.size());
        assertEquals(pads.get(0).getParent(), pads.get(2).getParent());
        assertTrue(pads.get(3).getParent() != pads.get(2).getParent());
    }

    @Test
    public void fingersPressAndReleaseThePadsUnderThem() {
        Pad first = pads.get(0);
        Pad second = pads.get(1);

        touch(MotionEvent.ACTION_DOWN, 0, center(first));
        assertTrue(first.isPressed());

        // Two fingers on one pad: lifting one leaves it down
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, center(first));
        touch(MotionEvent.ACTION_POINTER_UP, 0, null);
        assertTrue(first.isPressed());
        assertTrue(drumpad.isPadPressedWithOtherPointer(first, 0));
        assertFalse(drumpad.isPadPressedWithOtherPointer(first, 1));
        touch(MotionEvent.ACTION_UP, 1, null);
        assertFalse(first.isPressed());

        // Sliding across a border
        touch(MotionEvent.ACTION_DOWN, 0, center(first));
        touch(MotionEvent.ACTION_MOVE, 0, center(second));
        assertFalse(first.isPressed());
        assertTrue(second.isPressed());
        touch(MotionEvent.ACTION_UP, 0, null);
        assertFalse(second.isPressed());

        // Landing between two pads, then sliding onto one
        float[] gap = {(first.getRight() + second.getLeft()) / 2f, center(first)[1]};
        touch(MotionEvent.ACTION_DOWN, 0, gap);
        assertFalse(first.isPressed() || second.isPressed());
        touch(MotionEvent.ACTION_MOVE, 0, center(second));
        assertTrue(second.isPressed());
        touch(MotionEvent.ACTION_UP, 0, null);
    }

    @Test
    public void padHeldByAnotherFingerStaysDownWhenOneSlidesOff() {
        Pad held = pads.get(4);

        touch(MotionEvent.ACTION_DOWN, 0, center(held));
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, center(held));
        touch(MotionEvent.ACTION_MOVE, 1, center(pads.get(5)));
        assertTrue(held.isPressed());
        assertTrue(pads.get(5).isPressed());

        touch(MotionEvent.ACTION_POINTER_UP, 1, null);
        assertTrue(held.isPressed());
        assertFalse(pads.get(5).isPressed());
        touch(MotionEvent.ACTION_MOVE, 0, center(pads.get(7)));
        assertFalse(held.isPressed());
        assertTrue(pads.get(7).isPressed());
    }

    @Test
    public void keepsThreeToFourInAnySpace() {
        measure(600, 600);
        assertEquals(450, drumpad.getMeasuredWidth());
        assertEquals(600, drumpad.getMeasuredHeight());

        measure(300, 800);
        assertEquals(300, drumpad.getMeasuredWidth());
        assertEquals(400, drumpad.getMeasuredHeight());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawsAShadowUnderEachPad() {
        int shadow = BitmapFactory.decodeResource(activity.getResources(), R.drawable.pad_shadow).getPixel(0, 0);
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        pads.get(11).actionDown();
        root.draw(new Canvas(screen));

        int[] loc = new int[2];
        for (Pad pad : pads) {
            pad.getLocationInWindow(loc);
            int under = loc[1] + pad.getHeight();
            assertEquals(shadow, screen.getPixel(loc[0], under));
            assertEquals(shadow, screen.getPixel(loc[0] + pad.getWidth() - 1, under));
            assertTrue(shadow != screen.getPixel(loc[0] - 1, under));
        }
        pads.get(0).getLocationInWindow(loc);
        assertEquals(activity.getColor(R.color.pad), screen.getPixel(loc[0] + 1, loc[1] + 1));
        pads.get(11).getLocationInWindow(loc);
        assertEquals(activity.getColor(R.color.pad_pressed), screen.getPixel(loc[0] + 1, loc[1] + 1));
    }

    private void measure(int width, int height) {
        drumpad.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    /** The middle of a pad, relative to the DrumpadLayout. */
    private float[] center(Pad pad) {
        View row = (View) pad.getParent();
        return new float[]{row.getLeft() + pad.getLeft() + pad.getWidth() / 2f,
                row.getTop() + pad.getTop() + pad.getHeight() / 2f};
    }

    /**
     * Sends an event for pointer id to the DrumpadLayout, with every finger down at its last
     * position; at sets this pointer's new position, and a new pointer is added at the end.
     */
    private void touch(int action, int id, float[] at) {
        if (id == pointers.size()) {
            pointers.add(at);
        } else if (at != null) {
            pointers.set(id, at);
        }
        ArrayList<Integer> down = new ArrayList<>();
        for (int i = 0; i < pointers.size(); i++) {
            if (pointers.get(i) != null) {
                down.add(i);
            }
        }
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[down.size()];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[down.size()];
        int index = 0;
        for (int i = 0; i < down.size(); i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = down.get(i);
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers.get(down.get(i))[0];
            coords[i].y = pointers.get(down.get(i))[1];
            if (down.get(i) == id) {
                index = i;
            }
        }
        int indexed = action == MotionEvent.ACTION_MOVE ? action
                : action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        drumpad.dispatchTouchEvent(MotionEvent.obtain(0, 0, indexed, down.size(), properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            pointers.set(id, null);
        }
        if (action == MotionEvent.ACTION_UP) {
            pointers.clear();
        }
    }
}
