// Stand-in for the Bukkit server API (not the real server): registers listeners and delivers events.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    private static final class Registration {
        final Listener listener;
        final Method method;
        final EventPriority priority;

        Registration(Listener listener, Method method, EventPriority priority) {
            this.listener = listener;
            this.method = method;
            this.priority = priority;
        }
    }

    /** Registers each @EventHandler method; every call registers them again, as a server does. */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // The plugin argument is ignored, though Bukkit refuses a plug-in that is not enabled;
        // only public methods are found, though Bukkit also finds the listener's non-public
        // handlers.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                registrations.add(new Registration(listener, method, handler.priority()));
            }
        }
    }

    public void unregisterAll(Listener listener) {
        registrations.removeIf(r -> r.listener == listener);
    }

    /** Calls every handler whose parameter matches the event, by priority, MONITOR last. */
    public void callEvent(Event event) {
        for (EventPriority priority : EventPriority.values()) {
            for (Registration r : registrations) {
                if (r.priority == priority && r.method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        r.method.invoke(r.listener, event);
                    } catch (InvocationTargetException | IllegalAccessException e) {
                        Bukkit.getServer().print("[SEVERE] Could not pass " + event.getClass().getSimpleName()
                                + ": " + (e.getCause() != null ? e.getCause() : e));
                    }
                }
            }
        }
    }
}
