// Stand-in for JavaSteam's AuthPollResult: the account an approved sign-in is for, and its refresh token.
package in.dragonbra.javasteam.steam.authentication;

public final class AuthPollResult {
    private final String accountName;
    private final String refreshToken;

    public AuthPollResult(String accountName, String refreshToken) {
        this.accountName = accountName;
        this.refreshToken = refreshToken;
    }

    public String getAccountName() { return accountName; }
    public String getRefreshToken() { return refreshToken; }
}
