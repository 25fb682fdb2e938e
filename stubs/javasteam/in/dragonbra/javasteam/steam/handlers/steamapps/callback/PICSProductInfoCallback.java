// Stand-in for JavaSteam's PICSProductInfoCallback: apps' details by app id.
package in.dragonbra.javasteam.steam.handlers.steamapps.callback;

import in.dragonbra.javasteam.steam.handlers.steamapps.PICSProductInfo;

import java.util.HashMap;
import java.util.Map;

public final class PICSProductInfoCallback {
    private final Map<Integer, PICSProductInfo> apps = new HashMap<>();

    public Map<Integer, PICSProductInfo> getApps() { return apps; }
}
