/*
 * Edits the configuration of one input port on a networked renderer: its name, image, trims, gain,
 * phono switches and recording options. The port number comes from the host's saved state. The
 * matching InputConfig arrives later through refreshExtSources, which parses the XML state
 * returned by the renderer's source proxy; until then config is null and most widget handlers
 * return early. Each user edit changes config in place, and saveConfig sends the whole config back
 * to the proxy as XML. onStart attaches all widget listeners, binds the current renderer and fills
 * the widgets; onStop stops proxy status callbacks and detaches the widget listeners.
 */
package com.torlemex.musicbox.SourceConfigure;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torlemex.musicbox.Config.InputConfig;
import com.torlemex.musicbox.Config.InputConfig.BitDepth;
import com.torlemex.musicbox.Config.InputConfig.IxdavanMode;
import com.torlemex.musicbox.Config.InputConfig.InputGain;
import com.torlemex.musicbox.Config.InputConfig.PhonoType;
import com.torlemex.musicbox.Config.InputConfig.PortType;
import com.torlemex.musicbox.Config.InputConfig.RecordFormat;
import com.torlemex.musicbox.Config.InputConfig.SampleRate;
import com.torlemex.musicbox.Config.PrxConfig;
import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.proxies.ExtSourceProxyImpl;
import com.torlemex.musicbox.proxies.ProxyStatusSource;
import com.torlemex.musicbox.proxies.TransportControl;

import java.util.Arrays;
import java.util.Locale;

/**
 * Acts as its own listener for clicks, toggle changes, proxy status and the image dialog's change
 * callback, so onClick and onCheckedChanged tell their sources apart by view id.
 */
public class SourceConfigureFragment extends DialogHostFragment implements View.OnClickListener, ProxyStatusSource.ProxyStatusListener, CompoundButton.OnCheckedChangeListener, SourceConfigDialogFragment.OnSourceChangedListener {

    private static final String TAG = "SourceConfigureFragment";
    /**
     * Config of the port being edited; stays null until refreshExtSources finds an input whose
     * port equals portIndex, and is replaced only when the held one belongs to another port.
     */
    private InputConfig config = null;
    /**
     * Host activity stored in onAttach; used by onActivityCreated to get the UPnP manager and for
     * string lookups.
     */
    private MainActivity activity;
    private View rootView;
    private EditText nameEdit;
    /**
     * Kept so setNameListeners can remove the same watcher instance it added.
     */
    private TextWatcher nameWatcher;
    private TextView descView;
    private ImageButton imageButton;
    private Button defaultsButton;
    private ToggleButton mmmcSwitch;
    private ToggleButton ipResSwitch;
    private ToggleButton ipCapSwitch;
    private ToggleButton rumbleSwitch;
    private ToggleButton recordEnableSwitch;
    private SeekBar volTrimSeekBar;
    private TextView volTrimLabel;
    private SeekBar balanceTrimSeekBar;
    private TextView balanceTrimLabel;
    private SeekBar delayTrimSeekBar;
    private TextView delayTrimLabel;
    private Spinner ixdavanSpinner;
    private Spinner recordFormatSpinner;
    private Spinner bitDepthSpinner;
    private Spinner sampleRateSpinner;

    /**
     * Port number this screen edits, read from the saved state bundle in onCreateView and matched
     * against InputConfig.getPort().
     */
    private int portIndex;
    /**
     * Parsed renderer state from the latest refresh; rebuilt on every refreshExtSources call.
     */
    private PrxConfig sourceList;

    private boolean isSelected;
    /**
     * Current renderer; setRenderer compares it with the next one, so an unchanged device keeps
     * its proxies.
     */
    private UpnpControlPoint.RendererDevice renderer = null;
    private UpnpControlPoint upnpMedia;
    /**
     * Null when no renderer is bound or the renderer reports no ext-source support; saveConfig
     * then sends nothing.
     */
    private ExtSourceProxyImpl sourceProxy;
    /**
     * Its status string is compared case-insensitively with "Recording" to lock the record format,
     * bit depth and sample rate spinners.
     */
    private TransportControl transportControl;
    /**
     * Last known scroll offsets, written to the saved state bundle under the
     * SourceConfigureFragment_scroll keys.
     */
    private int scrollX = 0;
    private int scrollY = -1;
    private ScrollView scrollView;


    /**
     * Empty public constructor, as the framework needs to recreate the fragment.
     */
    public SourceConfigureFragment() {
    }

    /**
     * Signed integer text for balance and delay trims: 3 gives "+3", 0 gives "+0" and -2 gives
     * "-2"; Locale.US fixes the number formatting regardless of device locale.
     */
    private String formatSigned(int trim) {
        return String.format(Locale.US, "%+d", trim);
    }

    /**
     * Shows a stored volume trim in half steps, two stored units per step: the sign comes from
     * trim/2, the whole part from trim/4, and the digit after the point is 5 when trim/2 is odd.
     * For trim -6, trim/2 is -3 so the sign is "-", abs(-6/4) is 1 and abs(-3)%2 is 1, giving
     * "-1.5". A trim of -1 shows "+0.0" because -1/2 truncates to 0.
     */
    private String formatVolume(int trim) {
        return String.format(Locale.US, "%s%d.%01d", (trim / 2 < 0) ? "-" : "+", Math.abs(trim / 4), (Math.abs(trim / 2) % 2) * 5);
    }

    /**
     * Maps a signed trim onto a seek bar whose zero sits at max/2; with max 40, trim 3 gives
     * progress 23. fromProgress is the exact inverse.
     */
    private int toProgress(int trim, int max) {
        return trim + max / 2;
    }

    /**
     * With max 40, progress 23 gives 3 and progress 0 gives -20; integer division also puts the
     * center at 20 for an odd max of 41.
     */
    private int fromProgress(int progress, int max) {
        return progress - max / 2;
    }

    /**
     * Attaches or detaches two name handlers: Enter saves the current text, and the text watcher
     * saves after every change. Both call config.setName and saveConfig, and both do nothing while
     * config is null.
     */
    private void setNameListeners(View rootView, boolean lsnOn) {

        final EditText nameField = (EditText) rootView.findViewById(R.id.sourceConfig_name);
        if (lsnOn) {
            nameField.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-down of Enter is consumed; returning false for other keys lets
                    // the field handle them as usual.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        //save the new name field
                        if (config == null) return true;
                        String newName = nameField.getText().toString();
                        config.setName(newName);
                        saveConfig();
                        Log.v(TAG, "New Name: " + newName);
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            // The watcher is stored in nameWatcher so the removal branch below can pass the same
            // instance.
            nameField.addTextChangedListener(nameWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (config == null) return;
                    String newName = s.toString();
                    config.setName(newName);
                    saveConfig();

                    Log.v(TAG, "New Name: " + newName);
                }
            });
        } else {
            // Detaching clears the key listener and removes the watcher stored by the last attach.
            nameField.setOnKeyListener(null);
            nameField.removeTextChangedListener(nameWatcher);
        }
    }

    /**
     * Picks the gain label array by port. Phono ports use a moving-magnet or a moving-coil list
     * depending on the phono type, and every other port uses the general list. The gain spinner
     * position is then read as the gain's group code.
     */
    private int getGainArrayRes() {
        if (config.getPortType() == PortType.PHONO) {
            if (config.getPhonoType() == PhonoType.MOVING_MAGNET) {
                return R.array.input_gain_spinner_array_phono_mm;
            } else {
                return R.array.input_gain_spinner_array_phono_mc;
            }
        } else {
            return R.array.input_gain_spinner_array;
        }
    }

    /**
     * Opens the image dialog for config and makes this fragment its target fragment;
     * onSourceChanged is the callback this fragment offers it.
     */
    private void showImageDialog(View view) {
        SourceConfigDialogFragment dialog = SourceConfigDialogFragment.newInstance(config);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), null);
    }

    /**
     * Digital coax and optical ports show a fixed follow-the-source text instead of the spinner.
     * For other ports, the spinner is hidden behind a warning while the transport reports
     * Recording and is visible otherwise. In both of those cases it is still filled and set to the
     * stored bit depth.
     */
    private void initBitDepthSpinner(View rootView) {

        TextView bitDepthNoEdit = rootView.findViewById(R.id.sourceConfig_txt_recBitDepth_noEdit);

        if ((config.getPortType() == PortType.DIGITAL_COAX) || (config.getPortType() == PortType.DIGITAL_OPTICAL)) {
            bitDepthSpinner.setVisibility(View.GONE);
            bitDepthNoEdit.setVisibility(View.VISIBLE);
            bitDepthNoEdit.setText(activity.getString(R.string.source_configure_record_bit_depth_follow));
        } else {

            // A transport control exists only while a renderer is bound; with none, the spinner
            // stays editable.
            if (transportControl != null && transportControl.getStatus().equalsIgnoreCase("Recording")){
                bitDepthSpinner.setVisibility(View.GONE);
                bitDepthNoEdit.setVisibility(View.VISIBLE);
                bitDepthNoEdit.setText(R.string.source_configure_record_active_warning);
            } else {
                bitDepthSpinner.setVisibility(View.VISIBLE);
                bitDepthNoEdit.setVisibility(View.GONE);
            }

            String[] bitDepthArray = getResources().getStringArray(R.array.recordBitDepth_spinner_array);

            // Create an ArrayAdapter using the string array and a default spinner layout
            ArrayAdapter<CharSequence> bitDepthAdapter = ArrayAdapter.createFromResource(rootView.getContext(), R.array.recordBitDepth_spinner_array, R.layout.styled_spinner_item);
            bitDepthAdapter.setDropDownViewResource(R.layout.styled_spinner_item);
            // Populate the spinner with the adapter
            bitDepthSpinner.setAdapter(bitDepthAdapter);
            InputConfig.BitDepth bitDepth = config.getBitDepth();
            // The bit depth index is used directly as the spinner position, so BitDepth indices
            // must follow the order of recordBitDepth_spinner_array.
            int bitDepthIndex = bitDepth.getIndex();
            bitDepthSpinner.setSelection(bitDepthIndex);
            Log.v(TAG, "Bit Depth pre-load: " + bitDepthArray[bitDepthIndex]);
        }

    }

    /**
     * Hides the whole gain control for digital ports. For other ports it refills the spinner from
     * getGainArrayRes, so switching between moving magnet and moving coil brings in the matching
     * labels.
     */
    private void initGainSpinner(View rootView) {

        if ((config.getPortType() == PortType.DIGITAL_COAX) || (config.getPortType() == PortType.DIGITAL_OPTICAL)) {
           View gainControl = rootView.findViewById(R.id.sourceConfig_ipgn);
           gainControl.setVisibility(View.GONE);
        } else {
            int arraySpinnerRes = getGainArrayRes();
            String[] gainArray = getResources().getStringArray(arraySpinnerRes);
            Spinner spinner = rootView.findViewById(R.id.sourceConfig_gain_spinner);
            // Create an ArrayAdapter using the string array and a default spinner layout
            ArrayAdapter<CharSequence> gainAdapter = ArrayAdapter.createFromResource(rootView.getContext(), arraySpinnerRes, R.layout.styled_spinner_item);
            gainAdapter.setDropDownViewResource(R.layout.styled_spinner_item);
            spinner.setAdapter(gainAdapter);
            InputConfig.InputGain gain = config.getInputGain();
            int gainIndex = gain.getGroupCode();
            // A group code past the end of the chosen array leaves the selection wherever the new
            // adapter puts it, and nothing is logged.
            if (gainIndex < gainArray.length) {
                spinner.setSelection(gainIndex);
                Log.v(TAG, "Input gain pre-load: " + gainArray[gainIndex]);
            }
        }
    }

    /**
     * Fills the mode spinner and selects the position equal to the stored mode's code; codes must
     * line up with ixdavanMode_spinner_array.
     */
    private void initIxdavanSpinner(View rootView) {

        int arraySpinnerRes = R.array.ixdavanMode_spinner_array;
        String[] ixdavanModeArray = getResources().getStringArray(arraySpinnerRes);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> gainAdapter = ArrayAdapter.createFromResource(rootView.getContext(), arraySpinnerRes, R.layout.styled_spinner_item);
        gainAdapter.setDropDownViewResource(R.layout.styled_spinner_item);
        ixdavanSpinner.setAdapter(gainAdapter);
        InputConfig.IxdavanMode ixdavanMode = config.getIxdavanMode();
        int ixdavanModeIndex = ixdavanMode.getCode();
        ixdavanSpinner.setSelection(ixdavanModeIndex);
        Log.v(TAG, "Ixdavan mode pre-load: " + ixdavanModeArray[ixdavanModeIndex]);
    }

    /**
     * Unlike bit depth and sample rate, the record format stays editable for every port type; only
     * an active recording hides it behind its fixed text.
     */
    private void initRecordFormatSpinner(View rootView) {

        TextView recordFormatNoEdit = rootView.findViewById(R.id.sourceConfig_txt_recFormat_noEdit);

        if (transportControl != null && transportControl.getStatus().equalsIgnoreCase("Recording")){
            recordFormatSpinner.setVisibility(View.GONE);
            recordFormatNoEdit.setVisibility(View.VISIBLE);
        } else {
            recordFormatSpinner.setVisibility(View.VISIBLE);
            recordFormatNoEdit.setVisibility(View.GONE);
        }

        String[] formatArray = getResources().getStringArray(R.array.recordFormat_spinner_array);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> formatAdapter = ArrayAdapter.createFromResource(rootView.getContext(), R.array.recordFormat_spinner_array, R.layout.styled_spinner_item);
        formatAdapter.setDropDownViewResource(R.layout.styled_spinner_item);
        // Populate the spinner with the adapter
        recordFormatSpinner.setAdapter(formatAdapter);
        RecordFormat recordFormat = config.getRecFormat();
        // The format code is used as the spinner position, the same mapping the format listener
        // reads back through RecordFormat.fromCode.
        int formatIndex = recordFormat.getCode();
        recordFormatSpinner.setSelection(formatIndex);
        Log.v(TAG, "Record format pre-load: " + formatArray[formatIndex]);
    }

    /**
     * Uses the same visibility rules as the bit depth spinner, plus a cap on the listed rates
     * taken from the config's maximum sample rate.
     */
    private void initSampleRateSpinner(View rootView) {

        TextView sampleRateNoEdit = rootView.findViewById(R.id.sourceConfig_txt_recSampleRate_noEdit);

        if ((config.getPortType() == PortType.DIGITAL_COAX) || (config.getPortType() == PortType.DIGITAL_OPTICAL)) {
            sampleRateSpinner.setVisibility(View.GONE);
            sampleRateNoEdit.setVisibility(View.VISIBLE);
            sampleRateNoEdit.setText(activity.getString(R.string.source_configure_record_sample_rate_follow));
        } else {
            if (transportControl != null && transportControl.getStatus().equalsIgnoreCase("Recording")) {
                sampleRateSpinner.setVisibility(View.GONE);
                sampleRateNoEdit.setVisibility(View.VISIBLE);
                sampleRateNoEdit.setText(R.string.source_configure_record_active_warning);
            } else {
                sampleRateSpinner.setVisibility(View.VISIBLE);
                sampleRateNoEdit.setVisibility(View.GONE);
            }

            String[] sampleRateArray = getResources().getStringArray(R.array.recordSampleRate_spinner_array);

            SampleRate maxSampleRate = config.getMaxSampleRate();
            int sampleRateArrayLength = sampleRateArray.length;
            // When the maximum is RECRATE_96, the last entry of the array is dropped, so a
            // four-entry array lists three rates; any other maximum keeps all entries. The length
            // check keeps an empty array from giving a count of -1.
            int sampleRateCount = SampleRate.RECRATE_96.equals(maxSampleRate) && (sampleRateArrayLength > 0) ? sampleRateArrayLength - 1 : sampleRateArrayLength;
            // Create an ArrayAdapter using the string array and a default spinner layout
            String limitedArray[] = Arrays.copyOf(sampleRateArray, sampleRateCount);
            // A plain ArrayAdapter over the shortened copy is used here, because building the
            // adapter straight from the resource would list every rate.
            ArrayAdapter<CharSequence> sampleRateAdapter = new ArrayAdapter<>(rootView.getContext(), R.layout.styled_spinner_item, limitedArray);
            sampleRateAdapter.setDropDownViewResource(R.layout.styled_spinner_item);
            // Populate the spinner with the adapter
            sampleRateSpinner.setAdapter(sampleRateAdapter);
            SampleRate sampleRate = config.getSampleRate();
            int sampleRateIndex = sampleRate.getIndex();
            // A stored rate beyond the shortened list is shown as the first entry instead; with
            // three entries listed, index 3 falls back to 0.
            if (sampleRateIndex >= limitedArray.length) {
                sampleRateIndex = 0;
            }
            sampleRateSpinner.setSelection(sampleRateIndex);
            Log.v(TAG, "SampleRate pre-load: " + limitedArray[sampleRateIndex]);
        }
    }

    /**
     * Sends the whole config, serialized to XML, for portIndex. Without a source proxy the change
     * stays only in the local config.
     */
    private void saveConfig() {

        if (sourceProxy != null) {
            String xml = config.toXml();
            sourceProxy.setSourceConfig(portIndex, xml);
        }
    }

    /**
     * Bit depth positions map to BitDepth.fromIndex. The early return when the position equals the
     * stored index stops the setSelection call in initBitDepthSpinner from sending an unchanged
     * value.
     */
    public void setBitDepthListener(View rootView, boolean lsnOn) {
        //bitdepth selection

        if (lsnOn) {
            bitDepthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if (config == null) return;
                    BitDepth newBitDepth;
                    BitDepth oldBitDepth = config.getBitDepth();
                    if (position == oldBitDepth.getIndex()) return;
                    newBitDepth = BitDepth.fromIndex(position);
                    config.setBitDepth(newBitDepth);
                    saveConfig();

                    Log.v(TAG, "Record Bit Depth: " + newBitDepth);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            bitDepthSpinner.setOnItemSelectedListener(null);
        }
    }

    /**
     * Copies the scroll view's offsets into scrollX and scrollY; without a scroll view, the
     * previous values are kept.
     */
    private void saveScrollPosition() {
        if (scrollView != null) {
            scrollX = scrollView.getScrollX();
            scrollY = scrollView.getScrollY();
        } else {
            Log.v(TAG, "invalid scrollView");
        }
        Log.v(TAG, "ScrollX: " + scrollX + " ScrollY: " + scrollY);
    }

    /**
     * Called with true from onStart and false from onStop, so widget handlers exist only while the
     * fragment is started. Seek bars, toggles and the defaults button are null-checked. The name
     * field, image button and spinners are used directly, so the layout must contain them.
     */
    private void setListeners(boolean lsnOn) {

        //name field listeners
        setNameListeners(rootView, lsnOn);

        if (lsnOn) {
            imageButton.setOnClickListener(this);
        } else {
            imageButton.setOnClickListener(null);
        }

        if (volTrimSeekBar != null) {

            if (lsnOn) {
                volTrimSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser) {
                            // Each seek bar step is two stored units, which is half a displayed
                            // unit: with max 40, progress 23 gives 3, which is stored as 6 and
                            // shown as "+1.5".
                            int trim = fromProgress(progress, seekBar.getMax());
                            trim *= 2;
                            volTrimLabel.setText(formatVolume(trim));

                            // The label is updated before the config check, so dragging still
                            // shows values while no config is loaded.
                            if (config == null) return;
                            // An unchanged value returns before saving, so repeated progress
                            // events at one position send nothing.
                            if (config.getVolTrim() == trim) return;
                            config.setVolTrim(trim);
                            saveConfig();

                            Log.v(TAG, "Volume trim: " + trim);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            } else {
                volTrimSeekBar.setOnSeekBarChangeListener(null);
            }
        }

        if (balanceTrimSeekBar != null) {

            if (lsnOn) {
                balanceTrimSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser) {
                            // Balance uses the centered mapping without scaling; with max 20,
                            // progress 7 stores -3 and shows "-3".
                            int trim = fromProgress(progress, seekBar.getMax());
                            balanceTrimLabel.setText(formatSigned(trim));

                            if (config == null) return;
                            if (config.getBalTrim() == trim) return;
                            config.setBalTrim(trim);
                            Log.v(TAG, "Balance trim: " + trim);

                            saveConfig();
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            } else {
                balanceTrimSeekBar.setOnSeekBarChangeListener(null);
            }
        }

        if (delayTrimSeekBar != null) {

            if (lsnOn) {
                delayTrimSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser) {
                            // Delay is the raw progress, from 0 to the seek bar's maximum, and is
                            // not centered like the other trims.
                            delayTrimLabel.setText(formatSigned(progress));

                            if (config == null) return;
                            if (config.getDelayTrim() == progress) return;
                            config.setDelayTrim(progress);
                            saveConfig();

                            Log.v(TAG, "Play delay: " + progress);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            } else {
                delayTrimSeekBar.setOnSeekBarChangeListener(null);
            }
        }

        // Each spinner helper gets the same attach flag and sets or clears its own item-selected
        // listener.
        setGainListener(rootView, lsnOn);
        setIxdavanListener(rootView, lsnOn);
        setRecordFormatListener(rootView, lsnOn);
        setBitDepthListener(rootView, lsnOn);
        setSampleRateListener(rootView, lsnOn);

        // All the toggles share this fragment as listener; onCheckedChanged tells them apart by
        // view id.
        if (mmmcSwitch != null) {
            if (lsnOn)
                mmmcSwitch.setOnCheckedChangeListener(this);
            else
                mmmcSwitch.setOnCheckedChangeListener(null);
        }
        if (ipResSwitch != null) {
            if (lsnOn)
                ipResSwitch.setOnCheckedChangeListener(this);
            else
                ipResSwitch.setOnCheckedChangeListener(null);
        }
        if (ipCapSwitch != null) {
            if (lsnOn)
                ipCapSwitch.setOnCheckedChangeListener(this);
            else
                ipCapSwitch.setOnCheckedChangeListener(null);
        }
        if (rumbleSwitch != null) {
            if (lsnOn)
                rumbleSwitch.setOnCheckedChangeListener(this);
            else
                rumbleSwitch.setOnCheckedChangeListener(null);
        }
        if (recordEnableSwitch != null) {
            if (lsnOn)
                recordEnableSwitch.setOnCheckedChangeListener(this);
            else
                recordEnableSwitch.setOnCheckedChangeListener(null);
        }

        if (defaultsButton != null) {
            if (lsnOn)
                defaultsButton.setOnClickListener(this);
            else {
                defaultsButton.setOnClickListener(null);
            }

        }
    }

    /**
     * With reLoad true, pushes every stored value from config into the widgets and rebuilds the
     * spinners, then calls updateView for the port-dependent parts. With reLoad false, neither
     * this method nor updateView changes a widget, so a refresh that keeps the same config leaves
     * the screen as it is.
     */
    private void initView(View rootView, boolean reLoad) {
        Log.v(TAG, "InitView: " + reLoad);

        if (config == null) return;

        if (reLoad) {
            nameEdit.setText(config.getName());
            descView.setText(config.getDesc());
            // The image is looked up by drawable name from config; Resources.getIdentifier yields
            // 0 when no drawable has that name.
            int id = getResources().getIdentifier(config.getImgName(), "drawable", rootView.getContext().getPackageName());
            imageButton.setImageResource(id);
            if (recordEnableSwitch != null)
                recordEnableSwitch.setChecked(config.isRecord());

            initIxdavanSpinner(rootView);
            initRecordFormatSpinner(rootView);
            initBitDepthSpinner(rootView);
            initSampleRateSpinner(rootView);

            int trim = config.getVolTrim();
            if (volTrimSeekBar != null)
                volTrimSeekBar.setProgress(toProgress(trim / 2, volTrimSeekBar.getMax()));
            if (volTrimLabel != null)
                volTrimLabel.setText(formatVolume(trim));
            trim = config.getBalTrim();
            if (balanceTrimSeekBar != null)
                balanceTrimSeekBar.setProgress(toProgress(trim, balanceTrimSeekBar.getMax()));
            if (balanceTrimLabel != null)
                balanceTrimLabel.setText(formatSigned(trim));
            trim = config.getDelayTrim();
            if (delayTrimSeekBar != null)
                delayTrimSeekBar.setProgress(trim);
            if (delayTrimLabel != null)
                delayTrimLabel.setText(formatSigned(trim));
        }
        updateView(reLoad);
    }

    /**
     * Acts only when reLoad is true: it rebuilds the gain spinner and sets the phono-only toggles.
     * Phono ports show the MM/MC, input resistance, input capacitance and rumble rows; other ports
     * hide them.
     */
    private void updateView(boolean reLoad) {
        Log.v(TAG, "UpdateView: " + reLoad);

        if (config == null) return;


        if (reLoad) {

            initGainSpinner(rootView);

            if (mmmcSwitch != null) {

                View mmmcView = rootView.findViewById(R.id.sourceConfig_MMMC);
                if (config.getPortType() == PortType.PHONO) {
                    mmmcView.setVisibility(View.VISIBLE);
                    // Checked means moving coil, the same mapping onCheckedChanged uses when the
                    // toggle is flipped.
                    mmmcSwitch.setChecked(config.getPhonoType() == PhonoType.MOVING_COIL);
                } else {
                    mmmcView.setVisibility(View.GONE);
                }
            }
            if (ipResSwitch != null) {

                View ipResView = rootView.findViewById(R.id.sourceConfig_ipres);
                TextView ipResTxt = (TextView) rootView.findViewById(R.id.sourceConfig_sw_IPRestxt);
                if (config.getPortType() == PortType.PHONO) {
                    ipResView.setVisibility(View.VISIBLE);
                    // Moving-magnet inputs show a fixed text in place of the resistance toggle;
                    // moving-coil inputs show the toggle with coil-specific on and off labels.
                    if (config.getPhonoType() == PhonoType.MOVING_MAGNET) {
                        ipResTxt.setVisibility(View.VISIBLE);
                        ipResSwitch.setVisibility(View.GONE);
                    } else {
                        ipResTxt.setVisibility(View.GONE);
                        ipResSwitch.setClickable(true);
                        ipResSwitch.setTextOff(activity.getString(R.string.sw_IPRes_off_mc));
                        ipResSwitch.setTextOn(activity.getString(R.string.sw_IPRes_on_mc));
                        ipResSwitch.setVisibility(View.VISIBLE);
                        // If this setChecked fires onCheckedChanged while listeners are attached,
                        // its comparison with the stored flag finds no change and nothing is
                        // saved.
                        ipResSwitch.setChecked(config.isInputRes());
                    }
                } else {
                    ipResView.setVisibility(View.GONE);
                    ipResTxt.setVisibility(View.GONE);
                }
            }
            if (ipCapSwitch != null) {

                View ipCapView = rootView.findViewById(R.id.sourceConfig_ipcap);
                if (config.getPortType() == PortType.PHONO) {
                    ipCapView.setVisibility(View.VISIBLE);
                    ipCapSwitch.setChecked(config.isInputCap());
                } else {
                    ipCapView.setVisibility(View.GONE);
                }
            }
            if (rumbleSwitch != null) {

                View rumbleView = rootView.findViewById(R.id.sourceConfig_rumble);
                if (config.getPortType() == PortType.PHONO) {
                    rumbleView.setVisibility(View.VISIBLE);
                    rumbleSwitch.setChecked(config.isRumble());
                } else {
                    rumbleView.setVisibility(View.GONE);
                }
            }
        }
    }


    //--------------------------------------------------------------------------
    // Dialog Callbacks
    //--------------------------------------------------------------------------

    @Override
    public void onSourceChanged() { //must run on UI thread

        //source changed
        ImageView image = (ImageView) getActivity().findViewById(R.id.sourceConfig_img);
        // Reads the image name from config after the dialog reports a change, shows that image and
        // sends the config; the view is found through the activity rather than through rootView.
        int id = image.getResources().getIdentifier(config.getImgName(), "drawable", getActivity().getPackageName());
        image.setImageResource(id);
        saveConfig();

    }

    /**
     * Positions are compared with the stored gain's group code, the same value initGainSpinner
     * selects, so a reselected or programmatically set group is not sent again.
     */
    public void setGainListener(View rootView, boolean lsnOn) {
        Spinner spinner = rootView.findViewById(R.id.sourceConfig_gain_spinner);

        if (lsnOn) {
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if (config == null) return;
                    InputConfig.InputGain oldGain = config.getInputGain();

                    if (position == oldGain.getGroupCode()) {
                        return;
                    }

                    // The position is resolved together with the current port and phono type, not
                    // used as a gain on its own.
                    InputConfig.InputGain newGain = InputGain.findForPortAndPhono(position, config.getPortType(),
                            config.getPhonoType());


                    config.setInputGain(newGain);
                    saveConfig();
                    Log.v(TAG, "Input gain selected: " + newGain + " Gain: " + newGain.getStepCode() + " MidGain: " + newGain.isSpecial());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            spinner.setOnItemSelectedListener(null);
        }
    }

    public void setIxdavanListener(View rootView, boolean lsnOn) {
        //Ixdavan mode spinner
        if (lsnOn) {
            ixdavanSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if (config == null) return;
                    IxdavanMode newMode;
                    IxdavanMode oldMode = config.getIxdavanMode();
                    // Spinner positions map directly to IxdavanMode codes. An unchanged code is
                    // not sent.
                    if (position == oldMode.getCode()) return;
                    newMode = IxdavanMode.fromCode(position);
                    config.setIxdavanMode(newMode);
                    saveConfig();

                    Log.v(TAG, "Ixdavan mode: " + newMode);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            ixdavanSpinner.setOnItemSelectedListener(null);
        }
    }

    /**
     * Format positions map to RecordFormat codes; an unchanged code returns before saving.
     */
    public void setRecordFormatListener(View rootView, boolean lsnOn) {
        //format spinner
        if (lsnOn) {
            recordFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if (config == null) return;
                    RecordFormat newFormat;
                    RecordFormat oldFormat = config.getRecFormat();
                    if (position == oldFormat.getCode()) return;
                    newFormat = RecordFormat.fromCode(position);
                    config.setRecFormat(newFormat);
                    saveConfig();

                    Log.v(TAG, "Record format: " + newFormat);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            recordFormatSpinner.setOnItemSelectedListener(null);
        }
    }

    /**
     * Positions map to SampleRate.fromIndex. When the maximum is RECRATE_96, the list may be one
     * entry shorter than the full array, which only removes the highest index.
     */
    public void setSampleRateListener(View rootView, boolean lsnOn) {
        //samplerate spinner
        if (lsnOn) {
            sampleRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if (config == null) return;
                    SampleRate newSampleRate;
                    SampleRate oldSampleRate = config.getSampleRate();

                    if (position == oldSampleRate.getIndex()) return;
                    newSampleRate = SampleRate.fromIndex(position);
                    config.setSampleRate(newSampleRate);
                    saveConfig();

                    Log.v(TAG, "Record Sample Rate: " + newSampleRate);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            sampleRateSpinner.setOnItemSelectedListener(null);
        }
    }

    /**
     * Binds the renderer whose ext-source proxy and recording transport this screen uses. A new
     * renderer with an ext-source version above 0 provides the source proxy and gets this fragment
     * as its status listener. A renderer without it clears the proxy but still supplies the
     * transport control, and a null renderer clears both.
     */
    public void setRenderer(UpnpControlPoint.RendererDevice newRenderer) {
        Log.v(TAG, "Set Renderer: " + ((newRenderer != null) ? newRenderer.getFriendlyName() : "none"));

        // Passing the same device again keeps the existing proxy and transport control, and only
        // registers the status listener again.
        if (!upnpMedia.isSameDevice(renderer, newRenderer)) {

            renderer = newRenderer;
            if (renderer != null) {
                if (renderer.getExtSourceVersion() > 0) {
                    sourceProxy = renderer.getExtSourceProxy();
                    sourceProxy.setStatusListener(this);
                    // Calling it right away loads config without waiting for the device's first
                    // status callback.
                    onStatusChanged(); //refresh is posted to the GUI thread
                } else {
                    sourceProxy = null;
                }
                // The transport control is taken for any non-null renderer, even one without
                // ext-source support.
                transportControl = renderer.getRecordlistProxy();
            } else {
                sourceProxy = null;
                transportControl = null;
            }
        } else if (sourceProxy != null) {
            // Needed after onStop, which cleared the listener on this same proxy.
            sourceProxy.setStatusListener(this);
        }
    }

    @Override
    public void onStatusChanged() {

        Log.i(TAG, "onExtSourceUpdated");

        // Proxy callbacks are moved to the UI thread before touching views; if the fragment has no
        // activity, the update is dropped.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshExtSources();
                }
            });
        }
    }

    //--------------------------------------------------------------------------
    // DialogHostFragment Implementation
    //--------------------------------------------------------------------------

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onAttach has already stored activity, so the manager is available here; onStart binds a
        // renderer only once upnpMedia is set.
        upnpMedia = activity.getUpnpMediaManager();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not a MainActivity.
        this.activity = (MainActivity) activity; //save reference to activity for later
    }

    //--------------------------------------------------------------------------
    // CompoundButton.OnCheckedChangeListener implementation
    //--------------------------------------------------------------------------

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Only the MM/MC toggle sets reDraw, because the phono type decides the gain list and the
        // resistance row. The other toggles end in updateView(false), which changes nothing.
        boolean isChanged = false;
        boolean reDraw = false;

        // The scroll position is taken before the enabled and config checks, so it is recorded
        // even for ignored events.
        saveScrollPosition();

        if (!buttonView.isEnabled()) return;

        if (config == null) return;

        int buttonId = buttonView.getId();
        switch (buttonId) {

            case R.id.sourceConfig_sw_MMMC:
                PhonoType newMode = isChecked ? PhonoType.MOVING_COIL : PhonoType.MOVING_MAGNET;
                // Each case first compares with the stored value; this also absorbs the events
                // fired by setChecked in updateView, which writes the stored value.
                if (newMode != config.getPhonoType()) {
                    config.setPhonoType(newMode);
                    Log.v(TAG, "MM/MC flag: " + isChecked);
                    isChanged = true;
                    reDraw = true;
                }
                break;

            case R.id.sourceConfig_sw_IPRes:
                if (isChecked != config.isInputRes()) {
                    config.setInputRes(isChecked);
                    Log.v(TAG, "IP resistance flag: " + isChecked);
                    isChanged = true;
                    reDraw = false;
                }
                break;

            case R.id.sourceConfig_sw_IPCap:
                if (isChecked != config.isInputCap()) {
                    config.setInputCap(isChecked);
                    Log.v(TAG, "Ip cap flag: " + isChecked);
                    isChanged = true;
                    reDraw = false;
                }
                break;

            case R.id.sourceConfig_sw_Rumble:
                if (isChecked != config.isRumble()) {
                    config.setRumble(isChecked);
                    Log.v(TAG, "Rumble flag: " + isChecked);
                    isChanged = true;
                    reDraw = false;
                }
                break;

            case R.id.sourceConfig_sw_recEnable:
                if (isChecked != config.isRecord()) {

                    config.setRecord(isChecked);
                    Log.v(TAG, "Record flag: " + isChecked);
                    isChanged = true;
                    reDraw = false;
                }
                break;
        }

        // The redraw runs before the save, so the new gain list and toggle rows appear even when
        // no proxy is bound.
        updateView(reDraw);
        if (isChanged) saveConfig();
    }

    //--------------------------------------------------------------------------
    // View.OnClickListener implementation
    //--------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        // Scroll is recorded before the action, as in onCheckedChanged.
        saveScrollPosition();

        switch (v.getId()) {

            case R.id.sourceConfig_bt_Defaults:
                Log.v(TAG, "Apply port defaults...");
                if (config == null) break;
                // Reset, send, then reload every widget from the reset config with reLoad true.
                config.reset();
                saveConfig();
                initView(rootView, true);
                break;

            case R.id.sourceConfig_img:
                showImageDialog(v);
                break;
        }
    }

    //--------------------------------------------------------------------------
    // Fragment lifecycle
    //--------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate: ");

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.v(TAG, "onCreateView: ");

        // The port number and selection flag come from the host's saved state, not from the
        // arguments; a missing portIndex reads as 0, the Bundle default.
        Bundle saved = getSavedState();
        portIndex = saved.getInt("portIndex");
        isSelected = saved.getBoolean("isSelected");
        Log.v(TAG, "SourceConfigureActivity: " + portIndex + " :" + isSelected);

        // Views are looked up once here and reused by every later method.
        rootView = inflater.inflate(R.layout.ext_source_config, container, false);
        nameEdit = (EditText) rootView.findViewById(R.id.sourceConfig_name);
        imageButton = (ImageButton) rootView.findViewById(R.id.sourceConfig_img);
        descView = (TextView) rootView.findViewById(R.id.sourceConfig_desc);
        volTrimSeekBar = (SeekBar) rootView.findViewById(R.id.sourceConfig_voltrim_seekbar);
        volTrimLabel = (TextView) rootView.findViewById(R.id.sourceConfig_voltrim_seek_label);
        balanceTrimSeekBar = (SeekBar) rootView.findViewById(R.id.sourceConfig_baltrim_seekbar);
        balanceTrimLabel = (TextView) rootView.findViewById(R.id.sourceConfig_baltrim_seek_label);
        delayTrimSeekBar = (SeekBar) rootView.findViewById(R.id.sourceConfig_delaytrim_seekbar);
        delayTrimLabel = (TextView) rootView.findViewById(R.id.sourceConfig_delaytrim_seek_label);
        mmmcSwitch = (ToggleButton) rootView.findViewById(R.id.sourceConfig_sw_MMMC);
        ipResSwitch = (ToggleButton) rootView.findViewById(R.id.sourceConfig_sw_IPRes);
        ipCapSwitch = (ToggleButton) rootView.findViewById(R.id.sourceConfig_sw_IPCap);
        rumbleSwitch = (ToggleButton) rootView.findViewById(R.id.sourceConfig_sw_Rumble);
        recordEnableSwitch = (ToggleButton) rootView.findViewById(R.id.sourceConfig_sw_recEnable);
        defaultsButton = (Button) rootView.findViewById(R.id.sourceConfig_bt_Defaults);
        scrollView = rootView.findViewById(R.id.sourceConfig_scroll);
        ixdavanSpinner = rootView.findViewById(R.id.sourceConfig_sp_ixdavan);
        recordFormatSpinner = rootView.findViewById(R.id.sourceConfig_sp_recFormat);
        bitDepthSpinner = rootView.findViewById(R.id.sourceConfig_sp_recBitDepth);
        sampleRateSpinner = rootView.findViewById(R.id.sourceConfig_sp_recSampleRate);

        // Scroll offsets come from the instance state when the fragment is recreated, otherwise
        // from the arguments; a missing key reads as -1 for X and 0 for Y.
        if (savedInstanceState != null) {
            scrollX = savedInstanceState.getInt("SourceConfigureFragment_scrollX", -1);
            scrollY = savedInstanceState.getInt("SourceConfigureFragment_scrollY", 0);
            Log.v(TAG, "Bundle: scrollX: " + scrollX + ", scrollY: " + scrollY);
        } else {

            Bundle args = getArguments();
            if (args != null) {
                scrollX = args.getInt("SourceConfigureFragment_scrollX", -1);
                scrollY = args.getInt("SourceConfigureFragment_scrollY", 0);
                Log.v(TAG, "Args: scrollX: " + scrollX + ", scrollY: " + scrollY);
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy: " + this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.v(TAG, "onDetatch: ");
    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause: " + this);
        super.onPause();

        scrollX = rootView.getScrollX();
        scrollY = rootView.getScrollY();
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume " + this);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // setSavedState adds the scroll keys to outState before the superclass saves.
        setSavedState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        Log.v(TAG, "onStart " + this);
        super.onStart();

        // Listeners go on first, then the renderer is bound; its refresh is posted to the UI
        // thread and so runs after this method. initView then fills the widgets only if config is
        // still held from an earlier start.
        setListeners(true);

        if (upnpMedia != null) {
            setRenderer(upnpMedia.getExtSourceRenderer());
        }

        initView(rootView, true);
    }

    @Override
    public void onStop() {
        Log.v(TAG, "onStop " + this);
        super.onStop();

        //clear extsource proxy listener
        if (sourceProxy != null) {
            // Stops status callbacks from refreshing a stopped fragment. The next onStart
            // registers again through setRenderer.
            sourceProxy.setStatusListener(null);
        }

        // Widget listeners are detached last, mirroring setListeners(true) in onStart.
        setListeners(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.v(TAG, "onViewCreated");
    }

    //--------------------------------------------------------------------------
    // public methods
    //--------------------------------------------------------------------------

    public void refreshExtSources() {
        // Asks the proxy for its state as XML, parses it into a fresh PrxConfig and looks for the
        // input whose port equals portIndex. Input ids 0 to getNextInputId()-1 are scanned in
        // order and the first match wins; with portIndex 2 and inputs on ports 0 to 3, id 2
        // matches.
        Log.i(TAG, "UpdateExtSources: prxExtSource: " + sourceProxy);

        sourceList = new PrxConfig();
        if (sourceProxy != null) {
            String xml = sourceProxy.describeState(false);
            boolean isChanged = false;

            if ((xml != null) && (!xml.isEmpty())) {
                sourceList.loadConfig(xml);

                for (int i = 0; i < sourceList.getNextInputId(); i++) {
                    InputConfig newConfig = sourceList.getInput(i);
                    if (newConfig.getPort() == portIndex) {

                        // Config is replaced only when none is held or the held one belongs to
                        // another port, so later status updates for the same port keep the local
                        // config and its widgets unchanged.
                        if ((config == null) || (config.getPort() != newConfig.getPort())) {

                            config = newConfig;
                            isChanged = true;
                        }
                        break;
                    }
                }
                // isChanged false gives initView(false), which leaves the widgets alone; null or
                // empty XML skips this call entirely.
                initView(rootView, isChanged);
            }
        }
    }

    @Override
    public void setSavedState(Bundle state) {

        // A null bundle is ignored.
        if (state == null) return;

        // Refreshes the scroll fields from the scroll view before writing them, so the stored
        // values are current.
        saveScrollPosition();

        Log.v(TAG, "saveBundleState: scrollX: " + scrollX + " scrollY: " + scrollY);
        state.putInt("SourceConfigureFragment_scrollX", scrollX);
        state.putInt("SourceConfigureFragment_scrollY", scrollY);

        super.setSavedState(state);
    }

    /**
     * Takes no arguments; the port to edit reaches the fragment through the host's saved state,
     * read in onCreateView.
     */
    public static SourceConfigureFragment newInstance() {
        return new SourceConfigureFragment();
    }
}
