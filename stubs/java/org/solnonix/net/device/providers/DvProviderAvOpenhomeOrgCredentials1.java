// Stand-in for a generated class of the org.solnonix.net network library (not served): written from its callers.
package org.solnonix.net.device.providers;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterBinary;
import org.solnonix.net.core.ParameterBool;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.ParameterUint;
import org.solnonix.net.core.PropertyString;
import org.solnonix.net.core.PropertyUint;
import org.solnonix.net.device.ActionDisabledError;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.DvInvocation;
import org.solnonix.net.device.DvProvider;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.IDvInvocationListener;

/**
 * Provider for the av.solnonix.org:Credentials:1 service. A subclass enables the properties and
 * actions it supports and overrides the handler of each enabled action.
 */
public class DvProviderAvOpenhomeOrgCredentials1 extends DvProvider
{
    private PropertyString iPropertyIds;
    private PropertyString iPropertyPublicKey;
    private PropertyUint iPropertySequenceNumber;

    public static class Get
    {
        private String iUserName;
        private byte[] iPassword;
        private boolean iEnabled;
        private String iStatus;
        private String iData;

        public Get(String aUserName, byte[] aPassword, boolean aEnabled, String aStatus, String aData)
        {
            iUserName = aUserName;
            iPassword = aPassword;
            iEnabled = aEnabled;
            iStatus = aStatus;
            iData = aData;
        }
        public String getUserName()
        {
            return iUserName;
        }
        public byte[] getPassword()
        {
            return iPassword;
        }
        public boolean getEnabled()
        {
            return iEnabled;
        }
        public String getStatus()
        {
            return iStatus;
        }
        public String getData()
        {
            return iData;
        }
    }

    protected DvProviderAvOpenhomeOrgCredentials1(DvDevice aDevice)
    {
        super(aDevice, "av.solnonix.org", "Credentials", 1);
    }

    /**
     * Enable the Ids property.
     */
    public void enablePropertyIds()
    {
        iPropertyIds = new PropertyString("Ids", null);
        addProperty(iPropertyIds);
    }

    /**
     * Set the value of the Ids property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyIds(String aValue)
    {
        return setPropertyValue(iPropertyIds, aValue);
    }

    /**
     * Get a copy of the value of the Ids property.
     */
    public String getPropertyIds()
    {
        return iPropertyIds.getValue();
    }

    /**
     * Enable the PublicKey property.
     */
    public void enablePropertyPublicKey()
    {
        iPropertyPublicKey = new PropertyString("PublicKey", null);
        addProperty(iPropertyPublicKey);
    }

    /**
     * Set the value of the PublicKey property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertyPublicKey(String aValue)
    {
        return setPropertyValue(iPropertyPublicKey, aValue);
    }

    /**
     * Get a copy of the value of the PublicKey property.
     */
    public String getPropertyPublicKey()
    {
        return iPropertyPublicKey.getValue();
    }

    /**
     * Enable the SequenceNumber property.
     */
    public void enablePropertySequenceNumber()
    {
        iPropertySequenceNumber = new PropertyUint("SequenceNumber", null);
        addProperty(iPropertySequenceNumber);
    }

    /**
     * Set the value of the SequenceNumber property; a change is evented to subscribers.
     *
     * @return  true if the value changed.
     */
    public boolean setPropertySequenceNumber(long aValue)
    {
        return setPropertyValue(iPropertySequenceNumber, aValue);
    }

    /**
     * Get a copy of the value of the SequenceNumber property.
     */
    public long getPropertySequenceNumber()
    {
        return iPropertySequenceNumber.getValue();
    }

    /**
     * Signal that the action Set is supported; set must then be overridden.
     */
    protected void enableActionSet()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Set");
        action.addInputParameter(new ParameterString("Id", allowedValues));
        action.addInputParameter(new ParameterString("UserName", allowedValues));
        action.addInputParameter(new ParameterBinary("Password"));
        enableAction(action, new DoSet());
    }

    /**
     * Signal that the action Clear is supported; clear must then be overridden.
     */
    protected void enableActionClear()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Clear");
        action.addInputParameter(new ParameterString("Id", allowedValues));
        enableAction(action, new DoClear());
    }

    /**
     * Signal that the action SetEnabled is supported; setEnabled must then be overridden.
     */
    protected void enableActionSetEnabled()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("SetEnabled");
        action.addInputParameter(new ParameterString("Id", allowedValues));
        action.addInputParameter(new ParameterBool("Enabled"));
        enableAction(action, new DoSetEnabled());
    }

    /**
     * Signal that the action Get is supported; get must then be overridden.
     */
    protected void enableActionGet()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Get");
        action.addInputParameter(new ParameterString("Id", allowedValues));
        action.addOutputParameter(new ParameterString("UserName", allowedValues));
        action.addOutputParameter(new ParameterBinary("Password"));
        action.addOutputParameter(new ParameterBool("Enabled"));
        action.addOutputParameter(new ParameterString("Status", allowedValues));
        action.addOutputParameter(new ParameterString("Data", allowedValues));
        enableAction(action, new DoGet());
    }

    /**
     * Signal that the action Login is supported; login must then be overridden.
     */
    protected void enableActionLogin()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("Login");
        action.addInputParameter(new ParameterString("Id", allowedValues));
        action.addOutputParameter(new ParameterString("Token", allowedValues));
        enableAction(action, new DoLogin());
    }

    /**
     * Signal that the action ReLogin is supported; reLogin must then be overridden.
     */
    protected void enableActionReLogin()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("ReLogin");
        action.addInputParameter(new ParameterString("Id", allowedValues));
        action.addInputParameter(new ParameterString("CurrentToken", allowedValues));
        action.addOutputParameter(new ParameterString("NewToken", allowedValues));
        enableAction(action, new DoReLogin());
    }

    /**
     * Signal that the action GetIds is supported; getIds must then be overridden.
     */
    protected void enableActionGetIds()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("GetIds");
        action.addOutputParameter(new ParameterString("Ids", allowedValues));
        enableAction(action, new DoGetIds());
    }

    /**
     * Signal that the action GetPublicKey is supported; getPublicKey must then be overridden.
     */
    protected void enableActionGetPublicKey()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("GetPublicKey");
        action.addOutputParameter(new ParameterString("PublicKey", allowedValues));
        enableAction(action, new DoGetPublicKey());
    }

    /**
     * Signal that the action GetSequenceNumber is supported; getSequenceNumber must then be overridden.
     */
    protected void enableActionGetSequenceNumber()
    {
        List<String> allowedValues = new LinkedList<String>();
        Action action = new Action("GetSequenceNumber");
        action.addOutputParameter(new ParameterUint("SequenceNumber"));
        enableAction(action, new DoGetSequenceNumber());
    }

    /**
     * Set action, called when a control point invokes it. Must be overridden if
     * enableActionSet was called.
     */
    protected void set(IDvInvocation aInvocation, String aId, String aUserName, byte[] aPassword)
    {
        throw new ActionDisabledError();
    }

    /**
     * Clear action, called when a control point invokes it. Must be overridden if
     * enableActionClear was called.
     */
    protected void clear(IDvInvocation aInvocation, String aId)
    {
        throw new ActionDisabledError();
    }

    /**
     * SetEnabled action, called when a control point invokes it. Must be overridden if
     * enableActionSetEnabled was called.
     */
    protected void setEnabled(IDvInvocation aInvocation, String aId, boolean aEnabled)
    {
        throw new ActionDisabledError();
    }

    /**
     * Get action, called when a control point invokes it. Must be overridden if
     * enableActionGet was called.
     */
    protected Get get(IDvInvocation aInvocation, String aId)
    {
        throw new ActionDisabledError();
    }

    /**
     * Login action, called when a control point invokes it. Must be overridden if
     * enableActionLogin was called.
     */
    protected String login(IDvInvocation aInvocation, String aId)
    {
        throw new ActionDisabledError();
    }

    /**
     * ReLogin action, called when a control point invokes it. Must be overridden if
     * enableActionReLogin was called.
     */
    protected String reLogin(IDvInvocation aInvocation, String aId, String aCurrentToken)
    {
        throw new ActionDisabledError();
    }

    /**
     * GetIds action, called when a control point invokes it. Must be overridden if
     * enableActionGetIds was called.
     */
    protected String getIds(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * GetPublicKey action, called when a control point invokes it. Must be overridden if
     * enableActionGetPublicKey was called.
     */
    protected String getPublicKey(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    /**
     * GetSequenceNumber action, called when a control point invokes it. Must be overridden if
     * enableActionGetSequenceNumber was called.
     */
    protected long getSequenceNumber(IDvInvocation aInvocation)
    {
        throw new ActionDisabledError();
    }

    private class DoSet implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            set(aInvocation, aInvocation.readString(0), aInvocation.readString(1), aInvocation.readBinary(2));
        }
    }

    private class DoClear implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            clear(aInvocation, aInvocation.readString(0));
        }
    }

    private class DoSetEnabled implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            setEnabled(aInvocation, aInvocation.readString(0), aInvocation.readBool(1));
        }
    }

    private class DoGet implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            Get outArgs = get(aInvocation, aInvocation.readString(0));
            aInvocation.write(0, outArgs.getUserName());
            aInvocation.write(1, outArgs.getPassword());
            aInvocation.write(2, outArgs.getEnabled());
            aInvocation.write(3, outArgs.getStatus());
            aInvocation.write(4, outArgs.getData());
        }
    }

    private class DoLogin implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, login(aInvocation, aInvocation.readString(0)));
        }
    }

    private class DoReLogin implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, reLogin(aInvocation, aInvocation.readString(0), aInvocation.readString(1)));
        }
    }

    private class DoGetIds implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, getIds(aInvocation));
        }
    }

    private class DoGetPublicKey implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, getPublicKey(aInvocation));
        }
    }

    private class DoGetSequenceNumber implements IDvInvocationListener
    {
        public void actionInvoked(DvInvocation aInvocation)
        {
            aInvocation.write(0, getSequenceNumber(aInvocation));
        }
    }
}
