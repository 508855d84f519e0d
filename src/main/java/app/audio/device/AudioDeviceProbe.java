package app.audio.device;

import app.stream.AudioDescriptor;
import app.stream.AudioInputTerminal;
import app.stream.AudioOutputTerminal;
import app.stream.FeatureUnitDescriptor;

import usb.descriptor.ConfigurationDescriptor;
import usb.descriptor.DeviceDescriptor;
import usb.descriptor.DeviceQualifierDescriptor;
import usb.descriptor.EndpointDescriptor;
import usb.descriptor.InterfaceDescriptor;
import usb.descriptor.LanguageIdDescriptor;
import usb.descriptor.StringDescriptor;

import usb.audio.descriptor.FormatTypeDescriptor;
import usb.audio.descriptor.StreamEndpointDescriptor;
import usb.audio.descriptor.StreamInterfaceDescriptor;

import usb.device.UsbDeviceBase;

import de.dalvarix.usbaudio.request.AudioRequestCodes;
import de.dalvarix.usbaudio.request.ControlInfo;
import de.dalvarix.usbaudio.request.FeatureUnitControl;
import de.dalvarix.usbaudio.request.StreamingControlRequest;
import de.dalvarix.usbaudio.transfer.generic.impl.EmuClockSelector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Probes one USB device and derives its play and record streams, feature-unit controls, clock
 * chains and interface numbers. Everything except the device handle and the raw descriptor list
 * stays unset until readDevice finds a configuration with both audio control and audio streaming
 * interfaces.
 */
public class AudioDeviceProbe
{
  // standard audio device configuration
  private int speed;
  private boolean configured;
  private short protocol;
  private HashMap<Integer, FeatureUnitControl> recordControls,playControls,otherControls;
  private HashMap<Integer, ArrayList<ChunkQueue>> clockChains;
  
  // run-time audio stream configurations for recording and playing
  private ArrayList<StreamingControlRequest> playStreams,recordStreams;
  
  // driver configuration
  private Integer[] interfaceIds;
  private DeviceDescriptor deviceDescriptor;
  private byte[] calData=null;
  
  // access to the current USB device
  private final UsbDeviceBase device;
  
  // list of raw descriptor data read from the device
  private final ArrayList<byte[]> rawDescriptors;
  
  public AudioDeviceProbe(UsbDeviceBase dev)
  {
    // initialize
    device=dev;
    rawDescriptors=new ArrayList<byte[]>();
  }
  
  /**
   * Must run after the parsed streams and control maps exist. Some branches clear recordControls,
   * playControls and otherControls and would fail on a device that never reached the parsing step.
   */
  private void applyDeviceQuirks(int vid,int pid,ArrayList<StreamingControlRequest> record,ArrayList<StreamingControlRequest> play)
  {
    // add streaming interfaces for this device
    if (vid==0x0926&&pid==0x208) 
    {
      record.add(new StreamingControlRequest(true,(short)1,(short)3,(short)24,(short)24,(short)2,new int[]{96000},(short)0x85,294,true,true,null));
      play.add(new StreamingControlRequest(false,(short)1,(short)3,(short)24,(short)24,(short)2,new int[]{96000},(short)0x6,294,true,true,null));
    }
    
    // replace streams and controls of these devices with fixed record streams
    if (vid==0x041e)
    {
      // create one record stream per supported sample rate
      if (pid==0x3f02)
      {
        // For these product IDs, everything parsed from the descriptors is discarded and only the
        // fixed record streams below remain.
        record.clear();
        play.clear();
        recordControls.clear();
        playControls.clear();
        otherControls.clear();
        
        // create record streams
        EmuClockSelector emuClockSelector=new EmuClockSelector();
        // The four rates share one clock selector instance within a device.
        record.add(new StreamingControlRequest(true,(short)2,(short)1,(short)24,(short)24,(short)2,new int[]{44100},(short)0x82,270,true,true,emuClockSelector));
        record.add(new StreamingControlRequest(true,(short)2,(short)3,(short)24,(short)24,(short)2,new int[]{48000},(short)0x82,294,true,true,emuClockSelector));
        record.add(new StreamingControlRequest(true,(short)2,(short)7,(short)24,(short)24,(short)2,new int[]{96000},(short)0x82,582,true,true,emuClockSelector));
        record.add(new StreamingControlRequest(true,(short)2,(short)10,(short)24,(short)24,(short)2,new int[]{192000},(short)0x82,586,true,true,emuClockSelector));
      }
      if (pid==0x3f04)
      {
        record.clear();
        play.clear();
        recordControls.clear();
        playControls.clear();
        otherControls.clear();
        
        // create record streams
        EmuClockSelector emuClockSelector_A=new EmuClockSelector();
        record.add(new StreamingControlRequest(true,(short)2,(short)1,(short)24,(short)24,(short)2,new int[]{44100},(short)0x82,270,true,true,emuClockSelector_A));
        record.add(new StreamingControlRequest(true,(short)2,(short)3,(short)24,(short)24,(short)2,new int[]{48000},(short)0x82,294,true,true,emuClockSelector_A));
        record.add(new StreamingControlRequest(true,(short)2,(short)7,(short)24,(short)24,(short)2,new int[]{96000},(short)0x82,582,true,true,emuClockSelector_A));
        record.add(new StreamingControlRequest(true,(short)2,(short)10,(short)24,(short)24,(short)2,new int[]{192000},(short)0x82,586,true,true,emuClockSelector_A));
      }
      if (pid==0x3f19)
      {
        record.clear();
        play.clear();
        recordControls.clear();
        playControls.clear();
        otherControls.clear();
        
        // create record streams
        EmuClockSelector emuClockSelector=new EmuClockSelector();
        record.add(new StreamingControlRequest(true,(short)2,(short)1,(short)24,(short)24,(short)2,new int[]{44100},(short)0x82,270,true,true,emuClockSelector));
        record.add(new StreamingControlRequest(true,(short)2,(short)3,(short)24,(short)24,(short)2,new int[]{48000},(short)0x82,294,true,true,emuClockSelector));
        record.add(new StreamingControlRequest(true,(short)2,(short)7,(short)24,(short)24,(short)2,new int[]{96000},(short)0x82,582,true,true,emuClockSelector));
        record.add(new StreamingControlRequest(true,(short)2,(short)10,(short)24,(short)24,(short)2,new int[]{192000},(short)0x82,586,true,true,emuClockSelector));
      }
    }
    
    // recreate record streams with the additional flag set
    if (vid==0x04f2&&pid==0xb3eb) 
    {
      // These streams are rebuilt from their own getters with an extra trailing true argument.
      // Every other field keeps its parsed value.
      ArrayList<StreamingControlRequest> filtered=new ArrayList<StreamingControlRequest>();
      for (StreamingControlRequest current:record)
        filtered.add(new StreamingControlRequest(current.isRecordDirection(),current.getInterfaceNumber(),current.getAlternateSetting(),current.getSubframeSize(),current.getBitResolution(),current.getChannels(),current.getSampleRates(),current.getEndpointAddress(),current.getMaxPackets(),current.isShortPackets(),current.isSetSamplingFreq(),current.getEndpointDescriptor(),true));
      record.clear();
      for (StreamingControlRequest current:filtered)
        record.add(current);
    }
    
    // add CAL parameter for these devices
    if ((vid==0x29da&&pid==0x7)||vid==0xd8c&&pid==0x166)
    {
      // An empty serial, including the case where no device descriptor exists, leaves calData at
      // null.
      StringBuffer serial=new StringBuffer(getSerialNumber());
      if (serial.length()>0)
      {
        // prefix serial number with model name
        if (vid==0x29da)
          serial.insert(0,"333D01  ");
        // prefix serial number with model name
        if (vid==0xd8c)
          serial.insert(0,"ATD-4S  ");
        // Pads the prefixed serial with spaces to a multiple of four bytes.
        while (serial.length()%4!=0)
          serial.append(' ');
        
        // update CAL data array
        calData=new byte[serial.length()+8];
        // Layout: the four ASCII bytes CAL1, the padded length as 32-bit little-endian, then one
        // byte per character. For example, an 8-character prefix plus the serial 12345 gives 13,
        // padded to 16. The array is then 24 bytes long, and bytes 4 to 7 are 16, 0, 0, 0.
        calData[0]='C';
        calData[1]='A';
        calData[2]='L';
        calData[3]='1';
        calData[4]=(byte)(serial.length()&0xff);
        calData[5]=(byte)((serial.length()>>8)&0xff);
        calData[6]=(byte)((serial.length()>>16)&0xff);
        calData[7]=(byte)((serial.length()>>24)&0xff);
        // Each character is cut to its low byte, so only single-byte characters survive unchanged.
        for (int i=0;i<serial.length();i++)
          calData[i+8]=(byte)serial.charAt(i);
      }
    }
  }
  
  // filter supported sample rates via a given range
  private static final int sampleRates[]=new int[]{8000,16000,24000,32000,44100,48000};
  /**
   * Returns the fixed rates within min and max, inclusive and in ascending order. For example, min
   * 16000 and max 44100 give 16000, 24000, 32000 and 44100. Rates above 48000 are never returned.
   */
  private int[] filterSampleRates(int min,int max)
  {
    ArrayList<Integer> filtered=new ArrayList<Integer>();
    for (int i=0;i<sampleRates.length;i++)
      if (sampleRates[i]>=min&&sampleRates[i]<=max)
        filtered.add(sampleRates[i]);
    int[] result=new int[filtered.size()];
    for (int i=0;i<result.length;i++)
      result[i]=filtered.get(i);
    return(result);
  }
  
  /**
   * Label indices 0, 1 and 2 are manufacturer, product and serial. They hold the decoded strings
   * only after readDevice has set them.
   */
  public String getManufacturer()
  {
    // returns the manufacturer string
    if (deviceDescriptor==null)
      return("");
    return(deviceDescriptor.getLabel((short)0));
  }
  
  public String getProductName()
  {
    // returns the product name
    if (deviceDescriptor==null)
      return("");
    return(deviceDescriptor.getLabel((short)1));
  }
  
  public String getSerialNumber()
  {
    // returns the serial number
    if (deviceDescriptor==null)
      return("");
    return(deviceDescriptor.getLabel((short)2));
  }

  /**
   * Returns false only when an exception escapes, including the one thrown when no device
   * descriptor can be read. A device that is not a sound card still returns true, so callers must
   * check isConfigured() as well.
   */
  public boolean readDevice(int index)
  {
    // initialize
    configured=false;
    // These are reset on every call, so a device without the CAL quirk or without a serial number
    // leaves getCalData() returning null.
    calData=null;
    try
    {
      // get device speed
      speed=device.getDeviceSpeed();
      
      // read device descriptor
      byte[] data=device.readDescriptor(1,0,18,22,2);
      // Falls back to the device descriptor cached by the device layer when the live read returns
      // nothing.
      if (data==null)
        data=device.getCachedDeviceDescriptor();
      // rawDescriptors is never cleared, so calling readDevice again appends to the descriptors
      // gathered by earlier calls.
      rawDescriptors.add(data);
      deviceDescriptor=null;
      if (data!=null)
      {
        // decode data into device descriptor
        deviceDescriptor=new DeviceDescriptor(data);
        deviceDescriptor.clear();

        // print some device descriptor data
        System.out.println("Vendor ID: 0x"+Integer.toHexString(deviceDescriptor.getIdVendor()));
        System.out.println("Product ID: 0x"+Integer.toHexString(deviceDescriptor.getIdProduct()));

        // read device qualifier descriptor if device speed is 3 and supplied USB version >=2
        if (speed==3)
        {
          if (deviceDescriptor.getBcdUsb()>=0x0200)
          {
            // read device qualifier descriptor
            data=device.readDescriptor(6,0,10,20,10);
            rawDescriptors.add(data);
            if (data!=null)
            {
              // decode device qualifier descriptor
              DeviceQualifierDescriptor deviceQualifierDescriptor=new DeviceQualifierDescriptor(data);
              deviceQualifierDescriptor.clear();
              
              // read configuration(s) at other speed
              if (deviceQualifierDescriptor.getNumConfigurationsOtherSpeed()>0)
              {
                for (int i=0;i<deviceQualifierDescriptor.getNumConfigurationsOtherSpeed();i++)
                {
                  // read configuration descriptor for other speed
                  data=device.readDescriptor(7,i,0x04,0x04,0);
                  if (data!=null)
                  {
                    rawDescriptors.add(data);
                    // retrieve config length
                    int tl=((data[3]<<8)&0xff00)|(data[2]&0xff);
                    // The four-byte read covers only the header; bytes 2 and 3 hold wTotalLength
                    // little-endian. For example, data[2]=0x64 and data[3]=0x01 give 356, and the
                    // whole configuration is then read with that length.
                    data=device.readDescriptor(7,i,tl,tl+1000,100);
                    if (data!=null)
                    {
                      // complete configuration found
                      System.out.println("Found config at other speed!");
                      rawDescriptors.add(data);
                    }
                  }
                }
              }
              else
                System.out.println("No configurations at other speed!");
            }
            else
              System.out.println("Device qualifier descriptor could not be read/is not supported!");
          }
        }
        
        // read string descriptor language IDs
        LanguageIdDescriptor languageIdDescriptor=null;
        data=device.readDescriptor(3,0x00,10,100,10);
        if (data!=null)
        {
          rawDescriptors.add(data);
          // Byte 0 is bLength. If it is larger than what was received, the descriptor was cut
          // short and is read again with bLength as the length.
          if ((data[0]&0xff)<=data.length)
          {
            languageIdDescriptor=new LanguageIdDescriptor(data);
            languageIdDescriptor.clear();
          }
          else
          {
            // reading a language descriptor longer than the default value, read it again with new length
            byte[] tempData=device.readDescriptor(3,0x00,data[0]&0xff,(data[0]&0xff)*2,data[0]&0xff);
            if (tempData!=null)
            {
              rawDescriptors.add(tempData);
              languageIdDescriptor=new LanguageIdDescriptor(tempData);
              languageIdDescriptor.clear();
            }
            else
              System.out.println("String descriptor language descriptor could not be successfully read!");
          }
        }

        // read string descriptors for various device informations
        if (languageIdDescriptor!=null)
        {
          int[] ids=languageIdDescriptor.getLanguageIds();
          if (ids.length>0)
          {
            // Only the first language ID is used for every string lookup.
            int languageId=ids[0];
            // A string index of zero means the field has no string, so no request is sent. Found
            // strings replace the attribute, and getManufacturer, getProductName and
            // getSerialNumber read them back.
            for (short i=0;i<deviceDescriptor.getRow();i++)
              // update device descriptor attributes with strings read
              if (deviceDescriptor.getAttribute(i)!=0x00)
              {
                // read string descriptor for retrieving device strings
                data=device.readStringDescriptor(deviceDescriptor.getAttribute(i),languageId,50,400,50);
                if (data!=null)
                {
                  rawDescriptors.add(data);
                  // Same bLength check as for the language descriptor: a truncated string is read
                  // again at its full length. Otherwise the first read is decoded directly.
                  if ((data[0]&0xff)>data.length)
                  {
                    // reading a string descriptor longer than then default length, read it again with new length
                    System.out.println("String descriptor longer than initial length! Total length="+(data[0]&0xff));
                    byte[] tempData=device.readStringDescriptor(deviceDescriptor.getAttribute(i),languageId,data[0]&0xff,(data[0]&0xff)*2,data[0]&0xff);
                    if (tempData!=null)
                    {
                      // update device descriptor attribute with device name found
                      StringDescriptor stringDescriptor=new StringDescriptor(tempData);
                      String name=stringDescriptor.getText();
                      System.out.println("Found string: "+name);
                      deviceDescriptor.setAttribute(i,name);
                    }
                    else
                      System.out.println("String descriptor at index "+i+" could not be properly read!");
                  }
                  else
                  {
                    // update device descriptor attribute with device name found
                    StringDescriptor stringDescriptor=new StringDescriptor(data);
                    String name=stringDescriptor.getText();
                    System.out.println("Found string: "+name);
                    deviceDescriptor.setAttribute(i,name);
                  }
                }
                else
                  System.out.println("String descriptor at index "+i+" not found!");
              }
              else
                System.out.println("No string descriptor present for device descriptor, index "+i+".");
          }
        }
        
        // This flag goes to the configuration parser and covers exactly the vendor and product
        // pairs that applyDeviceQuirks rebuilds completely.
        boolean isUSBCreativeDevice=deviceDescriptor.getIdVendor()==0x041e&&(deviceDescriptor.getIdProduct()==0x3f02||deviceDescriptor.getIdProduct()==0x3f04||deviceDescriptor.getIdProduct()==0x3f19)?true:false;
        
        // read configuration descriptors
        System.out.println("Number configurations="+deviceDescriptor.getNumConfigurations());
        ArrayList<ConfigurationDescriptor> configurations=new ArrayList<ConfigurationDescriptor>();
        for (int i=0;i<deviceDescriptor.getNumConfigurations();i++)
        {
          // read configuration descriptor for current speed
          data=device.readDescriptor(2,i,0x04,0x04,0);
          if (data!=null)
          {
            rawDescriptors.add(data);
            // retrieve config length
            int tl=((data[3]<<8)&0xff00)|(data[2]&0xff);
            // Same two-step read as for the other-speed configurations: the header first, then the
            // full wTotalLength. For example, 0x64 and 0x01 give 356 bytes.
            data=device.readDescriptor(2,i,tl,tl+1000,100);
            if (data!=null)
            {
              // complete configuration found
              rawDescriptors.add(data);
              configurations.add(new ConfigurationDescriptor(data,isUSBCreativeDevice));
            }
          }
          // check if configuration descriptor is available at cache
          if (data==null)
          {
            // Reached when either the header read or the full read failed, because data is null in
            // both cases. The cached copy is used only if it is non-empty.
            byte[] cfgData=device.getCachedConfigurationDescriptor(i,index);
            System.out.println("Cached config descriptor object="+cfgData);
            if (cfgData!=null&&cfgData.length>0)
            {
              rawDescriptors.add(cfgData);
              configurations.add(new ConfigurationDescriptor(cfgData,isUSBCreativeDevice));
            }
          }
        }
        
        // check for audio device
        boolean isAudioDevice=false;
        // 00:00:00
        if (deviceDescriptor.getDeviceClass()==0x00&&deviceDescriptor.getDeviceSubclass()==0x00&&deviceDescriptor.getDeviceProtocol()==0x00)
          isAudioDevice=true;
        // ef:02:01
        if (deviceDescriptor.getDeviceClass()==0xef&&deviceDescriptor.getDeviceSubclass()==0x02&&deviceDescriptor.getDeviceProtocol()==0x01)
          isAudioDevice=true;
          
        // Audio is assumed for class 00/00/00, where the class is given per interface, and for
        // EF/02/01, which marks a device that uses interface association descriptors. Any other
        // class skips the audio parsing, but the method still returns true.
        if (isAudioDevice)
        {
          // check configurations for audio control interfaces and audio streaming interfaces
          ArrayList<ConfigurationDescriptor> audioControlStreamingConfigurations=new ArrayList<ConfigurationDescriptor>();
          // Only configurations with at least one audio control and one audio streaming interface
          // qualify, and only the first of them is used.
          for (ConfigurationDescriptor current:configurations)
            if (current.getAudioControlInterfaces().size()>0&&current.getAudioStreamingInterfaces().size()>0)
              audioControlStreamingConfigurations.add(current);
          
          // if at least one acceptable is found, probe it
          if (audioControlStreamingConfigurations.size()>0)
          {
            // at least one audio device found with audio control and audio streaming interfaces
            configured=true;
            
            // read audio device graph using first configuration
            ConfigurationDescriptor cd=audioControlStreamingConfigurations.get(0);
            
            // store the configuration value of the selected configuration
            protocol=cd.getConfigurationValue();
            
            // filter only audio control interfaces
            ArrayList<AudioDescriptor> audioDescriptors=new ArrayList<AudioDescriptor>();
            for (Terminal current:cd.getAudioControlInterfaces())
              if (current instanceof AudioDescriptor)
                audioDescriptors.add((AudioDescriptor)current);
            
            // fill all nodes into a list
            HashMap<Integer,Node> nodes=new HashMap<Integer,Node>();
            for (AudioDescriptor current:audioDescriptors)
              nodes.put(current.getUnitId(),new Node(current.getUnitId(),current.getLabel(),current));
            
            // check for references, count number of incoming references and track referred node ids for given node ids
            for (AudioDescriptor current:audioDescriptors)
            {
              // Builds forward edges. Each unit that lists this node among its input IDs becomes a
              // next node and gets one more incoming reference. The break counts a unit once even
              // if several of its input pins name the same node.
              Node lastNode=nodes.get(current.getUnitId());
              for (AudioDescriptor referredAudioNode:audioDescriptors)
                for (int i=0;i<referredAudioNode.getInputIds().length;i++)
                  if (referredAudioNode.getInputIds()[i]==lastNode.getId())
                  {
                    lastNode.addNextId(referredAudioNode.getUnitId());
                    nodes.get(referredAudioNode.getUnitId()).incrementRefCount();
                    break;
                  }
            }
            
            // list of play/record control nodes
            playControls=new HashMap<Integer,FeatureUnitControl>();
            recordControls=new HashMap<Integer,FeatureUnitControl>();
            otherControls=new HashMap<Integer,FeatureUnitControl>();
            
            // list of clock source sources of all input and output terminals
            ArrayList<Integer> startClockIds=new ArrayList<Integer>();
            
            // find all input terminal root elements and walk down their chain to get feature unit descriptors if record/play
            for (AudioDescriptor current:audioDescriptors)
              if (current instanceof AudioInputTerminal)
              {
                // current input terminal node
                AudioInputTerminal inputTerminal=(AudioInputTerminal)current;
                // featureControls is created once per input terminal and is cleared at the start
                // of each pass of the walk below, so each pass maps only the controls on its path.
                ArrayList<FeatureUnitControl> featureControls=new ArrayList<FeatureUnitControl>();
                
                // cache clock source id if available
                if (current.getSourceIds().length>0)
                {
                  // Only the first source ID of a terminal is taken as its clock start, and each
                  // ID is stored only once.
                  int sourceId=current.getSourceIds()[0];
                  if (!startClockIds.contains(sourceId))
                    startClockIds.add(sourceId);
                }
                
                // initialize lastNode as first node in node pair list
                Node lastNode=nodes.get(current.getUnitId());
                // restore the branches consumed by walks of earlier input terminals
                for (Node node:nodes.values())
                  node.rewindNextIds();
                System.out.println("==================================");
                AudioOutputTerminal outputTerminal=null;
                boolean nextEntry=false;
                // Each pass starts again at the input terminal and follows single links to a node
                // with no successor. At a fork, pollNextId removes the branch it takes, so the
                // next pass from the same terminal takes the next branch. nextEntry asks for
                // another pass after any fork.
                do
                {
                  nextEntry=false;
                  featureControls.clear();
                  outputTerminal=null;
                  
                  // print last node
                  System.out.println(lastNode.getName());
                 
                  // get next id of referred input terminal
                  Node nextNode=lastNode;
                  // nextNode can end on any unit with no successor, not just an output terminal.
                  // Only an output terminal sets the role check below.
                  Integer[] nextIds=null;
                  do
                  {
                    // stop if no further nodes available
                    nextIds=nextNode.getNextIds();
                    if (nextIds.length>0)
                    {
                      // more than one referenced unit: consume one and walk the chain again afterwards
                      if (nextIds.length>1)
                      {
                        System.out.println("This entry has more than 1 next entry, consuming one!");
                        
                        // consume one entry
                        nextNode=nodes.get(nextNode.pollNextId());
                        nextEntry=true;
                      }
                      else
                      {
                        // one single entry referred
                        System.out.println("This entry has exactly 1 next entry!");
                        nextNode=nodes.get(nextIds[0]);
                      }
                      
                      // print next node
                      System.out.println(nextNode.getName());
                      
                      // collect controls of feature units
                      if (nextNode.getEntity() instanceof FeatureUnitDescriptor)
                      {
                        FeatureUnitDescriptor fud=(FeatureUnitDescriptor)nextNode.getEntity();
                        // Controls from every feature unit on the path are added, whatever
                        // position the unit has in the chain.
                        featureControls.addAll(fud.getRequests());
                      }
                    }
                    else
                      System.out.println("This entry does not refer to a next entry.");
                  }
                  while (nextIds.length>0);

                  // check if an output terminal has been reached
                  System.out.println("******************************");
                  if (nextNode.getEntity() instanceof AudioOutputTerminal)
                  {
                    // cast output terminal
                    outputTerminal=(AudioOutputTerminal)nextNode.getEntity();
                    
                    // cache clock source id if available
                    if (outputTerminal.getSourceIds().length>0)
                    {
                      int sourceId=outputTerminal.getSourceIds()[0];
                      if (!startClockIds.contains(sourceId))
                        startClockIds.add(sourceId);
                    }
                  }

                  // map feature units if found
                  if (featureControls.size()>0)
                  {
                    // outputTerminal is cleared at the start of each pass, so a pass that ends on a
                    // unit with no successor is treated as a dead end.
                    if (outputTerminal!=null)
                    {
                      // A path from USB into the device to a non-USB output is play. A path from a
                      // non-USB input to USB out is record. Both ends USB, or neither, counts as
                      // other.
                      if (inputTerminal.isUsbTerminal()&&!outputTerminal.isUsbTerminal())
                      {
                        System.out.println("Play feature controls found.");
                        for (FeatureUnitControl control:featureControls)
                        {
                          System.out.println("Play control name="+control.getName()+",unit ID="+control.getChannel());
                          playControls.put(control.getIdentifier(),control);
                        }
                      }
                      else
                      if (!inputTerminal.isUsbTerminal()&&outputTerminal.isUsbTerminal())
                      {
                        System.out.println("Record feature controls found.");
                        for (FeatureUnitControl control:featureControls)
                        {
                          System.out.println("Record control name="+control.getName()+",unit ID="+control.getChannel());
                          recordControls.put(control.getIdentifier(),control);
                        }
                      }
                      else
                      {
                        System.out.println("No clear roles found, assigning feature controls to other.");
                        for (FeatureUnitControl control:featureControls)
                        {
                          System.out.println("Other control name="+control.getName()+",unit ID="+control.getChannel());
                          otherControls.put(control.getIdentifier(),control);
                        }
                      }
                    }
                    else
                    {
                      System.out.println("Dead end found, assigning feature controls to other.");
                      for (FeatureUnitControl control:featureControls)
                      {
                        System.out.println("Other control name="+control.getName()+",unit ID="+control.getChannel());
                        otherControls.put(control.getIdentifier(),control);
                      }
                    }
                  }
                }
                while (nextEntry);
              }
            
            // update otherControls if control has also been found in playControls or recordControls
            for (Integer id:playControls.keySet())
              otherControls.remove(id);
            // A control found on both a play or record path and an ambiguous path is kept only in
            // its play or record map.
            for (Integer id:recordControls.keySet())
              otherControls.remove(id);

            // for each clock source, find a pair of inputs/outputs which are to be traced to the original clock source
            clockChains=new HashMap<Integer,ArrayList<ChunkQueue>>();
            for (Integer currentClockId:startClockIds)
            {
              // clock id -1 is an invalid id and is skipped
              if (currentClockId>=0)
              {
                ArrayList<ChunkQueue> clockChain=new ArrayList<ChunkQueue>();
                // One queue holds one trace from a terminal back towards a clock source. A
                // terminal with several clock sources splits into several queues under the same
                // start ID.
                ChunkQueue firstQueue=new ChunkQueue(currentClockId);
                
                // find start terminal from where to trace the clock identified by clockId
                AudioDescriptor startDescriptor=null;
                // The start element is the first descriptor whose clock ID equals the stored
                // source ID. If none matches, this start ID gets no entry in clockChains.
                for (AudioDescriptor current:audioDescriptors)
                  if (current.getClockId()==currentClockId)
                  {
                    startDescriptor=current;
                    break;
                  }
                
                // valid start descriptor found
                if (startDescriptor!=null)
                {
                  System.out.println("Clock source ID="+currentClockId+" start element found!");
                  firstQueue.addFirst(startDescriptor);
                  clockChain.add(firstQueue);
                  clockChains.put(currentClockId,clockChain);
                  
                  // iterate over chunk queues and add newly found sources to queue until all AudioDescriptor sources are consumed
                  boolean finished=false;
                  int maxloop=0;
                  do
                  {
                    // finished stays true only when every queue head is a clock source. A source
                    // ID that matches no descriptor leaves that head unchanged, so the loop runs
                    // until the 100-pass cap.
                    finished=true;
                    // do not use enhanced for loop --> clock chain is modified during the loop
                    for (int i=0;i<clockChain.size();i++)
                    {
                      // get terminal to query for its clock source id(s)
                      ChunkQueue currentChunkQueue=clockChain.get(i);
                      // An index loop is used because queues appended in this pass are visited
                      // later in the same pass, since clockChain.size() is read on every
                      // iteration.
                      AudioDescriptor currentTerminal=currentChunkQueue.peek();
                      
                      // clock sources are the end of a chain, skip querying for more source ids
                      if (currentTerminal.getDescriptorType()!=10)
                      {
                        // ID of source to consume found
                        int[] sourceIds=currentTerminal.getSourceIds();
                        // lastChunkQueue is obtained before the first source is prepended. Queues
                        // for the second and later sources are built from it rather than from the
                        // extended queue.
                        ChunkQueue lastChunkQueue=currentChunkQueue.reversedCopy();
                        
                        // check each new id
                        ChunkQueue nextChunkQueue;
                        for (int j=0;j<sourceIds.length;j++)
                        {
                          // print next clock id to find
                          System.out.println("Next required clock source ID="+sourceIds[j]);
                          
                          // With three sources, the first extends the current queue, the middle
                          // one gets a queue from lastChunkQueue.reversedCopy(), and the last gets
                          // lastChunkQueue itself. Each of the last two is appended to clockChain.
                          if (j==0)
                            // first source extends the existing entry
                            nextChunkQueue=currentChunkQueue;
                          else
                          if (j==sourceIds.length-1)
                          {
                            // new ChunkQueue entry must be added at the end
                            nextChunkQueue=lastChunkQueue;
                            clockChain.add(nextChunkQueue);
                          }
                          else
                          {
                            // new ChunkQueue entry must be added at the end, copied from the end chunk
                            nextChunkQueue=lastChunkQueue.reversedCopy();
                            clockChain.add(nextChunkQueue);
                          }
                            
                          for (AudioDescriptor unreadDescriptor:audioDescriptors)
                          {
                            // enter if current clock id matches current source id to check for
                            if (unreadDescriptor.getClockId()==sourceIds[j])
                            {
                              // source chunk found
                              nextChunkQueue.addFirst(unreadDescriptor);
                              // Only the first descriptor whose clock ID matches the source is
                              // prepended, and the next head is taken from it in the following
                              // pass.
                              break;
                            }
                          }
                        }
                        finished=false;
                      }
                    }
                    maxloop++;
                  }
                  while (!finished&&maxloop<100);
                  
                  // maxloop reached
                  if (maxloop==100)
                    System.err.println("Maxloop reached while parsing clock entities --> something is wrong!");
                }
              }
            }
            
            // print clock id chain chunks
            System.out.println("Clock entity chain overview:");
            System.out.println("############################");
            for (Integer currentClockId:clockChains.keySet())
            {
              System.out.println("Clock source ID: "+currentClockId);
              System.out.println("$$$$$$$$$$$$$$$$");
              ArrayList<ChunkQueue> chunkList=clockChains.get(currentClockId);
              for (ChunkQueue chunk:chunkList)
              {
                System.out.println("Next chain:");
                System.out.println("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
                // walk through each chunk entity
                chunk.rewind();
                // chunk.next() returns null after the last element, which ends the walk. rewind()
                // must come first so every element is visited.
                while (true)
                {
                  Terminal terminal=chunk.next();
                  if (terminal==null)
                    break;
                  terminal.clear();
                }
                System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
              }
            }
            System.out.println("############################");
            
            // initialize audio streaming request instances
            playStreams=new ArrayList<StreamingControlRequest>();
            recordStreams=new ArrayList<StreamingControlRequest>();
            
            // check data for audio streaming interfaces
            Iterator<Terminal> it=cd.getAudioStreamingInterfaces().iterator();
            // These hold the fields of the streaming setting being collected. They carry over to
            // the next setting unless a later descriptor overwrites them.
            boolean colFinished=false,isRecord=false;
            short minAltLength=-1,resolution=-1,channelCount=-1,streamChannels=0,endpointAddress=-1,bInterfaceNumber=-1,bAlternateSetting=-1;
            int[] samplingFrequencies=null;
            int maxPacketSize=-1;
            boolean hasLatency=false,hasFreqControl=false;
            while (it.hasNext())
            {
              Terminal next=it.next();
              // an interface descriptor starts a new streaming interface setting
              if (next instanceof InterfaceDescriptor)
              {
                InterfaceDescriptor id=(InterfaceDescriptor)next;
                // An interface descriptor flushes the previous setting only if that setting
                // reached its audio streaming endpoint descriptor. A setting without one, such as
                // an alternate setting with no endpoints, is never stored.
                System.out.println("New streaming interface - try to flush previous!");
                
                // colFinished is set to true if all information has been attached to the data collector and it can be stored
                if (colFinished)
                {
                  // create request instance
                  StreamingControlRequest request=new StreamingControlRequest(isRecord,bInterfaceNumber,bAlternateSetting,minAltLength,resolution,channelCount,samplingFrequencies,endpointAddress,maxPacketSize,hasLatency,hasFreqControl,null);
                  // endpointAddress is reset only after a flush, so the next stored setting
                  // records its own first endpoint.
                  request.printSummary();
                  
                  // store stream request if collector is supposed to be stored
                  if (isRecord)
                  {
                    System.out.println("Add new record stream config!");
                    recordStreams.add(request);
                  }
                  else
                  {
                    System.out.println("Add new play stream config!");
                    playStreams.add(request);
                  }
                  
                  // reset bEndpointAddress
                  endpointAddress=-1;
                }
                
                // set interface number and alternate setting
                bInterfaceNumber=id.getInterfaceNumber();
                bAlternateSetting=id.getAlternateSetting();
                
                // mark main track as not being completed
                colFinished=false;
              }
              else
              if (next instanceof StreamInterfaceDescriptor)
              {
                System.out.println("AS Interface descriptor found");
                
                // audio streaming interface descriptor
                StreamInterfaceDescriptor sid=(StreamInterfaceDescriptor)next;
                short inTerId=sid.getTerminalId();
                // release 2.0 gives the channel count here rather than in the format type descriptor
                streamChannels=sid.getChannels();
                // The terminal linked to this streaming interface decides the direction. If it is
                // an output terminal the stream is record; otherwise, including when no descriptor
                // matches, it is play.
                isRecord=false;
                
                // find input or output terminal descriptor
                Iterator<AudioDescriptor> ti=audioDescriptors.iterator();
                while (ti.hasNext())
                {
                  AudioDescriptor current=ti.next();
                  if (current.getUnitId()==inTerId&&current instanceof AudioOutputTerminal)
                    // record terminal found
                    isRecord=true;
                }
              }
              else
              if (next instanceof FormatTypeDescriptor)
              {
                System.out.println("AS Format type descriptor found");
                
                // collect relevant information from descriptor
                FormatTypeDescriptor ftd=(FormatTypeDescriptor)next;
                // The subframe size (release 2.0: subslot size) is in bytes and is stored as bits.
                // For example, 3 bytes gives 24.
                minAltLength=(short)(((ftd.getSubframeSize()!=0?ftd.getSubframeSize():ftd.getSubslotSize())*8));
                resolution=ftd.getBitResolution();
                channelCount=ftd.getChannelCount()!=0?ftd.getChannelCount():streamChannels;
                // A sampling frequency count of zero means a continuous range. The range is then
                // reduced to the fixed list in filterSampleRates, so it can come out empty.
                samplingFrequencies=ftd.getSamplingFrequencyCount()==0?filterSampleRates(ftd.getLowestSamplingFrequency(),ftd.getHighestSamplingFrequency()):ftd.getSamplingFrequencies();
              }
              else
              if (next instanceof EndpointDescriptor)
              {
                System.out.println("Endpoint descriptor found");
                
                // endpoint descriptor
                EndpointDescriptor ed=(EndpointDescriptor)next;
                // Only the first endpoint of a setting is kept. Any further endpoint descriptor in
                // the same setting is logged and ignored.
                if (endpointAddress==-1)
                {
                  endpointAddress=ed.getEndpointAddress();
                  maxPacketSize=ed.getMaxPacketSize();
                }
                else
                  System.out.println("Ignoring additional endpoint descriptor (synch endpoint).");
              }
              else
              if (next instanceof StreamEndpointDescriptor)
              {
                // mark main track as completed
                colFinished=true;
                
                // stream endpoint descriptor
                StreamEndpointDescriptor sed=(StreamEndpointDescriptor)next;
                // hasLatency is true when bit 7 of the attributes is clear. hasFreqControl is true
                // when bit 0 is set.
                System.out.println("AS Endpoint descriptor found, attributes field="+sed.getAttributes());
                
                // determine if endpoint has latency
                hasLatency=(sed.getAttributes()&0x80)==0?true:false;
                // determine if frequency change is possible
                hasFreqControl=(sed.getAttributes()&0x1)!=0?true:false;
              }
              else
              // nothing interesting found
              System.out.println("Ignoring unknown descriptor "+next);
            }
            
            // flush remaining stream configuration if it has been completed
            if (colFinished)
            {
              // create request instance
              StreamingControlRequest request=new StreamingControlRequest(isRecord,bInterfaceNumber,bAlternateSetting,minAltLength,resolution,channelCount,samplingFrequencies,endpointAddress,maxPacketSize,hasLatency,hasFreqControl,null);
              // The last setting has no following interface descriptor to trigger its flush, so it
              // is stored here if it is complete.
              request.printSummary();
              
              // store stream request if collector is supposed to be stored
              if (isRecord)
              {
                System.out.println("Add new record stream config!");
                recordStreams.add(request);
              }
              else
              {
                System.out.println("Add new play stream config!");
                playStreams.add(request);
              }
            }

            // store interface numbers of all interface descriptors
            ArrayList<Integer> terminalIds=new ArrayList<Integer>();
            // Interface numbers are added in this order: other interfaces, then audio control,
            // then audio streaming. Each alternate setting adds its own entry, so the same number
            // can appear more than once.
            Iterator<Terminal> itTerminal=cd.getOtherInterfaces().iterator();
            while (itTerminal.hasNext())
            {
              Terminal terminal=itTerminal.next();
              if (terminal instanceof InterfaceDescriptor)
              {
                InterfaceDescriptor current=(InterfaceDescriptor)terminal;
                terminalIds.add(new Integer(current.getInterfaceNumber()));
              }
            }
            itTerminal=cd.getAudioControlInterfaces().iterator();
            while (itTerminal.hasNext())
            {
              Terminal terminal=itTerminal.next();
              if (terminal instanceof InterfaceDescriptor)
              {
                InterfaceDescriptor current=(InterfaceDescriptor)terminal;
                terminalIds.add(new Integer(current.getInterfaceNumber()));
              }
            }
            itTerminal=cd.getAudioStreamingInterfaces().iterator();
            while (itTerminal.hasNext())
            {
              Terminal terminal=itTerminal.next();
              if (terminal instanceof InterfaceDescriptor)
              {
                InterfaceDescriptor current=(InterfaceDescriptor)terminal;
                terminalIds.add(new Integer(current.getInterfaceNumber()));
              }
            }
            // The array is built before applyDeviceQuirks runs, so quirks that replace streams do
            // not change the interface numbers.
            interfaceIds=(Integer[])terminalIds.toArray(new Integer[0]);
            
            // apply some device quirks
            applyDeviceQuirks(deviceDescriptor.getIdVendor(),deviceDescriptor.getIdProduct(),recordStreams,playStreams);
            
            // assign control roles for some special devices
            assignControlRoles(deviceDescriptor.getIdVendor(),deviceDescriptor.getIdProduct(),recordControls,playControls,otherControls);
          }
          else
            System.out.println("No audio control and streaming info found, this device is not a sound card!");
        }
        else
        {
          System.out.println("Device class="+deviceDescriptor.getDeviceClass()+", subclass="+deviceDescriptor.getDeviceSubclass()+", protocol="+deviceDescriptor.getDeviceProtocol());
          System.out.println("This device is probably not a sound card!");
        }
      }
      else
        throw new UnsupportedOperationException("Could not read device descriptor!");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
    return true;
  }
  
  private void assignControlRoles(int idVendor, int idProduct, HashMap<Integer, FeatureUnitControl> record, HashMap<Integer, FeatureUnitControl> play, HashMap<Integer, FeatureUnitControl> other)
  {
  }

  /**
   * Entity ID 1 falls through to 0x7, so both read one byte. ID 2 is volume, and every other ID is
   * treated as success with no transfer.
   */
  public boolean handleFeatureControl(FeatureUnitControl ctl)
  {
    // find control type to handle for with certain supported bmaControls values
    System.out.println("Selector: "+ctl.getEntityId());
    switch (ctl.getEntityId())
    {
      case 1:
        // mute control
      case 0x7:
      {
        byte[] data=new byte[1];
        // 0xA1 is a class request to an interface, device to host, and 0x81 is GET_CUR. wValue
        // packs the entity ID above the selector, and wIndex packs the channel above the request
        // code.
        int result=device.syncControlTransfer(AudioRequestCodes.GET_CUR_INTERFACE,AudioRequestCodes.GET_CUR,(((ctl.getEntityId())<<8)&0xff00)|(ctl.getSelector()&0xff),(((ctl.getChannel())<<8)&0xff00)|(ctl.getRequestCode()&0xff),data,1,500);
        boolean success=false;
        if (result<0)
        {
          System.out.println("Synchronous control transfer problem, status="+result);
          ctl.setCurrent(0);
        }
        else
        {
          // The byte is sign-extended, so 0xFF is stored as -1.
          ctl.setCurrent((int)(data[0]));
          success=true;
        }
        ctl.printSummary();
        return success;
      }
      case 2:
        // volume control
      {
        byte[] data=new byte[2];
        // get initial set of information from the audio device
        int result=device.syncControlTransfer(AudioRequestCodes.GET_CUR_INTERFACE,AudioRequestCodes.GET_CUR,(((ctl.getEntityId())<<8)&0xff00)|(ctl.getSelector()&0xff),(((ctl.getChannel())<<8)&0xff00)|(ctl.getRequestCode()&0xff),data,2,500);
        boolean success=false;
        if (result<0)
        {
          System.out.println("Synchronous control transfer problem, status="+result);
          ctl.setCurrent(0);
          success=false;
        }
        else
        {
          // set current value for decoded value
          int value=((data[1]<<8)&0xff00)|(data[0]&0xff);
          // Converts the raw 16-bit value to signed. For example, 0xFF00 (65280) becomes
          // 0x7F00-32768 = -256.
          ctl.setCurrent(value>32767?(value&0x7fff)-32768:value);
          success=true;
        }
        // 0x82, 0x83 and 0x84 are GET_MIN, GET_MAX and GET_RES. They reuse the same two-byte
        // buffer, which each response overwrites.
        result=device.syncControlTransfer((short)0xa1,AudioRequestCodes.GET_MIN,(((ctl.getEntityId())<<8)&0xff00)|(ctl.getSelector()&0xff),(((ctl.getChannel())<<8)&0xff00)|(ctl.getRequestCode()&0xff),data,2,500);
        if (result<0)
        {
          System.out.println("Synchronous control transfer problem, status="+result);
          // If a read fails, the full signed 16-bit range is used as the default and the method
          // reports failure. A failed GET_CUR is not overridden by later successful reads.
          ctl.setMinimum(-32768);
          success=false;
        }
        else
        {
          // set minimum value for decoded value
          int value=((data[1]<<8)&0xff00)|(data[0]&0xff);
          ctl.setMinimum(value>32767?(value&0x7fff)-32768:value);
        }
        result=device.syncControlTransfer((short)0xa1,AudioRequestCodes.GET_MAX,(((ctl.getEntityId())<<8)&0xff00)|(ctl.getSelector()&0xff),(((ctl.getChannel())<<8)&0xff00)|(ctl.getRequestCode()&0xff),data,2,500);
        if (result<0)
        {
          System.out.println("Synchronous control transfer problem, status="+result);
          ctl.setMaximum(32767);
          success=false;
        }
        else
        {
          // set maximum value for decoded value
          int value=((data[1]<<8)&0xff00)|(data[0]&0xff);
          ctl.setMaximum(value>32767?(value&0x7fff)-32768:value);
        }
        result=device.syncControlTransfer((short)0xa1,AudioRequestCodes.GET_RES,(((ctl.getEntityId())<<8)&0xff00)|(ctl.getSelector()&0xff),(((ctl.getChannel())<<8)&0xff00)|(ctl.getRequestCode()&0xff),data,2,500);
        if (result<0)
        {
          System.out.println("Synchronous control transfer problem, status="+result);
          // A failed resolution read returns false at once with resolution 1, whatever the earlier
          // reads gave.
          ctl.setResolution(1);
          ctl.printSummary();
          return false;
        }
        else
        {
          // set resolution value for decoded value
          int value=((data[1]<<8)&0xff00)|(data[0]&0xff);
          // The resolution is kept non-negative by dropping the sign bit. For example, 0x8001
          // becomes 1.
          ctl.setResolution(value>32767?value&0x7fff:value);
        }
        ctl.printSummary();
        return success;
      }
      default:
        // unsupported control
        System.out.println("Unsupported control!");
        ctl.printSummary();
        return true;
    }
  }
  
  public short getProtocol()
  {
    return(protocol);
  }
  
  public byte[] getCalData()
  {
    return(calData);
  }
  
  public Integer[] getInterfaceIds()
  {
    return(interfaceIds);
  }
  
  public int getSpeed()
  {
    return(speed);
  }
  
  public boolean isConfigured()
  {
    return(configured);
  }
  
  public HashMap<Integer,FeatureUnitControl> getOtherControls()
  {
    return(otherControls);
  }
  
  public HashMap<Integer,FeatureUnitControl> getPlayControls()
  {
    return(playControls);
  }
  
  public ArrayList<StreamingControlRequest> getPlayStreams()
  {
    return(playStreams);
  }
  
  public ArrayList<byte[]> getRawDescriptors()
  {
    return(rawDescriptors);
  }
  
  public HashMap<Integer,FeatureUnitControl> getRecordControls()
  {
    return(recordControls);
  }
  
  public ArrayList<StreamingControlRequest> getRecordStreams()
  {
    return(recordStreams);
  }

  /**
   * Every control is reported as supported.
   */
  public boolean isSupported(ControlInfo ci)
  {
    return(true);
  }
  
  
  
  /**
   * A node of the unit graph, with forward links to the units that name it as an input. refCount
   * counts those incoming links.
   */
  public static class Node
  {
    private final int id;
    private final String name;
    private final AudioDescriptor entity;
    private final ArrayList<Integer> nextIds;
    private final ArrayList<Integer> allNextIds;
    private int refCount;
    
    public Node(int id,String name,AudioDescriptor entity)
    {
      // initialize instance
      this.id=id;
      this.name=name;
      this.entity=entity;
      nextIds=new ArrayList<Integer>();
      allNextIds=new ArrayList<Integer>();
      refCount=0;
    }
    
    public int getId()
    {
      return(id);
    }
    
    public AudioDescriptor getEntity()
    {
      return(entity);
    }
    
    /**
     * Returns a snapshot array, so polling later does not change arrays already returned.
     */
    public Integer[] getNextIds()
    {
      return(nextIds.toArray(new Integer[0]));
    }
    
    public int getRefCount()
    {
      return(refCount);
    }
    
    public String getName()
    {
      return(name);
    }
    
    public void incrementRefCount()
    {
      refCount++;
    }
    
    public void addNextId(int id)
    {
      nextIds.add(id);
      allNextIds.add(id);
    }
    
    private void rewindNextIds()
    {
      nextIds.clear();
      nextIds.addAll(allNextIds);
    }
    
    /**
     * Removes and returns the oldest remaining link. On an empty list, ArrayList.remove(0) throws
     * IndexOutOfBoundsException, so callers check getNextIds() first.
     */
    public Integer pollNextId()
    {
      return(nextIds.remove(0));
    }
  }
}
