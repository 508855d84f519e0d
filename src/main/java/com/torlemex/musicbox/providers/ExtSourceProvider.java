/*
 * Publishes the device's enabled external inputs as one XML document and lets a control point
 * reconfigure a single input. The XML is rebuilt from the XmlConfig singleton in three cases: on
 * construction, on the config-changed callback and on an EVENTEXTSOURCECHANGED notification. Each
 * rebuild is stored both in the sourceXml field and in the SourceXml property. setSourceConfig
 * takes a snapshot of the channel's current settings and loads the new XML into the configuration.
 * If that channel is the active source, it then sends one change to PlaybackController.
 */
package com.torlemex.musicbox.providers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torlemex.musicbox.Config.InputConfig;
import com.torlemex.musicbox.Config.MasterConfig;
import com.torlemex.musicbox.Config.XmlConfig;
import com.torlemex.musicbox.MediaController.PlaybackController;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.player.events.ExtSourceChangedEvent;
import com.torlemex.musicbox.player.events.PlayerEvent2;

import java.io.StringReader;
import java.util.Observable;
import java.util.Observer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.providers.DvProviderTorlemexComExtSource1;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ExtSourceProvider extends DvProviderTorlemexComExtSource1 implements Observer, MediaListener, XmlConfig.ConfigListener {
    private static final String TAG = "PrvExtSource";
    /**
     * Untrimmed copy returned by the sourceXml action; the property holds the trimmed form.
     */
    private String sourceXml;
    private PlaybackController mediaController;
    private MasterConfig settings;
    private XmlConfig configuration;

    public interface SourceChangeListener {
        void onChanged();

    }

    public ExtSourceProvider(DvDevice aDevice)
    {
        super(aDevice);
        Log.i(TAG, "Creating ExtSourceList");
        sourceXml = "";
        mediaController = PlaybackController.getInstance();
        enablePropertySourceXml();
        // The property stays empty until attachConfig builds the first document.
        setPropertySourceXml("");
        enableActionSourceConfig();
        enableActionSetSourceConfig();
        enableActionSourceXml();
        enableActionSourceXmlChangeCount();
        // This must come after the property is enabled, because updateSourceXml sets the property.
        attachConfig();
    }

    /**
     * Builds the first document before registering as listener, so the property is filled before
     * any callback can arrive.
     */
    private void attachConfig() {
        configuration = XmlConfig.getInstance();
        settings = configuration.getSettings();
        /* Get initial sourceXml */
        this.updateSourceXml();
        /* Listen for config changes */
        configuration.setListener(this);
    }

    private void updateSourceXml() {
        StringBuilder xml = new StringBuilder();
        xml.append("<inputs>\n");
        // Walks indices 0 to getEnabledCount()-1 and skips null channels; with none enabled the
        // result is "<inputs>\n</inputs>\n".
        for (int i = 0; i < configuration.getEnabledCount(); i++) {
            InputConfig channel = configuration.getChannel(i);
            if (channel != null) {
                xml.append(channel.toXml());
            }
        }
        xml.append("</inputs>\n");
        sourceXml = xml.toString();
        setPropertySourceXml(sourceXml.trim());
    }

    @Override
    public void dispose()
    {
        // Unregisters the listener so config changes stop rebuilding XML for a disposed provider.
        configuration = XmlConfig.getInstance();
        if (configuration != null) {
            configuration.setListener(null);
        }
        super.dispose();
    }

    @Override
    protected String sourceConfig(IDvInvocation invocation, long index)
    {
        // Returns an empty string for every index.
        return "";
    }

    @Override
    protected void setSourceConfig(IDvInvocation invocation, long index, String configXml)
    {
        Log.i(TAG, "setSourceConfig: port " + index);
        // A null XML string or an index with no channel returns silently.
        if (configXml == null) {
            return;
        }
        InputConfig channel = this.configuration.getChannel((int) index);
        if (channel == null) {
            return;
        }
        // Snapshot of the channel's settings before parsing; after the parse it is compared with
        // the new values to decide what to send.
        int xvolTrim = channel.getVolTrim();
        int xbalTrim = channel.getBalTrim();
        int xdelayTrim = channel.getDelayTrim();
        int ingain = channel.getInputGain().getCode();
        InputConfig.PhonoType phono = channel.getPhonoType();
        boolean res = channel.isInputRes();
        boolean cap = channel.isInputCap();
        boolean rumble = channel.isRumble();
        int gmode = channel.getIxdavanMode().getValue();
        int bits = channel.getBitDepth().getValue();
        int freq = channel.getSampleRate().getValue();
        try {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Any external entity resolves to empty input, so it is never fetched.
            db.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            InputSource is = new InputSource(new StringReader(configXml.trim()));

            Document childNodes = db.parse(is);
            // These are the document's top-level children, so only a root element named "input"
            // with an id attribute is applied, e.g. <input id="3"> loads into channel 3.
            NodeList channels = childNodes.getChildNodes();
            for (int i = 0; i < channels.getLength(); i++) {
                Node cNode = channels.item(i);
                Log.i(TAG, cNode.getNodeName());
                if ("input".equals(cNode.getNodeName())) {
                    Node id = cNode.getAttributes().getNamedItem("id");
                    if (id != null) {
                        Log.i(TAG, "id = " + id.getTextContent());
                        // A non-numeric id throws NumberFormatException, which the catch below
                        // logs.
                        int chId = Integer.parseInt(id.getTextContent());
                        // Only ids 1 through 8 are loaded; the channel loaded is picked by the XML
                        // id, while the snapshot and DSP check use the index argument.
                        if (chId > 0 && chId < 9)
                        {
                            configuration.getChannel(chId).loadFromXml(cNode);
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MusicBoxApplication.getAppContext());
                            // Preferences are re-applied after each load.
                            configuration.applyPreferences(prefs);
                        }
                    }
                }
            }
        } catch (Exception exc) {
            // Parse or load errors are logged along with the XML, and execution still goes on to
            // the comparison below.
            Log.e(TAG, "Error inputConfig", exc);
            Log.v(TAG, "configXml: " + configXml);
        }
        // send to DSP only if this channel is the current source
        if ((this.mediaController.isSource((int) index))) {
            if ((phono != channel.getPhonoType()) || (res != channel.isInputRes())
                    || (cap != channel.isInputCap()) || (rumble != channel.isRumble())
                    || (bits != channel.getBitDepth().getValue()) || (freq != channel.getSampleRate().getValue())) {
                this.mediaController.setExternalSource(channel.getPort());
            } else if (xvolTrim != channel.getVolTrim()) {
                this.mediaController.setVolumeTrim(channel.getVolTrim());
            } else if (xbalTrim != channel.getBalTrim()) {
                this.mediaController.setBalance(channel.getBalTrim());
            } else if (xdelayTrim != channel.getDelayTrim()) {
                this.mediaController.setDelay(channel.getDelayTrim());
            } else if (ingain != channel.getInputGain().getCode()) {
                // A gain-code change sends both the main gain and the mid gain.
                this.mediaController.setInputGain(channel.getInputGain().getGain());
                this.mediaController.setMidGain(channel.getInputGain().getMidGain());
            } else if (gmode != channel.getIxdavanMode().getValue()) {
                this.mediaController.setLoadMode(channel.getIxdavanMode().getValue());
            }
        }
    }

    @Override
    protected String sourceXml(IDvInvocation invocation)
    {
        return sourceXml;
    }

    @Override
    protected long sourceXmlChangeCount(IDvInvocation invocation)
    {
        // Always 0.
        return 0;
    }

    @Override
    public void update(Observable observable, Object data) {
        // The data must be a PlayerEvent2; only an external-source change rebuilds the XML.
        PlayerEvent2 event = (PlayerEvent2) data;
        switch (event.getType()) {
            case EVENTEXTSOURCECHANGED:
                ExtSourceChangedEvent ev = (ExtSourceChangedEvent) event;
                this.updateSourceXml();
                break;

            default:
                // do nothing
        }
    }

    @Override
    public void onConfigChanged(XmlConfig config) {
        // The config-listener path into the same rebuild.
        this.updateSourceXml();
    }

    @Override
    public String getName() {
        // Gives "ExtSource".
        return TAG.substring(3);
    }

}
