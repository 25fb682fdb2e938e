// Stand-in for JavaSteam's UserStatsCallback: the result, the schema (bytes and KeyValues), the stats and their crc.
package in.dragonbra.javasteam.steam.handlers.steamuserstats.callback;

import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.steam.handlers.steamuserstats.Stats;
import in.dragonbra.javasteam.types.KeyValue;

import java.util.ArrayList;
import java.util.List;

public final class UserStatsCallback {
    private final EResult result;
    private final List<Byte> schema = new ArrayList<>();
    private final KeyValue schemaKeyValues;
    private final List<Stats> stats;
    private final int crcStats;

    public UserStatsCallback(EResult result, byte[] schema, KeyValue schemaKeyValues, List<Stats> stats, int crcStats) {
        this.result = result;
        for (byte b : schema) this.schema.add(b);
        this.schemaKeyValues = schemaKeyValues;
        this.stats = stats;
        this.crcStats = crcStats;
    }

    public EResult getResult() { return result; }
    public List<Byte> getSchema() { return schema; }
    public KeyValue getSchemaKeyValues() { return schemaKeyValues; }
    public List<Stats> getStats() { return stats; }
    public int getCrcStats() { return crcStats; }
}
