// Stand-in for Bukkit's PluginManager: @EventHandler dispatch and which plugins are enabled.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(String plugin, Listener listener, Method method, Class<?> type) {}

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Set<String> enabled = ConcurrentHashMap.newKeySet();

    /** Collects the listener's @EventHandler methods that take one Event. */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                        && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    m.setAccessible(true);
                    handlers.add(new Handler(plugin.getName(), listener, m, m.getParameterTypes()[0]));
                }
            }
        }
    }

    /** Invokes every handler whose parameter type matches; a handler's exception is logged. */
    public void callEvent(Event event) {
        // Handlers run in registration order; Bukkit orders them by EventPriority and honours
        // ignoreCancelled, which this stub does not.
        for (Handler h : handlers) {
            if (!h.type().isInstance(event)) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                System.err.println("Could not pass " + event.getClass().getSimpleName() + " to " + h.plugin());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public boolean isPluginEnabled(String name) { return enabled.contains(name); }

    /** Host: marks a plugin (en/dis)abled; disabling also drops its event handlers. */
    public void setEnabled(String pluginName, boolean on) {
        if (on) {
            enabled.add(pluginName);
        } else {
            enabled.remove(pluginName);
            handlers.removeIf(h -> java.util.Objects.equals(h.plugin(), pluginName));
        }
    }
}
