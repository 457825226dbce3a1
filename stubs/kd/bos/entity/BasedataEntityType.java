/* Stand-in for the platform's basic-data metadata: a main entity with a number property. */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    private final String numberProperty;

    public BasedataEntityType(String name, String numberProperty, String... entryNames) {
        super(name, entryNames);
        this.numberProperty = numberProperty;
    }

    public String getNumberProperty() {
        return numberProperty;
    }
}
