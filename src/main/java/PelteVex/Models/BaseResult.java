package PelteVex.Models;

/**
 * Common part of every answer of the newer server API: the server's error code (0 = success),
 * its message, and the answer itself, which each subclass declares as its "response" member.
 */
public abstract class BaseResult {
    private int errorCode = 0;
    private String errorMessage = "";

    public int getErrorCode() {
        return errorCode;
    }

    public abstract Object getResponse();
}
