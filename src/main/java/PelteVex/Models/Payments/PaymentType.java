/*
 * Describes one payment option: an id, a driver-side type, a display text and an in-app flag. A
 * static slot holds the most recently parsed list for the whole process, and
 * getCashOnlyPaymentTypes builds a one-entry cash fallback.
 */
package PelteVex.Models.Payments;

import android.content.Context;

import gr.iqs.welift_client.R;

public class PaymentType {
    public static PaymentType[] getLastPaymentTypes() {
        return lastPaymentTypes;
    }

    public static void setLastPaymentTypes(PaymentType[] lastPaymentTypes) {
        PaymentType.lastPaymentTypes = lastPaymentTypes;
    }

    /**
     * This is null until setLastPaymentTypes is first called, and any thread can replace it
     * because it is not synchronized.
     */
    private static PaymentType[] lastPaymentTypes;

    /**
     * A new array is built on each call with the localized cash label, and lastPaymentTypes is not
     * changed.
     */
    public static PaymentType[] getCashOnlyPaymentTypes(Context context) {
        PaymentType[] types = new PaymentType[]{new PaymentType()};
        types[0].setId(0);
        types[0].setDrvType(0);
        types[0].setDesc(context.getResources().getString(R.string.pay_cash));
        types[0].setPayInApp(false);
        return types;
    }

    int id;
    String desc;
    int drvType;
    /**
     * This is boxed, so setPayInApp(null) makes getPayInApp() return null instead of false.
     */
    Boolean payInApp = false;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getDrvType() {
        return drvType;
    }

    public void setDrvType(int drvType) {
        this.drvType = drvType;
    }

    public Boolean getPayInApp() {
        return payInApp;
    }

    public void setPayInApp(Boolean payInApp) {
        this.payInApp = payInApp;
    }

    @Override
    public String toString() {
        // Returns desc as the display text, which is null if setDesc was never called.
        return desc;
    }
}
