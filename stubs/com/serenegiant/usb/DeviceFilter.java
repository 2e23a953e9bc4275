/*
 * Stand-in for the UVC camera library's DeviceFilter (com.serenegiant.usb), which no registry here
 * serves: the usb-device entries of an XML resource, each matching devices by vendor, product,
 * class, subclass and protocol; an attribute left out matches any value.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public final class DeviceFilter {
    private final int vendorId;
    private final int productId;
    private final int deviceClass;
    private final int deviceSubclass;
    private final int deviceProtocol;

    /**
     * Only the five numeric attributes are read, while the library's filter also matches on
     * manufacturer, product and serial-number names, which this stub ignores.
     */
    private DeviceFilter(XmlResourceParser parser) {
        vendorId = attribute(parser, "vendor-id");
        productId = attribute(parser, "product-id");
        deviceClass = attribute(parser, "class");
        deviceSubclass = attribute(parser, "subclass");
        deviceProtocol = attribute(parser, "protocol");
    }

    private static int attribute(XmlResourceParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? -1 : Integer.decode(value.trim());
    }

    public static List<DeviceFilter> getDeviceFilters(Context context, int deviceFilterXmlId) {
        List<DeviceFilter> filters = new ArrayList<>();
        try (XmlResourceParser parser = context.getResources().getXml(deviceFilterXmlId)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    filters.add(new DeviceFilter(parser));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("bad device filter resource", e);
        }
        return filters;
    }

    boolean matches(UsbDevice device) {
        return (vendorId == -1 || vendorId == device.getVendorId())
                && (productId == -1 || productId == device.getProductId())
                && (deviceClass == -1 || deviceClass == device.getDeviceClass())
                && (deviceSubclass == -1 || deviceSubclass == device.getDeviceSubclass())
                && (deviceProtocol == -1 || deviceProtocol == device.getDeviceProtocol());
    }
}
