// Stand-in for JavaSteam's cdn.Server: a download server and its type.
package in.dragonbra.javasteam.steam.cdn;

public final class Server {
    private String type;

    public String getType() { return type; }
}
