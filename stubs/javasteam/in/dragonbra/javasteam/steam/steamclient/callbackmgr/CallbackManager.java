// Stand-in for JavaSteam's CallbackManager: hands the client's callbacks to their subscribers.
package in.dragonbra.javasteam.steam.steamclient.callbackmgr;

import in.dragonbra.javasteam.steam.steamclient.SteamClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class CallbackManager {
    private final SteamClient client;
    private final List<Consumer<Object>> subscribers = new CopyOnWriteArrayList<>();

    public CallbackManager(SteamClient client) { this.client = client; }

    public <T> void subscribe(Class<T> type, Consumer<T> handler) {
        subscribers.add(cb -> { if (type.isInstance(cb)) handler.accept(type.cast(cb)); });
    }

    /** Waits up to timeoutMs for one callback and runs its subscribers. */
    public void runWaitCallbacks(long timeoutMs) {
        Object cb;
        try {
            cb = client.waitCallback(timeoutMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        if (cb != null) for (Consumer<Object> s : subscribers) s.accept(cb);
    }
}
