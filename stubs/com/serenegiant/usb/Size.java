/*
 * Stand-in for the UVC camera library's Size (com.serenegiant.usb), which no registry here serves:
 * one preview size a camera lists, with the frame type it comes in.
 */
package com.serenegiant.usb;

public class Size {
    public int type;
    public int width;
    public int height;

    public Size(int type, int width, int height) {
        this.type = type;
        this.width = width;
        this.height = height;
    }
}
