package app.stream;

import app.audio.device.Terminal;
import usb.descriptor.EndpointDescriptor;
import usb.descriptor.UnknownDescriptor;

/**
 * Parses a class-specific audio descriptor from bytes to a specialized
 * Java object.
 */
public class AudioDescriptorFactory {

    // Class methods:
    //---------------
    
    /**
     * Parses a class-specific audio descriptor from bytes. This method will
     * parse the descriptor located at <code>index</code> from bytes data.
     * 
     * @param bytes the bytes descriptor.
     * @param index the offset of the descriptor in <code>bytes</code>.
     * @param channelNumber the number of channels.
     * @param protocol the protocol code.
     * @return the parsed descriptor.
     */
    public static Terminal parse(byte[] bytes, int index,
             short channelNumber, int protocol) 
    {
        // Initialization:
        if(index < 0 || index > bytes.length - 3)
            throw new IllegalArgumentException(
                    "Descriptor offset out of range: "+index);
        // The range check above ensures index+2 is inside bytes, so all three header bytes exist.
        final int    length          = (bytes[index+0] & 0x00FF);
        final int    descriptorType  = (bytes[index+1] & 0x00FF);
        final int    subDescType     = (bytes[index+2] & 0x00FF);
        // A length under 3 cannot hold the header, and one beyond the remaining bytes would
        // overrun the copy.
        if(length < 3 || length > bytes.length - index)
            throw new IllegalArgumentException(
                    "Invalid descriptor length: "+length);
        // The copy holds exactly this descriptor starting at index 0. Subclasses that read from
        // bytes.length-1 therefore hit this descriptor's last byte, not data that follows it.
        byte[]       copy            = new byte[length];
        System.arraycopy(bytes, index, copy, 0, length);

        // Switch to the correct models
        // Endpoint descriptor type:
        if(descriptorType == 5)
            return(new EndpointDescriptor(copy));
        // Class-specific interface descriptor type:
        else if(descriptorType == 36) 
        {
            // Subtypes are dispatched only under descriptor type 36 (0x24). The protocol goes only
            // to parsers whose layout depends on it, and channelNumber only to the feature unit.
            switch(subDescType) {
                case 1:
                    return(new HeaderDescriptor(copy));
                case AudioInputTerminal.INPUT_TERMINAL_SUBTYPE:
                    return(new AudioInputTerminal(copy, protocol));
                case AudioOutputTerminal.OUTPUT_TERMINAL_SUBTYPE:
                    return(new AudioOutputTerminal(copy, protocol));
                case AudioMixerUnit.MIXER_UNIT_SUBTYPE:
                    return(new AudioMixerUnit(copy, protocol));
                case AudioSelectorUnit.SELECTOR_UNIT_SUBTYPE:
                    return(new AudioSelectorUnit(copy, protocol));
                case 6:
                    return(new FeatureUnitDescriptor(copy, 
                            channelNumber, protocol));
                case 8:
                    return(new ExtensionUnitDescriptor(copy, protocol));
                case 10:
                    return(new ClockSourceDescriptor(copy));
                case 11:
                    return(new ClockSelectorDescriptor(copy));
                case 12:
                    return(new ClockMultiplierDescriptor(copy));
                
                // Subtypes with no case, such as 7 or 9, become UnknownDescriptor instead of
                // failing. Listed subtypes can still throw IllegalArgumentException when too short
                // for the protocol.
                default:
                    return(new UnknownDescriptor(copy));
            }
        }
        else
            return(new UnknownDescriptor(copy));
    }

}
