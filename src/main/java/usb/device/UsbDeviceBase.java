/*
 * Defines the operations a USB device backend must supply and builds shared logic on them:
 * descriptor reads that retry with a larger length, a feature unit SET_CUR request sent queued or
 * synchronously, and waits that poll a pending transfer, cancel it on timeout and map its final
 * status. The helpers call only the abstract methods, so the same code drives any subclass. The
 * queued control path runs allocateControlTransferBuffer, scheduleControlTransfer,
 * waitControlTransferComplete with getControlTransferStatus, then freeControlTransferBuffer.
 */
package usb.device;

import de.dalvarix.usbaudio.request.AudioRequestCodes;
import de.dalvarix.usbaudio.request.FeatureUnitControl;
import de.dalvarix.usbaudio.util.LogBuffer;

public abstract class UsbDeviceBase
{
	/**
	 * A null result ends the loop and is returned; a non-empty array is returned as is. An empty
	 * array means the length was too small: maxSize grows toward actualSize by at most
	 * responseSize per try, and once it reaches actualSize the method returns null. Example:
	 * maxSize 9, actualSize 34, responseSize 16 tries 9, then 25, then 34, then gives up.
	 */
	public byte[] readDescriptor(int descriptorType, int descriptorIndex, int maxSize,
	                             int actualSize, int responseSize)
	{
		byte[] rspD = null;
		boolean tryAgain = true;
		while (tryAgain)
		{
			rspD = getDescriptorFlexible(descriptorType, descriptorIndex, maxSize);
			if (rspD == null)
			{
				tryAgain = false;
			}
			if (rspD != null)
			{
				if (rspD.length <= 0)
				{
					int increaseSize = actualSize - maxSize;
					if (increaseSize > 0)
					{
						increaseSize = Math.min(increaseSize, responseSize);
						maxSize += increaseSize;
						System.out.println("Re-try descriptor read with new size: " + maxSize);
						continue;
					}
					else
					{
						rspD = null;
						System.out.println("Giving up descriptor read at max specified size!");
					}
				}
				tryAgain = false;
			}
		}
		return rspD;
	}

	/**
	 * Same retry rule as readDescriptor for string descriptors; langId is passed unchanged on
	 * every try.
	 */
	public byte[] readStringDescriptor(int stringIndex, int langId, int maxSize, int actualSize,
	                                   int responseSize)
	{
		byte[] rspStr = null;
		boolean tryAgain = true;
		while (tryAgain)
		{
			rspStr = getStringDescriptorFlexible(stringIndex, langId, maxSize);
			if (rspStr == null)
			{
				tryAgain = false;
			}
			if (rspStr != null)
			{
				if (rspStr.length <= 0)
				{
					int increaseSize = actualSize - maxSize;
					if (increaseSize > 0)
					{
						increaseSize = Math.min(increaseSize, responseSize);
						maxSize += increaseSize;
						System.out.println("Re-try string descriptor read with new size: " +
						                   maxSize);
						continue;
					}
					else
					{
						rspStr = null;
						System.out.println("Giving up descriptor read at max specified size!");
					}
				}
				tryAgain = false;
			}
		}
		return rspStr;
	}

	/**
	 * cd holds 8 leading zero bytes followed by dReq, while dReq.length is passed as the data
	 * length. wValue puts the entity id in the high byte and the selector in the low byte, and
	 * wIndex packs channel and request code the same way; entity 2 with selector 1 gives 0x0201.
	 * Each part is masked to 8 bits, so higher bits are dropped.
	 */
	public int sendFeatureUnitRequest(FeatureUnitControl fuc, byte[] dReq, boolean finishNow)
	{
		byte[] cd = new byte[dReq.length + 8];
		System.arraycopy(dReq, 0, cd, 8, dReq.length);

		int retval = 0;
		// Queued path: a negative allocation result returns before anything is scheduled; once
		// allocated, the buffer is freed whether scheduling and waiting succeed or not.
		if (!finishNow)
		{
			int bufSize = allocateControlTransferBuffer(cd.length);
			if (bufSize < 0)
			{
				retval = bufSize;
				System.out.println("Generic feature unit request malloc error, code=" + retval);
				return retval;
			}
			retval = scheduleControlTransfer(AudioRequestCodes.SET_CUR_INTERFACE, AudioRequestCodes.SET_CUR,
			                                 (fuc.getEntityId() << 8 & 0xff00) |
			                                 (fuc.getSelector() & 0xff),
			                                 (fuc.getChannel() << 8 & 0xff00) |
			                                 (fuc.getRequestCode() & 0xff), dReq.length, cd, 1000);
			if (retval < 0)
			{
				System.out.println(
						"Generic feature unit request control request problem (schedule), code=" +
						retval);
			}
			else
			{
				// Scheduling was given 1000 but this wait allows 100 ms, after which the transfer
				// is cancelled and waited on once more.
				retval = awaitControlTransfer(this, 100);
				if (retval != 0)
				{
					System.out.println(
							"Generic feature unit request control transfer status not good=" +
							retval);
				}
			}
			freeControlTransferBuffer();
		}
		else
		{
			// Synchronous path: no buffer allocation or freeing, and the single call's result is
			// returned as is.
			retval = syncControlTransfer(AudioRequestCodes.SET_CUR_INTERFACE, AudioRequestCodes.SET_CUR,
			                             (fuc.getEntityId() << 8 & 0xff00) |
			                             (fuc.getSelector() & 0xff),
			                             (fuc.getChannel() << 8 & 0xff00) |
			                             (fuc.getRequestCode() & 0xff), cd, dReq.length, 1000);
		}

		return retval;
	}

	/**
	 * Polls ud, which need not be this, holding ud's monitor for each wait. After each wait the
	 * remaining time is timeout minus elapsed ms, and a negative wait result is replaced by
	 * getControlTransferStatus. Example with timeout 100: a 7 after 60 ms leaves 40 and waits
	 * again; a 7 after 105 ms leaves -5 and ends the loop. The do-while waits at least once, even
	 * with timeout 0.
	 */
	public int awaitControlTransfer(UsbDeviceBase ud, int timeout)
	{
		long cmdTime = System.currentTimeMillis();
		long maxWait = timeout;
		int status;
		// status 7: transfer has not completed yet
		do
		{
			synchronized (ud)
			{
				status = ud.waitControlTransferComplete((int) maxWait);
			}
			long now = System.currentTimeMillis();
			maxWait = timeout - (int) (now - cmdTime);
			if (status < 0)
			{
				status = ud.getControlTransferStatus();
			}
		}
		while ((status == 7) && (maxWait > 0));

		// Still pending: cancel, then wait again with a fresh full timeout; the status after that,
		// which may still be 7, goes to the caller.
		if (status == 7)
		{
			ud.cancelControlTransfer();
			System.out.println("Cancel Control transfer because it did not complete!");

			cmdTime = System.currentTimeMillis();
			maxWait = timeout;
			do
			{
				synchronized (ud)
				{
					status = ud.waitControlTransferComplete((int) maxWait);
				}
				long now = System.currentTimeMillis();
				maxWait = timeout - (int) (now - cmdTime);
				if (status < 0)
				{
					status = ud.getControlTransferStatus();
				}
			}
			while ((status == 7) && (maxWait > 0));

		}
		// status 5 is reported as -4
		if (status == 5)
		{
			return -4;
		}
		else
		{
			return status;
		}
	}

	/**
	 * Same poll, cancel and re-wait sequence as awaitControlTransfer, applied to iso transfer num;
	 * logBuffer is not used.
	 */
	public int awaitIsoTransfer(UsbDeviceBase ud, int num, int timeout, LogBuffer logBuffer)
	{
		long cmdTime = System.currentTimeMillis();
		long maxWait = timeout;
		int status;
		// status 7: transfer has not completed yet
		do
		{
			synchronized (ud)
			{
				status = ud.waitIsoTransferComplete(num, (int) maxWait);
			}
			long now = System.currentTimeMillis();
			maxWait = timeout - (int) (now - cmdTime);
			if (status < 0)
			{
				status = ud.getIsoTransferStatus(num);
			}
		}
		while ((status == 7) && (maxWait > 0));

		if (status == 7)
		{
			ud.cancelIsoTransfer(num);
			System.out.println("Cancel ISO transfer " + num + " because it did not complete!");

			cmdTime = System.currentTimeMillis();
			maxWait = timeout;
			do
			{
				synchronized (ud)
				{
					status = ud.waitIsoTransferComplete(num, (int) maxWait);
				}
				long now = System.currentTimeMillis();
				maxWait = timeout - (int) (now - cmdTime);
				if (status < 0)
				{
					status = ud.getIsoTransferStatus(num);
				}
			}
			while ((status == 7) && (maxWait > 0));

		}
		// status 5 is reported as -4
		if (status == 5)
		{
			return -4;
		}
		else
		{
			return status;
		}
	}

	/**
	 * Plain flag, only read and written through getEnabled and setEnabled; nothing in these
	 * classes acts on it.
	 */
	private boolean m_Enabled;

	public boolean getEnabled()
	{
		return m_Enabled;
	}

	public void setEnabled(boolean value)
	{
		m_Enabled = value;
	}




	public abstract int allocateControlTransferBuffer(int size);

	public abstract int allocateIsoTransfer(int num, int size, int maxpacket);

	public abstract int allocatePrivateDevice(int usbDebugLevel);

	public abstract int cancelControlTransfer();

	public abstract int cancelIsoTransfer(int num);

	public abstract int claimInterface(int iface);

	public abstract int clearHalt(short endpoint);

	public abstract void close();

	public abstract void closeExisting(int handle);

	public abstract int createDeviceList();

	public abstract void destroyDeviceList();

	public abstract int detachKernelDriver(int iface);

	public abstract void exit();

	public abstract void finalizeControlTransfer(byte[] buffer);

	public abstract void flushIsoTransfer(int num, byte[] buffer);

	public abstract int freeControlTransferBuffer();

	public abstract void freeIsoTransfer(int num);

	public abstract void freePrivateDevice();

	public abstract byte[] getCachedConfigurationDescriptor(int index, int wLength);

	public abstract byte[] getCachedDeviceDescriptor();

	public abstract int getConfiguration();

	public abstract int getControlTransferStatus();

	/**
	 * readDescriptor takes null as final and an empty array as a cue to retry with a larger
	 * wLength.
	 */
	public abstract byte[] getDescriptorFlexible(int DescriptorType, int DescriptorIndex,
	                                             int wLength);

	public abstract int getDeviceAddress();

	public abstract int getDeviceBusNumber();

	public abstract int getDeviceNumConfigurations();

	public abstract int getDeviceSpeed();

	public abstract int getIsoBufferLength(int num, int packet);

	public abstract int getIsoBufferStatus(int num, int packet);

	public abstract int getIsoTransferStatus(int num);

	public abstract int getPID();

	public abstract byte[] getStringDescriptorFlexible(int StringIndex, int langid, int wLength);

	public abstract int getVID();

	public abstract int init(int usbDebugLevel);

	public abstract int open();

	public abstract int openExisting(int handle);

	public abstract int populateIsoTransfer(int num, byte[] bufferBuffer, int[] sizeBuffer,
	                                        int sizeSize, int maxpacket);

	public abstract int releaseInterface(int iface);

	public abstract int reset();

	public abstract int scheduleControlTransfer(short requestType, short request, int value,
	                                            int index, int length, byte[] buffer,
	                                            int timeout);

	public abstract int setAlternateInterface(int iface, int altSetting);

	public abstract int setConfiguration(int configuration);

	public abstract int setDeviceByPosition(int usbSticksidx);

	public abstract int setDeviceByVidPid(int vid, int pid);

	public abstract int submitIsoTransfer(int num);

	public abstract int syncControlTransfer(short bmRequestType, short bRequest, int wValue,
	                                        int wIndex, byte[] buffer, int wLength, int timeout);

	/**
	 * awaitControlTransfer keeps calling this while it returns 7 and time remains, and on a
	 * negative return asks getControlTransferStatus instead.
	 */
	public abstract int waitControlTransferComplete(int timeout);

	/**
	 * Same return convention as waitControlTransferComplete, per transfer num, used by
	 * awaitIsoTransfer.
	 */
	public abstract int waitIsoTransferComplete(int num, int timeout);
}
