// Stand-in for Forge 47: holds the main event bus.
package net.minecraftforge.common;

import java.lang.reflect.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraftforge.eventbus.api.*;

public class MinecraftForge {
    public static final IEventBus EVENT_BUS = new Bus();

    private record Listener(Object owner, Method method) {}

    private static final class Bus implements IEventBus {
        private final List<Listener> listeners = new CopyOnWriteArrayList<>();

        @Override
        public void register(Object target) {
            boolean isClass = target instanceof Class<?>;
            Class<?> type = isClass ? (Class<?>) target : target.getClass();
            for (Method m : type.getMethods())
                if (m.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(m.getModifiers()) == isClass
                        && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                {
                    m.setAccessible(true);
                    listeners.add(new Listener(isClass ? null : target, m));
                }
        }

        @Override
        public boolean post(Event event) {
            // Listeners run in registration order alone and each one runs even after an earlier
            // one cancels the event; Forge orders them by priority and skips canceled events for
            // listeners that do not receive canceled ones.
            for (Listener l : listeners) {
                if (!l.method.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    l.method.invoke(l.owner, event);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException r) throw r;
                    if (e.getCause() instanceof Error r) throw r;
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            return event.isCanceled();
        }
    }
}
