/*
 * Advertises fixed descriptive metadata for a media server service. The constructor fills the
 * fields with constant strings, names the product from the MAC address and sets the default name
 * to the device uuid. It then enables and sets one property per field and registers four actions.
 * Each action logs the invocation and returns values built from the same fields. Nothing in this
 * class changes those fields after construction, so action replies and evented properties agree.
 */
package com.torlemex.musicbox.providers;

import android.util.Log;

import com.torlemex.musicbox.openhome.OpenHomeService;
import com.torlemex.musicbox.player.MusicPlayer;
import com.torlemex.musicbox.utils.NetUtils;
import com.torlemex.musicbox.utils.TimeUtils;

import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.providers.DvProviderAvOpenhomeOrgMediaServer1;

public class MediaServerProvider  extends DvProviderAvOpenhomeOrgMediaServer1  implements MediaListener {
    private static String TAG = "PrvMediaServer";

    /**
     * Field initializers run after super(aDevice) and before the constructor body, so deviceUuid
     * is ready when defaultName is assigned.
     */
    private String deviceUuid = OpenHomeService.getInstance().getDeviceUuid();
    private String attributesUnused;
    private String attributesString;
    private String manufacturerName;
    private String manufacturerInfo;
    private String manufacturerUrl;
    private String manufacturerImageUri;
    private String modelName;
    private String modelInfo;
    private String modelUrl;
    private String modelImageUri;
    private String defaultName;
    private String productName;
    private String productInfo;
    private String productUrl;
    private String productImageUri;
    private MusicPlayer player;
    private long counter;

    public MediaServerProvider(DvDevice aDevice)
    {
        super(aDevice);

        attributesUnused = "";
        attributesString = "PlaylistManager";
        manufacturerName = "Acme Audio";
        manufacturerInfo = "";
        manufacturerUrl = "";
        manufacturerImageUri = "";
        modelName = "Model Name";
        modelInfo = "Model Info";
        modelUrl = "";
        modelImageUri = "";
        defaultName = deviceUuid;
        // The MAC address makes the product name differ between units, e.g. "TabMusicBox-"
        // followed by whatever getMacAddress returns.
        productName = "TabMusicBox-" + NetUtils.getMacAddress();
        productInfo = "";
        productUrl = "";
        productImageUri = "";

        player = null;

        counter = 0;

        Log.i(TAG, "Creating CustomMediaServer");

        player = MusicPlayer.getInstance();
        // Each property is enabled before it is set below.
        enablePropertyAttributes();
        enablePropertyManufacturerName();
        enablePropertyManufacturerInfo();
        enablePropertyManufacturerUrl();
        enablePropertyManufacturerImageUri();
        enablePropertyModelName();
        enablePropertyModelInfo();
        enablePropertyModelUrl();
        enablePropertyModelImageUri();
        enablePropertyProductName();
        enablePropertyProductInfo();
        enablePropertyProductUrl();
        enablePropertyProductImageUri();
        // The attributes property carries "PlaylistManager", which is also the reply of the
        // attributes action.
        setPropertyAttributes(attributesString);
        setPropertyManufacturerName(manufacturerName);
        setPropertyManufacturerInfo(manufacturerInfo);
        setPropertyManufacturerUrl(manufacturerUrl);
        setPropertyManufacturerImageUri(manufacturerImageUri);
        setPropertyModelName(modelName);
        setPropertyModelInfo(modelInfo);
        setPropertyModelUrl(modelUrl);
        setPropertyModelImageUri(modelImageUri);
        setPropertyProductName(productName);
        setPropertyProductInfo(productInfo);
        setPropertyProductUrl(productUrl);
        setPropertyProductImageUri(productImageUri);

        // Actions
        enableActionManufacturer();
        enableActionModel();
        enableActionProduct();
        // All four actions answer from the fields, not from the properties.
        enableActionAttributes();
    }

    @Override
    protected String attributes(IDvInvocation invocation)
    {
        // describeInvocation appends caller details to the log line only; the reply is just the
        // attribute string.
        Log.i(TAG, "Attributes: " + attributesString + TimeUtils.describeInvocation(invocation));
        return attributesString;
    }

    @Override
    public void dispose()
    {
        Log.v(TAG, "Dispose..!!!");
        super.dispose();
    }

    @Override
    protected  Manufacturer manufacturer(IDvInvocation invocation)
    {
        Log.i(TAG, "Manufacturer" + TimeUtils.describeInvocation(invocation));
        // A new Manufacturer is built from the fields on every call.
        return new Manufacturer(manufacturerName, manufacturerInfo, manufacturerUrl, manufacturerImageUri);
    }

    @Override
    protected  Model model(IDvInvocation invocation)
    {
        Log.i(TAG, "Model" + TimeUtils.describeInvocation(invocation));
        // Same pattern, built from the model fields.
        return new Model(modelName, modelInfo, modelUrl, modelImageUri);
    }

    @Override
    protected  Product product(IDvInvocation invocation)
    {
        Log.i(TAG, "Product" + TimeUtils.describeInvocation(invocation));
        // Same pattern, built from the product fields, including the MAC-based name.
        return new Product(productName, productInfo, productUrl, productImageUri);
    }

    @Override
    public String getName() {
        // Gives "MediaServer".
        return TAG.substring(3);
    }
}
