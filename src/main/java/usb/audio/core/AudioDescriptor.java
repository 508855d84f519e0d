package usb.audio.core;

import app.audio.device.Terminal;

public abstract class AudioDescriptor extends Terminal {

  public final static int CS_INTERFACE = 0x24;
  /**
   * Release numbers in BCD form, compared with the version each constructor receives.
   */
  public final static int VERSION_1_0  = 0x100;
  public final static int VERSION_2_0  = 0x200;

  // The class-specific descriptors name Terminal's roles after their fields. Each pair below is one
  // role; a descriptor overrides one name of each pair and the other name hands on to it.
  public short getType() { return getWidth(); }
  public short getWidth() { return getType(); }
  public short getLength() { return getHeight(); }
  public short getHeight() { return getLength(); }
  public short getStringCount() { return getRow(); }
  public short getRow() { return getStringCount(); }
  public String getString(short index) { return getLabel(index); }
  public String getLabel(short index) { return getString(index); }
  public short getStringIndex(short index) { return getAttribute(index); }
  public short getAttribute(short index) { return getStringIndex(index); }
  public void setString(short index, String string) { setAttribute(index, string); }
  public void setAttribute(short index, String value) { setString(index, value); }
  public void print() { clear(); }
  public void clear() { print(); }

}
