// Stand-in for JavaSteam's AppOwnershipTicketCallback: whether Steam gave an ownership ticket.
package in.dragonbra.javasteam.steam.handlers.steamapps.callback;

import in.dragonbra.javasteam.enums.EResult;

public final class AppOwnershipTicketCallback {
    private final EResult result;

    public AppOwnershipTicketCallback(EResult result) { this.result = result; }

    public EResult getResult() { return result; }
}
