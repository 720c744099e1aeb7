/*
 * Builds a ManuFetchEntryBean for one operation entry from two optional report records. The actual
 * begin time comes from the first record and the actual finish time from the second. When a record
 * is absent, or its date is null, the supplied default date is used instead.
 */
package kd.bd.mpdm.common.manuftech.bean;

import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @description : 工序汇报节点开工时间处理
 */
public  class ManuFetchEntryBeanUtils {

            /**
             * @description : 返回结果
             * @param oprEntryId : 工序ID
             * @param min : 取实际开工时间的汇报记录
             * @param max : 取实际完工时间的汇报记录
             * @param reportDate : 默认值
             * @return : kd.bd.mpdm.common.manuftech.bean.ManuFetchEntryBean
             */
            public static final ManuFetchEntryBean buildBean(Long oprEntryId, Optional<DynamicObject> min, Optional<DynamicObject> max, Date reportDate){
            ManuFetchEntryBean bean = new ManuFetchEntryBean();
            bean.setOprEntry(oprEntryId);
            // For example, an empty min, or a min whose repactualbegintime is null, gives min =
            // reportDate, so the bean's min is set whenever reportDate is non-null.
            if(min.isPresent() && min.get().getDate("repactualbegintime")!=null){
                bean.setMin(min.get().getDate("repactualbegintime"));
            }else{
                bean.setMin(reportDate);
            }

            if(max.isPresent() && max.get().getDate("repactualfinishtime")!=null){
                bean.setMax(max.get().getDate("repactualfinishtime"));
            }else {
                bean.setMax(reportDate);
            }


            return bean;
        }

}
