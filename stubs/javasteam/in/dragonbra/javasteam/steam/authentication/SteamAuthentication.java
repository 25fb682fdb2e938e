// Stand-in for JavaSteam's SteamAuthentication: starts a QR sign-in on a connected client.
package in.dragonbra.javasteam.steam.authentication;

import in.dragonbra.javasteam.steam.steamclient.SteamClient;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

public final class SteamAuthentication {
    private final SteamClient client;

    public SteamAuthentication(SteamClient client) { this.client = client; }

    /**
     * This stub ignores details; JavaSteam sends them with its QR sign-in request.
     */
    public CompletableFuture<QrAuthSession> beginAuthSessionViaQR(AuthSessionDetails details) {
        try {
            return CompletableFuture.completedFuture(new QrAuthSession(client, client.standIn().beginQr()));
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
