// Stand-in for the Kingdee platform's OperationStatus.
package kd.bos.bill;

public enum OperationStatus {
	ADDNEW
}
