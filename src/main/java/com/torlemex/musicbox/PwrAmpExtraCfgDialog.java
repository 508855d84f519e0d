/*
 * Shows a dialog that can't be dismissed by Back, with a radio group for the power amp bias class,
 * preselected from ModuleConfig. Each selection is applied at once through
 * ModuleConfig.setPwrAmpClass, which forwards the bias to the controller. Nothing waits for
 * confirmation: the single OK button only closes the dialog, so every click takes effect
 * immediately.
 */
package com.torlemex.musicbox;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;


public class PwrAmpExtraCfgDialog extends DialogFragment implements RadioGroup.OnCheckedChangeListener
{
   private static final String   LOG_TAG = "PwrAmpExtraCfgDialog";
   
   private MainActivity          activity;
   private com.torlemex.musicbox.MediaController.PlaybackController    controller;
   
   private RadioGroup            biasRadio;
   
   /**
    * Initialise the radio button for current bias selection
    */
   private void initBiasRadio(View view)
   {
      // The listener is attached before check(), and RadioGroup.check() fires onCheckedChanged, so
      // opening the dialog re-sends the current class to the controller.
      biasRadio = (RadioGroup)view.findViewById(R.id.PwrAmpConfigDlg_BiasRadio);
      biasRadio.setOnCheckedChangeListener(this);
      
      switch ( ModuleConfig.getPwrAmpClass())
      {
         case CLASS_B:
            biasRadio.check(R.id.PwrAmpConfigDlg_ClassB);
            break;
            
         case CLASS_A_DYNAMIC:
            biasRadio.check(R.id.PwrAmpConfigDlg_ClassADynamic);
            break;

         case CLASS_A_STATIC:
            biasRadio.check(R.id.PwrAmpConfigDlg_ClassA);
            break;
      }
   }
   
   @Override
   public void onCheckedChanged(RadioGroup group, int checkedId)
   {
      Log.v(LOG_TAG, "onCheckedChange");
      
      // Selections from any other group are ignored, as are ids not listed below.
      if (group.equals(biasRadio))
      {
         switch(checkedId)
         {
            case R.id.PwrAmpConfigDlg_ClassA:
               ModuleConfig.setPwrAmpClass(ModuleConfig.PwrAmpClass.CLASS_A_STATIC);
               break;
            case R.id.PwrAmpConfigDlg_ClassADynamic:
               ModuleConfig.setPwrAmpClass(ModuleConfig.PwrAmpClass.CLASS_A_DYNAMIC);
               break;
            case R.id.PwrAmpConfigDlg_ClassB: 
               ModuleConfig.setPwrAmpClass(ModuleConfig.PwrAmpClass.CLASS_B);
               break;
         }
      }
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Together with builder.setCancelable(false), this keeps Back and outside taps from
      // dismissing the dialog.
      setCancelable(false);
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState)
   {
      activity = ((MainActivity)getActivity());
      controller = activity.getPlaybackController();
      
      // Makes sure the versions are read and the default class chosen before initBiasRadio reads
      // getPwrAmpClass.
      ModuleConfig.getInstance();
      
      Log.v(LOG_TAG, "Power Version: " + ModuleConfig.getPwrAmpVersion());
      
      @SuppressLint("InflateParams") View dialogView = activity.getLayoutInflater()
            .inflate(R.layout.pwr_amp_extra_config_dialog,  (ViewGroup) activity.findViewById(R.id.PwrAmpExtraConfigDlg));
      
      initBiasRadio(dialogView);
      
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);

      // assign dialog a custom view containing all settings
      builder.setView(dialogView);
      
      // add title
      builder.setTitle(R.string.amp_config_title);
      
      // the only button is labelled OK and simply dismisses the dialog
      String string = getString(R.string.ok);
      builder.setCancelable(false).setNegativeButton(string, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            Log.v(LOG_TAG, "Cancel");
            // Dialog.cancel() still closes the dialog even though it is not cancelable; that flag
            // only covers Back and outside touches.
            dialog.cancel();
         }
      });

      // create and return the dialog
      return builder.create();
   }
   
   /**
    * No arguments are stored; the dialog reads all its state from ModuleConfig when it is created.
    */
   public static PwrAmpExtraCfgDialog newInstance()
   {
      return new PwrAmpExtraCfgDialog();
   }
   

}
