/*
 * Finds the inspection schemas stored in idi_schema for a business bill and decides which of them
 * apply. findSchema builds the query and swaps in each master's executing version. The matchCore
 * overloads turn each schema's start condition into one generated script, run it against the bill,
 * and keep the indexes that pass. The match entry points return an Object[] pair of SchemaResult
 * and matched Schema, and they check the license first. When nothing matches, or the license is
 * missing, createSchemaResultRecord uses the ExecuteParam given at construction to replace the
 * stored execution record, but only for approval runs.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.mserviceparam.ExecuteParam;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.LicenseChecker;
import kd.data.idi.util.SchemaExeResultHelper;

public class SchemaSearcher {


    /**
     * Sort order for findSchema results. matchCore returns the first enabled match, so this order
     * decides which schema wins.
     */
    private static final String orderByFields = "order,ispreset,createtime";

    /**
     * Context of the current execution. It is only read by createSchemaResultRecord, which does
     * nothing while it is null, for example after the no-argument constructor.
     */
    private ExecuteParam ep;

    public SchemaSearcher() {
    }

    public SchemaSearcher(ExecuteParam ep) {
        this.ep = ep;
    }

    /**
     * 判断schema是否为正在编辑的schema并且是否可用
     */
    public DynamicObjectCollection findSchema(List<QFilter> filters) {
        // Returns null rather than an empty collection when no filters are given. matchCore treats
        // null the same as an empty result.
        if (filters == null || filters.isEmpty()) {
            return null;
        }

        // Keeps a copy of the caller's conditions before the caller's list is changed below. One
        // set of conditions then selects master rows, and the other selects rows outside the
        // versioning scheme.
        List<QFilter> srcFilter = new ArrayList<QFilter>(10);
        for (QFilter filter : filters) {
            srcFilter.add(filter);
        }

        // These conditions are appended to the caller's own list, so the list is changed by this
        // call and should not be reused afterwards.
        filters.add(new QFilter("executeversion", "<", 0));
        filters.add(new QFilter("maxversion", "<", 0));

        // Selects master rows, which have executeversion 0 and a positive maxversion, and which
        // satisfy the caller's conditions.
        srcFilter.add(new QFilter("executeversion", "=", 0));
        srcFilter.add(new QFilter("maxversion", ">", 0));
        QFilter totalFilter = null;
        Map<Long, String> enableMap = new HashMap<Long, String>(10);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("SchemaSearcher.findSchema", "idi_schema", "id,enable,masterid,maxversion", srcFilter.toArray(new QFilter[0]),"")) {
            for (Row row : dataSet) {
                Long schemaId = row.getLong("id");
                // Builds a condition for the executing version of each master. For example, master
                // 100 with maxversion 3 gives masterid = 100 AND executeversion = 3. Each further
                // master's pair is OR-joined onto totalFilter.
                QFilter masterIdFilter = new QFilter("masterid","=", schemaId);
                QFilter executeVersionFilter = new QFilter("executeversion","=", row.get("maxversion"));

                QFilter comboFilter = masterIdFilter.and(executeVersionFilter);
                if (totalFilter == null) {
                    totalFilter = comboFilter;
                } else {
                    totalFilter.or(comboFilter);
                }

                // Remembers each master's enable flag, so that the version row found later reports
                // the master's flag instead of its own.
                enableMap.put(schemaId, row.getString("enable"));
            }
        }
        // Joins the caller's conditions with AND, the first filter acting as the accumulator. The
        // version rows are then OR-ed in, so the final query returns unversioned rows plus the
        // executing version of each qualifying master.
        QFilter originalFilter = filters.get(0);
        for (int i = 1; i < filters.size(); i++) {
            originalFilter.and(filters.get(i));
        }
        if (totalFilter != null) {
            originalFilter.or(totalFilter);
        }
        DynamicObjectCollection schemaObjList = QueryServiceHelper.query("idi_schema",
                "id,number,masterid,name,rule_tag,enable", new QFilter[]{originalFilter}, orderByFields);

       // Overwrites enable on rows whose masterid is a found master. For example, a version row of
       // master 100 takes master 100's enable value. Rows without a known master keep their own
       // value.
       if (CollectionUtils.isNotEmpty(schemaObjList)) {
           for (DynamicObject dynamicObject : schemaObjList) {
               long mainDataId = dynamicObject.getLong("masterid");
               String enable = enableMap.get(mainDataId);
               if (enable != null) {
                   dynamicObject.set("enable", enable);
               }
           }
       }
        return schemaObjList;
    }

    /**
     * Returns every enabled schema for the bill's entity type, with rule_tag parsed as JSON into a
     * Schema. It returns an empty list, never null, for a null bill or no rows.
     */
    public List<Schema> findByBillAll(DynamicObject bizObj) {
        if (bizObj == null) {
            return Collections.emptyList();
        }

        String billType = bizObj.getDataEntityType().getName();
        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(new QFilter("sourceentitynumber", "=", billType));
        // The enable condition here is also copied into the master query, so only enabled masters
        // contribute version rows.
        filters.add(new QFilter("enable", "=", '1'));
        DynamicObjectCollection schemaObjCols = findSchema(filters);

        if (CollectionUtils.isNotEmpty(schemaObjCols)) {
            List<Schema> schemaList = new ArrayList<>(schemaObjCols.size());
            for (DynamicObject schemaObj : schemaObjCols) {
                Schema schema = IDIJSONUtils.cast(schemaObj.getString("rule_tag"), Schema.class);
                schema.setNumber(schemaObj.getString("number"));
                schema.setName(schemaObj.getString("name"));
                schema.setId(schemaObj.getLong("id"));
                schemaList.add(schema);
            }
            return schemaList;
        }
        return Collections.emptyList();
    }

    /**
     * Unlike match, this keeps all schemas whose start condition holds, not just the first. It
     * always reloads the bill with the properties that the start conditions use.
     */
    public List<Schema> matchAll(DynamicObject bizObj) {
        List<Schema> schemaList = findByBillAll(bizObj);
        if (schemaList == null || schemaList.isEmpty()) {
            return Collections.emptyList();
        }
        String billType = bizObj.getDataEntityType().getName();
        Set<String> propSet = new HashSet<>();
        for (Schema schema : schemaList) {
            if (schema.getStartCondition() != null) {
                schema.getStartCondition().extractProperties(propSet, billType, new String[]{billType});
            }
        }
        // Reloads the bill by primary key, limited to propSet, so the script sees current values
        // of every field the conditions read.
        bizObj = ExecutorHelper.loadObject(bizObj.getPkValue(), billType, propSet);
        return matchCore(bizObj, schemaList, propSet);
    }

    /**
     * 根据规则编码获取方案
     */
    public Object[] match(DynamicObject bizObj, List<String> schemaNumbers) {
        // Slot 0 always holds the SchemaResult. Slot 1 stays null unless a schema matched.
        Object[] result = new Object[]{null, null};
        SchemaResult schemaResult = new SchemaResult();
        result[0] = schemaResult;

        // Without a license, no schema is searched, and the result is marked "nolicense".
        boolean hasLicense = LicenseChecker.checkLicense();
        if (hasLicense) {
            if (schemaNumbers == null || schemaNumbers.isEmpty()) {
                schemaResult.setStatus("empty");
                createSchemaResultRecord(schemaResult);
            } else {
                List<QFilter> filterList = new ArrayList<QFilter>(5);
                // Restricts the search to the given schema numbers. The bill's entity type is not
                // filtered here.
                filterList.add(new QFilter("number", "in", schemaNumbers));
                DynamicObjectCollection schemaObjList = findSchema(filterList);
                result[1] = matchCore(bizObj, schemaObjList, schemaResult, true);
            }
        } else {
            schemaResult.setStatus("nolicense");
            createSchemaResultRecord(schemaResult);
        }
        return result;
    }

    /**
     * 根据规则编码获取方案
     */
    public Object[] match(DynamicObject bizObj, String schemaNumber) {
        Object[] result = new Object[]{null, null};
        SchemaResult schemaResult = new SchemaResult();
        result[0] = schemaResult;

        boolean hasLicense = LicenseChecker.checkLicense();
        if (hasLicense) {
            if (StringUtils.isEmpty(schemaNumber)) {
                schemaResult.setStatus("empty");
                createSchemaResultRecord(schemaResult);
            } else {
                List<QFilter> filterList = new ArrayList<QFilter>(5);
                filterList.add(new QFilter("number", "=", schemaNumber));
                DynamicObjectCollection schemaObjList = findSchema(filterList);
                result[1] = matchCore(bizObj, schemaObjList, schemaResult, true);
            }
        } else {
            schemaResult.setStatus("nolicense");
            createSchemaResultRecord(schemaResult);
        }
        return result;
    }

    /**
     * 返回值： 下标 0, 总是获取第一个matchCore执行结果
     * 返回值： 下标 1, 匹配失败的返回值为null, 匹配成功的返回值为Schema实例
     *
     * @param bizObj 业务单据
     * @return Object数组, 下标 0为SchemaResult, 下标 1为匹配到的Schema
     */
    public Object[] match(DynamicObject bizObj) {
        return match(bizObj, true);
    }

    /**
     * 匹配方案，不重新加载单据
     *
     * @param bizObj 业务单据
     * @return Object数组, 下标 0为SchemaResult, 下标 1为匹配到的Schema
     */
    public Object[] billControlMatch(DynamicObject bizObj) {
        return match(bizObj, false);
    }


    /**
     * Searches all schemas registered for the bill's entity type. When loadBill is false, the
     * given object is matched as it stands, without a reload.
     */
    public Object[] match(DynamicObject bizObj, boolean loadBill) {
        Object[] result = new Object[]{null, null};
        SchemaResult schemaResult = new SchemaResult();
        result[0] = schemaResult;

        boolean hasLicense = LicenseChecker.checkLicense();
        if (hasLicense) {
            String billType = bizObj.getDataEntityType().getName();
            List<QFilter> filterList = new ArrayList<QFilter>(5);
            filterList.add(new QFilter("sourceentitynumber", "=", billType));
            DynamicObjectCollection schemaObjList = findSchema(filterList);
            result[1] = matchCore(bizObj, schemaObjList, schemaResult, loadBill);
        } else {
            schemaResult.setStatus("nolicense");
            createSchemaResultRecord(schemaResult);
        }
        return result;
    }

    /**
     * Keeps only rows whose enable is "1", parses them, and returns the first schema whose start
     * condition holds. The status set depends on the case: "empty" when no rows are found,
     * "disable" when none is enabled, "nostart" when no condition holds. In each of these cases a
     * result record is written and null is returned.
     */
    public Schema matchCore(DynamicObject bizObj, DynamicObjectCollection schemaObjList, SchemaResult schemaResult, boolean loadBill) {
        String billType = bizObj.getDataEntityType().getName();
        // 根据业务单据数据类型,找到对应的Schema 如果未找到则下一步
        if (schemaObjList == null || schemaObjList.size() == 0) {
            schemaResult.setStatus("empty");
            createSchemaResultRecord(schemaResult);
        } else {
            Set<String> propSet = new HashSet<>();
            List<Schema> schemaList = new ArrayList<>(schemaObjList.size());
            for (DynamicObject schemaObj : schemaObjList) {
                if ("1".equals(schemaObj.getString("enable"))) {
                    Schema schema = IDIJSONUtils.cast(schemaObj.getString("rule_tag"), Schema.class);
                    schema.setNumber(schemaObj.getString("number"));
                    schema.setName(schemaObj.getString("name"));
                    schema.setId(schemaObj.getLong("id"));
                    schemaList.add(schema);
                    if (schema.getStartCondition() != null) {
                        schema.getStartCondition().extractProperties(propSet, billType, new String[]{billType});
                    }
                }
            }
            if (schemaList.size() > 0) {
                // The reload is limited to the properties collected from the start conditions of
                // the enabled schemas.
                if (loadBill) {
                    bizObj = ExecutorHelper.loadObject(bizObj.getPkValue(), billType, propSet);
                }
                schemaList = matchCore(bizObj, schemaList, propSet);
                if (schemaList.size() > 0) {
                    // Script matches come first in the matched list, so the winner is the
                    // lowest-indexed schema whose condition held. If no condition held, the winner
                    // is the first schema that has no condition.
                    return schemaList.get(0);
                } else {
                    schemaResult.setStatus("nostart");
                    createSchemaResultRecord(schemaResult);
                }
            } else {
                // 启用状态不是1,即规则无效
                schemaResult.setStatus("disable");
                createSchemaResultRecord(schemaResult);
            }
        }
        return null;
    }

    /**
     * 按各方案的启动条件生成脚本并执行，返回启动条件成立的方案
     *
     * @param bizObj 业务单据
     * @param schemaList 待匹配的方案
     * @param propSet 启动条件中用到的属性
     * @return 匹配到的方案
     */
    public List<Schema> matchCore(DynamicObject bizObj, List<Schema> schemaList, Set<String> propSet) {
        // Generates one if-statement per schema that has a condition, then runs them all in a
        // single script against the bill. The indexes of the passing schemas are collected.
        DynamicObjectType dt = bizObj.getDynamicObjectType();
        String billType = dt.getName();

        ScriptLocaleFieldHandler scriptLocaleFieldHandler = new ScriptLocaleFieldHandler();
        String[] billTypes = new String[]{billType};

        List<Schema> resultList = new ArrayList<>();
        int len = schemaList.size();
        if (len <= 0) {
            return resultList;
        }

        List<Integer> matchSchemaIndex = new ArrayList<>();
        //逐个方案从上到下进行匹配推荐查询
        StringBuilder scriptBuilder = new StringBuilder();
        for (int i = 0; i < len; i++) {
            Schema schema = schemaList.get(i);
            String sourceExpr = schema.getStartCondition() == null ? "" : schema.getStartCondition().getScript();
            // Locale-dependent fields in the condition are rewritten for this bill before the
            // script is built.
            String localeScript = scriptLocaleFieldHandler.processLocaleField(sourceExpr, billTypes, bizObj);
            //查找其中的单据体，这里可以进行是否有数据的处理
            Set<String> entryNames = ScriptUtils.getEntries((MainEntityType) bizObj.getDataEntityType(), sourceExpr, billTypes);
            String expr = localeScript;
            // These are the entries named in the condition. If any of them has no rows, the
            // entry-property rewrite is skipped, and the locale script is used unchanged.
            if(CollectionUtils.isNotEmpty(entryNames)){
                boolean isEmptyEntry = false;
                // 先判断启动条件中使用的单据体是否有数据
                for (String entryName : entryNames) {
                    DynamicObjectCollection entryCols = bizObj.getDynamicObjectCollection(entryName);
                    if (CollectionUtils.isEmpty(entryCols)) {
                        //启动条件中使用的单据体没有值
                        isEmptyEntry = true;
                        break;
                    }
                }
                if(!isEmptyEntry){
                    expr = ScriptUtils.supportEntryProperty(dt, localeScript, 0);
                }
            }

            // A schema with no condition always matches. Its index is recorded directly, outside
            // the script.
            if (StringUtils.isEmpty(expr)) {
                //无自定义表达式的值推荐直接加入结果中
                matchSchemaIndex.add(i);
            } else {
                // For example, schema 2 with the condition expr gives: if (expr) {
                // matchList.add(2); }.
                scriptBuilder.append(String.format("if (%s) {\n  matchList.add(%d);\n}\n", expr, i));
            }
        }
        if (scriptBuilder.length() > 0) {
            String script = scriptBuilder.toString();
            SchemaExecutorLogger.info(script);

            //下面把结果执行结果放在ctx中并命名为matchList
            Map<String, Object> ctx = new HashMap<>();
            // The script reads the bill under the name billType + "_billObj" and writes passing
            // indexes into the shared matchList.
            ctx.put(billType + "_billObj", bizObj);
            List<Integer> matchList = new ArrayList<>();
            ctx.put("matchList", matchList);
            ScriptFormIdHandler.runScript(billType, null, ctx, script);
            if (!matchList.isEmpty()) {
                // Script matches are put ahead of the unconditional ones. For example, if schema 1
                // has no condition and schemas 0 and 2 pass, the order is [0, 2, 1].
                matchSchemaIndex.addAll(0, matchList);
            }
        }

        if (!matchSchemaIndex.isEmpty()) {
            List<Schema> newSchemaList = new ArrayList<>(matchSchemaIndex.size());
            for (Integer i : matchSchemaIndex) {
                newSchemaList.add(schemaList.get(i));
            }
            resultList = newSchemaList;
        }
        return resultList;
    }

    /**
     * Records a failed or empty match for approval runs only. The old record for this bill and
     * task is deleted first, then a new record is saved with the status, and its id is stored on
     * schemaResult.
     */
    private void createSchemaResultRecord(SchemaResult schemaResult) {
        if (ep == null) {
            return;
        }
        Object billId = ep.getBillId();
        String entityType = ep.getEntityType();
        boolean isApproval = ep.isApproval();
        // Task identifiers only apply to approval runs. Outside approval they stay null or 0, and
        // the run is treated as ordinary.
        String isomerismBillId = isApproval ? ep.getIsomerismBillId() : null;
        String isomerismTaskId = isApproval ? ep.getIsomerismTaskId() : null;
        long workflowTaskId = isApproval ? ep.getWorkflowTaskId() : 0L;
        long sscTaskId = isApproval ? ep.getSscTaskId() : 0L;
        boolean ordinary = isApproval ? !ep.isSSCSpecialTask() : true;

        // 删除旧的执行结果
        if (isApproval) {
            // The old record is keyed by the isomerism task id when one is present. Otherwise the
            // workflow and SSC task ids are used.
            if (StringUtils.isNotEmpty(isomerismTaskId)) {
                SchemaExeResultHelper.deleteRecord(String.valueOf(billId), entityType, isomerismTaskId);
            } else {
                SchemaExeResultHelper.deleteRecord(String.valueOf(billId), entityType, workflowTaskId, sscTaskId);
            }

            final MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityType);
            // Bills use their bill-number field. Basic data uses its number property. An empty
            // field name means no number is looked up.
            final boolean isBill = !(mainEntityType instanceof BasedataEntityType);
            String field;
            if (isBill) {
                final BillEntityType billEntityType = (BillEntityType) mainEntityType;
                final String billNoField = billEntityType.getBillNo();
                field = StringUtils.isNotEmpty(billNoField) ? billNoField : "";
            } else {
                // 基础资料取编码属性
                final BasedataEntityType basedataEntityType = (BasedataEntityType) mainEntityType;
                String numberProp = basedataEntityType.getNumberProperty();
                field = StringUtils.isNotEmpty(numberProp) ? numberProp : "";
            }
            String number = null;
            // The bill number is read by id so that the record can show it. It stays null when the
            // entity defines no number field.
            if (StringUtils.isNotEmpty(field)) {
                DynamicObject billObj = QueryServiceHelper.queryOne(entityType, field, new QFilter[]{new QFilter("id", "=", billId)});
                number = billObj.getString(field);
            }

            DynamicObject schemaResultObj = SchemaExeResultHelper.createSchemaResultObj(0L, billId, number, entityType, ep.getPageId(),
                    isomerismBillId, isomerismTaskId, workflowTaskId, ordinary, sscTaskId);

            schemaResultObj.set("status", schemaResult.getStatus());
            // The id is read from the object after the save, so the save must happen first.
            SaveServiceHelper.save(new DynamicObject[]{schemaResultObj});

            //方案执行结果id放到schemaResult对象
            schemaResult.setSchemaResultId(schemaResultObj.getLong("id"));
        }
    }
}
