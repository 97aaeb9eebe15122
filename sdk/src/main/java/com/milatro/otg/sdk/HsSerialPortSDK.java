package com.milatro.otg.sdk;

import android.content.Context;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The reader on a UART node: HSCH340SDK's frames, sent through the serial port instead of the
 * CH340 USB driver.
 */
public class HsSerialPortSDK extends HSCH340SDK {
	private SerialPort mSerialPort;
	private InputStream mInputStream;
	private OutputStream mOutputStream;

	public HsSerialPortSDK(Context context, String path) throws Exception {
		super(context, path);
	}

	/** Returns 0 when already connected or once the node is open, 1 when it can't be opened. */
	public int init(String port, int baud, int flags) {
		if (isConn)
			return 0;
		try {
			mSerialPort = new SerialPort(new File(port), baud, flags);
		} catch (Exception ex) {
			return 1;
		}
		mInputStream = mSerialPort.getInputStream();
		mOutputStream = mSerialPort.getOutputStream();
		isConn = true;
		return 0;
	}

	@Override
	protected void writeData(byte[] buf, int len) throws Exception {
		mOutputStream.write(buf, 0, len);
	}

	/** Reads what has arrived, without waiting: 0 when nothing has. */
	@Override
	protected int readData(byte[] buf, int len) throws Exception {
		int count = Math.min(len, mInputStream.available());
		return count > 0 ? mInputStream.read(buf, 0, count) : 0;
	}

	@Override
	protected boolean isConnected() {
		return mSerialPort != null;
	}

	@Override
	protected void closeDevice() {
		if (mSerialPort != null) {
			mSerialPort.close();
			mSerialPort = null;
		}
	}
}
