/*
 * Describes a channel call: its method, arguments, query and transaction state, plus the reply
 * callbacks inherited from ResultSink.
 */
package flutter.channel;

import d3.C_2;

public interface MethodCallSource extends ResultSink {
	C_2 getQuery();
	String getMethodName();
	Object getArgument(String key);
	Boolean getSingleInstance();
	boolean hasArgument(String key);
	boolean isNoResult();
	Integer getTransactionId();
	boolean isInTransaction();
}
