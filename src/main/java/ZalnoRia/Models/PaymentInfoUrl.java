package ZalnoRia.Models;

/**
 * Answer of calltype=get_payment_info2: the address of the card payment pages.
 */
public class PaymentInfoUrl {
    private int resultCode;
    private String paymentsURL;

    public int getResultCode() {
        return resultCode;
    }

    public String getPaymentsURL() {
        return paymentsURL;
    }
}
