package objects;

/**
 * A kind of driver the passenger may ask for (e.g. one who speaks English). The ids are bit
 * flags; checked says the passenger asks for it.
 */
public class DriverType {
    private int drv_id;
    private String name;
    private String image_url;
    private boolean checked;

    public int getDrv_id() {
        return drv_id;
    }

    public void setDrv_id(int drv_id) {
        this.drv_id = drv_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public DriverType copy() {
        DriverType copy = new DriverType();
        copy.drv_id = drv_id;
        copy.name = name;
        copy.image_url = image_url;
        copy.checked = checked;
        return copy;
    }
}
