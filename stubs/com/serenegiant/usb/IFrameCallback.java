/*
 * Stand-in for the UVC camera library's IFrameCallback (com.serenegiant.usb), which no registry
 * here serves: receives each preview frame.
 */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
