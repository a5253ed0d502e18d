/*
 * Payment methods as they appear in JSON; Gson writes and reads Cash as the string "0".
 */
package PelteVex.Models;

import com.google.gson.annotations.SerializedName;

public enum PaymentMethod {
    @SerializedName("0")
    Cash
}
