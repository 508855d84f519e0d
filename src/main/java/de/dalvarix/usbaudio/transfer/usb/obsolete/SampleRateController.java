/*
 * Reads and writes an endpoint's sampling rate through synchronous control transfers of 3 bytes
 * each. The rate travels as a 24-bit little-endian value. The getters return -1 when the transfer
 * reports a negative code.
 */
package de.dalvarix.usbaudio.transfer.usb.obsolete;

import de.dalvarix.usbaudio.library.NativeInterface;

public class SampleRateController
{
	private final NativeInterface nativeInterface;

	public SampleRateController(NativeInterface nativeInterface) {
		this.nativeInterface = nativeInterface;
	}

	/**
	 * @param endpoint endpoint to query
	 * @return maximum sample rate or -1 if failure
	 */
	public int getMaxSampleRate(short endpoint)
	{
		byte[] buf = new byte[3];
		int errorCode = nativeInterface.syncControlTransfer(
				(short)0xa2, (short)0x83, 0x100, endpoint, buf,
				3, 500);
		// Any non-negative code counts as success; failures are printed to standard output.
		boolean success = (errorCode >= 0);
		if (!success)
			System.out.println(
					"Problem when querying max sample rate on endpoint " + endpoint + ", code=" + errorCode);
		// The masks strip sign extension from the byte values. Bytes 0x44, 0xAC, 0x00 decode to
		// 0x00AC44, which is 44100.
		int freqBack = ((buf[0] & 0xff) | ((buf[1] << 8) & 0xff00) | ((buf[2] << 16) & 0xff0000));
		return success ? freqBack : -1;
	}

	public int getMinSampleRate(short endpoint)
	{
		byte[] buf = new byte[3];
		int errorCode = nativeInterface.syncControlTransfer(
				(short)0xa2, (short)0x82, 0x100, endpoint, buf,
				3, 500);
		boolean success = (errorCode >= 0);
		if (!success)
			System.out.println(
					"Problem when querying min sample rate on endpoint " + endpoint + ", code=" + errorCode);
		int freqBack = ((buf[0] & 0xff) | ((buf[1] << 8) & 0xff00) | ((buf[2] << 16) & 0xff0000));
		return success ? freqBack : -1;
	}

	public int getCurrentSampleRate(short endpoint)
	{
		byte[] buf = new byte[3];
		int errorCode = nativeInterface.syncControlTransfer(
				(short)0xa2, (short)0x81, 0x100, endpoint, buf, 3, 500);
		boolean success = (errorCode >= 0);
		if (!success)
			System.out.println(
					"Problem when querying new sample rate on endpoint " + endpoint + ", code=" + errorCode);
		int freqBack = ((buf[0] & 0xff) | ((buf[1] << 8) & 0xff00) | ((buf[2] << 16) & 0xff0000));
		return success ? freqBack : -1;
	}

	public boolean setSampleRate(int sampleRate, short endpoint)
	{
		byte[] buf = new byte[3];
		// 48000 is 0xBB80, sent as bytes 0x80, 0xBB, 0x00; bits above 24 are dropped.
		buf[0] = (byte)(sampleRate & 0xff);
		buf[1] = (byte)((sampleRate >> 8) & 0xff);
		buf[2] = (byte)((sampleRate >> 16) & 0xff);
		int errorCode = nativeInterface.syncControlTransfer(
				(short)0x22, (short)0x01, 0x100, endpoint, buf, 3, 500);
		boolean success = (errorCode >= 0);
		if (!success)
			System.out.println(
					"Problem when setting new sample rate on endpoint " + endpoint + ", code=" + errorCode);
		// Only reports that the transfer succeeded. Callers read the rate back with
		// getCurrentSampleRate to see what the device applied.
		return success;
	}
}
