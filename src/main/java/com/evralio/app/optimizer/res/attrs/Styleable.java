/*
 * Holds one three-entry int array, ColorView, filled once at class load.
 */
package com.evralio.app.optimizer.res.attrs;

public final class Styleable {
    public static final int[] ColorView;

    static {
        ColorView = new int[] { 2130772009, 2130772010, 2130772011 };
    }

}
