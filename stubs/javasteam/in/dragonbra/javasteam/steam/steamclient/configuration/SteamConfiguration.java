// Stand-in for JavaSteam's SteamConfiguration: the stand-in Steam is in-process, so no protocol is chosen.
package in.dragonbra.javasteam.steam.steamclient.configuration;

import in.dragonbra.javasteam.networking.steam3.ProtocolTypes;

import java.util.function.Consumer;

public final class SteamConfiguration {

    public static SteamConfiguration create(Consumer<Builder> configure) {
        configure.accept(new Builder());
        return new SteamConfiguration();
    }

    public static final class Builder {
        public Builder withProtocolTypes(ProtocolTypes types) { return this; }
    }
}
