// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.core;

import java.util.ArrayList;
import java.util.List;

/** An action of a service: its name and its input and output parameters in order. */
public class Action
{
    private final String iName;
    private List<Parameter> iInputs = new ArrayList<Parameter>();
    private List<Parameter> iOutputs = new ArrayList<Parameter>();

    public Action(String aName)
    {
        iName = aName;
    }

    public String getName()
    {
        return iName;
    }

    public void addInputParameter(Parameter aParameter)
    {
        iInputs.add(aParameter);
    }

    public void addOutputParameter(Parameter aParameter)
    {
        iOutputs.add(aParameter);
    }

    public Parameter getInputParameter(int aIndex)
    {
        return iInputs.get(aIndex);
    }

    public Parameter getOutputParameter(int aIndex)
    {
        return iOutputs.get(aIndex);
    }

    public int getOutputParameterCount()
    {
        return iOutputs.size();
    }

    public void destroy()
    {
    }
}
