// Stand-in for JavaSteam's EMsg: the message types sent.
package in.dragonbra.javasteam.enums;

public enum EMsg {
    ClientGamesPlayedWithDataBlob,
    ClientGetUserStats,
    ClientStoreUserStats2,
}
