package com.torlemex.musicbox.Config;

import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The configuration for all app settings
 * This class defines the map to be used when saving and loading the configuration.
 * It has an InputConfig object for each input slot.
 */
public class PrxConfig {
    private static final String TAG = "PrxConfig";
    /**
     * Slots are indexed 0 to 8. XML ids 1 to 8 are accepted, so slot 0 is never loaded from XML.
     */
    private static final int INPUT_COUNT = 9;

    private ArrayList<InputConfig> inputs;
    private MasterConfig master;

    private int nextInputId;

    /**
     * Initialise an array of inputs
     * An InputConfig is created for each input slot
     */
    public PrxConfig() {
        nextInputId = 0;
        inputs = new ArrayList<>();
        master = new MasterConfig();

        for (int i = 0; i < INPUT_COUNT; i++) {
            inputs.add(new InputConfig(i));
        }
    }

    /**
     * name must not be null. Returns the first slot whose name matches, or null if none does.
     */
    public InputConfig findInputByName(String name) {
        for (InputConfig i : inputs) {
            if (name.equals(i.getName())) {
                return i;
            }
        }
        return null;
    }

    /*
     * Load config
     * Loads a configuration file from XML formatted string.
     * Note: the input ID numbers are NOT 0 based:
     * Sources are numbered 1-8 externally, and in the XML file
     * @configXml the configuration file as a String object
     */
    public void loadConfig(String configXml) {
        if (configXml == null) {
            return;
        }
        try {
            // Trimmed because an XML declaration preceded by whitespace makes the parser reject
            // the document.
            InputSource is = new InputSource(new StringReader(configXml.trim()));

            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = db.parse(is);
            // getFirstChild() is the root element only when nothing, such as a comment, comes
            // before it.
            NodeList rootNodes = doc.getFirstChild().getChildNodes();
            for (int i = 0; i < rootNodes.getLength(); i++) {
                Node node = rootNodes.item(i);
                if ("master".equals(node.getNodeName())) {
                    // Call MasterConfig to parse
                    if (master != null) {
                        master.loadFromXml(node);
                    }
                } else if ("input".equals(node.getNodeName())) {
                    Node attr = node.getAttributes().getNamedItem("id");
                    if (attr != null) {
                        int inputId = Integer.parseInt(attr.getTextContent());
                        // Ids outside 1 to 8 are skipped silently.
                        if (inputId > 0 && inputId < INPUT_COUNT) {
                            // Call InputConfig to parse
                            InputConfig input = getInput(inputId);
                            input.loadFromXml(node);
                            // nextInputId ends as the highest loaded id plus one, e.g. ids 1 and 3
                            // give 4. It never decreases across calls.
                            if (inputId >= nextInputId) {
                                nextInputId = inputId + 1;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Anything parsed before the failure stays loaded.
            Log.e(TAG, "Error loadConfig", e);
            Log.v(TAG, "configXml: " + configXml);
        }
    }

    // Go through all configuration nodes and dump their contents
    public void dumpConfig() {
        Log.v(TAG,"::Config file dump::");
        if (master !=null) {
            master.logSettings();
        }
        for (InputConfig i : inputs) {
            if (i != null) {
                i.logConfig();
            }
        }
        Log.v(TAG,"End of Config file dump");
    }

    /**
     * Get input configuration
     * Finds the configuration for an input
     * @param id input id.
     * @return input configuration
     */
    public InputConfig getInput(int id) {
        // id is used directly as a 0-based list index; a value outside 0 to 8 throws
        // IndexOutOfBoundsException.
        return inputs.get(id);
    }

    public MasterConfig getMaster() {
        return master;
    }

    public int getNextInputId() {
        return nextInputId;
    }
}
