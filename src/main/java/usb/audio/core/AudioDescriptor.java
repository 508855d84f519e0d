package usb.audio.core;

import app.audio.device.Terminal;

public abstract class AudioDescriptor extends Terminal {

  public final static int CS_INTERFACE = 0x24;
  /**
   * Release numbers in BCD form, compared with the version each constructor receives.
   */
  public final static int VERSION_1_0  = 0x100;
  public final static int VERSION_2_0  = 0x200;

}
