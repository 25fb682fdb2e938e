// Stand-in for JavaSteam's LogOnDetails: who signs in, with which token.
package in.dragonbra.javasteam.steam.handlers.steamuser;

public final class LogOnDetails {
    private String username;
    private String accessToken;
    private Integer loginID;
    private boolean shouldRememberPassword;

    public String getUsername() { return username; }
    public String getAccessToken() { return accessToken; }
    public void setUsername(String v) { username = v; }
    public void setAccessToken(String v) { accessToken = v; }
    public void setLoginID(Integer v) { loginID = v; }
    public void setShouldRememberPassword(boolean v) { shouldRememberPassword = v; }
}
