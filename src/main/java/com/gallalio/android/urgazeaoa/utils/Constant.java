package com.gallalio.android.urgazeaoa.utils;

public class Constant {
    /**
     * Set once a camera picture is shown on screen.
     */
    public static boolean isInput = false;
}
