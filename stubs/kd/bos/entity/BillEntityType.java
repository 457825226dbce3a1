/* Stand-in for the platform's bill metadata: a main entity with a bill-number field. */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private final String billNo;

    public BillEntityType(String name, String billNo, String... entryNames) {
        super(name, entryNames);
        this.billNo = billNo;
    }

    public String getBillNo() {
        return billNo;
    }
}
