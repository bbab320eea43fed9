package uk.co.norsanor.alihsanmarriage;

/**
 * One pricing plan page: its picture, its title and the plan value stored when it is selected.
 */
public class Model {
    private int image;
    private String title;
    private String value;

    public Model(int image, String title, String value) {
        this.image = image;
        this.title = title;
        this.value = value;
    }

    public int getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }
}
