// Stand-in for JavaSteam's DisconnectedCallback: the client could not reach Steam, or left it.
package in.dragonbra.javasteam.steam.steamclient.callbacks;

public final class DisconnectedCallback {}
