/*
 * Adapts a Flutter MethodCall and its MethodChannel.Result. Method-name and argument queries read
 * the call directly. Replies go through ForwardingResult to a ChannelResult, which wraps the
 * Flutter result.
 */
package flutter.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class MethodCallDelegate extends ForwardingResult {
	public final MethodCall call;
	public final ChannelResult resultWrapper;

	public MethodCallDelegate(MethodCall call, MethodChannel.Result result) {
		this.call = call;
		// The result is wrapped once here, so every getDelegate call returns the same wrapper.
		this.resultWrapper = new ChannelResult(result);
	}

	@Override
	public ResultSink getDelegate() {
		return resultWrapper;
	}

	@Override
	public Object getArgument(String key) {
		return call.argument(key);
	}

	@Override
	public String getMethodName() {
		return call.method;
	}

	@Override
	public boolean hasArgument(String key) {
		return call.hasArgument(key);
	}

	/**
	 * Forwards error and success unchanged to the wrapped MethodChannel.Result.
	 */
	public static class ChannelResult implements ResultSink {
		public final MethodChannel.Result result;

		public ChannelResult(MethodChannel.Result result) {
			this.result = result;
		}

		@Override
		public void error(String errorCode, String errorMessage, Object data) {
			result.error(errorCode, errorMessage, data);
		}

		@Override
		public void success(Object result) {
			// this.result is needed because the parameter shadows the field.
			this.result.success(result);
		}
	}
}
