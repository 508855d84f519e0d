/*
 * Decodes a class-specific audio streaming format-type descriptor from its raw bytes, with a field
 * layout that depends on the release number passed in. The constructor first checks the byte count
 * the chosen layout needs, then reads the shared four-byte header and that release's fields.
 * Fields the layout lacks get 0, or -1 for the range bounds when rates come as a list. The
 * Terminal methods expose descriptor type and length, and clear() prints a text dump, which
 * print() also reaches through AudioDescriptor's forwarding.
 */
package usb.audio.descriptor;

import usb.audio.core.AudioDescriptor;

public class FormatTypeDescriptor extends AudioDescriptor{

 public static final int FORMAT_TYPE_I  = 0x01;
 public static final int FORMAT_TYPE_II = 0x02;

 private final short length;
 private final short descriptorType;
 private final short descriptorSubtype;
 private final short formatType;
 private final int   adcVersion;
 private final short channelCount;
 private final short subframeSize;
 private final short bitResolution;
 private final short samplingFrequencyCount;
 private final int   lowestSamplingFrequency;
 private final int   highestSamplingFrequency;
 private final int[] samplingFrequencies;
 private final short subslotSize;

 /**
  * Throws IllegalArgumentException, which DescriptorFactory.parse turns into an UnknownDescriptor.
  */
 private static void requireLength(byte[] raw, int required){
  if(raw.length < required){
   throw new IllegalArgumentException("Descriptor too short: " + raw.length + " < " + required);
  }
 }

 public FormatTypeDescriptor(byte[] raw, int version){
  requireLength(raw, 4);
  if(version == VERSION_1_0){
   requireLength(raw, 8);
   int count = raw[7] & 0xff;
   // A count of 0 means a continuous range: two 3-byte rates at bytes 8 to 13, so 14 bytes are
   // needed. Otherwise count rates of 3 bytes each follow byte 7, so a count of 2 needs 8 + 6 =
   // 14.
   requireLength(raw, count == 0 ? 14 : 8 + (count * 3));
  } else {
   // Any release other than 1.0 only needs the header plus bytes 4 and 5.
   requireLength(raw, 6);
  }
  length                 = (short)(raw[0] & 0xff);
  descriptorType         = (short)(raw[1] & 0xff);
  descriptorSubtype      = (short)(raw[2] & 0xff);
  formatType             = (short)(raw[3] & 0xff);
  adcVersion             = version;

  if(adcVersion == VERSION_1_0){
   channelCount          = (short)(raw[4] & 0xff);
   subframeSize          = (short)(raw[5] & 0xff);
   bitResolution         = (short)(raw[6] & 0xff);
   samplingFrequencyCount= (short)(raw[7] & 0xff);
   subslotSize           = 0;
   if(samplingFrequencyCount == 0){
    // Rates are 3-byte little-endian, so bytes 0x44 0xAC 0x00 give 0xAC44 = 44100. The masks stop
    // the shifted bytes from sign-extending.
    lowestSamplingFrequency = (raw[8] & 0xff) | ((raw[9] << 8) & 0xff00) | ((raw[10] << 16) & 0xff0000);
    highestSamplingFrequency = (raw[11] & 0xff) | ((raw[12] << 8) & 0xff00) | ((raw[13] << 16) & 0xff0000);
    samplingFrequencies = new int[0];
   } else {
    // -1 marks that the rates come as the discrete list below rather than as a range.
    lowestSamplingFrequency = highestSamplingFrequency = -1;
    samplingFrequencies = new int[samplingFrequencyCount];
    for(int i=0; i<samplingFrequencies.length; i++){
     samplingFrequencies[i] = (raw[(i*3) + 8] & 0xff) | ((raw[(i*3) + 9] << 8) & 0xff00) | ((raw[(i*3) + 10] << 16) & 0xff0000);
    }
   }
  } else if(adcVersion == VERSION_2_0){
   channelCount          = 0;
   subframeSize          = 0;
   subslotSize           = (short)(raw[4] & 0xff);
   bitResolution         = (short)(raw[5] & 0xff);
   samplingFrequencyCount= 0;
   lowestSamplingFrequency = 0;
   highestSamplingFrequency = 0;
   samplingFrequencies = new int[0];
  } else {
   // Releases other than 1.0 and 2.0 still read bytes 4 and 5 as release 2.0 does, but describe
   // prints neither for them.
   channelCount          = 0;
   subframeSize          = 0;

   samplingFrequencyCount= 0;
   lowestSamplingFrequency = 0;
   highestSamplingFrequency = 0;
   samplingFrequencies = new int[0];
   subslotSize           = (short)(raw[4] & 0xff);
   bitResolution         = (short)(raw[5] & 0xff);
  }
 }

 // Methods to support Terminal
 @Override
 public String getLabel(short arg){return "";}
 @Override
 public short getWidth(){return descriptorType;}
 /**
  * Reports the length byte as read, which can exceed raw.length when parse clamped the copy.
  */
 @Override
 public short getHeight(){return length;}
 @Override
 public short getRow(){return 0;}
 @Override
 public short getAttribute(short arg){return 0;}
 @Override
 public void setAttribute(short arg, String string){}

 /**
  * Builds the text printed by clear(); the fields listed follow the same release branches as the
  * constructor.
  */
 private StringBuffer describe(){
  StringBuffer buf       = new StringBuffer();
  buf.append("Audio streaming format type descriptor:\n");
  buf.append("---------------------------------------\n");
  buf.append("Length: "                    + length             + "\n");
  buf.append("Descriptor subtype: "        + descriptorSubtype  + "\n");
  buf.append("Format type: "               + formatType         + "\n");
  if(adcVersion == VERSION_1_0){
   buf.append("Number channels: "           + channelCount           + "\n");
   buf.append("Subframe size: "             + subframeSize           + "\n");
   buf.append("Bit resolution: "            + bitResolution          + "\n");
   buf.append("Number sampling frequencies: " + samplingFrequencyCount + "\n");
   if(samplingFrequencyCount == 0){
    buf.append("Lowest sampling frequency: "   + lowestSamplingFrequency + "\n");
    buf.append("Highest sampling frequency: "  + highestSamplingFrequency + "\n");
   } else {
    for(int i=0; i<samplingFrequencies.length; i++){
     buf.append("Sampling frequency index " + i + ": " + samplingFrequencies[i] + "\n"); 
    }
   }
  } else if(adcVersion == VERSION_2_0){
   buf.append("Subslot size: "              + subslotSize    + "\n");
   buf.append("Bit resolution: "            + bitResolution  + "\n");
  }
  
  return buf;
 }

    @Override
    public void clear() { System.out.println(describe().toString()); }

/*----------------------------------------*\
 | Add get/set methods as you need them   |
\*----------------------------------------*/
 public short         getBitResolution(){
  return bitResolution;
 }
 public short         getDescriptorSubtype(){
  return descriptorSubtype;
 }
 /**
  * Empty for a continuous range, for release 2.0 and for unknown releases.
  */
 public int[]         getSamplingFrequencies(){
  return samplingFrequencies;
 }
 public short        getFormatType(){
  return formatType;
 }
 public int          getHighestSamplingFrequency(){
  return highestSamplingFrequency;
 }
 public int          getLowestSamplingFrequency(){
  return lowestSamplingFrequency;
 }
 public short        getChannelCount(){
  return channelCount;
 }
 public short        getSamplingFrequencyCount(){
  return samplingFrequencyCount;
 }
 public short        getSubframeSize(){
  return subframeSize;
 }
 /** Release 2.0 only: the bytes a sample takes, as the subframe size does for release 1.0. */
 public short        getSubslotSize(){
  return subslotSize;
 }

}
