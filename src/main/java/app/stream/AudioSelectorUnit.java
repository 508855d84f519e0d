package app.stream;

/**
 * Defines a descriptor of an audio selector unit.
 */
public class AudioSelectorUnit extends AudioDescriptor {

    // Class fields:
    //--------------

    /**
     * Selector Unit subtype identified code.
     */
    public static final int SELECTOR_UNIT_SUBTYPE  = 0x05;

    // Instance fields:
    //----------------

    private       String    descriptorString;
    /** Length of the descriptor in bytes. */
    private final short     length;
    /** Descriptor type. */
    private final short     descriptorType;
    /** Descriptor subtype. */
    private final short     descriptorSubtype;
    /** Selector unit ID. */
    private final short     unitId;
    /** Number of input pins of this unit. */
    private final short     numInputPins;
    /** IDs of the Units and/or Terminals connected to the input pins. */
    private final short[]   sourceIds;
    /** Index of a string descriptor, which describes the Selector Unit. */
    private final short     selectorStringIndex;
    /** Controls */
    private final short     controls;
    /** Holds the protocol code. */
    private final int       protocol;

    // Constructors:
    //--------------

    /**
     * Constructs a new object instance.
     * 
     * @param bytes the descriptor data.
     * @param protocol the protocol code.
     */
    public AudioSelectorUnit(byte[] bytes, int protocol) {
        super();
        // Five bytes are needed to read the pin count at byte 4 before the length check that
        // depends on it.
        if(bytes.length < 5)
            throw new IllegalArgumentException(
                    "Selector unit descriptor too short: "+bytes.length);
        this.length = (short) (bytes[0] & 0x00FF);
        this.descriptorType = (short) (bytes[1] & 0x00FF);
        this.descriptorSubtype = (short) (bytes[2] & 0x00FF);
        this.unitId = (short) (bytes[3] & 0x00FF);
        this.numInputPins = (short) (bytes[4] & 0x00FF);
        // With p pins, 0x0200 needs 7+p bytes (controls and string index after the source list),
        // 0x0100 needs 6+p, and other codes need only the 5+p bytes holding the source list.
        // Example: p=3 under 0x0200 requires 10 bytes.
        final int required = (protocol == 0x0200) ? 7+this.numInputPins
                : (protocol == 0x0100) ? 6+this.numInputPins
                : 5+this.numInputPins;
        if(bytes.length < required)
            throw new IllegalArgumentException(
                    "Selector unit descriptor too short: "+bytes.length);
        // A pin count of 0 gives an empty source list.
        this.sourceIds = new short[this.numInputPins];
        // Sequential read of source IDs:
        for(int i=0; i < this.sourceIds.length; i++)
            this.sourceIds[i] = (short) (bytes[5+i] & 0x00FF);
        this.protocol = protocol;
        if(protocol == 0x0100) {
            // Under 0x0100 the string index directly follows the last source ID.
            this.selectorStringIndex = 
                    (short) (bytes[5+this.numInputPins] & 0x00FF);

            // Default value for v2.0 fields:
            this.controls = 0x0000;
        }
        else if(protocol == 0x0200) {
            // 0x0200 inserts the controls byte before the string index, shifting the string index
            // to 6+p.
            this.controls = (short) (bytes[5+this.numInputPins] & 0x00FF);
            this.selectorStringIndex = 
                    (short) (bytes[6+this.numInputPins] & 0x00FF);
        }
        else {
            // An unrecognized protocol keeps only the header and source IDs.
            this.selectorStringIndex = 0x0000;

            // Default value for v2.0 fields:
            this.controls = 0x0000;
        }
    }

    // Others methods:
    //----------------

    /**
     * Returns a string describing the descriptor suitable for printing.
     * 
     * @return a string describing the descriptor suitable for printing.
     */
    private StringBuffer describe() {
        StringBuffer buf = new StringBuffer();

        buf.append("Audio control interface selector descriptor:\n");
        buf.append("--------------------------------------------\n");
        buf.append("Length: "+(int)this.length+"\n");
        buf.append("Descriptor subtype: "+(int)this.descriptorSubtype+"\n");
        buf.append("Unit ID: "+(int)this.unitId+"\n");
        buf.append("Number input pins: "+(int)this.numInputPins+"\n");
        for(int i=0; i < this.sourceIds.length; i++)
            buf.append("Source ID index "+i+": "+(int)this.sourceIds[i]+"\n");
        // Controls exist only under 0x0200, so only that protocol prints them.
        if(this.protocol == 0x0200)
            buf.append("Controls: "+(int)this.controls+"\n");
        buf.append("Selector string descriptor: "+
                    (int)this.selectorStringIndex+"\n");

        return(buf);
    }
    
    /**
     * Returns the IDs of the Units or Terminals to which the input pins
     * of this selector unit are connected.
     * 
     * @return an array containing the source IDs of this selector unit.
     */
    @Override
    public int[] getInputIds() {
        // Initialization:
        final int length = this.sourceIds.length;
        // Allocate result;
        int[] result = new int[length];
        // Fill the associated field:
        for(int i=0; i < length; i++)
            result[i] = this.sourceIds[i];
        
        // A new array is built on every call, so callers cannot modify sourceIds through it.
        return(result);
    }

    @Override
    public String getLabel(short column) {
        return(this.descriptorString);
    }

    @Override
    public short getWidth() {
        return(this.descriptorType);
    }

    @Override
    public short getHeight() {
        return(this.length);
    }

    @Override
    public short getRow() {
        return(1);
    }

    @Override
    public short getAttribute(short column) {
        // The column is ignored.
        return(this.selectorStringIndex);
    }

    @Override
    public void setAttribute(short column, String value) {
        this.descriptorString = value;
    }

    @Override
    public int getClockId() {
        // Always -1. A selector unit carries no clock ID here.
        return(-1);
    }

    @Override
    public int getUnitId() {
        return(this.unitId);
    }

    @Override
    public int getDescriptorType() {
        return(SELECTOR_UNIT_SUBTYPE);
    }
    
    @Override
    public int[] getSourceIds() {
        // Always empty. Upstream connections are reported by getInputIds.
        return(new int[0]);
    }
    
    @Override
    public String getLabel() {
        return("Selector unit ID="+this.unitId);
    }

    @Override
    public void clear() {
        // Prints the description to standard output. No field is changed.
        System.out.println(this.describe().toString());
    }

}
