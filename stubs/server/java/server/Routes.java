/*
 * Stand-in server (see StandInServer): the files that register its endpoints, each with a static
 * register(StandInServer).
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
