/*
 * Shows the USB audio devices of the current external-source renderer and lets the user pick a
 * recording gain and format for them. onStart looks up the renderer's action and product proxies
 * through the OpenHome control point, registers this fragment as their listener and sends a LIST
 * request. Change notifications lead to a notification query, and a new USB audio notification id
 * leads to another LIST. Each UsbAudioResponse then rebuilds the device list, gain spinner and
 * format spinner on the UI thread. Spinner changes and device row buttons are sent back as
 * UsbAudioRemoteAction requests.
 */
package com.torlemex.musicbox.UsbAudio;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torlemex.musicbox.Config.InputConfig;
import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.RendererDevice;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.ProductProxy;
import com.torlemex.musicbox.proxies.RendererRemoteActionProxy;
import com.torlemex.musicbox.proxies.TrackInfoSource;
import com.torlemex.musicbox.remoteactions.NotificationRemoteAction;
import com.torlemex.musicbox.remoteactions.NotificationResponse;
import com.torlemex.musicbox.remoteactions.RemoteAction;
import com.torlemex.musicbox.remoteactions.RemoteInteraction;
import com.torlemex.musicbox.remoteactions.RemoteResponse;
import com.torlemex.musicbox.remoteactions.UsbAudioRemoteAction;
import com.torlemex.musicbox.remoteactions.UsbAudioResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to the renderer action proxy for responses and notifications, to the device list adapter
 * for row buttons, and to the product proxy for track changes. Each of these callbacks routes its
 * outcome through the same rendererActionProxy.
 */
public class UsbAudioSubFragment extends DialogHostFragment implements
        RendererRemoteActionProxy.RendererActionListener,
        RendererRemoteActionProxy.RendererNotificationListener,
        RendererRemoteActionProxy.RendererResponseCallback,
        UsbAudioAdapter.ItemActionListener,
        TrackInfoSource.TrackListener {
    /**
     * TAG for use with Log
     */
    private static final String TAG = "UsbAudioSubFragment";

    /**
     * Set in onAttach and used for resources and adapters; it is also the activity cast to
     * MainActivity below.
     */
    private Context context;
    /**
     * Used to post work to the UI thread, because proxy callbacks can arrive off it; the null
     * checks skip that work before attach.
     */
    private MainActivity mainActivity;

    /**
     * Proxy to rendererAction service
     */
    private RendererRemoteActionProxy rendererActionProxy;

    /**
     * Proxy to Product service
     */
    private ProductProxy productProxy;

    /**
     * Message to display when there are no USB devices
     */
    TextView noDevicesView;

    /**
     * Message to display when no supported recording formats
     */
    TextView noCodecsView;

    /**
     * Adapter for the device list view
     */
    UsbAudioAdapter deviceAdapter;

    /**
     * Gain spinner
     */
    Spinner gainSpinner;

    /**
     * Format spinner
     */
    Spinner formatSpinner;

    /**
     * USB audio ArrayAdapter for format spinner
     */
    private ArrayAdapter<String> formatAdapter;

    /**
     * Data source for devices ArrayAdapter
     */
    ArrayList<UsbAudioResponse.DeviceDisplayInfo> devices = null;

    /**
     * Last notification ID processed
     */
    String lastNotificationId = "";

    /**
     * Gain spinner values in dB. Must correspond to array in resources
     */
    private final static int[] GAIN_DB_VALUES = {0, 3, 6, 9, 12, 15, 18};

    /**
     * Recording formats, in format spinner order
     */
    private static final InputConfig.RecordFormat[] FORMATS = {
            InputConfig.RecordFormat.AAC,
            InputConfig.RecordFormat.FLAC
    };

    /**
     * Gain spinner value
     */
    private int gainDb = 0;

    /**
     * Recording format (matches format spinner)
     */
    private InputConfig.RecordFormat format = InputConfig.RecordFormat.AAC;

    /**
     * Recording formats that are not supported at the UPnP server
     */
    private ArrayList<Integer> unsupportedFormats = null;

    /**
     * Build a label on the format spinner for one format. Mark it as unsupported if applicable
     * @param recFormat The format
     * @return Label for the format spinner
     */
    private String formatLabel(InputConfig.RecordFormat recFormat) {
        // An enum value not named in the switch keeps the empty label.
        String label = "";
        switch (recFormat) {
            case AAC: label = "AAC (320 Kbps)"; break;
            case FLAC: label = "FLAC"; break;
        }
        // The AAC label is shortened before wrapping, so an unsupported AAC entry becomes the
        // unsupported_codec string formatted with "AAC", while FLAC stays "FLAC".
        if (unsupportedFormats != null && unsupportedFormats.contains(recFormat.getCode())) {
            if (recFormat == InputConfig.RecordFormat.AAC) label = "AAC";
            label = context.getString(R.string.unsupported_codec, label);
        }
        return label;
    }

    /**
     * If the current format spinner selection is not supported, adjust the selection to the
     * first supported format in spinner order. If no supported formats, set the format to NULL
     * @return True if the format spinner selection was changed
     */
    private boolean selectSupportedFormat() {
        // Only acts when the current format's code is in the unsupported list; a null list means
        // every format is treated as supported.
        if (unsupportedFormats != null && unsupportedFormats.contains(format.getCode())) {
            // if there is at least one supported format, set format to it. Else set to NULL
            int selectedPos = 0;
            // Example: if only AAC's code is unsupported, the size is 1 against 2 formats; the
            // loop skips AAC at index 0, picks FLAC at index 1, hides the notice and returns true.
            if (unsupportedFormats.size() != FORMATS.length) {
                for (int i = 0; i < FORMATS.length; i++) {
                    if (unsupportedFormats.contains(FORMATS[i].getCode())) continue;
                    selectedPos = i;
                    format = FORMATS[i];
                    break;
                }
                noCodecsView.setVisibility(View.GONE);
            } else {
                // Every format is unsupported, so format becomes NULL, the spinner is reset to
                // position 0 and the no-codecs notice is shown.
                format = InputConfig.RecordFormat.NULL;
                noCodecsView.setVisibility(View.VISIBLE);
            }
            formatSpinner.setSelection(selectedPos);
            return true;
        }
        // The box reports NULL back once nothing is supported, and the notice stays for it.
        noCodecsView.setVisibility(unsupportedFormats != null && unsupportedFormats.size() == FORMATS.length ? View.VISIBLE : View.GONE);
        return false;
    }

    /**
     * Set up spinners. Fill in the spinner array
     * @param rootView The inflated layout
     */
    private void setupSpinners(View rootView) {
        // Gain
        gainSpinner =  rootView.findViewById(R.id.usbAudio_gainSpinner);
        // The gain labels come from a resource array whose positions must line up with
        // GAIN_DB_VALUES, because the listener indexes that table by spinner position.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                context, R.array.usbAudio_gain_spinner_array, R.layout.styled_spinner_item);
        adapter.setDropDownViewResource(R.layout.styled_spinner_item);
        gainSpinner.setAdapter(adapter);
        gainSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "setupSpinners: Gain spinner pos " + position);
                // Example: position 2 maps to 6 dB. The range check guards against a resource
                // array longer than the table.
                if (position >= 0 && position < GAIN_DB_VALUES.length) {
                    // A GAIN request goes out only when the value differs from gainDb. onProgress
                    // stores the reported gain before moving the spinner, so echoing the
                    // renderer's own value does not send it back.
                    if (GAIN_DB_VALUES[position] != gainDb) {
                        gainDb = GAIN_DB_VALUES[position];
                        UsbAudioRemoteAction action = new UsbAudioRemoteAction(
                                98,
                                UsbAudioRemoteAction.Op.GAIN);
                        action.setGainDb(gainDb);
                        if (rendererActionProxy != null) rendererActionProxy.startRemoteAction(action);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Format
        ArrayList<String> labels = new ArrayList<>();
        // Labels are built in FORMATS order, so spinner position i always means FORMATS[i].
        for (InputConfig.RecordFormat fmt : FORMATS) labels.add(formatLabel(fmt));
        formatSpinner = rootView.findViewById(R.id.usbAudio_formatSpinner);
        formatAdapter = new ArrayAdapter<>(context, R.layout.styled_spinner_item, labels);
        formatAdapter.setDropDownViewResource(R.layout.styled_spinner_item);
        formatSpinner.setAdapter(formatAdapter);
        formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "setupSpinners: Format spinner pos " + position);
                if (position >= 0 && position < FORMATS.length) {
                    // The chosen format may be replaced by a supported one before sending, so the
                    // FORMAT request carries the adjusted code, possibly NULL's code.
                    format = FORMATS[position];
                    selectSupportedFormat();
                    UsbAudioRemoteAction action = new UsbAudioRemoteAction(
                            99,
                            UsbAudioRemoteAction.Op.FORMAT);
                    action.setFormat(format.getCode());
                    if (rendererActionProxy != null) rendererActionProxy.startRemoteAction(action);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onInteraction(RemoteInteraction inter, RendererRemoteActionProxy proxy) {
    }

    @Override
    public void onPlay(int position) {
        // Position comes from the device adapter's row and is backed by the shared devices list; a
        // null item sends nothing.
        UsbAudioResponse.DeviceDisplayInfo deviceInfo = deviceAdapter.getItem(position);
        if (deviceInfo != null) {
            // OPEN is addressed by the device's own id rather than its list position.
            UsbAudioRemoteAction action = new UsbAudioRemoteAction(
                    deviceInfo.getDeviceId(),
                    UsbAudioRemoteAction.Op.OPEN);
            if (rendererActionProxy != null) rendererActionProxy.startRemoteAction(action);
        }
    }

    @Override
    public void onProgress(RemoteResponse response,
                            RendererRemoteActionProxy proxy) {
        if (response instanceof UsbAudioResponse) {
            Log.d(TAG, "onProgress: UsbAudioResponse");
            final UsbAudioResponse audioResponse = (UsbAudioResponse) response;
            // All view and list updates are posted to the UI thread because this callback is
            // delivered by the proxy; with no activity the response is dropped.
            if (mainActivity != null) mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // devices is the same list given to deviceAdapter in onCreateView, so it is
                    // refilled in place and then the adapter is notified. A null device list from
                    // the response leaves it empty.
                    devices.clear();
                    if (audioResponse.getDeviceList() != null) devices.addAll(audioResponse.getDeviceList());
                    // The response's active device index becomes the highlighted row.
                    deviceAdapter.setSelectedPosition(audioResponse.getActiveDevice());
                    deviceAdapter.notifyDataSetChanged();
                    noDevicesView.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);

                    // Gain
                    gainDb = audioResponse.getGainDb();
                    // A reported gain not in the table, such as 5, selects position 0 while gainDb
                    // keeps 5.
                    int pos = 0;
                    for (int i = 0; i < GAIN_DB_VALUES.length; i++) {
                        if (gainDb == GAIN_DB_VALUES[i]) {
                            pos = i;
                            break;
                        }
                    }
                    gainSpinner.setSelection(pos);

                    // Format
                    unsupportedFormats = audioResponse.getUnsupportedFormats();
                    // When the response carries no unsupported list, the spinner labels from the
                    // previous response are kept, but unsupportedFormats is now null, so every
                    // format counts as supported.
                    if (unsupportedFormats != null) {
                        // replace entire adapter contents to force a spinner reset
                        formatAdapter.clear();
                        unsupportedFormats = audioResponse.getUnsupportedFormats();
                        for (InputConfig.RecordFormat fmt : FORMATS) formatAdapter.add(formatLabel(fmt));
                        formatAdapter.notifyDataSetChanged();
                    }
                    // An unknown format code falls back to AAC before the supported-format check
                    // runs.
                    format = InputConfig.RecordFormat.fromCode(audioResponse.getFormat());
                    if (format == null) {
                        Log.e(TAG, "onProgress: null RecFormat - defaulting to AAC");
                        format = InputConfig.RecordFormat.AAC;
                    }
                    boolean fchanged = selectSupportedFormat();

                    // If the reported format was acceptable, the spinner is moved to its index; a
                    // format not in FORMATS, such as NULL, leaves the selection as it is.
                    if (!fchanged) {
                        for (int i = 0; i < FORMATS.length; i++) {
                            if (FORMATS[i].getCode() == format.getCode()) {
                                formatSpinner.setSelection(i);
                                break;
                            }
                        }
                    }

                    if (fchanged) {
                        // The reported format was unsupported so update the service side
                        UsbAudioRemoteAction action = new UsbAudioRemoteAction(
                                99,
                                UsbAudioRemoteAction.Op.FORMAT);
                        action.setFormat(format.getCode());
                        if (rendererActionProxy != null) rendererActionProxy.startRemoteAction(action);
                    }
                }
            });
        }
    }

    @Override
    public void onResponse(RemoteResponse response) {
        // Only the first USB_AUDIO entry in the list is considered, because of the break that
        // follows.
        if (response instanceof NotificationResponse) {
            Log.d(TAG, "onRemoteData: got NotificationResponse");
            ArrayList<NotificationResponse.NotificationData> list = ((NotificationResponse) response).getNotifications();
            if (list != null) for (NotificationResponse.NotificationData data : list) {
                if (data.getType() == NotificationResponse.NotificationType.USB_AUDIO) {
                    // Comparing with the last handled id stops the same notification from
                    // triggering repeated LIST requests each time notifications are polled.
                    if (!data.getId().equals(lastNotificationId)) {
                        lastNotificationId = data.getId();
                        UsbAudioRemoteAction action = new UsbAudioRemoteAction(
                                0,
                                UsbAudioRemoteAction.Op.LIST);
                        if (rendererActionProxy != null) rendererActionProxy.startRemoteAction(action);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onNotification() {
        Log.d(TAG, "onNotification");
        // Passing this as the callback makes the result arrive in onResponse, which decides
        // whether a fresh device list is needed.
        NotificationRemoteAction action = new NotificationRemoteAction();
        if (rendererActionProxy != null) rendererActionProxy.addRemoteAction(action, this);
    }

    @Override
    public void onActionsUpdated(List<RemoteAction> actions, RendererRemoteActionProxy proxy) {
    }

    @Override
    public void onTrackChanged() {
        // Any album text other than "UsbAudio" means the renderer is playing something else, so
        // the highlighted device row is cleared. A null productProxy skips this check.
        if (productProxy != null && !"UsbAudio".equals(productProxy.getAlbum())) {
            Log.d(TAG, "onSourceUpdated: sourceType " + productProxy.getAlbum());
            // Clear selected device if not USB audio
            if (mainActivity != null) mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // -1 selects no row in the adapter.
                    deviceAdapter.setSelectedPosition(-1);
                    deviceAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onOpen(int position) {
        // Opening a device sends SELECT for it, then asks the product proxy for its previous
        // source and switches the activity to licensing and the now-playing tab.
        UsbAudioResponse.DeviceDisplayInfo deviceInfo = deviceAdapter.getItem(position);
        if (deviceInfo != null) {
            // Select USB as source
            UsbAudioRemoteAction action = new UsbAudioRemoteAction(
                    deviceInfo.getDeviceId(),
                    UsbAudioRemoteAction.Op.SELECT);
            if (rendererActionProxy != null) rendererActionProxy.startRemoteAction(action);

            if (productProxy != null) productProxy.selectPreviousSource();
            else Log.e(TAG, "onUsbClickSelect: prxProduct is null");
            mainActivity.initLicensing();
            mainActivity.showNowPlayingTab();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        Log.v(TAG, "onAttach");
        // The context must be a MainActivity; any other host fails here with a ClassCastException.
        this.context = context;
        mainActivity = (MainActivity) context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v(TAG, "onCreate");
        // The list is created only once per fragment instance, so the same object is handed to a
        // new adapter when the view is recreated.
        if (devices == null) devices = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        
        // Inflated without attaching; the fragment framework adds rootView to the container.
        View rootView = inflater.inflate(R.layout.usb_audio_sub, container, false);

        noDevicesView = rootView.findViewById(R.id.usbAudio_noDevices);
        noCodecsView = rootView.findViewById(R.id.usbAudio_noCodecs);

        ListView usbAudioListView = rootView.findViewById(R.id.usbAudio_listview);
        // The adapter shares the devices list, which onProgress mutates directly.
        deviceAdapter = new UsbAudioAdapter(context, devices);
        usbAudioListView.setAdapter(deviceAdapter);
        deviceAdapter.setListener(this);

        // Spinners need context and the view, so they are set up after inflation and before any
        // response can update them.
        setupSpinners(rootView);

        return rootView;
    }

    @Override
    public void onDetach() {
        Log.v(TAG, "onDetach");
        super.onDetach();

    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Delegates to setSavedState so callers and this lifecycle hook share one save path.
        setSavedState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        Log.v(TAG, "onStart");
        super.onStart();

        // Find the renderer action proxy
        rendererActionProxy = null;
        productProxy = null;
        RendererDevice rendererDevice = OpenHomeStack.peekInstance().getControlPoint().getExtSourceRenderer();
        if (rendererDevice == null) Log.e(TAG, "onStart: selectedExtSourceRendererProxy is null");
        else {
            // A proxy is used only when the renderer reports a version above zero for that
            // service.
            if (rendererDevice.getRendererActionVersion() > 0) rendererActionProxy = rendererDevice.getRendererActionProxy();
            if (rendererDevice.getProductVersion() > 0) productProxy = rendererDevice.getProductProxy();
        }

        if (rendererActionProxy == null) {
            Log.e(TAG, "onStart: prxRendererAction is null");
        } else {
            // Listeners are registered before the LIST request below, so its response reaches
            // onProgress.
            rendererActionProxy.addListener(this);
            rendererActionProxy.addNotificationListener(this);
        }
        if (productProxy == null) {
            Log.e(TAG, "onStart: prxProduct is null");
        } else {
            productProxy.setTrackListener(this);
        }

        // Send the list request
        UsbAudioRemoteAction action = new UsbAudioRemoteAction(
                0,
                UsbAudioRemoteAction.Op.LIST);
        if (rendererActionProxy != null) rendererActionProxy.startRemoteAction(action);
    }

    @Override
    public void onStop() {
        Log.v(TAG, "onStop");
        super.onStop();
        // Removing both listeners stops callbacks from reaching this fragment while it is not
        // started.
        if (rendererActionProxy != null) {
            rendererActionProxy.removeListener(this);
            rendererActionProxy.removeNotificationListener(this);
        }
        if (productProxy != null) productProxy.setStateListener(this);
    }

    @Override
    public void onClose(int position) {
        // Closing a row sends STOP for that device's id; the refreshed state arrives through the
        // normal response path.
        UsbAudioResponse.DeviceDisplayInfo deviceInfo = deviceAdapter.getItem(position);
        if (deviceInfo != null) {
            UsbAudioRemoteAction action = new UsbAudioRemoteAction(
                    deviceInfo.getDeviceId(),
                    UsbAudioRemoteAction.Op.STOP);
            if (rendererActionProxy != null) rendererActionProxy.startRemoteAction(action);
        }
    }

    /**
     * @return A new instance of UsbAudioSubFragment
     */
    public static UsbAudioSubFragment newInstance() {
        // Takes no arguments; all state is fetched from the renderer in onStart.
        return new UsbAudioSubFragment();
    }

    @Override
    public void setSavedState(Bundle outState) {
        // A null bundle is ignored instead of being passed to the base class.
        if (outState == null) return;
        super.setSavedState(outState);
    }
}
