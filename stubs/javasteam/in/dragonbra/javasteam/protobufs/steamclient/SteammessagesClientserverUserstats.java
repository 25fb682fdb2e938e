// Stand-in for JavaSteam's generated SteammessagesClientserverUserstats: the get and store messages' builders.
package in.dragonbra.javasteam.protobufs.steamclient;

import java.util.ArrayList;
import java.util.List;

/**
 * Only builders, each with a few setters: unlike generated protobuf code, there is no build() and
 * most fields have no getter.
 */
public final class SteammessagesClientserverUserstats {

    public static final class CMsgClientGetUserStats {
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private long gameId;
            private long steamIdForUser;
            private int crcStats;
            private int schemaLocalVersion;

            public Builder setGameId(long v) { gameId = v; return this; }
            public Builder setSteamIdForUser(long v) { steamIdForUser = v; return this; }
            public Builder setCrcStats(int v) { crcStats = v; return this; }
            public Builder setSchemaLocalVersion(int v) { schemaLocalVersion = v; return this; }
            public long getGameId() { return gameId; }
        }
    }

    public static final class CMsgClientStoreUserStats2 {
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private long gameId;
            private long settorSteamId;
            private long setteeSteamId;
            private int crcStats;
            private boolean explicitReset;
            private final List<Stats.Builder> stats = new ArrayList<>();

            public Builder setGameId(long v) { gameId = v; return this; }
            public Builder setSettorSteamId(long v) { settorSteamId = v; return this; }
            public Builder setSetteeSteamId(long v) { setteeSteamId = v; return this; }
            public Builder setCrcStats(int v) { crcStats = v; return this; }
            public Builder setExplicitReset(boolean v) { explicitReset = v; return this; }
            public Builder addStats(Stats.Builder s) { stats.add(s); return this; }
            public long getGameId() { return gameId; }
            public int getCrcStats() { return crcStats; }
            /**
             * Returns the live list of added builders, where protobuf gives an unmodifiable list
             * of built Stats.
             */
            public List<Stats.Builder> getStatsList() { return stats; }
        }

        public static final class Stats {
            public static Builder newBuilder() { return new Builder(); }

            public static final class Builder {
                private int statId;
                private int statValue;

                public Builder setStatId(int v) { statId = v; return this; }
                public Builder setStatValue(int v) { statValue = v; return this; }
                public int getStatId() { return statId; }
                public int getStatValue() { return statValue; }
            }
        }
    }
}
