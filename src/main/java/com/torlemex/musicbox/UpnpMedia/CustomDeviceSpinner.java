/*
 * Extends the spinner to report its popup opening and closing to a ChildStackListener and to
 * filter selection events. performClick marks the popup open and reports growth; when the window
 * regains focus while the popup is marked open, the popup counts as dismissed and closePopup
 * reports the change. The spinner registers itself as its own selection listener and forwards to
 * the caller's listener only when the selected device name differs from the last one forwarded.
 */
package com.torlemex.musicbox.UpnpMedia;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.torlemex.musicbox.MediaView.ChildStackListener;

public class CustomDeviceSpinner extends AppCompatSpinner implements
		AdapterView.OnItemSelectedListener {
    private boolean popupOpen = false;
    private ChildStackListener spinnerEventsListener;

    private static final String LOG_TAG = "CustomDeviceSpinner";

    private OnItemSelectedListener externalItemListener;
    private String lastSelected = null;
	
	public CustomDeviceSpinner(Context context) {
		super(context);
	}
	
	/**
	 * Regaining focus is the only event here that ends the open state set in performClick.
	 */
	@Override
	public void onWindowFocusChanged(boolean pHasFocus) {
		
		Log.d(LOG_TAG, "onWindowFocusChanged");
		
		super.onWindowFocusChanged(pHasFocus);
		
		if(isPopupOpen() && pHasFocus){
			Log.i(LOG_TAG, "closing popup");
		    closePopup();
		}
		
	}
	
	public void closePopup(){
	    popupOpen = false;
	    if(spinnerEventsListener != null){
	            // Call the OnChildStackChanged method of the spinner's events listener
	            spinnerEventsListener.onChildStackChanged();
	    }
	}
	
	public boolean isPopupOpen(){
	    return popupOpen;
	}
		     
	@Override
	public boolean performClick() {
	    popupOpen = true;
	    if(spinnerEventsListener != null){
	            // Call the OnChildStackGrown method of the spinner's events listener
	            spinnerEventsListener.onChildStackGrown();
	    }
	    return super.performClick();
	}
	
	public void setSpinnerEventsListener(
	            ChildStackListener pOnSpinnerEventsListener){
	    spinnerEventsListener = pOnSpinnerEventsListener;
	}

	/**
	 * Returns the DeviceInfo name at that position, or null for any other item type, which
	 * onItemSelected then ignores.
	 */
	private String getItemValue(int pos) {
		DeviceInfo val;

		if (getItemAtPosition(pos) instanceof DeviceInfo) {
			val = (DeviceInfo) getItemAtPosition(pos);
		} else {
			return null;
		}

		return val.name;
	}

	public CustomDeviceSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomDeviceSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

		String val = getItemValue(position);
		
		Log.i(LOG_TAG, "onSelected: " + position + " selected " + lastSelected
						+ " this " + val);
		
		// Selections are compared by name, so picking devices named A, A, then B forwards A and B
		// only; two devices with the same name count as one, and a null name is never forwarded.
		if (val != null && !val.equals(lastSelected)) {
		    lastSelected = val;
			if (externalItemListener != null) {
				externalItemListener.onItemSelected(parent, view, position, id);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void setSelection(int position) {
		Log.i(LOG_TAG, "setSelection: " + position);
		super.setSelection(position);

	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listen) {
		// Passing null clears the base listener too, so no selection reaches onItemSelected.
		externalItemListener = listen;

		// Selections go through this spinner, which forwards only changed devices
		super.setOnItemSelectedListener(listen == null ? null : this);
	}

}
