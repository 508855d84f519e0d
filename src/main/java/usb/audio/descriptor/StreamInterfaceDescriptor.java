/*
 * Decodes a class-specific audio streaming interface descriptor, whose fields after the terminal
 * ID differ between release 1.0 and 2.0. The constructor checks the length, reads the shared
 * header, then reads one release's fields and sets the others to 0. For release 2.0 the Terminal
 * row count reports one string, whose index is the terminal string index. A string passed to
 * setAttribute is stored. Through AudioDescriptor's forwarding, getStringCount, getStringIndex and
 * setString reach these same methods.
 */
package usb.audio.descriptor;

import usb.audio.core.AudioDescriptor;

public class StreamInterfaceDescriptor extends AudioDescriptor{

 /**
  * DescriptorFactory compares this against the descriptor subtype byte, where 0x01 selects this
  * class.
  */
 public  static final int VERSION_2_02 = 0x01;

 private final short length;
 private final short descriptorType;
 private final short descriptorSubtype;
 private final short terminalId;
 private final int   adcVersion;
 private final short delayInFrames;
 private final int   audioDataFormat;
 private final short controls;
 private final short formatType;
 private final long  supportedFormats;
 private final short channels;
 private final long  channelConfig;
 private final short terminalStringIndex;
 /**
  * The only field that is not final; setAttribute, and through forwarding setString, write it
  * after construction.
  */
 private String      descriptorString;

 private static void requireLength(byte[] raw, int required){
  if(raw.length < required){
   throw new IllegalArgumentException("Descriptor too short: " + raw.length + " < " + required);
  }
 }

 public StreamInterfaceDescriptor(byte[] raw, int version){
  requireLength(raw, 4);
  if(version == VERSION_1_0){
   requireLength(raw, 7);
  } else if(version == VERSION_2_0){
   // The 2.0 layout runs through the string index at byte 15, hence 16 bytes. Releases other than
   // these two need only the header.
   requireLength(raw, 16);
  }
  length                                      = (short)(raw[0] & 0xff);
  descriptorType                              = (short)(raw[1] & 0xff);
  descriptorSubtype                           = (short)(raw[2] & 0xff);
  terminalId                                  = (short)(raw[3] & 0xff);
  adcVersion                                  = version;

  if(adcVersion == VERSION_1_0){
   delayInFrames                              = (short)(raw[4] & 0xff);
   // A 16-bit little-endian format code taken from bytes 5 and 6.
   audioDataFormat                            = (raw[5] & 0xff) | ((raw[6] << 8) & 0xff00);
   controls                                   = 0;
   formatType                                 = 0;
   supportedFormats                           = 0;
   channels                                   = 0;
   channelConfig                              = 0;
   terminalStringIndex                        = 0;
  } else if(adcVersion == VERSION_2_0){
   controls                                   = (short)(raw[4] & 0xff);
   formatType                                 = (short)(raw[5] & 0xff);
   // A 32-bit little-endian value kept in a long. The last mask is a long, so byte 9 = 0x80 gives
   // 0x80000000 = 2147483648 rather than a negative value from the int shift.
   supportedFormats                           = (raw[6] & 0xff) | ((raw[7] << 8) & 0xff00) | ((raw[8] << 16) & 0xff0000) | ((raw[9] << 24) & 0xff000000L);
   channels                                   = (short)(raw[10] & 0xff);
   channelConfig                              = (raw[11] & 0xff) | ((raw[12] << 8) & 0xff00) | ((raw[13] << 16) & 0xff0000) | ((raw[14] << 24) & 0xff000000L);
   terminalStringIndex                        = (short)(raw[15] & 0xff);
   delayInFrames                              = 0;
   audioDataFormat                            = 0;
  } else {
   delayInFrames                              = 0;
   audioDataFormat                            = 0;
   controls                                   = 0;
   formatType                                 = 0;
   supportedFormats                           = 0;
   channels                                   = 0;
   channelConfig                              = 0;
   terminalStringIndex                        = 0;
  }
 }

 // Methods to support Terminal
 @Override
 public String getLabel(short arg){return "";}
 @Override
 public short getWidth(){return descriptorType;}
 @Override
 public short getHeight(){return length;}
 /**
  * One string only for release 2.0, matching terminalStringIndex being 0 for every other release.
  */
 @Override
 public short getRow(){return (short)(adcVersion == VERSION_2_0 ? 1 : 0);}
 /**
  * The argument is ignored, so every index maps to the single terminal string index.
  */
 @Override
 public short getAttribute(short arg){return terminalStringIndex;}
 @Override
 public void  setAttribute(short arg, String string){descriptorString = string;}

 private StringBuffer describe(){
  StringBuffer buf = new StringBuffer();
  buf.append("Audio streaming interface descriptor:\n");
  buf.append("-------------------------------------\n");
  buf.append("Length: "                    + length                + "\n");
  buf.append("Descriptor subtype: "        + descriptorSubtype     + "\n");
  buf.append("Terminal ID: "               + terminalId            + "\n");
  if(adcVersion == VERSION_1_0){
   buf.append("Delay in frames: "           + delayInFrames         + "\n");
   buf.append("Audio data format: "         + audioDataFormat       + "\n");
  } else if(adcVersion == VERSION_2_0){
   buf.append("Controls: "                  + controls              + "\n");
   buf.append("Format type: "               + formatType            + "\n");
   buf.append("Supported formats: "         + supportedFormats      + "\n");
   buf.append("Channels: "                  + channels              + "\n");
   buf.append("Channel config: "            + channelConfig         + "\n");
   buf.append("Terminal string descriptor: "+ terminalStringIndex   + "\n");
  }
  return buf;
 }

    @Override
    public void clear() { System.out.println(describe().toString()); }

/*----------------------------------------*\
 | Add get/set methods as you need them   |
\*----------------------------------------*/
 public short         getDelayInFrames(){
  return delayInFrames;
 }
 public short         getDescriptorSubtype(){
  return descriptorSubtype;
 }
 public int           getFormatType(){
  // Release 2.0 reports its format-type byte. Other releases report the 16-bit format code, which
  // stays 0 for releases other than 1.0.
  return adcVersion == VERSION_2_0 ? formatType : audioDataFormat;
 }
 public short         getTerminalId(){
  return terminalId;
 }
 /** Release 2.0 only; 0 for other releases. */
 public short         getChannels(){
  return channels;
 }

}
