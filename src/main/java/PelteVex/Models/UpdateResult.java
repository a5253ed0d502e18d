package PelteVex.Models;

/**
 * Answer of a request that only changes something on the server.
 */
public class UpdateResult extends BaseResult {
    private UpdateResponse response;

    public UpdateResponse getResponse() {
        return response;
    }

    public class UpdateResponse {
    }
}
