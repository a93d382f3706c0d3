// Stand-in for Flutter's FlutterEngine: it only carries the DartExecutor whose messenger the
// app's channels use.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
