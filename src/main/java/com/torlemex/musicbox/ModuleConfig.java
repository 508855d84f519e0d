/*
 * Reads hardware versions and the preamp module map from AudioManager parameters once, then keeps
 * power amp class, mode and load as static state and forwards every change to the
 * PlaybackController. getInstance must run before any setter, because it fetches the controller
 * the setters call. When a power amp is fitted, it picks a default class, NORMAL mode and a load
 * of 8 and sends them; otherwise it only sets resampler 3. Version values hold the major number in
 * the high byte and the minor in the low byte, and module codes are 3-bit fields picked out by
 * slot offset.
 */
package com.torlemex.musicbox;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import java.util.StringTokenizer;

public class ModuleConfig
{
   /**
    * Shift amounts for getModuleCode. Slots sit 4 bits apart but only the low 3 bits of each are
    * read, so bit 3 of every nibble is ignored.
    */
   public static final int SLOT_OFFSET_0   = 0;
   public static final int SLOT_OFFSET_1   = 4;
   public static final int SLOT_OFFSET_2   = 8;
   public static final int SLOT_OFFSET_3   = 12;
   
   /**
    * Returned by readParameter when the key is absent or has no value. It is also the starting
    * value of each version field.
    */
   private static final int UNSET_VALUE    = -1;
   
   private static final int NOT_FITTED_CODE = 7;
   
   private static final int PWRAMP_MODEL_33  = 0x21;
   private static final int PWRAMP_MODEL_36  = 0x24;
   private static final int PWRAMP_MODEL_51  = 0x33;
   private static final int PWRAMP_MODEL_53  = 0x35;
   private static final int PWRAMP_MODEL_58  = 0x3A;
   private static final int PWRAMP_MODEL_39  = 0x27;
   private static final int PWRAMP_MODEL_43  = 0x2B;
   private static final int PWRAMP_MODEL_45  = 0x2D;
   
   public enum PwrAmpClass { CLASS_B, CLASS_A_STATIC, CLASS_A_DYNAMIC }
   public enum PwrAmpMode { NORMAL, DISABLED }
   
   private static final String TAG = "ModuleConfig";
   /**
    * Set once by getInstance. Every field is static, so a non-null instance only records that the
    * parameters have been read and the controller fetched.
    */
   private static ModuleConfig instance;
   
   private static int pwrAmpVersion = UNSET_VALUE;     // major version in the high byte, minor version in the low byte
   private static int psuVersion = UNSET_VALUE;        // "
   private static int preampVersion = UNSET_VALUE;       // "
   private static int preampModules = 0;               // 3-bit module code per slot, 7 = not fitted
   private static PwrAmpClass  pwrAmpClass;
   private static PwrAmpMode   pwrAmpMode;
   private static int          pwrAmpLoad;
   
   /**
    * Assigned in getInstance, and every setter below calls through it, so calling a setter before
    * getInstance throws NullPointerException.
    */
   private static com.torlemex.musicbox.MediaController.PlaybackController mediaController;
   
   /**
    * Queries "key=" and expects a reply of the form key=value, split on '='. An empty reply, a
    * reply naming another key, or "key=" with no value all yield -1, because the tokenizer skips
    * empty tokens. A non-numeric value makes Integer.valueOf throw NumberFormatException, which
    * reaches the caller.
    */
   private static int readParameter(AudioManager aManager, String key)
   {
      int returnValue = UNSET_VALUE;
      
      String parString = aManager.getParameters(key + "=");
      
      StringTokenizer st = new StringTokenizer(parString,"=");
      
      if (st.hasMoreTokens())
      {
         String parameter = st.nextToken();

         if (parameter.equals(key))
         {
            if (st.hasMoreTokens())
            {
               returnValue = Integer.valueOf(st.nextToken());
            }
         }
      }

      return (returnValue);
   }
   
   /**
    * Lazy set-up with no locking: the first caller does the four parameter reads and pushes the
    * defaults.
    */
   public static ModuleConfig getInstance()
   {
      if (instance == null)
      {
         instance = new ModuleConfig();
         
         AudioManager aManager = (AudioManager) MusicBoxApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
         
         psuVersion = readParameter(aManager, "PSU Version");         
         pwrAmpVersion = readParameter(aManager, "Pwramp Version");         
         preampVersion = readParameter(aManager, "Preamp Version");
         
         preampModules = readParameter(aManager, "Preamp Modules");
         
         Log.i(TAG, "Versions: Preamp " + preampVersion + " Pwramp " + Integer.toHexString(pwrAmpVersion) + " PSU " + Integer.toHexString(psuVersion));
         Log.i(TAG, "Modules: Preamp " + preampModules);
         
         
         mediaController = com.torlemex.musicbox.MediaController.PlaybackController.getInstance();
         
         if (isPwrAmpFitted())
         {
            // For example, version 0x2781 has minor 0x81, so it counts as dynamic capable and
            // starts in CLASS_A_DYNAMIC.
            if (isPwrAmpDynamicCapable())
                  pwrAmpClass = PwrAmpClass.CLASS_A_DYNAMIC;
            else
               pwrAmpClass = PwrAmpClass.CLASS_B;
            
            // Assigned first, then passed through setPwrAmpLoad so the controller gets the same
            // value. 8 lies inside the accepted 3..16 range.
            pwrAmpLoad  = 8;

            // push the current state to the media controller
            setPwrAmpClass(pwrAmpClass);
            setPwrAmpMode(PwrAmpMode.NORMAL);
            setPwrAmpLoad(pwrAmpLoad);
         }
         else
         {
            // With no power amp, pwrAmpClass and pwrAmpMode stay null and pwrAmpLoad stays 0.
            mediaController.setResampler(3);
         }
      }
      
      return(instance);
   }
   
   /**
    * Only a version of exactly 0 reads as not fitted.
    */
   public static boolean isPwrAmpFitted()
   {
      return (pwrAmpVersion != 0);
   }
   
   //-----------------------------------------------------------------------------
   // getModuleCode - returns module code for the slot at the given bit offset
   //
   //-----------------------------------------------------------------------------
   public static int getModuleCode(int slotOffset)
   {
      // For example, preampModules 0x723 with offset 4 gives 0x723 >> 4 = 0x72, and & 7 = 2.
      // Offset 8 gives 7, the not-fitted code.
      return ((preampModules >> slotOffset) & 0x07);
   }
   
   //-----------------------------------------------------------------------------
   // isModuleFitted - TRUE when module is fitted
   //
   //-----------------------------------------------------------------------------
   public static boolean isModuleFitted(int slotOffset)
   {
      return (getModuleCode(slotOffset) != NOT_FITTED_CODE);
   }
   
   
   //-----------------------------------------------------------------------------
   // getModuleName - returns the module code of the specified slot as a string,
   //                 or indicates that the slot is not fitted
   // params: 
   //  slotOffset  bit offset of the module slot
   //
   // return:
   //  string
   //-----------------------------------------------------------------------------
   public static String getModuleName(int slotOffset)
   {
      // A slot that is not fitted gets the localised string; a fitted one returns its raw code as
      // a digit, "0" to "6".
      Context appCtx = MusicBoxApplication.getAppContext();
      
      String moduleName;
      
      if (isModuleFitted(slotOffset) == false)
         moduleName = appCtx.getString(R.string.not_fitted);
      else
      {
         int code = getModuleCode(slotOffset);
         moduleName = Integer.toString(code);
      }
      
      return(moduleName);
   }
   
   public static int getMajorVersion(int aVersion)
   {
      // Integer division: 0x2D81 gives 0x2D, and the unset value -1 gives 0.
      return( aVersion / 256);
   }
   
   public static int getMinorVersion(int aVersion)
   {
      // 0x2D81 gives 0x81; with -1, Java's remainder gives -1, not 255.
      return( aVersion % 256);
   }
   
   public static int getPreampVersion()
   {
      return preampVersion;
   }

   public static int getPsuVersion()
   {
      return psuVersion;
   }

   public static int getPwrAmpVersion()
   {
      return pwrAmpVersion;
   }
   
   public static int getPwrAmpMajorVersion()
   {
      return getMajorVersion(pwrAmpVersion);
   }
   
   public static int getPwrAmpMinorVersion()
   {
      return getMinorVersion(pwrAmpVersion);
   }

   public static int getPsuMajorVersion()
   {
      return getMajorVersion(psuVersion);
   }
   
   public static int getPsuMinorVersion()
   {
      return getMinorVersion(psuVersion);
   }
   
   public static int getPreampModules()
   {
      return preampModules;
   }
   
   /**
    * The minor test keeps only the high nibble, so any minor from 0x80 to 0x8F qualifies. For
    * example, 0x2181 passes on its minor and 0x2705 passes on its major 0x27.
    */
   public static boolean isPwrAmpDynamicCapable()
   {
      // dynamic capable: minor version 0x8?, or the 039 and 045 models
      return (((getMinorVersion(pwrAmpVersion) & 0xF0) == 0x80)
              || (getMajorVersion(pwrAmpVersion)== PWRAMP_MODEL_39)
              || (getMajorVersion(pwrAmpVersion)== PWRAMP_MODEL_45));
   }

   public static void setPwrAmpLoad(int aLoad)
   {
      // Loads outside 3..16 are dropped silently, and neither the field nor the controller
      // changes.
      if ((aLoad >= 3) &&
          (aLoad <= 16))
      {
         pwrAmpLoad = aLoad;
         Log.v(TAG, "setPwrAmpLoad: "+ pwrAmpLoad);
         
         mediaController.setRecordLoad(pwrAmpLoad);
      }
   }
   
   public static int getPwrAmpLoad()
   {
      return pwrAmpLoad;
   }
   
   public static void setPwrAmpClass(PwrAmpClass aClass)
   {
      pwrAmpClass = aClass;
      Log.v(TAG, "setPwrAmpClass: " + pwrAmpClass);
      
      // The default branch shares CLASS_B's bias 0.
      switch (pwrAmpClass)
      {
         case CLASS_A_DYNAMIC:
            mediaController.setBias(2);
            break;
            
         case CLASS_A_STATIC:
            mediaController.setBias(1);
            break;
            
         case CLASS_B:
         default:
            mediaController.setBias(0);
            break;
      }
   }
   
   public static PwrAmpClass getPwrAmpClass()
   {
      return pwrAmpClass;
   }
   
   public static void setPwrAmpMode(PwrAmpMode aMode)
   {
      pwrAmpMode = aMode;
      Log.v(TAG, "setPwrAmpMode: " + pwrAmpMode);
      
      // DISABLED sets the power amp mode before the resampler, while NORMAL sets the resampler
      // first. The NORMAL resampler choice depends on the major version (0x2D gets 3), so
      // pwrAmpVersion must already be read.
      switch (pwrAmpMode)
      {
         case DISABLED:
            mediaController.setPowerAmpMode(1);
            mediaController.setResampler(3);
            break;
            
         case NORMAL:
         default:
            // the 045 uses resampler mode 3, all other power amps mode 2
            if (getMajorVersion(pwrAmpVersion)== PWRAMP_MODEL_45)
            {
               mediaController.setResampler(3);
            }
            else
            {
               mediaController.setResampler(2);
            }
            
            mediaController.setPowerAmpMode(0);
            break;
      }     
   }
   
   public static PwrAmpMode getPwrAmpMode()
   {
      return pwrAmpMode;
   }
}
