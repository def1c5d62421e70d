package kd.bos.entity;

/**
 * Stand-in for the hosting platform's master-data entity, which names its number and name fields.
 */
public class BasedataEntityType extends MainEntityType {
    private final String numberProperty;
    private final String nameProperty;

    public BasedataEntityType(String name, String numberProperty, String nameProperty, String... propertyNames) {
        super(name, null, propertyNames);
        this.numberProperty = numberProperty;
        this.nameProperty = nameProperty;
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }
}
