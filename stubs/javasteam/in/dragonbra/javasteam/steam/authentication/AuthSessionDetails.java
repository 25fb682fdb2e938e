// Stand-in for JavaSteam's AuthSessionDetails: what the device says of itself when it asks to sign in.
package in.dragonbra.javasteam.steam.authentication;

public final class AuthSessionDetails {
    public String deviceFriendlyName;
    public boolean persistentSession;
}
