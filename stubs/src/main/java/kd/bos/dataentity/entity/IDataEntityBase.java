// Stand-in for the Kingdee platform's IDataEntityBase: the common type of data objects.
package kd.bos.dataentity.entity;

public interface IDataEntityBase {
}
