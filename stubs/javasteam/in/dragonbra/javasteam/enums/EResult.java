// Stand-in for JavaSteam's EResult: the results the stand-in gives and SteamLink tells apart.
package in.dragonbra.javasteam.enums;

public enum EResult {
    OK,
    Fail,
    InvalidPassword,
    AccessDenied,
    Expired,
    Revoked,
}
