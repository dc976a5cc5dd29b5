// Stand-in for Flutter's DartExecutor (Flutter is an engine and renderer that isn't served here).
// No Dart runs and nothing is drawn: this object is the Dart side of one engine's channels. What
// the Java side sends (routes, lifecycle, method calls) is kept to be read back, and a run or a
// test sends method calls as the Dart UI would when the person taps, and gets the Java answer.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    public static class DartEntrypoint {
        public final String dartEntrypointFunctionName;

        private DartEntrypoint(String dartEntrypointFunctionName) {
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("main");
        }
    }

    /** The Java side's answer to one call from Dart. */
    public static class Reply implements MethodChannel.Result {
        public boolean answered;
        public boolean implemented = true;
        public Object value;
        public String errorCode;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            answered = true;
            errorCode = code;
            value = message;
        }

        @Override
        public void notImplemented() {
            answered = true;
            implemented = false;
        }
    }

    public static final String NAVIGATION = "flutter/navigation";
    public static final String LIFECYCLE = "flutter/lifecycle";

    private static final List<DartExecutor> started = new ArrayList<>();
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> received = new HashMap<>();

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        started.add(this);
    }

    /** The engine is destroyed: its Dart side no longer runs. */
    public void stop() {
        started.remove(this);
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        received.computeIfAbsent(channel, c -> new ArrayList<>()).add(call);
        if (reply != null) {
            reply.success(null);
        }
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    // ---- the Dart side, for runs and tests ----

    /** Engines whose Dart side was started and whose engine is not destroyed, oldest first. */
    public static List<DartExecutor> running() {
        return new ArrayList<>(started);
    }

    /** The calls the Java side sent on a channel, in order. */
    public List<MethodCall> received(String channel) {
        List<MethodCall> calls = received.get(channel);
        return calls == null ? new ArrayList<>() : new ArrayList<>(calls);
    }

    /** The navigator's routes as the Java side set, pushed and popped them; the shown one last. */
    public List<String> routes() {
        Deque<String> routes = new ArrayDeque<>();
        for (MethodCall call : received(NAVIGATION)) {
            switch (call.method) {
                case "setInitialRoute":
                case "pushRoute":
                    routes.addLast((String) call.arguments);
                    break;
                case "popRoute":
                    routes.pollLast();
                    break;
            }
        }
        return new ArrayList<>(routes);
    }

    /** Sends a call from Dart to the Java handler of the channel, as a tap in the Dart UI would. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }
}
