// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.core;

public interface IMessageListener
{
    void message(String aMessage);
}
