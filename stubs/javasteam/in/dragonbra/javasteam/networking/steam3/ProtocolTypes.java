// Stand-in for JavaSteam's ProtocolTypes: the protocol SteamLink asks for.
package in.dragonbra.javasteam.networking.steam3;

public enum ProtocolTypes {
    WEB_SOCKET,
}
