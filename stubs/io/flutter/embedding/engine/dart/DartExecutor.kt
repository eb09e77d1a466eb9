// Stand-in for Flutter's Dart executor (not served here): only its messenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/**
 * Not itself a BinaryMessenger, unlike Flutter's.
 */
class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
