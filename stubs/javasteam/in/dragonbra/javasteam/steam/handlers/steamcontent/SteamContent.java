// Stand-in for JavaSteam's SteamContent handler: the stand-in Steam names no download server and no manifest code.
package in.dragonbra.javasteam.steam.handlers.steamcontent;

import in.dragonbra.javasteam.steam.cdn.Server;

import java.util.Collections;
import java.util.List;

import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Deferred;

public final class SteamContent {

    public Deferred<List<Server>> getServersForSteamPipe(int cellId, int maxNumServers, CoroutineScope parentScope) {
        return CompletableDeferredKt.CompletableDeferred(Collections.<Server>emptyList());
    }

    public Deferred<Long> getManifestRequestCode(int depotId, int appId, long manifestId, String branch,
                                                 String branchPasswordHash, CoroutineScope parentScope) {
        return CompletableDeferredKt.CompletableDeferred(0L);
    }
}
