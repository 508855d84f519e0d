package app.stream;

/**
 * Class-specific audio control descriptor: terminals, units and clock entities, linked by ID
 * through their source and input lists.
 */
public abstract class AudioDescriptor extends usb.audio.core.AudioDescriptor {
	public abstract int getClockId();
	public abstract int getUnitId();
	public abstract int getDescriptorType();
	public abstract int[] getSourceIds();
	public abstract int[] getInputIds();
	public abstract String getLabel();
}
