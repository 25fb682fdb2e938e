// Stand-in for JavaSteam's IChallengeUrlChanged: told when a QR session's code changes.
package in.dragonbra.javasteam.steam.authentication;

public interface IChallengeUrlChanged {
    void onChanged(QrAuthSession session);
}
