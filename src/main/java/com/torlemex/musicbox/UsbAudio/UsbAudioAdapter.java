/*
 * Binds a list of USB audio device entries to rows, each showing a name, a status message and
 * play, open and close buttons. getView inflates or reuses a row and stores the row position on
 * each button. Clicks go to the registered ItemActionListener with that position. A single
 * selected position, set from outside and -1 for none, decides which buttons are enabled on every
 * row and whether play clicks are passed on.
 */
package com.torlemex.musicbox.UsbAudio;

import androidx.annotation.NonNull;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torlemex.musicbox.R;
import com.torlemex.musicbox.remoteactions.UsbAudioResponse;

import java.util.List;

class UsbAudioAdapter extends ArrayAdapter<UsbAudioResponse.DeviceDisplayInfo>
{
    private static final String TAG = "UsbAudioAdapter";
    /**
     * -1 means no row is selected. Any other value marks the one row whose close button is
     * enabled; while it is set, play clicks are dropped and open buttons are disabled.
     */
    private int selectedPosition = -1;

    private LayoutInflater inflater;
    private Context context;
    private List<UsbAudioResponse.DeviceDisplayInfo> items;
    private ItemActionListener listener=null;

    interface ItemActionListener{
        void onPlay(int pos);
        void onOpen(int pos);
        void onClose(int pos);
    }

    UsbAudioAdapter(Context context, List<UsbAudioResponse.DeviceDisplayInfo> items)
    {
        super(context, R.layout.usb_audo_list_item, items);
        this.context = context;
        this.items = items;

        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Returns null instead of throwing for a position outside the list; getView then leaves that
     * row's old contents in place.
     */
    @Override
    public UsbAudioResponse.DeviceDisplayInfo getItem(int position)
    {
        if(position<0 || position>=items.size()){
            Log.e(TAG, "getItem: pos " + position + " is out of bounds - size " + items.size());
            return null;
        }
        return items.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;
        ViewHolder vh;
        // A new row has its child views looked up once and kept in a ViewHolder on the row's tag;
        // a recycled row gets its holder back from that tag.
        if (convertView == null) {
            vh = new ViewHolder();
            view = inflater.inflate(R.layout.usb_audo_list_item, parent, false);

            vh.deviceButton = (ImageButton)view.findViewById(R.id.usbAudioList_deviceButton);
            vh.openButton = (Button)view.findViewById(R.id.usbAudioList_openButton);
            vh.closeButton = (Button)view.findViewById(R.id.usbAudioList_closeButton);
            vh.nameView = (TextView)view.findViewById(R.id.usbAudioList_name);
            vh.messageView = (TextView)view.findViewById(R.id.usbAudioList_message);

            view.setTag(vh);
        } else {
            view = convertView;
            vh = (ViewHolder) view.getTag();
        }

        // The same button objects are reused for other positions, so the current position is
        // stored on each button and the click handlers read it back from the tag.
        vh.deviceButton.setTag(Integer.valueOf(position));
        vh.openButton.setTag(Integer.valueOf(position));
        vh.closeButton.setTag(Integer.valueOf(position));

        vh.deviceButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int position = (Integer)v.getTag();
                // Play is only forwarded while no row is selected, even if the button itself is
                // enabled.
                if(listener!=null && selectedPosition==-1) listener.onPlay(position);
            }
        });
        vh.openButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int position = (Integer)v.getTag();
                if(listener!=null) listener.onOpen(position);
            }
        });
        vh.closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int position = (Integer)v.getTag();
                if(listener!=null) listener.onClose(position);
            }
        });
        UsbAudioResponse.DeviceDisplayInfo item = getItem(position);
        if (item != null)
        {
            // Example with row 2 selected: every open button is disabled, device buttons stay
            // enabled only on opened rows, and only row 2 has an enabled close button.
            vh.deviceButton.setEnabled(item.isOpened() || selectedPosition==-1);
            vh.openButton.setEnabled(item.isOpened() && selectedPosition==-1);
            vh.closeButton.setEnabled(selectedPosition==position);

            // Manufacturer and product are joined with no separator, so M and P give MP. If both
            // are null, the localized generic device label is used.
            String deviceName="";
            if(item.getManufacturer()!=null) deviceName+=item.getManufacturer();
            if(item.getProduct()!=null) deviceName+=item.getProduct();
            if(deviceName.isEmpty()) deviceName=context.getString(R.string.usbAudio_audioDevice);

            vh.nameView.setText(deviceName);
            // An explicit message wins over the error flag; the empty string clears text left from
            // a recycled row.
            if(item.getMessage()!=null){
                vh.messageView.setText(item.getMessage());
            }else if(item.isError()){
                vh.messageView.setText(context.getString(R.string.fileMgr_error));
            }else{
                vh.messageView.setText("");
            }
        }
        return view;
    }

    /**
     * Only stores the value; rows show the new button states when getView binds them again.
     */
    void setSelectedPosition(int playingPosition) {
        this.selectedPosition = playingPosition;
    }

    void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    private class ViewHolder
    {
        ImageButton deviceButton;
        Button openButton;
        Button closeButton;
        TextView nameView;
        TextView messageView;
    }
}
