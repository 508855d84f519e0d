/*
 * Serves USB descriptors from in-memory lists that setup code fills through the add methods, and
 * answers every transfer, device and interface call with 0 or no action. Descriptor reads from
 * UsbDeviceBase.readDescriptor and readStringDescriptor arrive through getDescriptorFlexible and
 * getStringDescriptorFlexible, which ignore the requested length and look up stored arrays by list
 * position. The lists are the only state: each add appends, so index 0 is the first array added of
 * that kind, and the add calls must come before any read that expects them.
 */
package usb.device;

import java.util.ArrayList;

public class FakeUsbDevice extends UsbDeviceBase
{
	/**
	 * One list per descriptor kind, indexed by insertion order; the arrays are kept by reference
	 * and handed back as the same objects.
	 */
	private final ArrayList<byte[]> stringDescriptors = new ArrayList<byte[]>();
	private final ArrayList<byte[]> configDescriptors = new ArrayList<byte[]>();
	private final ArrayList<byte[]> deviceDescriptors = new ArrayList<byte[]>();
	private final ArrayList<byte[]> qualifierDescriptors = new ArrayList<byte[]>();
	private final ArrayList<byte[]> otherSpeedDescriptors = new ArrayList<byte[]>();

	/**
	 * Picks the list by DescriptorType and returns its element at DescriptorIndex. String lookups
	 * give null for an index at or past the count, and qualifier lookups give null when none was
	 * added. The device, configuration and other-speed lists are read directly, so an index at or
	 * past their size throws IndexOutOfBoundsException. An unknown type such as 4 prints a message
	 * and returns the empty array, which readDescriptor reads as too short and retries with larger
	 * sizes until it gives up with null.
	 */
	private byte[] findDescriptor(int DescriptorType, int DescriptorIndex)
	{
		byte[] descriptor = new byte[0];
		switch (DescriptorType)
		{
			case 1: // device
				descriptor = deviceDescriptors.get(DescriptorIndex);
				break;
			case 2: // configuration
				descriptor = configDescriptors.get(DescriptorIndex);
				break;
			case 3: // string
				if (stringDescriptors.size() <= DescriptorIndex)
				{
					descriptor = null;
				}
				else
				{
					descriptor = stringDescriptors.get(DescriptorIndex);
				}
				break;
			case 6: // device qualifier
				if (qualifierDescriptors.size() == 0)
				{
					descriptor = null;
				}
				else
				{
					descriptor = qualifierDescriptors.get(DescriptorIndex);
				}
				break;
			case 7: // other speed configuration
				descriptor = otherSpeedDescriptors.get(DescriptorIndex);
				break;
			default:
				System.err.println("No descriptor type=" + DescriptorType + " supported!");
				break;
		}
		return descriptor;
	}

	/**
	 * Same lookup as type 3 in findDescriptor; langid has no effect, so every language gets the
	 * same bytes.
	 */
	private byte[] findStringDescriptor(int StringIndex, int langid)
	{
		byte[] ds;
		if (stringDescriptors.size() <= StringIndex)
		{
			ds = null;
		}
		else
		{
			ds = stringDescriptors.get(StringIndex);
		}
		return ds;
	}




	@Override
	public int allocateControlTransferBuffer(int size)
	{
		return 0;
	}

	@Override
	public int allocateIsoTransfer(int num, int size, int maxpacket)
	{
		return 0;
	}

	@Override
	public int allocatePrivateDevice(int usbDebugLevel)
	{
		return 0;
	}

	@Override
	public int cancelControlTransfer()
	{
		return 0;
	}

	@Override
	public int cancelIsoTransfer(int num)
	{
		return 0;
	}

	@Override
	public int claimInterface(int iface)
	{
		return 0;
	}

	@Override
	public int clearHalt(short endpoint)
	{
		return 0;
	}

	@Override
	public void close()
	{
	}

	@Override
	public void closeExisting(int handle)
	{
	}

	@Override
	public int createDeviceList()
	{
		return 0;
	}

	@Override
	public void destroyDeviceList()
	{
	}

	@Override
	public int detachKernelDriver(int iface)
	{
		return 0;
	}

	@Override
	public void exit()
	{
	}

	@Override
	public void finalizeControlTransfer(byte[] buffer)
	{
	}

	@Override
	public void flushIsoTransfer(int num, byte[] buffer)
	{
	}

	@Override
	public int freeControlTransferBuffer()
	{
		return 0;
	}

	@Override
	public void freeIsoTransfer(int num)
	{
	}

	@Override
	public void freePrivateDevice()
	{
	}

	/**
	 * wLength is ignored; index selects configurations in the order addConfigDescriptor was
	 * called.
	 */
	@Override
	public byte[] getCachedConfigurationDescriptor(int index, int wLength)
	{
		return findDescriptor(2, index);
	}

	@Override
	public byte[] getCachedDeviceDescriptor()
	{
		// Always the first device descriptor added; throws if addDeviceDescriptor was never
		// called.
		return findDescriptor(1, 0);
	}

	@Override
	public int getConfiguration()
	{
		return 0;
	}

	@Override
	public int getControlTransferStatus()
	{
		return 0;
	}

	@Override
	public byte[] getDescriptorFlexible(int DescriptorType, int DescriptorIndex, int wLength)
	{
		return findDescriptor(DescriptorType, DescriptorIndex);
	}

	@Override
	public int getDeviceAddress()
	{
		return 0;
	}

	@Override
	public int getDeviceBusNumber()
	{
		return 0;
	}

	/**
	 * Matches the valid indexes 0 to size-1 for getCachedConfigurationDescriptor.
	 */
	@Override
	public int getDeviceNumConfigurations()
	{
		return configDescriptors.size();
	}

	@Override
	public int getDeviceSpeed()
	{
		return 0;
	}

	@Override
	public int getIsoBufferLength(int num, int packet)
	{
		return 0;
	}

	@Override
	public int getIsoBufferStatus(int num, int packet)
	{
		return 0;
	}

	@Override
	public int getIsoTransferStatus(int num)
	{
		return 0;
	}

	@Override
	public int getPID()
	{
		return 0;
	}

	/**
	 * Because wLength is ignored, readStringDescriptor gets stored bytes or null and only enters
	 * its retry path if an empty array was added.
	 */
	@Override
	public byte[] getStringDescriptorFlexible(int StringIndex, int langid, int wLength)
	{
		return findStringDescriptor(StringIndex, langid);
	}

	@Override
	public int getVID()
	{
		return 0;
	}

	public void addConfigDescriptor(byte[] b)
	{
		configDescriptors.add(b);
	}

	public void addDeviceDescriptor(byte[] b)
	{
		deviceDescriptors.add(b);
	}

	@Override
	public int init(int usbDebugLevel)
	{
		return 0;
	}

	public void addQualifierDescriptor(byte[] b)
	{
		qualifierDescriptors.add(b);
	}

	public void addOtherSpeedDescriptor(byte[] b)
	{
		otherSpeedDescriptors.add(b);
	}

	public void addStringDescriptor(byte[] b)
	{
		stringDescriptors.add(b);
	}

	/**
	 * Does nothing with its arguments and reports 0, like the overridden stubs.
	 */
	public int bindSource(FakeUsbDevice and, int iface)
	{
		return 0;
	}

	@Override
	public int open()
	{
		return 0;
	}

	@Override
	public int openExisting(int handle)
	{
		return 0;
	}

	public int bindSourceRange(FakeUsbDevice and, int ifaceS, int ifaceL)
	{
		return 0;
	}

	@Override
	public int populateIsoTransfer(int num, byte[] bufferBuffer, int[] sizeBuffer, int sizeSize,
	                               int maxpacket)
	{
		return 0;
	}

	@Override
	public int releaseInterface(int iface)
	{
		return 0;
	}

	@Override
	public int reset()
	{
		return 0;
	}

	/**
	 * Accepts the request without touching buffer; since allocation and
	 * waitControlTransferComplete also return 0, the queued path of sendFeatureUnitRequest
	 * finishes at once with 0.
	 */
	@Override
	public int scheduleControlTransfer(short requestType, short request, int value, int index,
	                                   int length, byte[] buffer, int timeout)
	{
		return 0;
	}

	@Override
	public int setAlternateInterface(int iface, int altSetting)
	{
		return 0;
	}

	@Override
	public int setConfiguration(int configuration)
	{
		return 0;
	}

	@Override
	public int setDeviceByPosition(int usbSticksidx)
	{
		return 0;
	}

	@Override
	public int setDeviceByVidPid(int vid, int pid)
	{
		return 0;
	}

	@Override
	public int submitIsoTransfer(int num)
	{
		return 0;
	}

	@Override
	public int syncControlTransfer(short bmRequestType, short bRequest, int wValue, int wIndex,
	                               byte[] buffer, int wLength, int timeout)
	{
		return 0;
	}

	@Override
	public int waitControlTransferComplete(int timeout)
	{
		return 0;
	}

	@Override
	public int waitIsoTransferComplete(int num, int timeout)
	{
		return 0;
	}
}
