/*
 * Colors and optionally enlarges the rows of a vertical wheel picker by how near each row sits to
 * the middle of the layout. The scrolling code pushes its current drag offset in through
 * updateTranslateScrollingOffset. On each draw, Android asks getChildStaticTransformation about
 * every child. The method adds that offset to the child's bottom edge and derives a closeness
 * ratio from it. That ratio then drives both the colors and the zoom matrix.
 */
package com.uzmap.pkg.uzmodules.uzUISelector.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uzmap.pkg.uzmodules.uzUISelector.Constans;

public class WheelLinearLayout extends LinearLayout{
    private static final String TAG = "WheeLinearLayout";
    private boolean enableScale = false;
    /**
     * Pixel shift applied to every child's bottom edge; it is read only while drawing, so a new
     * value shows after the next redraw.
     */
    private int mTranslateOffset;
    private boolean isEnabled=true;

    public WheelLinearLayout(final Context context) {
        super(context);
        // Without this flag Android never calls getChildStaticTransformation, so no coloring or
        // zoom would happen.
        this.setStaticTransformationsEnabled(true);
    }

    public WheelLinearLayout(final Context context , boolean enbaleScale)
    {
        super(context);
        this.setStaticTransformationsEnabled(true);
        this.enableScale = enbaleScale;
    }

    protected void updateTranslateScrollingOffset(final int translateOffset) {
        mTranslateOffset = translateOffset;
    }

    @Override
    protected boolean getChildStaticTransformation(final View child, final Transformation t) {
        final int height = getHeight();

        final int offset_child_height=child.getHeight();
        // Addition binds tighter than the shift, so this is (parent + child height) / 2, the
        // bottom edge of a centered child. For a 300 px parent and 60 px rows it is 180.
        final float offset_final = (float) (height+offset_child_height >> 1);

        Log.v(TAG, "getChildStaticTransformation parentHeight  =   "+height);
        Log.v(TAG, "getChildStaticTransformation childHeight  =   "+offset_child_height);
        Log.v(TAG, "getChildStaticTransformation halfParentOffset  =   "+offset_final);

        float childLastBootm = child.getBottom() + mTranslateOffset;

        Log.v(TAG, "getChildStaticTransformation  childLastBottom  =   "+childLastBootm);

        float offset = childLastBootm;
        // Past the center the distance is mirrored, so the ratio peaks at 1 in the middle. A
        // bottom of 240 gives 300 + 60 − 240 = 120, so 120 / 180 ≈ 0.67, the same as a bottom of
        // 120.
        if (Float.compare(childLastBootm,offset_final) > 0)
        {
            offset = height+offset_child_height - childLastBootm;
        }
        Log.v(TAG, "getChildStaticTransformation  offset  =   "+offset);

        float scale = offset / offset_final;
        Log.v(TAG, "getChildStaticTransformation  scale  =   "+scale);
        if (Float.compare(scale, 0.0F) < 0) {
            scale = Math.abs(scale);
        }
        if(child instanceof FrameLayout){
            FrameLayout layout=(FrameLayout)child;
            TextView name_tv=null;
            ImageView bg_tv=null;
            // If a row holds several images or texts, only the last one found is recolored.
            for(int i=0;i<layout.getChildCount();i++)
            {
                View item=layout.getChildAt(i);
                if(item instanceof ImageView)
                    bg_tv=(ImageView)item;
                if(item instanceof TextView)
                    name_tv=(TextView)item;
            }
            Log.v("WheelLinearLayout", "scale = "+scale);
            // With the numbers above, a ratio of at least 0.9 holds for bottoms from 162 to 198.
            if(scale>=0.9){
                if(isEnabled){
                    if(name_tv!=null){
                        name_tv.setTextColor(Constans.selectedColor);
                    }
                    if(bg_tv!=null){
                        bg_tv.setBackgroundColor(Constans.bgSelectedColor);
                    }}else if(name_tv!=null){
                    name_tv.setTextColor(Color.rgb(255,255,255));
                }

            }else{
                if(name_tv!=null){
                    name_tv.setTextColor(Constans.fontColor);
                }
                if(bg_tv!=null){
                    bg_tv.setBackgroundColor(Constans.bgColor);
                }
            }
        }


        // The Transformation object is reused across children, so it is cleared first to avoid
        // carrying over a previous row's zoom.
        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);

        if(enableScale && (scale >= 0.9))
        {
            final Matrix matrix = t.getMatrix();
            matrix.setScale(Constans.zoomIn, Constans.zoomIn, (float) child.getWidth() / 2, (float) offset_child_height / 2);
        }
        // Returning true makes Android apply the transformation even when it is the identity.
        return true;
    }

    public void setEnabledColor(boolean isEnbaled){
        this.isEnabled=isEnbaled;
    }

}
