package app.stream;

/**
 * Defines a descriptor of a mixer unit and controlling 
 * the cluster of audio channel information.
 */
public class AudioMixerUnit extends AudioDescriptor {

    // Class fields:
    //--------------

    /** Mixer unit subtype identifier. */
    public static final int MIXER_UNIT_SUBTYPE  = 0x04;

    // Instance fields:
    //----------------

    private       String    descriptorString;
    /** Length of the descriptor in bytes. */
    private final short     length;
    /** Descriptor type. */
    private final short     descriptorType;
    /** Descriptor subtype. */
    private final short     descriptorSubtype;
    /** Mixer unit ID. */
    private final short     unitId;
    /** Number of input pins of this unit. */
    private final short     numInputPins;
    /** Number of logical output channels of this unit. */
    private final short     numOutputChannels;
    /** IDs of all Units and/or Terminals to which this mixer unit is connected. */
    private final short[]   sourceIds;
    /** Identifies the spatial location of the different output channels. */
    private final int       channelConfig;
    /** Channel configuration bitmap (v2.0). */
    private final long      channelConfigBitmap;
    /** Index of a string descriptor, which describes the first logical channel. */
    private final short     channelNameStringIndex;
    /** Bitmap that indicates programmable mixer controls. */
    private final short[]   bitmapControls;
    /** Bitmap that indicates programmable mixer long controls. */
    private final short[]   bitmapControlsLong;
    /** Controls: v2.0 */
    private final short     controls;
    /** Index of a string descriptor, describing the mixer unit. */
    private final short     mixerStringIndex;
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
    public AudioMixerUnit(byte[] bytes, int protocol) {
        super();
        // Five bytes are needed to read the pin count at byte 4, which the full length check below
        // depends on.
        if(bytes.length < 5)
            throw new IllegalArgumentException(
                    "Mixer unit descriptor too short: "+bytes.length);
        this.length = (short) (bytes[0] & 0x00FF);
        this.descriptorType = (short) (bytes[1] & 0x00FF);
        this.descriptorSubtype = (short) (bytes[2] & 0x00FF);
        this.unitId = (short) (bytes[3] & 0x00FF);
        this.numInputPins = (short) (bytes[4] & 0x00FF);
        // With p pins, 0x0100 needs 10+p bytes: the source IDs at 5..4+p, output channels, a
        // 2-byte config, the name index, and the final string index, with no control bytes. 0x0200
        // needs 13+p. Other codes need 6+p, which only reaches the output channel count. Example:
        // p=2 under 0x0100 requires 12 bytes.
        final int required = (protocol == 0x0200) ? 13+this.numInputPins
                : (protocol == 0x0100) ? 10+this.numInputPins
                : 6+this.numInputPins;
        if(bytes.length < required)
            throw new IllegalArgumentException(
                    "Mixer unit descriptor too short: "+bytes.length);
        // A pin count of 0 gives an empty array and no source bytes.
        this.sourceIds = new short[this.numInputPins];
        // Sequential read of source IDs:
        for(int i=0; i < this.sourceIds.length; i++)
            this.sourceIds[i] = (short) (bytes[5+i] & 0x00FF);
        // Sits right after the variable-length source list, so its position moves with p. With p=2
        // it is bytes[7].
        this.numOutputChannels = (short) (bytes[5+this.numInputPins] & 0x00FF);
        // Save the protocol:
        this.protocol = protocol;
        if(protocol == 0x0100) {
            // 16-bit little-endian config at 6+p (low byte) and 7+p (high byte).
            this.channelConfig = ((bytes[7+this.numInputPins]<<8) & (0xFF00))
                    | ((bytes[6+this.numInputPins]<<0) & (0x00FF));
            this.channelNameStringIndex = 
                    (short) (bytes[8+this.numInputPins] & 0x00FF);
            // The control bitmap fills every byte between the name index and the last byte, so its
            // size is bytes.length-10-p. Example: 14 bytes with p=2 gives 2 control bytes at
            // indices 11 and 12. The bytes are not masked, so a value above 0x7F is kept as a
            // negative short.
            this.bitmapControls = new short[
                 bytes.length-1-this.numInputPins-9
            ];
            // Save the controls:
            for(int i=0; i < this.bitmapControls.length; i++)
                this.bitmapControls[i] = 
                        (short) bytes[9+this.numInputPins+i];
            // The string index is always the last byte, whatever the control bitmap size.
            this.mixerStringIndex = 
                    (short) (bytes[bytes.length-1] & 0x00FF);
            // Default value for v2.0 fields:
            this.bitmapControlsLong = new short[0];
            this.channelConfigBitmap = 0x00000000;
            this.controls = 0x00000000;
        }
        else if(protocol == 0x0200) {
            // 32-bit little-endian bitmap at 6+p..9+p, with the byte at 6+p the least significant.
            this.channelConfigBitmap = ((bytes[9+this.numInputPins]<<24) & (0xFF000000L))
                    | ((bytes[8+this.numInputPins]<<16) & (0x00FF0000))
                    | ((bytes[7+this.numInputPins]<<8) & (0x0000FF00))
                    | ((bytes[6+this.numInputPins]<<0) & (0x000000FF));
            this.channelNameStringIndex = 
                    (short) (bytes[10+this.numInputPins] & 0x00FF);
            // Sized bytes.length-13-p and read from 11+p onward. With p=2 and 16 bytes this gives
            // 1 entry at index 13. The bytes are not masked.
            this.bitmapControlsLong = new short[
               bytes.length-2-this.numInputPins-11
            ];
            // Save the controls:
            for(int i=0; i < this.bitmapControlsLong.length; i++)
                this.bitmapControlsLong[i] = 
                        (short) bytes[11+this.numInputPins+i];
            // Under 0x0200 the controls byte is the second-to-last byte.
            this.controls = (short) (bytes[bytes.length-2] & 0x00FF);
            this.mixerStringIndex = 
                    (short) (bytes[bytes.length-1] & 0x00FF);
            // Default value for v1.0 fields:
            this.channelConfig = 0x00000000;
            this.bitmapControls = new short[0];
        }
        else {
            // An unrecognized protocol keeps only the source IDs and output channel count. All
            // other fields are zero or empty.
            this.channelConfig = 0x00000000;
            this.channelNameStringIndex = 0x0000;
            this.bitmapControls = new short[0];
            this.mixerStringIndex = 0x0000;
            
            // Default value for v2.0 fields:
            this.channelConfigBitmap = 0x00000000;
            this.bitmapControlsLong = new short[0];
            this.controls = 0x00000000;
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

        buf.append("Audio control interface mixer unit descriptor:\n");
        buf.append("----------------------------------------------\n");
        buf.append("Length: "+(int)this.length+"\n");
        buf.append("Descriptor subtype: "+(int)this.descriptorSubtype+"\n");
        buf.append("Unit ID: "+(int)this.unitId+"\n");
        buf.append("Number input pins: "+(int)this.numInputPins+"\n");
        for(int i=0; i < this.sourceIds.length; i++)
            buf.append("Source ID index "+i+": "+(int)this.sourceIds[i]+"\n");
        buf.append("Number output channels: "+(int)this.numOutputChannels+"\n");
        if(this.protocol == 0x0100) {
            buf.append("Channel config: "+(int)this.channelConfig+"\n");
            buf.append("Channel name descriptor: "+(int)this.channelNameStringIndex+"\n");
            for(int i=0; i < this.bitmapControls.length; i++)
                buf.append("Bitmap mixer controls index "+i+": "+(int)this.bitmapControls[i]+"\n");
        }
        else if(this.protocol == 0x0200) {
            buf.append("Channel config: "+this.channelConfigBitmap+"\n");
            buf.append("Channel name descriptor: "+(int)this.channelNameStringIndex+"\n");
            for(int i=0; i < this.bitmapControlsLong.length; i++)
                buf.append("Bitmap mixer controls index "+i+": "+(int)this.bitmapControlsLong[i]+"\n");
            buf.append("Controls: "+(int)this.controls+"\n");
        }
        buf.append("Mixer string descriptor: "+(int)this.mixerStringIndex+"\n");

        return(buf);
    }
    
    /**
     * Returns the IDs of the Units or Terminals to which the input pins
     * of this mixer unit are connected.
     * 
     * @return an array containing the source IDs of this mixer unit.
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
    public void setAttribute(short column, String value) {
        this.descriptorString = value;
    }

    /**
     * The column is ignored.
     */
    @Override
    public short getAttribute(short column) {
        return(this.mixerStringIndex);
    }
    
    @Override
    public int getClockId() {
        // Always -1. A mixer unit carries no clock ID here.
        return(-1);
    }

    @Override
    public int getUnitId() {
        return(this.unitId);
    }

    @Override
    public int getDescriptorType() {
        return(MIXER_UNIT_SUBTYPE);
    }
    
    @Override
    public int[] getSourceIds() {
        // Always empty. Upstream connections are reported by getInputIds.
        return(new int[0]);
    }
    
    @Override
    public String getLabel() {
        return("Mixer unit ID="+this.unitId);
    }

    @Override
    public void clear() {
        // Prints the description to standard output. No field is changed.
        System.out.println(this.describe().toString());
    }
}
