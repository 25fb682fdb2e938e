// Stand-in for JavaSteam's DepotManifest: a depot's file list.
package in.dragonbra.javasteam.types;

import java.util.ArrayList;
import java.util.List;

public final class DepotManifest {
    private final List<FileData> files = new ArrayList<>();

    public List<FileData> getFiles() { return files; }

    /** The stand-in Steam serves no manifest, so none has encrypted names. */
    public boolean getFilenamesEncrypted() { return false; }

    public void decryptFilenames(byte[] depotKey) {}
}
