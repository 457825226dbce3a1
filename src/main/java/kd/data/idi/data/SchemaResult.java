/*
 * The outcome of a schema search: its status ("empty", "disable", "nostart" or "nolicense" when no
 * schema applies) and the id of the execution record written for it.
 */
package kd.data.idi.data;

public class SchemaResult {

    private String status;
    private long schemaResultId;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getSchemaResultId() {
        return schemaResultId;
    }

    public void setSchemaResultId(long schemaResultId) {
        this.schemaResultId = schemaResultId;
    }
}
