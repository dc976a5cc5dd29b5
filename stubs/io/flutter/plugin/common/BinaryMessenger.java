// Stand-in for Flutter's BinaryMessenger (Flutter isn't served here). The stand-in carries method
// calls between Java and the Dart side as objects, without a codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Java to Dart: delivers a call on a channel; reply may be null. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);

    /** Dart to Java: the handler that receives the Dart side's calls on a channel; null removes it. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
