/*
 * Creates, finds and deletes the execution records of schema runs: one row of idi_schemaresult for
 * a bill and its approval task.
 */
package kd.data.idi.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class SchemaExeResultHelper {

    public static final String ENTITY = "idi_schemaresult";

    /** Deletes the bill's records of this isomerism task. */
    public static void deleteRecord(String billId, String entityType, String isomerismTaskId) {
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("billid", "=", billId),
                new QFilter("entitytype", "=", entityType), new QFilter("isomerismtaskid", "=", isomerismTaskId)});
    }

    /** Deletes the bill's records of this workflow task and SSC task. */
    public static void deleteRecord(String billId, String entityType, long workflowTaskId, long sscTaskId) {
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("billid", "=", billId),
                new QFilter("entitytype", "=", entityType), new QFilter("workflowtaskid", "=", workflowTaskId),
                new QFilter("ssctaskid", "=", sscTaskId)});
    }

    /** A new, unsaved record of a run of schema schemaId, 0 when none applied, on the bill. */
    public static DynamicObject createSchemaResultObj(long schemaId, Object billId, String billNo, String entityType,
                                                      String pageId, String isomerismBillId, String isomerismTaskId,
                                                      long workflowTaskId, boolean ordinary, long sscTaskId) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        record.set("schemaid", schemaId);
        record.set("billid", String.valueOf(billId));
        record.set("billno", billNo);
        record.set("entitytype", entityType);
        record.set("pageid", pageId);
        record.set("isomerismbillid", isomerismBillId);
        record.set("isomerismtaskid", isomerismTaskId);
        record.set("workflowtaskid", workflowTaskId);
        record.set("ordinary", ordinary);
        record.set("ssctaskid", sscTaskId);
        return record;
    }
}
