// Stand-in for JavaSteam's steamuserstats.Stats: one stat's id and value.
package in.dragonbra.javasteam.steam.handlers.steamuserstats;

public final class Stats {
    private final int statId;
    private final int statValue;

    public Stats(int statId, int statValue) {
        this.statId = statId;
        this.statValue = statValue;
    }

    public int getStatId() { return statId; }
    public int getStatValue() { return statValue; }
}
