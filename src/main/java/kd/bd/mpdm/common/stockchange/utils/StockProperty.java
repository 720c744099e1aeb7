package kd.bd.mpdm.common.stockchange.utils;

/**
 * 领料单字段
 *
 */
public class StockProperty {

    /**
     * 私有构造函数
     */
    private StockProperty() {
    }
}
