package com.evralio.app.optimizer.res.attrs;

/**
 * Holds attribute id arrays for styled attributes. Only ColorView is exposed.
 */
public final class Styleable {
    public static final int[] ColorView;

    static {
        // the other attribute groups are built here but not kept
        int[] firstAttrs = new int[] { 2130771968, 2130771969, 2130771970 };
        int[] secondAttrs = new int[] { 2130772006, 2130772007, 2130772008 };
        // The order of entries defines the index used when reading each attribute from a typed
        // array.
        ColorView = new int[] { 2130772009, 2130772010, 2130772011 };
        int[] fourthAttrs = new int[] { 2130771971, 2130771972, 2130771973 };
        int[] fifthAttrs = new int[] { 2130771974, 2130771975, 2130771976, 2130771977,
                2130771978, 2130771979, 2130771980, 2130771981, 2130771982, 2130771983,
                2130771984, 2130771985, 2130771986, 2130771987, 2130771988, 2130771989 };
        int[] sixthAttrs = new int[] { 2130771990, 2130771991, 2130771992, 2130771993 };
        int[] seventhAttrs = new int[] { 2130771994, 2130771995, 2130771996, 2130771997,
                2130771998, 2130771999, 2130772000, 2130772001, 2130772002, 2130772003,
                2130772004 };
    }

}
