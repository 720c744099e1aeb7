// Stand-in for the Kingdee platform's CodeRuleInfo: the numbering rule of an entity.
package kd.bos.coderule.api;

public class CodeRuleInfo {
}
