/*
 * Decodes a class-specific audio streaming endpoint descriptor into attribute, control and
 * lock-delay fields, choosing the byte layout from the release number the caller gives. Unlike the
 * other descriptor classes here it extends Terminal directly, so it has no AudioDescriptor
 * forwarding between name pairs, and clear() is what prints its dump. Content shorter than the
 * layout needs raises IllegalArgumentException, which DescriptorFactory.parse catches.
 */
package usb.audio.descriptor;

import app.audio.device.Terminal;
import usb.audio.core.AudioDescriptor;

public class StreamEndpointDescriptor extends Terminal {

 public static final int CS_ENDPOINT_SUBTYPE = 0x25;

 private final short length;
 private final short descriptorType;
 private final short descriptorSubtype;
 private final short attributes;
 private final int   adcVersion;
 private final short controls;
 private final short lockDelayUnits;
 private final int   lockDelay;

 private static void requireLength(byte[] raw, int required){
  if(raw.length < required){
   throw new IllegalArgumentException("Descriptor too short: " + raw.length + " < " + required);
  }
 }

 public StreamEndpointDescriptor(byte[] raw, int version){
  requireLength(raw, 4);
  // Release 1.0 needs 7 bytes and 2.0 needs 8. Any other release only needs the 4-byte header and
  // leaves the later fields at 0.
  if(version == AudioDescriptor.VERSION_1_0){
   requireLength(raw, 7);
  } else if(version == AudioDescriptor.VERSION_2_0){
   requireLength(raw, 8);
  }
  length                                      = (short)(raw[0] & 0xff);
  descriptorType                              = (short)(raw[1] & 0xff);
  descriptorSubtype                           = (short)(raw[2] & 0xff);
  attributes                                  = (short)(raw[3] & 0xff);
  adcVersion                                  = version;

  if(adcVersion == AudioDescriptor.VERSION_1_0){
   lockDelayUnits                             = (short)(raw[4] & 0xff);
   // A 16-bit little-endian delay, so bytes 0x02 0x01 give 0x0102 = 258. The masks keep each byte
   // unsigned.
   lockDelay                                  = (raw[5] & 0xff) | ((raw[6] << 8) & 0xff00);
   controls                                   = 0;
  } else if(adcVersion == AudioDescriptor.VERSION_2_0){
   // Release 2.0 puts the controls byte at 4, which moves the units and delay one byte later than
   // in 1.0.
   controls                                   = (short)(raw[4] & 0xff);
   lockDelayUnits                             = (short)(raw[5] & 0xff);
   lockDelay                                  = (raw[6] & 0xff) | ((raw[7] << 8) & 0xff00);
  } else {
   controls                                   = 0;
   lockDelayUnits                             = 0;
   lockDelay                                  = 0;
  }
 }

 // Methods to support Terminal
 @Override
 public String getLabel(short arg){return "";}
 @Override
 public short getWidth(){return descriptorType;}
 @Override
 public short getHeight(){return length;}
 @Override
 public short getRow(){return 0;}
 @Override
 public short getAttribute(short arg){return 0;}
 @Override
 public void setAttribute(short arg, String string){}

 /**
  * Controls is listed only for release 2.0. The lock delay lines are printed for every release and
  * show 0 for releases other than 1.0 and 2.0.
  */
 private StringBuffer describe(){
  StringBuffer buf = new StringBuffer();
  buf.append("Audio streaming endpoint descriptor:\n");
  buf.append("------------------------------------\n");
  buf.append("Length: "              + length            + "\n");
  buf.append("Descriptor subtype: "  + descriptorSubtype + "\n");
  buf.append("Attributes: "          + attributes        + "\n");
  if(adcVersion == AudioDescriptor.VERSION_2_0){
   buf.append("Controls: "           + controls          + "\n");
  }
  buf.append("Lock delay units: "    + lockDelayUnits    + "\n");
  buf.append("Lock delay: "          + lockDelay         + "\n");
  return buf;
 }

    @Override
    public void clear() { System.out.println(describe().toString()); }

/*----------------------------------------*\
 | Add get/set methods as you need them   |
\*----------------------------------------*/
 public short         getAttributes()          {return attributes;}
 public short         getDescriptorSubtype()   {return descriptorSubtype;}
 public int           getLockDelay()           {return lockDelay;}
 public short         getLockDelayUnits()      {return lockDelayUnits;}


}
