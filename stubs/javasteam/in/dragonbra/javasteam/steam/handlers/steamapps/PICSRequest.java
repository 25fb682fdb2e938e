// Stand-in for JavaSteam's PICSRequest: an app id and its access token.
package in.dragonbra.javasteam.steam.handlers.steamapps;

public final class PICSRequest {
    private final int id;
    private final long accessToken;

    public PICSRequest(int id, long accessToken) {
        this.id = id;
        this.accessToken = accessToken;
    }
}
