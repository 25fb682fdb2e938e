// Stand-in for JavaSteam's SteamUserStats handler: getUserStats sends ClientGetUserStats and waits for its answer.
package in.dragonbra.javasteam.steam.handlers.steamuserstats;

import in.dragonbra.javasteam.base.ClientMsgProtobuf;
import in.dragonbra.javasteam.enums.EMsg;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverUserstats.CMsgClientGetUserStats;
import in.dragonbra.javasteam.steam.handlers.steamuserstats.callback.UserStatsCallback;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;
import in.dragonbra.javasteam.types.AsyncJobSingle;
import in.dragonbra.javasteam.types.JobID;
import in.dragonbra.javasteam.types.SteamID;

public final class SteamUserStats {
    private final SteamClient client;

    public SteamUserStats(SteamClient client) { this.client = client; }

    public AsyncJobSingle<UserStatsCallback> getUserStats(int appId, SteamID steamId) {
        ClientMsgProtobuf<CMsgClientGetUserStats.Builder> req =
                new ClientMsgProtobuf<>(CMsgClientGetUserStats.class, EMsg.ClientGetUserStats);
        JobID job = client.getNextJobID();
        req.setSourceJobID(job);
        req.getBody().setGameId(appId).setSteamIdForUser(steamId.convertToUInt64());
        AsyncJobSingle<UserStatsCallback> reply = new AsyncJobSingle<>(client, job);
        client.send(req);
        return reply;
    }
}
