// Stand-in for JavaSteam's SteamClient: its handlers, jobs and callbacks, talking to the in-process SteamStandIn.
package in.dragonbra.javasteam.steam.steamclient;

import in.dragonbra.javasteam.base.ClientMsgProtobuf;
import in.dragonbra.javasteam.steam.handlers.steamapps.SteamApps;
import in.dragonbra.javasteam.steam.handlers.steamcontent.SteamContent;
import in.dragonbra.javasteam.steam.handlers.steamuser.SteamUser;
import in.dragonbra.javasteam.steam.handlers.steamuserstats.SteamUserStats;
import in.dragonbra.javasteam.steam.steamclient.configuration.SteamConfiguration;
import in.dragonbra.javasteam.types.AsyncJobSingle;
import in.dragonbra.javasteam.types.JobID;
import in.dragonbra.javasteam.types.SteamID;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class SteamClient {
    private final SteamStandIn steam = new SteamStandIn(this);
    private final BlockingQueue<Object> callbacks = new LinkedBlockingQueue<>();
    private final Map<JobID, CompletableFuture<Object>> jobs = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object> handlers = new ConcurrentHashMap<>();
    private final AtomicLong lastJob = new AtomicLong();

    public SteamClient(SteamConfiguration configuration) {
        handlers.put(SteamUser.class, new SteamUser(this));
        handlers.put(SteamApps.class, new SteamApps(this));
        handlers.put(SteamUserStats.class, new SteamUserStats(this));
        handlers.put(SteamContent.class, new SteamContent());
    }

    public <T> T getHandler(Class<T> type) { return type.cast(handlers.get(type)); }
    public JobID getNextJobID() { return new JobID(lastJob.incrementAndGet()); }
    public void send(ClientMsgProtobuf<?> msg) { steam.receive(msg); }
    /** The signed-in account, or null. */
    public SteamID getSteamID() { return steam.steamID(); }
    public void connect() { steam.connect(); }
    public void disconnect() { steam.disconnect(); }

    /** The Steam this client is connected to. */
    public SteamStandIn standIn() { return steam; }

    void post(Object callback) { callbacks.add(callback); }

    public Object waitCallback(long timeoutMs) throws InterruptedException {
        return callbacks.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @SuppressWarnings("unchecked")
    public <T> void await(JobID job, CompletableFuture<T> answer) { jobs.put(job, (CompletableFuture<Object>) answer); }

    /** Completes the job waiting for this id, if any. */
    void complete(JobID job, Object answer) {
        CompletableFuture<Object> f = job == null ? null : jobs.remove(job);
        if (f != null) f.complete(answer);
    }

    /** A job already answered. */
    public <T> AsyncJobSingle<T> reply(T answer) {
        JobID job = getNextJobID();
        AsyncJobSingle<T> r = new AsyncJobSingle<>(this, job);
        complete(job, answer);
        return r;
    }
}
