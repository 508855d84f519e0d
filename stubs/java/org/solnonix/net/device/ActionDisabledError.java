// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.device;

/** Thrown by a provider's default handler: the action is declared but not implemented. */
public class ActionDisabledError extends ActionError
{
    public ActionDisabledError()
    {
        super("Action not implemented", 501);
    }
}
