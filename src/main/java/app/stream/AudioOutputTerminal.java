package app.stream;

/**
 * Defines an audio control interface output terminal descriptor.
 */
public class AudioOutputTerminal extends AudioDescriptor {

    // Class fields:
    //--------------

    /**
     * Returns Descriptor subtype identification code: OUTPUT_TERMINAL.
     */
    public static final int OUTPUT_TERMINAL_SUBTYPE  = 0x03;

    // Instance fields:
    //----------------

    private       String    descriptorString;
    /** Length of the descriptor in bytes. */
    private final short     length;
    /** Descriptor type. */
    private final short     descriptorType;
    /** Descriptor subtype. */
    private final short     descriptorSubtype;
    /** Terminal ID. */
    private final short     terminalId;
    /** Terminal type. */
    private final int       terminalType;
    /** ID of the Input Terminal to which this Output Terminal is associated. */
    private final short     associatedTerminal;
    /** ID of the Unit or Terminal to which this Output Terminal is connected. */
    private final short     sourceId;
    /**
     * Identifies the Clock Entity to which this Output Terminal
     * is connected.
     */
    private final short     clockSourceId;
    /** Bitmap */
    private final int       controls;
    /** Index of a string descriptor, which describes the Output Terminal. */
    private final short     terminalStringIndex;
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
    public AudioOutputTerminal(byte[] bytes, int protocol) {
        super();
        // The minimum size covers the highest index read: byte 11 for 0x0200, byte 8 for 0x0100,
        // and byte 7 (the source ID) for any other code.
        final int required = (protocol == 0x0200) ? 12
                : (protocol == 0x0100) ? 9 : 8;
        if(bytes.length < required)
            throw new IllegalArgumentException(
                    "Output terminal descriptor too short: "+bytes.length);
        this.length = (short) (bytes[0] & 0x00FF);
        this.descriptorType = (short) (bytes[1] & 0x00FF);
        this.descriptorSubtype = (short) (bytes[2] & 0x00FF);
        this.terminalId = (short) (bytes[3] & 0x00FF);
        // 16-bit little-endian terminal type: bytes[4] is the low byte and bytes[5] the high byte.
        // Bytes 0x01, 0x03 give 0x0301.
        this.terminalType = ((bytes[5]<<8) & (0xFF00))
                | ((bytes[4]<<0) & (0x00FF));
        this.associatedTerminal = (short) (bytes[6] & 0x00FF);
        // The source ID is read for every protocol, so getInputIds always has one real entry.
        this.sourceId = (short) (bytes[7] & 0x00FF);
        // Save the protocol:
        this.protocol = protocol;
        // Fill the associated field:
        if(protocol == 0x0100) {
            // In 0x0100 the string index directly follows the source ID at byte 8.
            this.terminalStringIndex = (short) (bytes[8] & 0x00FF);
            
            // Default value for v2.0 fields:
            this.clockSourceId = -1;
            this.controls = 0x00000000;
        }
        else if(protocol == 0x0200) {
            // 0x0200 places the clock source at byte 8 and controls at bytes 9-10, which pushes
            // the string index to byte 11.
            this.clockSourceId = (short) (bytes[8] & 0x00FF);
            this.controls = ((bytes[10]<<8) & (0xFF00))
                    | ((bytes[9]<<0) & (0x00FF));
            this.terminalStringIndex = (short) (bytes[11] & 0x00FF);
        }
        else {
            // An unrecognized protocol leaves the string index 0 and the clock source -1.
            this.terminalStringIndex = 0x0000;
            
            // Default value for v2.0 fields:
            this.clockSourceId = -1;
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

        buf.append("Audio control interface output terminal descriptor:\n");
        buf.append("---------------------------------------------------\n");
        buf.append("Length: "+(int)this.length+"\n");
        buf.append("Descriptor subtype: "+(int)this.descriptorSubtype+"\n");
        buf.append("Terminal ID: "+(int)this.terminalId+"\n");
        buf.append("Terminal type: "+this.terminalType+"\n");
        buf.append("Associated terminal: "+(int)this.associatedTerminal+"\n");
        buf.append("Source ID: "+(int)this.sourceId+"\n");
        // Clock and controls exist only under 0x0200. The string index line is printed for every
        // protocol, showing 0 when unrecognized.
        if(this.protocol == 0x0200) {
            buf.append("Clock source ID: "+(int)this.clockSourceId+"\n");
            buf.append("Controls: "+(int)this.controls+"\n");
        }
        buf.append("Terminal string descriptor: "+
                (int)this.terminalStringIndex+"\n");
        
        return(buf);
    }
    
    /**
     * Returns the ID of the Clock Entity to which this Output Terminal is
     * connected.
     * 
     * @return the ID of the Clock Entity to which this Output Terminal is
     * connected.
     */
    @Override
    public int[] getSourceIds() {
        // Holds the parsed clock source only for protocol 0x0200. Otherwise the single element is
        // -1.
        return(new int[]{this.clockSourceId});
    }

    @Override
    public int[] getInputIds() {
        // Exactly one upstream unit or terminal, read at byte 7.
        return(new int[]{this.sourceId});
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

    /**
     * The column is ignored.
     */
    @Override
    public short getAttribute(short column) {
        return(this.terminalStringIndex);
    }

    /**
     * The column is ignored. This writes the same string as setName.
     */
    @Override
    public void setAttribute(short column, String value) {
        this.descriptorString = value;
    }

    @Override
    public int getClockId() {
        // Always -1. The parsed clock entity is exposed through getSourceIds.
        return(-1);
    }

    @Override
    public int getUnitId() {
        return(this.terminalId);
    }
    
    @Override
    public int getDescriptorType() {
        return(OUTPUT_TERMINAL_SUBTYPE);
    }

    @Override
    public String getLabel() {
        return("Output terminal ID="+this.terminalId);
    }

    @Override
    public void clear() {
        // Prints the description to standard output. No field is changed.
        System.out.println(this.describe().toString());
    }

    /**
     * Returns the name of the descriptor.
     * 
     * @return the name of the descriptor.
     */
    public String getName() {
        // Shares its storage with getLabel(short) and setAttribute. It stays null until either
        // setter runs.
        return(this.descriptorString);
    }
    
    /**
     * Returns an index of a string descriptor, which describes the
     * Output Terminal.
     * 
     * @return the index of a string descriptor, which describes the
     * Output Terminal.
     */
    public short getTerminalStringIndex() {
        return(this.terminalStringIndex);
    }
    
    /**
     * Indicates if a terminal is a USB streaming device.
     * 
     * @return <code>true</code> if it is a streaming device, <code>false</code>
     * otherwise.
     */
    public boolean isUsbTerminal() {
        // Inclusive range: any terminal type from 0x0100 to 0x01FF counts.
        return((terminalType >= 0x0100) && (terminalType <= 0x01FF));
    }
    
    /**
     * Sets the name of the descriptor.
     * 
     * @param name the name of the descriptor.
     */
    public void setName(String name) {
        this.descriptorString = name;
    }
    
}
