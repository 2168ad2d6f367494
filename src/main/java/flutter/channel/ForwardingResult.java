/*
 * Implements error and success by passing each call, unchanged, to the sink returned by
 * getDelegate.
 */
package flutter.channel;

public abstract class ForwardingResult extends ResultHandler {
	public abstract ResultSink getDelegate();

	@Override
	public void error(String errorCode, String errorMessage, Object data) {
		getDelegate().error(errorCode, errorMessage, data);
	}

	@Override
	public void success(Object result) {
		getDelegate().success(result);
	}

}
