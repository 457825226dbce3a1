/*
 * Checks SchemaSearcher against schemas and bills saved into a store that setUp empties before
 * each test. The helpers save idi_schema rows for er_bill, whose rule_tag holds the
 * start-condition script, and er_bill bills with one entry row per quantity. They also build
 * ExecuteParam values for approval runs and read the idi_schemaresult execution records by id. The
 * tests go from finding rows, through parsing schemas and testing their conditions on the saved or
 * the in-memory bill, to the match entry points. In this test environment those answer nolicense,
 * yet in an approval run they still replace the execution record of the task.
 */
package kd.data.idi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.InMemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.mserviceparam.ExecuteParam;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.SchemaExeResultHelper;

class SchemaSearcherTest {

    private final SchemaSearcher searcher = new SchemaSearcher();

    @BeforeEach
    void setUp() {
        // The store keeps rows between tests unless cleared, and the record counts and ids below
        // rely on it starting empty.
        InMemoryStore.clear();
        EntityMetadataCache.register(new BillEntityType("er_bill", "billno", "entry"));
        // A basic-data type whose number property, number, goes into the record's billno.
        EntityMetadataCache.register(new BasedataEntityType("bd_material", "number"));
    }

    private static long saveSchema(String number, int maxVersion, int executeVersion, long masterId, String enable,
                                   int order, String script) {
        DynamicObject schemaObj = BusinessDataServiceHelper.newDynamicObject("idi_schema");
        schemaObj.set("number", number);
        schemaObj.set("name", number);
        schemaObj.set("sourceentitynumber", "er_bill");
        schemaObj.set("maxversion", maxVersion);
        schemaObj.set("executeversion", executeVersion);
        schemaObj.set("masterid", masterId);
        schemaObj.set("enable", enable);
        schemaObj.set("order", order);
        schemaObj.set("rule_tag", script == null ? "{}" : "{\"startCondition\": {\"script\": \"" + script + "\"}}");
        SaveServiceHelper.save(new DynamicObject[]{schemaObj});
        return schemaObj.getLong("id");
    }

    private static DynamicObject saveBill(int amount, Integer... quantities) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("er_bill");
        bill.set("billno", "BX-1");
        bill.set("amount", amount);
        for (Integer qty : quantities) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("entry");
            row.set("qty", qty);
            bill.getDynamicObjectCollection("entry").add(row);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private static List<QFilter> billFilter() {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("sourceentitynumber", "=", "er_bill"));
        return filters;
    }

    private static List<String> numbers(List<Schema> schemas) {
        List<String> numbers = new ArrayList<>();
        schemas.forEach(schema -> numbers.add(schema.getNumber()));
        return numbers;
    }

    /**
     * taskIds is a JSON fragment of task members added to an approval run of this bill.
     */
    private static ExecuteParam approval(DynamicObject bill, String entityType, String taskIds) {
        return IDIJSONUtils.cast("{\"billId\": " + bill.getPkValue() + ", \"entityType\": \"" + entityType
                + "\", \"approval\": true, " + taskIds + "}", ExecuteParam.class);
    }

    private static DynamicObjectCollection records() {
        // Ordered by id, so a record written later comes later.
        return QueryServiceHelper.query(SchemaExeResultHelper.ENTITY, "id,billno,status,workflowtaskid",
                new QFilter[0], "id");
    }

    @Test
    void findSchemaGivesUnversionedRowsAndExecutingVersionsWithTheMastersEnable() {
        saveSchema("S1", -1, -1, 0, "1", 2, null);
        long master = saveSchema("S2", 2, 0, 0, "1", 1, null);
        saveSchema("S2v1", -1, 1, master, "0", 1, null);
        saveSchema("S2v2", -1, 2, master, "0", 1, null);

        DynamicObjectCollection found = searcher.findSchema(billFilter());

        // Only the unversioned S1 and the executed version of S2 (maxversion 2, so version 2) come
        // back, with order 1 before order 2. The version's own enable "0" reads as the master's
        // "1".
        assertEquals(2, found.size());
        assertEquals("S2v2", found.get(0).getString("number"));
        assertEquals("1", found.get(0).getString("enable"));
        assertEquals("S1", found.get(1).getString("number"));
        // An empty or null filter list gives null, not an empty collection.
        assertNull(searcher.findSchema(new ArrayList<>()));
        assertNull(searcher.findSchema(null));
    }

    @Test
    void findByBillAllParsesEveryEnabledSchemaOfTheBillsType() {
        saveSchema("S1", -1, -1, 0, "1", 1, "er_bill.amount > 1");
        saveSchema("S2", -1, -1, 0, "0", 2, null);
        long disabledMaster = saveSchema("S3", 1, 0, 0, "0", 3, null);
        // An enabled version of a disabled master is left out, as the master's enable wins.
        saveSchema("S3v1", -1, 1, disabledMaster, "1", 3, null);

        List<Schema> schemas = searcher.findByBillAll(saveBill(5));

        assertEquals(List.of("S1"), numbers(schemas));
        assertEquals("er_bill.amount > 1", schemas.get(0).getStartCondition().getScript());
        // A null bill gives an empty list.
        assertTrue(searcher.findByBillAll(null).isEmpty());
    }

    @Test
    void matchAllKeepsEveryHoldingSchemaOnTheSavedBillScriptMatchesFirst() {
        saveSchema("NoCondition", -1, -1, 0, "1", 1, null);
        saveSchema("Large", -1, -1, 0, "1", 2, "er_bill.amount > 100");
        saveSchema("Small", -1, -1, 0, "1", 3, "er_bill.amount < 100");
        DynamicObject bill = saveBill(150);
        // The saved bill has 150 but this object has 50. Large (150 > 100) holds on the saved bill
        // and Small (50 < 100) only in memory, so matchAll reads the saved bill.
        bill.set("amount", 50);

        // Large comes before NoCondition despite order 2 against 1, so schemas whose script
        // matched come before those without a condition.
        assertEquals(List.of("Large", "NoCondition"), numbers(searcher.matchAll(bill)));
    }

    @Test
    void matchCoreOverRowsGivesTheFirstHoldingSchemaOrWhyNone() {
        DynamicObject bill = saveBill(150);
        SchemaResult result = new SchemaResult();
        // The same result is reused, and each call overwrites its status.
        assertNull(searcher.matchCore(bill, null, result, true));
        assertEquals("empty", result.getStatus());

        saveSchema("Off", -1, -1, 0, "0", 1, null);
        // Only a disabled row gives disable.
        assertNull(searcher.matchCore(bill, searcher.findSchema(billFilter()), result, true));
        assertEquals("disable", result.getStatus());

        saveSchema("Small", -1, -1, 0, "1", 2, "er_bill.amount < 100");
        // Small is enabled, but 150 < 100 fails on the saved bill, giving nostart.
        assertNull(searcher.matchCore(bill, searcher.findSchema(billFilter()), result, true));
        assertEquals("nostart", result.getStatus());

        bill.set("amount", 50);
        // With false the in-memory amount 50 is tested, so Small holds; with true the saved 150 is
        // tested again and nothing holds.
        Schema schema = searcher.matchCore(bill, searcher.findSchema(billFilter()), new SchemaResult(), false);
        assertEquals("Small", schema.getNumber());
        assertNull(searcher.matchCore(bill, searcher.findSchema(billFilter()), new SchemaResult(), true));
    }

    @Test
    void matchCoreOverSchemasReadsTheEntrysFirstRowAndTheCurrentLanguage() {
        saveSchema("FirstRow", -1, -1, 0, "1", 1, "er_bill.entry.qty == 3");
        saveSchema("Named", -1, -1, 0, "1", 2, "er_bill.name == 'Travel'");
        // A bill saved only to get the parsed schemas of er_bill.
        List<Schema> schemas = searcher.findByBillAll(saveBill(1));
        LocaleString name = new LocaleString();
        // The text under the default locale is what the script compares, not the xx_XX one.
        name.put(Locale.getDefault().toString(), "Travel");
        name.put("xx_XX", "Other");
        DynamicObject bill = saveBill(1, 3, 9);
        bill.set("name", name);
        DynamicObject noRows = saveBill(1);
        noRows.set("name", name);

        // Rows 3 and 9: only the first row is read, and 3 == 3 holds. Named holds through the
        // locale text.
        assertEquals(List.of("FirstRow", "Named"), numbers(searcher.matchCore(bill, schemas, Set.of())));
        // Without entry rows, FirstRow finds no row 0 and does not hold, while Named still does.
        assertEquals(List.of("Named"), numbers(searcher.matchCore(noRows, schemas, Set.of())));
    }

    @Test
    void matchEntryPointsAnswerNoLicenseWithoutWritingOutsideApproval() {
        saveSchema("S1", -1, -1, 0, "1", 1, null);
        DynamicObject bill = saveBill(1);
        // Every entry point, with or without schema numbers, answers nolicense and no schema here.
        List<Object[]> results = List.of(searcher.match(bill), searcher.match(bill, false), searcher.billControlMatch(bill),
                searcher.match(bill, "S1"), searcher.match(bill, List.of("S1")));
        for (Object[] result : results) {
            assertEquals("nolicense", ((SchemaResult) result[0]).getStatus());
            assertNull(result[1]);
        }
        ExecuteParam ordinary = IDIJSONUtils.cast("{\"billId\": " + bill.getPkValue() + ", \"entityType\": \"er_bill\"}",
                ExecuteParam.class);
        new SchemaSearcher(ordinary).match(bill);
        // A run with approval false writes no execution record.
        assertTrue(records().isEmpty());
    }

    @Test
    void approvalRunReplacesTheExecutionRecordOfItsTask() {
        DynamicObject bill = saveBill(1);
        new SchemaSearcher(approval(bill, "er_bill", "\"workflowTaskId\": 7")).match(bill);
        new SchemaSearcher(approval(bill, "er_bill", "\"workflowTaskId\": 8")).match(bill);
        // The rerun of task 7 deletes the first task-7 record and writes a new one. That leaves
        // two records, task 8 and the new task 7, which has the higher id and so comes second.
        SchemaResult result = (SchemaResult) new SchemaSearcher(approval(bill, "er_bill", "\"workflowTaskId\": 7"))
                .match(bill)[0];

        DynamicObjectCollection records = records();
        assertEquals(2, records.size());
        DynamicObject record = records.get(1);
        assertEquals(result.getSchemaResultId(), record.getLong("id"));
        assertEquals(7L, record.getLong("workflowtaskid"));
        assertEquals("BX-1", record.getString("billno"));
        assertEquals("nolicense", record.getString("status"));

        // With isomerismTaskId set, records are replaced by isomerism task. T1 with task 8 finds
        // no T1 record and adds a third; T1 with task 7 replaces that one, so three remain.
        // Replacing by workflow task would have left two.
        new SchemaSearcher(approval(bill, "er_bill", "\"isomerismTaskId\": \"T1\", \"workflowTaskId\": 8")).match(bill);
        new SchemaSearcher(approval(bill, "er_bill", "\"isomerismTaskId\": \"T1\", \"workflowTaskId\": 7")).match(bill);
        assertEquals(3, records().size());
    }

    @Test
    void approvalRecordOfBasicDataCarriesItsNumberProperty() {
        DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
        material.set("number", "M-01");
        SaveServiceHelper.save(new DynamicObject[]{material});

        new SchemaSearcher(approval(material, "bd_material", "\"workflowTaskId\": 1")).match(material);

        // A basic-data record takes its billno from the number property registered in setUp.
        assertEquals("M-01", records().get(0).getString("billno"));
    }
}
