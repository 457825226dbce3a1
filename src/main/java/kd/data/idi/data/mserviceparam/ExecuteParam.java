/*
 * The context of one inspection run, as the calling service hands it on in JSON: the bill, its
 * entity type, whether the run is part of an approval, and the approval's task ids.
 */
package kd.data.idi.data.mserviceparam;

public class ExecuteParam {

    private long billId;
    private String entityType;
    private boolean approval;
    private String isomerismBillId;
    private String isomerismTaskId;
    private long workflowTaskId;
    private long sscTaskId;
    private boolean sscSpecialTask;
    private String pageId;

    public long getBillId() {
        return billId;
    }

    public String getEntityType() {
        return entityType;
    }

    public boolean isApproval() {
        return approval;
    }

    public String getIsomerismBillId() {
        return isomerismBillId;
    }

    public String getIsomerismTaskId() {
        return isomerismTaskId;
    }

    public long getWorkflowTaskId() {
        return workflowTaskId;
    }

    public long getSscTaskId() {
        return sscTaskId;
    }

    public boolean isSSCSpecialTask() {
        return sscSpecialTask;
    }

    public String getPageId() {
        return pageId;
    }
}
