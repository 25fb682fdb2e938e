// Stand-in for JavaSteam's PICSProductInfo: an app's details as KeyValues.
package in.dragonbra.javasteam.steam.handlers.steamapps;

import in.dragonbra.javasteam.types.KeyValue;

public final class PICSProductInfo {
    private KeyValue keyValues;

    public KeyValue getKeyValues() { return keyValues; }
}
