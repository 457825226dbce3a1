/*
 * The start: does the platform's part (registers a bill type, saves schemas and a bill into the
 * platform stand-in's store), then runs each job of SchemaSearcher and IDIDecisionResultDataConvert
 * and prints what it answers.
 */
package kd.data.idi.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.mserviceparam.ExecuteParam;
import kd.data.idi.dataconverter.IDIDecisionResultDataConvert;
import kd.data.idi.engine.SchemaSearcher;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.SchemaExeResultHelper;

/**
 * Registers er_bill before any object of it is built, since every schema, the bill and each
 * start-condition script below name er_bill; the bill fills billno and the entry collection named
 * entry.
 */
public class SchemaExample {

    public static void main(String[] args) {
        EntityMetadataCache.register(new BillEntityType("er_bill", "billno", "entry"));
        // An unversioned schema (maxversion and executeversion -1), enabled and with order 2; on
        // this bill its condition 150 > 100 holds.
        saveSchema("S001", "Large amount", -1, -1, 0, "1", 2, "er_bill.amount > 100");
        // The master of S002 has no script of its own, and maxversion 2 picks version 2 as the
        // executed one; SchemaSearcherTest expects findSchema to give that version with the
        // master's enable. The returned id links the versions to it.
        long master = saveSchema("S002", "Quantity check", 2, 0, 0, "1", 1, null);
        // Version 1 is not the executed one, so its qty > 10, which qty 3 would fail, does not
        // come into play.
        saveSchema("S002", "Quantity check v1", -1, 1, master, "0", 1, "er_bill.entry.qty > 10");
        // Version 2 is the executed one: the first entry row has qty 3, so qty > 0 holds, and its
        // own enable "0" is replaced by the master's "1".
        saveSchema("S002", "Quantity check v2", -1, 2, master, "0", 1, "er_bill.entry.qty > 0");
        // Disabled and without a condition, so findSchema lists it while findByBillAll leaves it
        // out.
        saveSchema("S003", "Switched off", -1, -1, 0, "0", 3, null);

        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("er_bill");
        bill.set("billno", "BX-0001");
        bill.set("amount", new BigDecimal("150"));
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("entry");
        row.set("qty", 3);
        bill.getDynamicObjectCollection("entry").add(row);
        // Saved, so that runs which read the saved bill rather than this object, such as matchAll
        // and matchCore with true, see amount 150 and qty 3.
        SaveServiceHelper.save(new DynamicObject[]{bill});

        SchemaSearcher searcher = new SchemaSearcher();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("sourceentitynumber", "=", "er_bill"));
        // The rows come by their order value, S002's version 2 (order 1) before S001 (order 2), as
        // SchemaSearcherTest expects for its own schemas.
        for (DynamicObject schemaObj : searcher.findSchema(filters)) {
            System.out.println("findSchema: " + schemaObj.getString("number") + " " + schemaObj.getString("name")
                    + ", enable=" + schemaObj.getString("enable"));
        }
        System.out.println("findByBillAll: " + numbers(searcher.findByBillAll(bill)));
        // Both enabled schemas hold on the saved bill, S001 by 150 > 100 and S002's version 2 by 3
        // > 0, so matchAll keeps both.
        System.out.println("matchAll: " + numbers(searcher.matchAll(bill)));

        filters = new ArrayList<>();
        filters.add(new QFilter("sourceentitynumber", "=", "er_bill"));
        SchemaResult schemaResult = new SchemaResult();
        // With true matchCore tests the saved bill and answers the first holding row, here S002's
        // version 2; on no match it returns null and sets a reason on schemaResult.
        Schema schema = searcher.matchCore(bill, searcher.findSchema(filters), schemaResult, true);
        System.out.println("matchCore: " + (schema == null ? schemaResult.getStatus() : schema.getNumber()));

        // Because approval is true, match writes an execution record for workflow task 7,
        // replacing one already written for that task.
        ExecuteParam ep = IDIJSONUtils.cast("{\"billId\": " + bill.getPkValue()
                + ", \"entityType\": \"er_bill\", \"approval\": true, \"workflowTaskId\": 7}", ExecuteParam.class);
        // result[0] is the SchemaResult with the record's id, and result[1] is the matched schema
        // or null.
        Object[] result = new SchemaSearcher(ep).match(bill);
        schemaResult = (SchemaResult) result[0];
        System.out.println("match: status=" + schemaResult.getStatus() + ", schema=" + result[1]
                + ", execution record " + schemaResult.getSchemaResultId());
        DynamicObjectCollection records = QueryServiceHelper.query(SchemaExeResultHelper.ENTITY,
                "id,billno,status,workflowtaskid", new QFilter[0], "");
        for (DynamicObject record : records) {
            System.out.println("execution record " + record.get("id") + ": bill " + record.get("billno")
                    + ", status " + record.get("status") + ", workflow task " + record.get("workflowtaskid"));
        }

        DecisionResult oldResult = IDIJSONUtils.cast("{\"decision\": {\"matchType\": \"alarm\"},"
                + " \"status\": \"pass\", \"showText\": \"Amount within budget\"}", DecisionResult.class);
        DecisionResult newResult = IDIJSONUtils.cast("{\"decision\": {\"matchType\": \"alarm\"},"
                + " \"status\": \"warn\", \"showText\": \"Amount over budget\"}", DecisionResult.class);
        // convertObject(new, old) tells whether what the user is shown changed; for alarm it
        // compares status and show text, so pass against warn gives true and a result against
        // itself gives false.
        IDIDecisionResultDataConvert convert = new IDIDecisionResultDataConvert();
        System.out.println("decision result changed: " + convert.convertObject(newResult, oldResult)
                + "; against itself: " + convert.convertObject(oldResult, oldResult));
    }

    /**
     * Saves an idi_schema row for er_bill; -1 in maxVersion and executeVersion marks a schema
     * without versions, and masterId 0 one that is no version.
     */
    private static long saveSchema(String number, String name, int maxVersion, int executeVersion, long masterId,
                                   String enable, int order, String script) {
        DynamicObject schemaObj = BusinessDataServiceHelper.newDynamicObject("idi_schema");
        schemaObj.set("number", number);
        schemaObj.set("name", name);
        schemaObj.set("sourceentitynumber", "er_bill");
        schemaObj.set("maxversion", maxVersion);
        schemaObj.set("executeversion", executeVersion);
        schemaObj.set("masterid", masterId);
        schemaObj.set("enable", enable);
        schemaObj.set("order", order);
        schemaObj.set("ispreset", false);
        schemaObj.set("createtime", System.currentTimeMillis());
        // A null script gives "{}", a schema without a start condition, which holds on any bill.
        schemaObj.set("rule_tag", script == null ? "{}" : "{\"startCondition\": {\"script\": \"" + script + "\"}}");
        SaveServiceHelper.save(new DynamicObject[]{schemaObj});
        // The id the save assigned, used as masterId of the versions.
        return schemaObj.getLong("id");
    }

    private static List<String> numbers(List<Schema> schemas) {
        List<String> numbers = new ArrayList<>();
        for (Schema schema : schemas) {
            numbers.add(schema.getNumber());
        }
        return numbers;
    }
}
