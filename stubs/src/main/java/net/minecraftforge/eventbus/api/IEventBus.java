// Stand-in for Forge's eventbus IEventBus: listeners by event type, and posting to them.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** The event type is the one the consumer takes, read off the consumer itself. */
    <T extends Event> void addListener(Consumer<T> consumer);

    void post(Event event);
}
