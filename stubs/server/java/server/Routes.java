/*
 * Stand-in server (see StandInServer): the files that register its endpoints. A part that adds
 * endpoints puts them in its own file with a static register(StandInServer) and adds it here.
 */
package server;

public class Routes {
    static void register(StandInServer server) {
        Account.register(server);
        LegacyApi.register(server);
        NewApi.register(server);
        CallsPages.register(server);
        History.register(server);
        Extras.register(server);
    }
}
