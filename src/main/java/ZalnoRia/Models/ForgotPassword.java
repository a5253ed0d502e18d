package ZalnoRia.Models;

/**
 * Answer of calltype=forgotV2: resultCode 0 when the new password was sent (by SMS and/or
 * e-mail), else result tells why not.
 */
public class ForgotPassword {
    private int resultCode;
    private String result;

    public int getResultCode() {
        return resultCode;
    }

    public String getResult() {
        return result;
    }
}
