package app.stream;

/**
 * Defines an audio control interface input terminal descriptor.
 */
public class AudioInputTerminal extends AudioDescriptor {

    // Class fields:
    //--------------

    /**
     * Returns Descriptor subtype identification code: INPUT_TERMINAL.
     */
    public static final int INPUT_TERMINAL_SUBTYPE  = 0x02;

    // Instance fields:
    //----------------

    private       String descriptorString;
    /** Length of the descriptor in bytes. */
    private final short  length;
    /** Descriptor type. */
    private final short  descriptorType;
    /** Descriptor subtype. */
    private final short  descriptorSubtype;
    /** Terminal ID. */
    private final short  terminalId;
    /** Terminal type. */
    private final int    terminalType;
    /** ID of the Output Terminal to which this Input Terminal is associated. */
    private final short  associatedTerminal;
    /** Id of the Clock Entity to which this Input Terminal is connected. */
    private final short  clockSourceId;
    /** Number of logical output channels in the Terminal's output audio channel cluster. */
    private final short  numChannels;
    /** Describes the spatial location of the logical channels. */
    private final int    channelConfig;
    /** Channel configuration bitmap (v2.0). */
    private final long   channelConfigBitmap;
    /** Index of a string descriptor, which describes the first logical channel. */
    private final short  channelNamesStringIndex;
    /** Index of a string descriptor, which describes this Input Terminal. */
    private final short  terminalStringIndex;
    /** Bitmap Controls specifies the active low controls in this entity. */
    private final int    controls;
    /** Holds the protocol code. */
    private final int    protocol;

    // Constructors:
    //--------------

    /**
     * Constructs a new object instance.
     * 
     * @param bytes the descriptor data.
     * @param protocol the protocol code.
     */
    public AudioInputTerminal(byte[] bytes, int protocol) {
        super();
        // Minimum sizes cover the highest index read for each protocol: byte 16 for 0x0200, byte
        // 11 for 0x0100, and byte 6 (the associated terminal) for any other code. Shorter input is
        // rejected before any field is read.
        final int required = (protocol == 0x0200) ? 17
                : (protocol == 0x0100) ? 12 : 7;
        if(bytes.length < required)
            throw new IllegalArgumentException(
                    "Input terminal descriptor too short: "+bytes.length);
        // Masking with 0x00FF turns a signed Java byte into 0..255, so a raw 0xC8 (-56) becomes
        // 200 instead of a negative value.
        this.length = (short) (bytes[0] & 0x00FF);
        this.descriptorType = (short) (bytes[1] & 0x00FF);
        this.descriptorSubtype = (short) (bytes[2] & 0x00FF);
        this.terminalId = (short) (bytes[3] & 0x00FF);
        // Little-endian 16-bit value: bytes[4] is the low byte and bytes[5] the high byte. The
        // masks drop sign extension, so bytes 0x01, 0x02 give 0x0201.
        this.terminalType = ((bytes[5]<<8) & (0xFF00))
                | ((bytes[4]<<0) & (0x00FF));
        this.associatedTerminal = (short) (bytes[6] & 0x00FF);
        // Save the protocol:
        this.protocol = protocol;
        // Fill the associated field:
        if(protocol == 0x0100) {
            // The 0x0100 layout follows the associated terminal with the channel count, then a
            // 16-bit channel config at bytes 8-9 (low byte first).
            this.numChannels = (short) (bytes[7] & 0x00FF);
            this.channelConfig = ((bytes[9]<<8) & (0xFF00))
                    | ((bytes[8]<<0) & (0x00FF));
            this.channelNamesStringIndex = (short) (bytes[10] & 0x00FF);
            this.terminalStringIndex = (short) (bytes[11] & 0x00FF);
            
            // Default value for v2.0 fields:
            this.clockSourceId = -1;
            // For 0x0100, clockSourceId stays -1, so getSourceIds reports {-1} instead of a real
            // clock ID.
            this.channelConfigBitmap = 0x00000000;
            this.controls = 0x00000000;
        }
        else if(protocol == 0x0200) {
            // The 0x0200 layout inserts the clock source at byte 7, so every later field sits one
            // byte further than in 0x0100.
            this.clockSourceId = (short) (bytes[7] & 0x00FF);
            this.numChannels = (short) (bytes[8] & 0x00FF);
            // 32-bit little-endian bitmap from bytes 9-12, with bytes[9] as the least significant
            // byte.
            this.channelConfigBitmap = ((bytes[12]<<24) & (0xFF000000L))
                    | ((bytes[11]<<16) & (0x00FF0000))
                    | ((bytes[10]<<8) & (0x0000FF00))
                    | ((bytes[9]<<0) & (0x000000FF));
            this.channelNamesStringIndex = (short) (bytes[13] & 0x00FF);
            // 16-bit controls bitmap from bytes 14-15, low byte first.
            this.controls = ((bytes[15]<<8) & (0xFF00))
                    | ((bytes[14]<<0) & (0x00FF));
            this.terminalStringIndex = (short) (bytes[16] & 0x00FF);
            
            // Default value for v1.0 fields:
            this.channelConfig = 0x00000000;
        }
        else {
            // For an unrecognized protocol, only the 7 common bytes are parsed and every
            // layout-specific field is zero or -1.
            this.numChannels = 0x0000;
            this.channelConfig = 0x00000000;
            this.channelNamesStringIndex = 0x0000;
            this.terminalStringIndex = 0x0000;
            
            // Default value for v2.0 fields:
            this.clockSourceId = -1;
            this.channelConfigBitmap = 0x00000000;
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

        buf.append("Audio control interface input terminal descriptor:\n");
        buf.append("--------------------------------------------------\n");
        buf.append("Length: "+(int)this.length+"\n");
        buf.append("Descriptor subtype: "+(int)this.descriptorSubtype+"\n");
        buf.append("Terminal ID: "+(int)this.terminalId+"\n");
        buf.append("Terminal type: "+this.terminalType+"\n");
        buf.append("Associated terminal: "+(int)this.associatedTerminal+"\n");
        // Only fields parsed for the current protocol are printed. An unrecognized protocol prints
        // just the common header lines.
        if(this.protocol == 0x0100) {
            buf.append("Number channels: "+(int)this.numChannels+"\n");
            buf.append("Channel config: "+(int)this.channelConfig+"\n");
            buf.append("Channel names string descriptor: "+
                    (int)this.channelNamesStringIndex+"\n");
            buf.append("Terminal string descriptor: "+
                    (int)this.terminalStringIndex+"\n");
        }
        else if(this.protocol == 0x0200) {
            buf.append("Clock source ID: "+(int)this.clockSourceId+"\n");
            buf.append("Number channels: "+(int)this.numChannels+"\n");
            buf.append("Channel config: "+this.channelConfigBitmap+"\n");
            buf.append("Channel names string descriptor: "+
                    (int)this.channelNamesStringIndex+"\n");
            buf.append("Controls: "+(int)this.controls+"\n");
            buf.append("Terminal string descriptor: "+
                    (int)this.terminalStringIndex+"\n");
        }
        
        return(buf);
    }
    
    /**
     * Returns the ID of the Clock Entity to which this Input Terminal is
     * connected.
     * 
     * @return the ID of the Clock Entity to which this Input Terminal is
     * connected.
     */
    @Override
    public int[] getSourceIds() {
        // Holds the parsed clock source only for protocol 0x0200. Otherwise the single element is
        // -1.
        return(new int[]{this.clockSourceId});
    }

    @Override
    public String getLabel(short column) {
        return(this.descriptorString);
    }

    /**
     * Returns the descriptor type byte.
     */
    @Override
    public short getWidth() {
        return(this.descriptorType);
    }

    /**
     * Returns the descriptor's own length byte, not bytes.length.
     */
    @Override
    public short getHeight() {
        return(this.length);
    }

    @Override
    public short getRow() {
        return(1);
    }

    /**
     * The column is ignored. One string is shared by every column and is read back by
     * getLabel(short), which returns null until this is called.
     */
    @Override
    public void setAttribute(short column, String value) {
        this.descriptorString = value;
    }

    /**
     * The column is ignored. The value is 0 when the protocol was not recognized.
     */
    @Override
    public short getAttribute(short column) {
        return(this.terminalStringIndex);
    }
    
    /**
     * Always -1 for this class. The parsed clock entity is exposed through getSourceIds.
     */
    @Override
    public int getClockId() {
        return(-1);
    }

    @Override
    public int getUnitId() {
        return(this.terminalId);
    }

    /**
     * Returns the subtype constant 0x02, not the descriptorType field.
     */
    @Override
    public int getDescriptorType() {
        return(INPUT_TERMINAL_SUBTYPE);
    }
    
    @Override
    public int[] getInputIds() {
        return(new int[0]);
    }
    
    @Override
    public String getLabel() {
        return("Input terminal ID="+this.terminalId);
    }

    /**
     * Prints the description to standard output. No field is changed.
     */
    @Override
    public void clear() {
        System.out.println(this.describe().toString());
    }

    /**
     * Returns to which Output Terminal this Input Terminal is
     * associated.
     * 
     * @return to which Output Terminal this Input Terminal is
     * associated.
     */
    public short getAssociatedTerminal() {
        return(this.associatedTerminal);
    }
    
    /**
     * Returns the ID of the Input Terminal.
     * 
     * @return The ID of the Input Terminal.
     */
    public short getTerminalId() {
        return(this.terminalId);
    }
    
    /**
     * Returns the descriptor terminal type.
     * 
     * @return the descriptor terminal type.
     */
    public int getTerminalType() {
        return(terminalType);
    }
    
    /**
     * Indicates if a terminal is a USB streaming device.
     * 
     * @return <code>true</code> if it is a streaming device, <code>false</code>
     * otherwise.
     */
    public boolean isUsbTerminal() {
        // Inclusive range check: 0x0101 gives true, 0x0201 gives false.
        return((terminalType >= 0x0100) && (terminalType <= 0x01FF));
    }
}
