// Stand-in for JavaSteam's EDepotFileFlag: the flag SteamFiles reads.
package in.dragonbra.javasteam.enums;

public enum EDepotFileFlag {
    Directory,
}
