/*
 * Turns the descriptor that starts at an offset in a raw byte buffer into a Terminal object. The
 * class is picked from the type byte and, for class-specific interface descriptors, from the
 * subtype and format-type bytes. Constructors reject short content with IllegalArgumentException,
 * which parse catches, so that content, like any unmatched combination, comes back as an
 * UnknownDescriptor.
 */
package usb.audio.descriptor;

import app.audio.device.Terminal;
import usb.descriptor.EndpointDescriptor;
import usb.descriptor.InterfaceDescriptor;
import usb.descriptor.UnknownDescriptor;

public class DescriptorFactory{

 public static Terminal parse(byte[] raw, int offset, int releaseNumber){

  int available      = raw.length - offset;
  // Clamped to the bytes left so an overstated length byte never reads past the buffer: with 10
  // bytes, offset 6 and a length byte of 9, the length is 4. offset must be below raw.length,
  // because raw[offset] is read before any check and that index error is not caught.
  int length         = Math.min(raw[offset] & 0xff, available);
  // Header bytes beyond the clamped length read as 0, so a length byte of 0 yields empty content,
  // type 0 and an UnknownDescriptor.
  int descriptorType = length > 1 ? raw[offset +1] & 0xff : 0;
  int descriptorSub  = length > 2 ? raw[offset +2] & 0xff : 0;     // Descriptor subtype
  int formatType     = length > 3 ? raw[offset +3] & 0xff : 0;

  byte[] content     = new byte[length];
  System.arraycopy(raw, offset, content, 0, length);

  try{
   return parseContent(content, descriptorType, descriptorSub, formatType, releaseNumber);
  } catch(IllegalArgumentException e){
   return new UnknownDescriptor(content);
  }

 }

 private static Terminal parseContent(byte[] content, int descriptorType, int descriptorSub, int formatType, int releaseNumber){

  switch(descriptorType){
   case 4:
    return new InterfaceDescriptor(content);
   case 5:
    return new EndpointDescriptor(content);
   case StreamEndpointDescriptor.CS_ENDPOINT_SUBTYPE:
    return new StreamEndpointDescriptor(content, releaseNumber);
   case usb.audio.core.AudioDescriptor.CS_INTERFACE:
    // Subtype 0x01 gives a StreamInterfaceDescriptor, and subtype 0x02 gives a
    // FormatTypeDescriptor only when the format-type byte is 0x01.
    switch(descriptorSub){
     case StreamInterfaceDescriptor.VERSION_2_02:
      return new StreamInterfaceDescriptor(content, releaseNumber);
     case FormatTypeDescriptor.FORMAT_TYPE_II:
      switch(formatType){
       case FormatTypeDescriptor.FORMAT_TYPE_I: 
        return new FormatTypeDescriptor(content, releaseNumber);
       default:
       return new UnknownDescriptor(content);
      }
     default:
      return new UnknownDescriptor(content);
    }
   default:
    return new UnknownDescriptor(content);
  }

 }

}
