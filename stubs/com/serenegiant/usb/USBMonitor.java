/*
 * Replacement, written for this project, of the outside USB camera library's USBMonitor (no
 * registry serves it): it watches attach and detach, asks for permission and opens devices over
 * android.hardware.usb.UsbManager.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class USBMonitor {

	public static final String ACTION_USB_PERMISSION = "com.serenegiant.usb.USB_PERMISSION";

	public interface OnDeviceConnectListener {
		void onAttach(UsbDevice device);

		void onDettach(UsbDevice device);

		void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

		void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

		void onCancel();
	}

	/** A device's opened connection; closed when the device goes away. */
	public static class UsbControlBlock {
		private UsbDeviceConnection mConnection;

		UsbControlBlock(UsbDeviceConnection connection) {
			mConnection = connection;
		}

		/** The opened connection, null once closed. */
		public UsbDeviceConnection getConnection() {
			return mConnection;
		}

		public void close() {
			if (mConnection != null)
				mConnection.close();
			mConnection = null;
		}
	}

	private final Context mContext;
	private final UsbManager mUsbManager;
	private final OnDeviceConnectListener mListener;
	private final Map<String, UsbControlBlock> mCtrlBlocks = new HashMap<String, UsbControlBlock>();
	/** Not null while registered. */
	private PendingIntent mPermissionIntent;

	public USBMonitor(Context context, OnDeviceConnectListener listener) {
		mContext = context;
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		mListener = listener;
	}

	public synchronized void register() {
		if (mPermissionIntent != null)
			return;
		Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
		mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		mContext.registerReceiver(mUsbReceiver, filter);
	}

	public synchronized void unregister() {
		if (mPermissionIntent == null)
			return;
		mContext.unregisterReceiver(mUsbReceiver);
		mPermissionIntent = null;
	}

	/** Unregisters and closes every opened device; register() may be called again later. */
	public synchronized void destroy() {
		unregister();
		for (UsbControlBlock block : mCtrlBlocks.values())
			block.close();
		mCtrlBlocks.clear();
	}

	public List<UsbDevice> getDeviceList() {
		return new ArrayList<UsbDevice>(mUsbManager.getDeviceList().values());
	}

	/** Connects at once when permission is held, else asks the user through UsbManager. */
	public synchronized void requestPermission(UsbDevice device) {
		if (mUsbManager.hasPermission(device))
			processConnect(device);
		else
			mUsbManager.requestPermission(device, mPermissionIntent);
	}

	private void processConnect(UsbDevice device) {
		UsbControlBlock block = mCtrlBlocks.get(device.getDeviceName());
		boolean createNew = block == null;
		if (createNew) {
			UsbDeviceConnection connection = mUsbManager.openDevice(device);
			if (connection == null) {
				mListener.onCancel();
				return;
			}
			block = new UsbControlBlock(connection);
			mCtrlBlocks.put(device.getDeviceName(), block);
		}
		mListener.onConnect(device, block, createNew);
	}

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
					processConnect(device);
				else
					mListener.onCancel();
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				// Attach is reported here only when the system broadcast arrives, so a camera
				// already plugged in before register() gets no onAttach from this stub; the
				// library's USBMonitor also checks the attached devices after registering and
				// reports those.
				mListener.onAttach(device);
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				UsbControlBlock block = mCtrlBlocks.remove(device.getDeviceName());
				if (block != null) {
					mListener.onDisconnect(device, block);
					block.close();
				}
				mListener.onDettach(device);
			}
		}
	};
}
