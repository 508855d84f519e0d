package app.stream;

/**
 * Common view over clock entities and units, so a topology can link them by ID through source and
 * input lists.
 */
public abstract class AudioControlDescriptor extends AudioDescriptor {
	public abstract int getClockId();		// The ID of the clock entity, -1 for units
	public abstract int getUnitId();		// The ID of the unit, 0 for clock entities
	public abstract int getDescriptorType();  	// The descriptor subtype
	public abstract int[] getSourceIds();     	// The ids of the clock entities connected to this descriptor
	public abstract int[] getInputIds();      	// The ids of the units or terminals connected to this descriptor
	public abstract String getLabel();		// A more general unit label
}
