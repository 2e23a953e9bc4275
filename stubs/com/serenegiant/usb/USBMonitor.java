/*
 * Stand-in for the UVC camera library's USBMonitor (com.serenegiant.usb), which no registry here
 * serves: it watches Android's UsbManager for devices that match the filters, asks for permission,
 * opens the granted device and reports each step to its listener on the main thread.
 */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class USBMonitor {
    private static final String ACTION_USB_PERMISSION = "com.serenegiant.usb.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    private final Context context;
    private final UsbManager usbManager;
    private final OnDeviceConnectListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<DeviceFilter> filters = new ArrayList<>();
    private final Map<UsbDevice, UsbControlBlock> ctrlBlocks = new HashMap<>();
    private boolean registered = false;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.listener = listener;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public void setDeviceFilter(List<DeviceFilter> filters) {
        this.filters.clear();
        this.filters.addAll(filters);
    }

    private boolean matches(UsbDevice device) {
        if (filters.isEmpty()) return true;
        for (DeviceFilter filter : filters) {
            if (filter.matches(device)) return true;
        }
        return false;
    }

    public synchronized void register() {
        if (registered) return;
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(usbReceiver, filter);
        }
        registered = true;
        // Devices plugged in before registering are reported as attached too.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (UsbDevice device : usbManager.getDeviceList().values()) {
                    if (registered && matches(device)) listener.onAttach(device);
                }
            }
        });
    }

    public synchronized void unregister() {
        if (!registered) return;
        registered = false;
        context.unregisterReceiver(usbReceiver);
    }

    public synchronized void destroy() {
        unregister();
        for (UsbControlBlock block : ctrlBlocks.values()) {
            block.close();
        }
        ctrlBlocks.clear();
    }

    public void requestPermission(UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            processConnect(device);
        } else {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    private void processConnect(UsbDevice device) {
        UsbControlBlock block;
        boolean createNew;
        synchronized (this) {
            block = ctrlBlocks.get(device);
            createNew = block == null;
            if (createNew) {
                block = new UsbControlBlock(usbManager, device);
                ctrlBlocks.put(device, block);
            }
        }
        // onConnect is called right here, on the thread that called requestPermission or on the
        // main thread for the permission broadcast, unlike the library's USBMonitor, which posts
        // it to a worker thread of its own.
        listener.onConnect(device, block, createNew);
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) return;
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    processConnect(device);
                } else {
                    listener.onCancel(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                if (matches(device)) listener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbControlBlock block;
                synchronized (USBMonitor.this) {
                    block = ctrlBlocks.remove(device);
                }
                if (block != null) {
                    listener.onDisconnect(device, block);
                    block.close();
                }
                if (matches(device)) listener.onDettach(device);
            }
        }
    };

    /**
     * An open connection to one device. A clone opens a connection of its own.
     */
    public static final class UsbControlBlock implements Cloneable {
        private final UsbManager usbManager;
        private final UsbDevice device;
        private UsbDeviceConnection connection;

        UsbControlBlock(UsbManager usbManager, UsbDevice device) {
            this.usbManager = usbManager;
            this.device = device;
            this.connection = usbManager.openDevice(device);
            if (connection == null) throw new IllegalStateException("could not open " + device.getDeviceName());
        }

        public UsbDevice getDevice() {
            return device;
        }

        @Override
        public UsbControlBlock clone() throws CloneNotSupportedException {
            return new UsbControlBlock(usbManager, device);
        }

        synchronized void close() {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }
    }
}
