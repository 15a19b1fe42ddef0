/*
 * Lays out a grid of pads with a 3:4 width-to-height shape, draws a shadow bitmap under each pad
 * and handles all multi-touch input itself. Each pointer gets a PointerEventHolder that presses
 * the pad under it on down, moves the press between pads as the pointer slides, and releases it on
 * up or cancel. The holders share the pointerEvents list, which is used to keep a pad pressed
 * while any other pointer still holds it. setPads is expected to be called before drawing or
 * touching, since both iterate the pads list.
 */
package com.sellebex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.paullipnyagov.electrodrumpads24.R;

import java.util.ArrayList;

public class DrumpadLayout extends LinearLayout {

    private ArrayList<Pad> pads;
    Bitmap padShadow;

    /**
     * Holds one entry per live pointer, added on down and removed on up or cancel.
     */
    private ArrayList<PointerEventHolder> pointerEvents  = new ArrayList<>();

    public DrumpadLayout(Context context) {
        super(context);

        init();
    }

    // Constructor can be called from XML
    public DrumpadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public void setPads(ArrayList<Pad> pads) {
        this.pads = pads;
    }

    /**
     * In the layout editor the bitmap is not decoded, and onDraw skips its drawing there as well.
     */
    private void init() {
        if (!isInEditMode()) {
            padShadow = BitmapFactory.decodeResource(getResources(), R.drawable.pad_shadow);
        }
    }


    /**
     * Shrinks whichever side is too long. For a 600x1000 size, 1000/4*3 = 750 exceeds 600, so the
     * height becomes 600/3*4 = 800, giving 600x800. For 900x1000, 750 does not exceed 900, so the
     * width becomes 750.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        //keep it in 3/4 aspect
        if (heightSize / 4f * 3f > widthSize) {
            heightSize = (int) (widthSize / 3f * 4f);
        } else {
            widthSize = (int) (heightSize / 4f * 3f);
        }

        // The height spec's mode is applied to both dimensions.
        int mode = View.MeasureSpec.getMode(heightMeasureSpec);

        //apply the dimensions
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(widthSize, mode),
                View.MeasureSpec.makeMeasureSpec(heightSize, mode));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!this.isInEditMode()) {
            int[] padLoc = new int[2];
            int[] loc = new int[2];
            // Pad positions are made relative to this layout by subtracting its screen location,
            // so nesting depth of the pads does not matter.
            this.getLocationOnScreen(loc);

            for (int i = 0; i < pads.size(); i++) {
                Pad pad = pads.get(i);
                pad.getLocationOnScreen(padLoc);
                int left = padLoc[0] - loc[0];
                // The shadow starts at the pad's bottom edge, is stretched to the pad's width and
                // keeps the bitmap's own height.
                int top = padLoc[1] - loc[1] + pad.getHeight();

                canvas.drawBitmap(padShadow, null, new Rect(left, top, left + pad.getWidth(), top + padShadow.getHeight()), null);
            }
        }
    }

    /**
     * Intercepting every event keeps touches from reaching the pads directly, so all pressing goes
     * through onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = MotionEventCompat.getActionMasked(event);
        int pointerIndex;
        int pointerId;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // The action index identifies the pointer that just went down. A null pad is still
                // recorded so a later move can carry that pointer onto a pad.
                pointerIndex = MotionEventCompat.getActionIndex(event);
                Pad padDown = getPadOnLocation(event.getX(pointerIndex), event.getY(pointerIndex));
                pointerId = MotionEventCompat.getPointerId(event, pointerIndex);

                pointerEvents.add(new PointerEventHolder(pointerId, padDown));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                pointerIndex = MotionEventCompat.getActionIndex(event);
                pointerId = MotionEventCompat.getPointerId(event, pointerIndex);

                // The holder is still in the list during eventUp, but isPadPressedWithOtherPointer
                // skips it by its own pointer id.
                for (int i = 0; i < pointerEvents.size(); i++) {
                    PointerEventHolder eventHolder = pointerEvents.get(i);
                    if (eventHolder.getPointerId() == pointerId) {
                        eventHolder.eventUp();
                        pointerEvents.remove(i);
                        break;
                    }
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // A move event reports every active pointer, so each one is matched to its holder
                // by id.
                int pointerCount = MotionEventCompat.getPointerCount(event);
                for (int i = 0; i < pointerCount; i++) {
                    float x = MotionEventCompat.getX(event, i);
                    float y = MotionEventCompat.getY(event, i);
                    int id = MotionEventCompat.getPointerId(event, i);

                    for (PointerEventHolder eventHolder : pointerEvents) {
                        if (eventHolder.getPointerId() == id) {
                            eventHolder.eventMove(x, y);
                            break;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Each pad is released with its last holder.
                while (!pointerEvents.isEmpty()) {
                    pointerEvents.remove(0).eventUp();
                }
                break;
        }

        return true;
    }

    /**
     * Returns the first pad in list order whose bounds contain the point, edges included, so a
     * point on a shared edge goes to the earlier pad; returns null if none matches.
     */
    private Pad getPadOnLocation(float x, float y) {
        int[] padLoc = new int[2];
        int[] loc = new int[2];
        Pad res = null;
        this.getLocationOnScreen(loc);

        for (Pad pad : pads) {
            pad.getLocationOnScreen(padLoc);
            padLoc[0] -= loc[0];
            padLoc[1] -= loc[1];

            if (x >= padLoc[0] &&
                    y >= padLoc[1] &&
                    x <= padLoc[0] + pad.getWidth() &&
                    y <= padLoc[1] + pad.getHeight()) {
                res = pad;
                break;
            }
        }

        return res;
    }

    /**
     * Reports whether any holder other than the one for pointerId is on the same pad.
     */
    public boolean isPadPressedWithOtherPointer(Pad pad, int pointerId) {
        boolean res = false;

        for (PointerEventHolder eventHolder : pointerEvents) {
            if (eventHolder.getPad() == pad && eventHolder.getPointerId() != pointerId) {
                res = true;
                break;
            }
        }

        return res;

    }

    private class PointerEventHolder {

        private int pointerId;
        private Pad pad;

        public PointerEventHolder(int pointerId, Pad pad) {
            this.pointerId = pointerId;
            this.pad = pad;

            // A pointer landing outside every pad presses nothing.
            if (pad != null) {
                pad.actionDown();
            }
        }

        public int getPointerId() {
            return pointerId;
        }

        public Pad getPad() {
            return pad;
        }

        public void eventUp() {
            if (pad != null) {
                if (!isPadPressedWithOtherPointer(pad, pointerId)) {
                    pad.actionUp();
                }
            }
        }

        public void eventMove(float x, float y) {
            Pad newPad = getPadOnLocation(x, y);

            // When the pointer reaches a different pad or leaves all pads, the old pad is released
            // unless another pointer still holds it, and the new pad is pressed even if another
            // pointer already holds it.
            if (newPad != pad) {
                //event out from old pad
                if (pad != null) {
                    if (!isPadPressedWithOtherPointer(pad, pointerId)) {
                        pad.actionUp();
                    }
                }

                if (newPad != null) {
                    newPad.actionDown();
                }

                pad = newPad;
            }
        }
    }

}
