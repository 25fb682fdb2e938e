// Stand-in for JavaSteam's DepotKeyCallback: a depot's decryption key, or why there is none.
package in.dragonbra.javasteam.steam.handlers.steamapps.callback;

import in.dragonbra.javasteam.enums.EResult;

public final class DepotKeyCallback {
    private final EResult result;
    private final byte[] depotKey;

    public DepotKeyCallback(EResult result, byte[] depotKey) {
        this.result = result;
        this.depotKey = depotKey;
    }

    public EResult getResult() { return result; }
    public byte[] getDepotKey() { return depotKey; }
}
