// Stand-in for the live socket client; handlers get the messages of their type that are delivered to it.
package ycl.socket;

import java.util.ArrayList;
import java.util.List;

public class SocketClient {

    /** Handles the messages of one type. */
    public interface MessageHandler<T> {
        void onMessage(SocketClient ws, T msg);
    }

    private static final class Registration<T> {
        final Class<T> type;
        final MessageHandler<T> handler;

        Registration(Class<T> type, MessageHandler<T> handler) {
            this.type = type;
            this.handler = handler;
        }

        void offer(SocketClient client, Object message) {
            if (type.isInstance(message)) {
                handler.onMessage(client, type.cast(message));
            }
        }
    }

    private final List<Registration<?>> handlers = new ArrayList<>();

    public <T> void addHandler(Class<T> type, MessageHandler<T> handler) {
        handlers.add(new Registration<>(type, handler));
    }

    /** Hands a received message to the handlers of its type. */
    public void deliver(Object message) {
        for (Registration<?> registration : handlers) {
            registration.offer(this, message);
        }
    }
}
