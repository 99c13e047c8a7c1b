package com.quasaren.store;

import io.flutter.embedding.android.FlutterActivity;

/**
 * The Activity of the Quasaren Store: a thin FlutterActivity.
 */
public final class MainActivity extends FlutterActivity {
}
