/*
 * An inspection schema, read from the JSON in idi_schema's rule_tag. Its number, name and id come
 * from the idi_schema row itself.
 */
package kd.data.idi.data;

public class Schema {

    private long id;
    private String number;
    private String name;
    private StartCondition startCondition;

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public StartCondition getStartCondition() {
        return startCondition;
    }
}
