// Stand-in for JavaSteam's cdn.Client: downloads manifests and chunks; the stand-in Steam has no depots.
package in.dragonbra.javasteam.steam.cdn;

import in.dragonbra.javasteam.steam.steamclient.SteamClient;
import in.dragonbra.javasteam.types.ChunkData;
import in.dragonbra.javasteam.types.DepotManifest;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

public final class Client implements AutoCloseable {

    public Client(SteamClient client) {}

    public CompletableFuture<DepotManifest> downloadManifestFuture(int depotId, long manifestId, long requestCode,
                                                                   Server server, byte[] depotKey) {
        return CompletableFuture.failedFuture(new IOException("no manifest " + manifestId + " of depot " + depotId));
    }

    public CompletableFuture<Integer> downloadDepotChunkFuture(int depotId, ChunkData chunk, Server server,
                                                               byte[] destination, byte[] depotKey) {
        return CompletableFuture.failedFuture(new IOException("no chunk of depot " + depotId));
    }

    @Override public void close() {}
}
