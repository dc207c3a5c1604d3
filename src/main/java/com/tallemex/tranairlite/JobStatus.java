/*
 * Job lifecycle stages; Job.setStatus only moves forward through this order.
 */
package com.tallemex.tranairlite;

public enum JobStatus {
	ACCEPTED, LOADED, NT_PAYMENT, PAYMENT, COMPLETE
}
