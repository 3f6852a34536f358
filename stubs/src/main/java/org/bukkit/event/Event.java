// Stand-in for the Bukkit server API: an event that the server hands to listeners.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }
}
