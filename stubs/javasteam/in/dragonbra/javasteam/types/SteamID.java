// Stand-in for JavaSteam's SteamID: an account's 64-bit id.
package in.dragonbra.javasteam.types;

public final class SteamID {
    private final long id;

    public SteamID(long id) { this.id = id; }

    public long convertToUInt64() { return id; }
}
