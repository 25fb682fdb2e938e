// Stand-in for JavaSteam's ChunkData: where a chunk of a depot file goes and its lengths.
package in.dragonbra.javasteam.types;

public final class ChunkData {
    private long offset;
    private int compressedLength;
    private int uncompressedLength;

    public long getOffset() { return offset; }
    public int getCompressedLength() { return compressedLength; }
    public int getUncompressedLength() { return uncompressedLength; }
}
