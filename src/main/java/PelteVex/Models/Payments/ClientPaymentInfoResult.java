/*
 * Carries the client's payment options for a call. getFromJson builds a ClientPaymentInfo by hand
 * from an org.json object, reading each key only when it is present, so a missing key keeps its
 * default: cost -1, empty strings, false, and null paytypes. Setting paytypes also stores them in
 * PaymentType's static last list, so parsing changes shared state. Any exception is swallowed, so
 * a malformed value ends parsing early and returns a partly filled object. The returned object is
 * not stored in response.
 */
package PelteVex.Models.Payments;

import PelteVex.Models.BaseResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientPaymentInfoResult extends BaseResult {
    private ClientPaymentInfo response;

    public ClientPaymentInfo getResponse() {
        return response;
    }

    public class ClientPaymentInfo {
        /**
         * A cost of -1 means the cost key was absent or parsing stopped before reaching it.
         */
        double cost = -1;
        String paymentsURL = "";
        String method = "";
        String area = "";
        PaymentType[] paytypes = null;
        boolean supportsPairAndPay = false;

        public double getCost() {
            return cost;
        }

        public void setCost(double cost) {
            this.cost = cost;
        }

        public String getPaymentsURL() {
            return paymentsURL;
        }

        public void setPaymentsURL(String paymentsURL) {
            this.paymentsURL = paymentsURL;
        }

        public String getMethod() {
            return method;
        }

        public void setMethod(String method) {
            this.method = method;
        }

        public String getArea() {
            return area;
        }

        public void setArea(String area) {
            this.area = area;
        }

        public boolean isSupportsPairAndPay() {
            return supportsPairAndPay;
        }

        public void setSupportsPairAndPay(boolean supportsPairAndPay) {
            this.supportsPairAndPay = supportsPairAndPay;
        }

        public PaymentType[] getPaytypes() {
            return paytypes;
        }

        public void setPaytypes(PaymentType[] paytypes) {
            // Every call replaces PaymentType's static list, including with null, so the last info
            // to set paytypes decides what getLastPaymentTypes() returns.
            PaymentType.setLastPaymentTypes(paytypes);
            this.paytypes = paytypes;
        }
    }

    /**
     * Creating the inner ClientPaymentInfo uses this result as its enclosing instance, but
     * response itself is left unchanged.
     */
    public ClientPaymentInfo getFromJson(JSONObject json) {
        ClientPaymentInfo info = new ClientPaymentInfo();
        // The order of reads matters, because keys read before a failing one keep their parsed
        // values.
        try {
            if (json.has("area"))
                info.setArea(json.getString("area"));
            if (json.has("paymentsURL"))
                info.setPaymentsURL(json.getString("paymentsURL"));
            if (json.has("method"))
                info.setMethod(json.getString("method"));
            if (json.has("supportsPairAndPay"))
                info.setSupportsPairAndPay(json.getBoolean("supportsPairAndPay"));
            if (json.has("cost"))
                info.setCost(json.getDouble("cost"));
            if (json.has("paytypes")) {
                JSONArray paymentTypes = json.getJSONArray("paytypes");
                // An empty array skips setPaytypes, so paytypes stays null and the static last
                // list keeps whatever it held before.
                if (paymentTypes.length() > 0) {
                    PaymentType[] types = new PaymentType[paymentTypes.length()];
                    // Every entry must have id, drvType, desc and payInApp. If, say, the third
                    // entry lacks desc, getString throws, the array is dropped, and area, cost and
                    // the other earlier fields are still returned.
                    for (int i = 0; i < paymentTypes.length(); i++) {
                        JSONObject type = paymentTypes.getJSONObject(i);
                        types[i] = new PaymentType();
                        types[i].setId(type.getInt("id"));
                        types[i].setDrvType(type.getInt("drvType"));
                        types[i].setDesc(type.getString("desc"));
                        types[i].setPayInApp(type.getBoolean("payInApp"));
                    }
                    info.setPaytypes(types);
                }
            }
        } catch (Exception ignored) {

        }
        return info;
    }
}
