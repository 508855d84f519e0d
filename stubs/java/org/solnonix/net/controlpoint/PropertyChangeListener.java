// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.controlpoint;

/** A listener that does nothing: the default until a proxy's user sets its own. */
public class PropertyChangeListener implements IPropertyChangeListener
{
    public void notifyChange()
    {
    }
}
