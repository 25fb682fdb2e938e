// Stand-in for JavaSteam's SteamApps handler: ownership from the stand-in Steam; it has no depots or PICS data.
package in.dragonbra.javasteam.steam.handlers.steamapps;

import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.AppOwnershipTicketCallback;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.DepotKeyCallback;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.PICSProductInfoCallback;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.PICSTokensCallback;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;
import in.dragonbra.javasteam.types.AsyncJobMultiple;
import in.dragonbra.javasteam.types.AsyncJobSingle;

import java.util.Collections;
import java.util.List;

public final class SteamApps {
    private final SteamClient client;

    public SteamApps(SteamClient client) { this.client = client; }

    public AsyncJobSingle<AppOwnershipTicketCallback> getAppOwnershipTicket(int appId) {
        return client.reply(new AppOwnershipTicketCallback(client.standIn().owns(appId)));
    }

    public AsyncJobSingle<DepotKeyCallback> getDepotDecryptionKey(int depotId, int appId) {
        return client.reply(new DepotKeyCallback(EResult.AccessDenied, null));
    }

    public AsyncJobSingle<PICSTokensCallback> picsGetAccessTokens(Integer app, Integer pkg) {
        return client.reply(new PICSTokensCallback(Collections.emptyMap()));
    }

    public AsyncJobMultiple<PICSProductInfoCallback> picsGetProductInfo(List<PICSRequest> apps,
                                                                        List<PICSRequest> packages) {
        return new AsyncJobMultiple<>(Collections.emptyList());
    }
}
