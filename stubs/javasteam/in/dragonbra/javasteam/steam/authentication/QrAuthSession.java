// Stand-in for JavaSteam's QrAuthSession: the code to show, and the wait for the phone's approval.
package in.dragonbra.javasteam.steam.authentication;

import in.dragonbra.javasteam.steam.steamclient.SteamClient;

import java.util.concurrent.CompletableFuture;

public final class QrAuthSession {
    private final SteamClient client;
    private final String challengeUrl;
    private IChallengeUrlChanged challengeUrlChanged;

    QrAuthSession(SteamClient client, String challengeUrl) {
        this.client = client;
        this.challengeUrl = challengeUrl;
    }

    public String getChallengeUrl() { return challengeUrl; }
    public void setChallengeUrlChanged(IChallengeUrlChanged listener) { challengeUrlChanged = listener; }

    /** Polls every half second until approved; cancelling the future ends the polling. */
    public CompletableFuture<AuthPollResult> pollingWaitForResult() {
        CompletableFuture<AuthPollResult> result = new CompletableFuture<>();
        Thread t = new Thread(() -> {
            try {
                while (!result.isDone()) {
                    AuthPollResult r = client.standIn().pollQr();
                    if (r != null) result.complete(r);
                    else Thread.sleep(500);
                }
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        }, "steam-qr-poll");
        t.setDaemon(true);
        t.start();
        return result;
    }
}
