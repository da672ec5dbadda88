/*
 * Wraps one process-wide greenrobot EventBus behind a lazily created instance, so every caller
 * posts to and subscribes on the same bus. Event inheritance is off, so a subscriber receives only
 * events of the exact class it handles. Because active is true, missing subscribers and subscriber
 * exceptions are logged, and those exceptions are rethrown to the poster.
 */
package mobi.evraren.veriff.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

/**
 * <p>Event bus observer/producer implementation is based on {@link EventBus}
 */
public class Bus {
    /**
     * Volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a partly built Bus.
     */
    private static volatile Bus instance;

    private final boolean active = true;
    private final EventBus eventBus;

    private Bus() {
        eventBus = EventBus.builder()
                .eventInheritance(false)
                .logNoSubscriberMessages(active)
                .logSubscriberExceptions(active)
                .throwSubscriberException(active)
                .build();
    }

    @NonNull
    public static Bus getInstance() {
        if (instance == null) {
            synchronized (Bus.class) {
                if (instance == null) {
                    instance = new Bus();
                }
            }
        }
        return instance;
    }

    public void subscribe(@Nullable Object subscriber) {
        // Skipping objects that are already registered makes repeated subscribe calls for the same
        // object harmless.
        if (subscriber == null || eventBus.isRegistered(subscriber)) {
            return;
        }
        eventBus.register(subscriber);
    }

    public void unsubscribe(@Nullable Object subscriber) {
        if (subscriber == null) {
            return;
        }
        eventBus.unregister(subscriber);
    }

    public void post(Object event) {
        eventBus.post(event);
    }

    public void postSticky(Object event) {
        eventBus.postSticky(event);
    }

    public void removeSticky(Object stickyEvent) {
        eventBus.removeStickyEvent(stickyEvent);
    }

    public void removeAllStickyEvents() {
        eventBus.removeAllStickyEvents();
    }

    public <T> T getSticky(Class<T> eventType) {
        return eventBus.getStickyEvent(eventType);
    }
}
