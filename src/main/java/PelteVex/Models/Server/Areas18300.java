/*
 * Read-only holder of one centre's contact data: id, city, phone, e-mail and a contact page
 * address, plus flags for SMS and internet support.
 */
package PelteVex.Models.Server;

/**
 * A taxi centre (city) and how it can be reached.
 */
public class Areas18300 {
    private int id;
    private String city;
    private String phoneno;
    private String email;
    /**
     * Boxed Boolean, so it is null when the answer lacks it; callers of isSupport_sms and
     * isSupport_internet must check for null before unboxing.
     */
    private Boolean support_sms;
    private String support_contact_driver;
    private Boolean support_internet;
    private String contact_us_url;

    public int getId() {
        return id;
    }

    public String getCity() {
        return city;
    }

    public String getPhoneno() {
        return phoneno;
    }

    public String getEmail() {
        return email;
    }

    public Boolean isSupport_sms() {
        return support_sms;
    }

    public String getSupport_contact_driver() {
        return support_contact_driver;
    }

    public Boolean isSupport_internet() {
        return support_internet;
    }

    public String getContact_us_url() {
        return contact_us_url;
    }
}
