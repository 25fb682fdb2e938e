// Stand-in for JavaSteam's SteamUser handler: logOn and logOff against the stand-in Steam.
package in.dragonbra.javasteam.steam.handlers.steamuser;

import in.dragonbra.javasteam.steam.steamclient.SteamClient;

public final class SteamUser {
    private final SteamClient client;

    public SteamUser(SteamClient client) { this.client = client; }

    /** Answered by a LoggedOnCallback. */
    public void logOn(LogOnDetails details) {
        client.standIn().logOn(details.getUsername(), details.getAccessToken());
    }

    public void logOff() { client.standIn().logOff(); }
}
