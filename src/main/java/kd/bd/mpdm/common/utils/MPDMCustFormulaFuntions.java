package kd.bd.mpdm.common.utils;

/**
 * 制造基础资料的公式自定义函数
 */
public class MPDMCustFormulaFuntions {
}
