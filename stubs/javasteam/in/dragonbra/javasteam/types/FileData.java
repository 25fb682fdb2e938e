// Stand-in for JavaSteam's FileData: one file of a depot manifest.
package in.dragonbra.javasteam.types;

import in.dragonbra.javasteam.enums.EDepotFileFlag;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public final class FileData {
    private String fileName;
    private final EnumSet<EDepotFileFlag> flags = EnumSet.noneOf(EDepotFileFlag.class);
    private long totalSize;
    private byte[] fileHash;
    private final List<ChunkData> chunks = new ArrayList<>();

    public String getFileName() { return fileName; }
    public EnumSet<EDepotFileFlag> getFlags() { return flags; }
    public long getTotalSize() { return totalSize; }
    public byte[] getFileHash() { return fileHash; }
    public List<ChunkData> getChunks() { return chunks; }
}
