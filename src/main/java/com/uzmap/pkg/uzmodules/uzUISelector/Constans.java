/*
 * Shared, mutable colours and a zoom factor for the UISelector module, holding these defaults
 * until reassigned.
 */
package com.uzmap.pkg.uzmodules.uzUISelector;

import android.graphics.Color;

/**
 * UISelector模块的样式常量，由模块按页面参数设置
 */
public class Constans {
    public static int selectedColor = Color.BLACK;
    public static int bgSelectedColor = Color.LTGRAY;
    public static int fontColor = Color.GRAY;
    public static int bgColor = Color.TRANSPARENT;
    public static float zoomIn = 1.2f;
}
