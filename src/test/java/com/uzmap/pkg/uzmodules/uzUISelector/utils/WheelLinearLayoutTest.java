/*
 * Lays out a WheelLinearLayout with three 100-pixel rows in a 200 by 300 box and draws it. It then
 * checks that the row at the middle of the view gets the selected text and background colours and
 * the zoom scale, and that the other rows keep the plain ones. The test then scrolls by one row
 * and checks again, turns colouring off, and builds a wheel without scaling.
 */
package com.uzmap.pkg.uzmodules.uzUISelector.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uzmap.pkg.uzmodules.uzUISelector.Constans;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WheelLinearLayoutTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * With rows at 0–100, 100–200 and 200–300, row 1 sits in the middle of the 300-pixel height.
     * The boolean argument decides whether the middle row is scaled.
     */
    private WheelLinearLayout wheel(boolean scale) {
        WheelLinearLayout wheel = new WheelLinearLayout(app, scale);
        wheel.setOrientation(LinearLayout.VERTICAL);
        for (String name : new String[]{"1栋", "2栋", "3栋"}) {
            // Each row holds the ImageView at index 0 and the TextView at index 1. textColor() and
            // background() read the rows by these indices.
            FrameLayout item = new FrameLayout(app);
            item.addView(new ImageView(app));
            TextView text = new TextView(app);
            text.setText(name);
            item.addView(text);
            wheel.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
        }
        // The rows need measured sizes and positions before a draw, or no row could be placed in
        // the middle.
        wheel.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        wheel.layout(0, 0, 200, 300);
        return wheel;
    }

    /**
     * The colour assertions read the state after this draw.
     */
    private static void draw(WheelLinearLayout wheel) {
        wheel.draw(new Canvas(Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888)));
    }

    private static int textColor(WheelLinearLayout wheel, int item) {
        return ((TextView) ((FrameLayout) wheel.getChildAt(item)).getChildAt(1)).getCurrentTextColor();
    }

    private static int background(WheelLinearLayout wheel, int item) {
        return ((ColorDrawable) ((FrameLayout) wheel.getChildAt(item)).getChildAt(0).getBackground()).getColor();
    }

    @Test
    public void centreItemGetsTheSelectedColoursAndScale() {
        WheelLinearLayout wheel = wheel(true);
        draw(wheel);
        assertEquals(Constans.selectedColor, textColor(wheel, 1));
        assertEquals(Constans.bgSelectedColor, background(wheel, 1));
        assertEquals(Constans.fontColor, textColor(wheel, 0));
        assertEquals(Constans.bgColor, background(wheel, 2));

        // An offset of 100 equals one row height. After it, row 0 takes the middle slot, row 0
        // turns selected and row 1 goes back to the plain colour.
        wheel.updateTranslateScrollingOffset(100);
        draw(wheel);
        assertEquals(Constans.selectedColor, textColor(wheel, 0));
        assertEquals(Constans.fontColor, textColor(wheel, 1));

        // The exact comparisons (tolerance 0) expect zoomIn on the middle row and exactly 1 on a
        // side row. A wheel built with scale false gives 1 even for row 1.
        assertEquals(Constans.zoomIn, scale(wheel, 0), 0);
        assertEquals(1, scale(wheel, 1), 0);
        assertEquals(1, scale(wheel(false), 1), 0);

        // With colouring off, the test expects white text on the row that was selected.
        wheel.setEnabledColor(false);
        draw(wheel);
        assertEquals(Color.WHITE, textColor(wheel, 0));
    }

    /**
     * Reads the horizontal scale factor from the matrix that the wheel fills in for one child's
     * static transformation.
     */
    private static float scale(WheelLinearLayout wheel, int item) {
        Transformation transformation = new Transformation();
        wheel.getChildStaticTransformation(wheel.getChildAt(item), transformation);
        float[] values = new float[9];
        transformation.getMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }
}
