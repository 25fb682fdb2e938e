// Stand-in for JavaSteam's generated SteammessagesClientserver: CMsgClientGamesPlayed and its builders.
package in.dragonbra.javasteam.protobufs.steamclient;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike generated protobuf code, these builders have no build(), and the list getter returns the
 * added builders rather than built messages.
 */
public final class SteammessagesClientserver {

    public static final class CMsgClientGamesPlayed {
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private final List<GamePlayed.Builder> gamesPlayed = new ArrayList<>();

            public Builder addGamesPlayed(GamePlayed.Builder game) { gamesPlayed.add(game); return this; }
            public List<GamePlayed.Builder> getGamesPlayedList() { return gamesPlayed; }
        }

        public static final class GamePlayed {
            public static Builder newBuilder() { return new Builder(); }

            public static final class Builder {
                private long gameId;

                public Builder setGameId(long id) { gameId = id; return this; }
                public long getGameId() { return gameId; }
            }
        }
    }
}
