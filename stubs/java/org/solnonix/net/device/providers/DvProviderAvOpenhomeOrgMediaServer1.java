// Stand-in for a generated class of the org.solnonix.net network library (not served): written from its callers.
package org.solnonix.net.device.providers;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.PropertyString;
import org.solnonix.net.device.ActionDisabledError;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.DvInvocation;
import org.solnonix.net.device.DvProvider;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.IDvInvocationListener;

/**
 * Provider for the av.solnonix.org:MediaServer:1 service. A subclass enables the properties and
 * actions it supports and overrides the handler of each enabled action.
 */
public class DvProviderAvOpenhomeOrgMediaServer1 extends DvProvider
{
    private PropertyString iPropertyManufacturerName;
    private PropertyString iPropertyManufacturerInfo;
    private PropertyString iPropertyManufacturerUrl;
    private PropertyString iPropertyManufacturerImageUri;
    private PropertyString iPropertyModelName;
    private PropertyString iPropertyModelInfo;
    private PropertyString iPropertyModelUrl;
    private PropertyString iPropertyModelImageUri;
    private PropertyString iPropertyProductName;
    private PropertyString iPropertyProductInfo;
    private PropertyString iPropertyProductUrl;
    private PropertyString iPropertyProductImageUri;
    private PropertyString iPropertyAttributes;

    public static class Manufacturer
    {
        private String iName;
        private String iInfo;
        private String iUrl;
        private String iImageUri;

        public Manufacturer(String aName, String aInfo, String aUrl, String aImageUri)
        {
            iName = aName;
            iInfo = aInfo;
            iUrl = aUrl;
            iImageUri = aImageUri;
        }
        public String getName()
        {
            return iName;
        }
        public String getInfo()
        {
            return iInfo;
        }
        public String getUrl()
        {
            return iUrl;
        }
        public String getImageUri()
        {
            return iImageUri;
        }
    }

    public static class Model
    {
        private String iName;
        private String iInfo;
        private String iUrl;
        private String iImageUri;

        public Model(String aName, String aInfo, String aUrl, String aImageUri)
        {
            iName = aName;
            iInfo = aInfo;
            iUrl = aUrl;
            iImageUri = aImageUri;
        }
        public String getName()
        {
            return iName;
        }
        public String getInfo()
        {
            return iInfo;
        }
        public String getUrl()
        {
            return iUrl;
        }
        public String getImageUri()
        {
            return iImageUri;
        }
    }

    public static class Product
    {
        private String iName;
        private String iInfo;
        private String iUrl;
        private String iImageUri;

        public Product(String aName, String aInfo, String aUrl, String aImageUri)
        {
            iName = aName;
            iInfo = aInfo;
            iUrl = aUrl;
            iImageUri = aImageUri;
        }
        public String getName()
        {
            return iName;
        }
        public String getInfo()
        {
            return iInfo;
        }
        public String getUrl()
        {
            return iUrl;
        }
        public String getImageUri()
        {
            return iImageUri;
        }
    }

    protected DvProviderAvOpenhomeOrgMediaServer1(DvDevice aDevice)
    {
        super(aDevice, "av.solnonix.org", "MediaServer", 1);
    }

    /**
     * Enable the ManufacturerName property.
     */
    public void enablePropertyManufacturerName()
    {
        iPropertyManufacturerName = new PropertyString("ManufacturerName", null);
        addProperty(iPropertyManufacturerName);
    }

    /**
     * Set the value of the ManufacturerName property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyManufacturerName(String aValue)
    {
        return setPropertyValue(iPropertyManufacturerName, aValue);
    }

    /**
     * Enable the ManufacturerInfo property.
     */
    public void enablePropertyManufacturerInfo()
    {
        iPropertyManufacturerInfo = new PropertyString("ManufacturerInfo", null);
        addProperty(iPropertyManufacturerInfo);
    }

    /**
     * Set the value of the ManufacturerInfo property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyManufacturerInfo(String aValue)
    {
        return setPropertyValue(iPropertyManufacturerInfo, aValue);
    }

    /**
     * Enable the ManufacturerUrl property.
     */
    public void enablePropertyManufacturerUrl()
    {
        iPropertyManufacturerUrl = new PropertyString("ManufacturerUrl", null);
        addProperty(iPropertyManufacturerUrl);
    }

    /**
     * Set the value of the ManufacturerUrl property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyManufacturerUrl(String aValue)
    {
        return setPropertyValue(iPropertyManufacturerUrl, aValue);
    }

    /**
     * Enable the ManufacturerImageUri property.
     */
    public void enablePropertyManufacturerImageUri()
    {
        iPropertyManufacturerImageUri = new PropertyString("ManufacturerImageUri", null);
        addProperty(iPropertyManufacturerImageUri);
    }

    /**
     * Set the value of the ManufacturerImageUri property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyManufacturerImageUri(String aValue)
    {
        return setPropertyValue(iPropertyManufacturerImageUri, aValue);
    }

    /**
     * Enable the ModelName property.
     */
    public void enablePropertyModelName()
    {
        iPropertyModelName = new PropertyString("ModelName", null);
        addProperty(iPropertyModelName);
    }

    /**
     * Set the value of the ModelName property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyModelName(String aValue)
    {
        return setPropertyValue(iPropertyModelName, aValue);
    }

    /**
     * Enable the ModelInfo property.
     */
    public void enablePropertyModelInfo()
    {
        iPropertyModelInfo = new PropertyString("ModelInfo", null);
        addProperty(iPropertyModelInfo);
    }

    /**
     * Set the value of the ModelInfo property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyModelInfo(String aValue)
    {
        return setPropertyValue(iPropertyModelInfo, aValue);
    }

    /**
     * Enable the ModelUrl property.
     */
    public void enablePropertyModelUrl()
    {
        iPropertyModelUrl = new PropertyString("ModelUrl", null);
        addProperty(iPropertyModelUrl);
    }

    /**
     * Set the value of the ModelUrl property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyModelUrl(String aValue)
    {
        return setPropertyValue(iPropertyModelUrl, aValue);
    }

    /**
     * Enable the ModelImageUri property.
     */
    public void enablePropertyModelImageUri()
    {
        iPropertyModelImageUri = new PropertyString("ModelImageUri", null);
        addProperty(iPropertyModelImageUri);
    }

    /**
     * Set the value of the ModelImageUri property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyModelImageUri(String aValue)
    {
        return setPropertyValue(iPropertyModelImageUri, aValue);
    }

    /**
     * Enable the ProductName property.
     */
    public void enablePropertyProductName()
    {
        iPropertyProductName = new PropertyString("ProductName", null);
        addProperty(iPropertyProductName);
    }

    /**
     * Set the value of the ProductName property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyProductName(String aValue)
    {
        return setPropertyValue(iPropertyProductName, aValue);
    }

    /**
     * Enable the ProductInfo property.
     */
    public void enablePropertyProductInfo()
    {
        iPropertyProductInfo = new PropertyString("ProductInfo", null);
        addProperty(iPropertyProductInfo);
    }

    /**
     * Set the value of the ProductInfo property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyProductInfo(String aValue)
    {
        return setPropertyValue(iPropertyProductInfo, aValue);
    }

    /**
     * Enable the ProductUrl property.
     */
    public void enablePropertyProductUrl()
    {
        iPropertyProductUrl = new PropertyString("ProductUrl", null);
        addProperty(iPropertyProductUrl);
    }

    /**
     * Set the value of the ProductUrl property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyProductUrl(String aValue)
    {
        return setPropertyValue(iPropertyProductUrl, aValue);
    }

    /**
     * Enable the ProductImageUri property.
     */
    public void enablePropertyProductImageUri()
    {
        iPropertyProductImageUri = new PropertyString("ProductImageUri", null);
        addProperty(iPropertyProductImageUri);
    }

    /**
     * Set the value of the ProductImageUri property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyProductImageUri(String aValue)
    {
        return setPropertyValue(iPropertyProductImageUri, aValue);
    }

    /**
     * Enable the Attributes property.
     */
    public void enablePropertyAttributes()
    {
        iPropertyAttributes = new PropertyString("Attributes", null);
        addProperty(iPropertyAttributes);
    }

    /**
     * Set the value of the Attributes property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyAttributes(String aValue)
    {
        return setPropertyValue(iPropertyAttributes, aValue);
    }

    /**
     * Signal that the action Manufacturer is supported; manufacturer must then be overridden.
     */
    protected void enableActionManufacturer()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Manufacturer");
        action.addOutputParameter(new ParameterString("Name", allowedValues));
        action.addOutputParameter(new ParameterString("Info", allowedValues));
        action.addOutputParameter(new ParameterString("Url", allowedValues));
        action.addOutputParameter(new ParameterString("ImageUri", allowedValues));
        enableAction(action, new DoManufacturer());
    }

    /**
     * Signal that the action Model is supported; model must then be overridden.
     */
    protected void enableActionModel()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Model");
        action.addOutputParameter(new ParameterString("Name", allowedValues));
        action.addOutputParameter(new ParameterString("Info", allowedValues));
        action.addOutputParameter(new ParameterString("Url", allowedValues));
        action.addOutputParameter(new ParameterString("ImageUri", allowedValues));
        enableAction(action, new DoModel());
    }

    /**
     * Signal that the action Product is supported; product must then be overridden.
     */
    protected void enableActionProduct()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Product");
        action.addOutputParameter(new ParameterString("Name", allowedValues));
        action.addOutputParameter(new ParameterString("Info", allowedValues));
        action.addOutputParameter(new ParameterString("Url", allowedValues));
        action.addOutputParameter(new ParameterString("ImageUri", allowedValues));
        enableAction(action, new DoProduct());
    }

    /**
     * Signal that the action Attributes is supported; attributes must then be overridden.
     */
    protected void enableActionAttributes()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Attributes");
        action.addOutputParameter(new ParameterString("Value", allowedValues));
        enableAction(action, new DoAttributes());
    }

    /**
     * Manufacturer action, called when a control point invokes it. Must be overridden if
     * enableActionManufacturer was called.
     */
    protected Manufacturer manufacturer(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * Model action, called when a control point invokes it. Must be overridden if
     * enableActionModel was called.
     */
    protected Model model(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * Product action, called when a control point invokes it. Must be overridden if
     * enableActionProduct was called.
     */
    protected Product product(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * Attributes action, called when a control point invokes it. Must be overridden if
     * enableActionAttributes was called.
     */
    protected String attributes(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    private class DoManufacturer implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            Manufacturer outArgs = manufacturer(aInvocation);
            aInvocation.write(0, outArgs.getName());
            aInvocation.write(1, outArgs.getInfo());
            aInvocation.write(2, outArgs.getUrl());
            aInvocation.write(3, outArgs.getImageUri());
        }
    }

    private class DoModel implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            Model outArgs = model(aInvocation);
            aInvocation.write(0, outArgs.getName());
            aInvocation.write(1, outArgs.getInfo());
            aInvocation.write(2, outArgs.getUrl());
            aInvocation.write(3, outArgs.getImageUri());
        }
    }

    private class DoProduct implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            Product outArgs = product(aInvocation);
            aInvocation.write(0, outArgs.getName());
            aInvocation.write(1, outArgs.getInfo());
            aInvocation.write(2, outArgs.getUrl());
            aInvocation.write(3, outArgs.getImageUri());
        }
    }

    private class DoAttributes implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, attributes(aInvocation));
        }
    }
}
