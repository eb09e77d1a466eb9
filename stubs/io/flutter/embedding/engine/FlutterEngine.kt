// Stand-in for Flutter's engine (not served here): it runs no Dart; its executor's messenger
// carries the channel calls that the Dart side's stand-in sends.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Takes no Context, unlike Flutter's.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
