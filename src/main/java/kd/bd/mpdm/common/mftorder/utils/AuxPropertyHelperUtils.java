/*
 * Builds a readable "name:value;name:value" string for each flexible auxiliary-property id. The
 * single static method reads type-to-value pairs for the ids from the text and basedata value
 * tables and groups them per id. It then looks up each type's display name, value kind and value
 * source. Values of kind "1" are resolved through the source entity's name property, values of
 * kind "2" through assistant data detail names, and any other value is kept as stored. Each
 * DataSet is closed once its rows have been read.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AuxPropertyHelperUtils {

    /**
     * Passed as the algo key to every queryDataSet call in this class.
     */
    private static final String argoKey = "AuxPropertyHelperUtils : getAuxPropertyStringByIds";

    /**
     * Returns a map from id to joined text; ids found in neither value table get no entry, and an
     * empty input set returns an empty map without querying.
     */
    public static Map<Long, String> getAuxPropertyStringByIds (Set<Long> auxPropIds){

        if (auxPropIds.isEmpty()){
            return new HashMap<>(0);
        }

        QFilter[] auxPropQF = {new QFilter("hg","in",auxPropIds)};
        DataSet hgTxtDataSet = QueryServiceHelper.queryDataSet(argoKey,
                "bd_flexauxprop_txt", "hg, auxproptype, auxpropval",
                auxPropQF,null);

        DataSet hgBdDataSet = QueryServiceHelper.queryDataSet(argoKey,
                "bd_flexauxprop_bd", "hg, auxproptype, auxpropval",
                auxPropQF,null);

        // With no rows in either table, both datasets are closed before the early return.
        if (hgTxtDataSet.isEmpty() && hgBdDataSet.isEmpty()){
            hgTxtDataSet.close();
            hgBdDataSet.close();
            return new HashMap<>(0);
        }

        // 辅助属性 hg ——> <typeid, 辅助属性值valueid>
        Map<Long, Map<String, String>> hgTypeValMap = new HashMap<>(auxPropIds.size());

        // Text rows and basedata rows are merged into one map per id, so a type read again later
        // (from the basedata loop or a repeated row) overwrites the earlier value.
        for (Row row : hgTxtDataSet){
            Long hg = row.getLong("hg");
            if (hgTypeValMap.containsKey(hg)){
                hgTypeValMap.get(hg).put(row.getString("auxproptype"), row.getString("auxpropval"));
            } else {
                hgTypeValMap.put(hg, new HashMap<>(Collections.singletonMap(row.getString("auxproptype"), row.getString("auxpropval"))));
            }
        }

        for (Row row : hgBdDataSet){
            Long hg = row.getLong("hg");
            if (hgTypeValMap.containsKey(hg)){
                hgTypeValMap.get(hg).put(row.getString("auxproptype"), row.getString("auxpropval"));
            } else {
                hgTypeValMap.put(hg, new HashMap<>(Collections.singletonMap(row.getString("auxproptype"), row.getString("auxpropval"))));
            }
        }

        hgTxtDataSet.close();
        hgBdDataSet.close();

        // 获取typeid的type，数据来源formid，name
        Set<String> typeSet = new HashSet<>();
        // Types are collected across all ids so a single bd_auxproperty query covers them.
        for (Map.Entry<Long, Map<String, String>> map : hgTypeValMap.entrySet()){
            typeSet.addAll(map.getValue().keySet());
        }

        QFilter[] typeQF = {new QFilter("flexfield", "in", typeSet)};
        DataSet nameSourceDataSet = QueryServiceHelper.queryDataSet(argoKey,
                "bd_auxproperty", "flexfield, valuetype, name, valuesource",
                typeQF, null);

        Map<String, String> typeTypeMap = new HashMap<>(16);
        Map<String, String> typeNameMap = new HashMap<>(16);
        Map<String, String> typeSourceMap = new HashMap<>(16);

        // Rows are keyed by flexfield, which is matched against the auxproptype strings stored in
        // the value maps.
        for (Row row : nameSourceDataSet){
            typeTypeMap.put(row.getString("flexfield"), row.getString("valuetype"));
            typeNameMap.put(row.getString("flexfield"), row.getString("name"));
            typeSourceMap.put(row.getString("flexfield"), row.getString("valuesource"));
        }

        nameSourceDataSet.close();

        Map<String, Set<Long>> sourceValMap = new HashMap<>(16);
        Map<String, String> sourcePropertyMap = new HashMap<>(16);
        Set<Long> assvalSet = new HashSet<>(16);
        for (Map.Entry<Long, Map<String, String>> hgMap : hgTypeValMap.entrySet()){
            for (Map.Entry<String, String> tvMap : hgMap.getValue().entrySet()){
                // Kind "1" values are grouped by source form so each source needs one query later;
                // Long.valueOf throws NumberFormatException for a non-numeric stored value.
                if ("1".equals(typeTypeMap.get(tvMap.getKey()))){
                    String source = typeSourceMap.get(tvMap.getKey());
                    if (sourceValMap.containsKey(source)) {
                        sourceValMap.get(source).add(Long.valueOf(tvMap.getValue()));
                    } else {
                        sourceValMap.put(source,new HashSet<>(Collections.singleton(Long.valueOf(tvMap.getValue()))));
                    }
                    // The source form's entity type supplies the name property used to read a
                    // display name for each value id.
                    String billEntityTypeId = FormMetadataCache.getFormConfig(source).getEntityTypeId();
                    BasedataEntityType entityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(billEntityTypeId);
                    sourcePropertyMap.put(source, entityType.getNameProperty());
                } else if ("2".equals(typeTypeMap.get(tvMap.getKey()))){
                    assvalSet.add(Long.valueOf(tvMap.getValue()));
                }
            }
        }

        Map<String, String> valResMap = new HashMap<>(16);

        for (Map.Entry<String, Set<Long>> map : sourceValMap.entrySet()){
            QFilter[] tempQF = {new QFilter("id","in", map.getValue())};
            // Aliasing the name property as "name" lets rows from every source entity be read the
            // same way.
            String fields = "id, " + sourcePropertyMap.get(map.getKey()) + " AS name";
            DataSet tempDataSet = QueryServiceHelper.queryDataSet(argoKey,
                    map.getKey(), fields,tempQF,null);

            for (Row row : tempDataSet){
                // Keyed by the id as a string, matching the string values kept in hgTypeValMap.
                valResMap.put(row.getString("id"), row.getString("name"));
            }

            tempDataSet.close();
        }

        Map<String, String> assvalResMap = new HashMap<>(16);
        QFilter[] assQF = {new QFilter("masterid", "in", assvalSet)};
        DataSet assDataSet = QueryServiceHelper.queryDataSet(argoKey,
                "bos_assistantdata_detail", "masterid, name",
                assQF,null);

        for (Row row : assDataSet){
            // Assistant values are matched on masterid, so the stored value is treated as a master
            // id.
            assvalResMap.put(row.getString("masterid"), row.getString("name"));
        }

        assDataSet.close();

        Map<Long, String> hgResultsMap = new HashMap<>(auxPropIds.size());
        for (Map.Entry<Long, Map<String, String>> hgMap : hgTypeValMap.entrySet()){

            // Example: id 10 holding Color (kind "1", value 5 whose source name is "Red") and Note
            // (other kind, "abc") yields "Color:Red;Note:abc", in HashMap iteration order.
            StringJoiner tempSJ = new StringJoiner(";");
            for (Map.Entry<String, String> tvMap : hgMap.getValue().entrySet()){
                String name = typeNameMap.get(tvMap.getKey());
                String res;

                if ("1".equals(typeTypeMap.get(tvMap.getKey()))){
                    res = valResMap.get(tvMap.getValue());
                } else if ("2".equals(typeTypeMap.get(tvMap.getKey()))){
                    res = assvalResMap.get(tvMap.getValue());
                } else {
                    res = tvMap.getValue();
                }

                // A missing name or resolved value is concatenated as the text "null".
                tempSJ.add(name + ':' + res);
            }

            hgResultsMap.put(hgMap.getKey(), tempSJ.toString());
        }

        return hgResultsMap;
    }
}
