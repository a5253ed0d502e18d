/*
 * Holds one taxi centre's identity and contact settings, fixed at construction, with getters for
 * some of them and no setters. Every field is a String, Boolean or Integer, so the object can go
 * through standard Java serialization as it is.
 */
package objects;

import java.io.Serializable;

/**
 * A taxi centre (city) and how it can be reached.
 */
public class City implements Serializable {
    /**
     * The id is kept as text, not as a number.
     */
    private String cityID;
    private String name;
    private String phone;
    private String email;
    private Boolean support_sms;
    private Boolean support_internet;
    private String contact_url;
    /**
     * Unlike the other support settings, this one is an Integer code rather than a Boolean, and it
     * has no getter.
     */
    private Integer support_contact_driver;

    public City(String cityID, String name, String phone, String email, Boolean support_sms, Boolean support_internet, String contact_url, Integer support_contact_driver) {
        this.cityID = cityID;
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.support_sms = support_sms;
        this.support_internet = support_internet;
        this.contact_url = contact_url;
        this.support_contact_driver = support_contact_driver;
    }

    public String getCityID() {
        return cityID;
    }

    public String getName() {
        return name;
    }

    /**
     * These getters may return null, so unboxing them directly throws a NullPointerException.
     */
    public Boolean getSupport_sms() {
        return support_sms;
    }

    public Boolean getSupport_internet() {
        return support_internet;
    }

    public String getContact_url() {
        return contact_url;
    }
}
