// Stand-in for JavaSteam's AsyncJobSingle: the one answer to a job id, as a future.
package in.dragonbra.javasteam.types;

import in.dragonbra.javasteam.steam.steamclient.SteamClient;

import java.util.concurrent.CompletableFuture;

public final class AsyncJobSingle<T> {
    private final CompletableFuture<T> future = new CompletableFuture<>();

    /** Waits on the client for the answer carrying this job id. */
    public AsyncJobSingle(SteamClient client, JobID job) { client.await(job, future); }

    public CompletableFuture<T> toFuture() { return future; }
}
