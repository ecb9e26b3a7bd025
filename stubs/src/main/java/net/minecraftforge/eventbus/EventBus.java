// Stand-in for Forge's eventbus EventBus: a listener gets every posted event of its type or a subtype.
package net.minecraftforge.eventbus;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

public class EventBus implements IEventBus {
    private final List<Map.Entry<Class<?>, Consumer<Event>>> listeners = new CopyOnWriteArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        if (!Event.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("Could not resolve the event type of listener " + consumer);
        }
        listeners.add(new SimpleImmutableEntry<>(type, (Consumer<Event>) consumer));
    }

    @Override
    public void post(Event event) {
        // Unlike Forge, this stub has no priorities or cancellation: listeners run in adding
        // order, and post never reports a cancelled event.
        for (Map.Entry<Class<?>, Consumer<Event>> listener : listeners) {
            if (listener.getKey().isInstance(event)) listener.getValue().accept(event);
        }
    }
}
