// Stand-in for Flutter's FlutterApplication, which no registry here serves: a plain Application.
package io.flutter.app

import android.app.Application

/**
 * Unlike Flutter's, its onCreate starts no Flutter loader.
 */
open class FlutterApplication : Application()
