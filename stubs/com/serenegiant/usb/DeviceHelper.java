/*
 * Replacement, written for this project, of the outside USB camera library's DeviceHelper (no
 * registry serves it): it asks the parent's USBMonitor for permission for each attached camera.
 */
package com.serenegiant.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

public class DeviceHelper {

	public interface CameraDialogParent {
		USBMonitor getUSBMonitor();
	}

	private final CameraDialogParent mParent;

	public DeviceHelper(CameraDialogParent parent) {
		mParent = parent;
	}

	/** Requests each attached device that has a USB video-class interface. */
	public void requestDevices() {
		USBMonitor monitor = mParent.getUSBMonitor();
		for (UsbDevice device : monitor.getDeviceList()) {
			for (int i = 0; i < device.getInterfaceCount(); i++) {
				if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
					monitor.requestPermission(device);
					break;
				}
			}
		}
	}
}
