// Stand-in for the device's push service, which can't be had here. Registration answers on a
// thread of its own: a token made once for this install and kept, with the device's maker as the
// vendor, or (null, null) when it fails.
package devicepush

import android.content.Context
import android.os.Build
import java.util.UUID

object DevicePushService {

    fun register(context: Context, callback: (token: String?, vendor: String?) -> Unit) {
        Thread {
            try {
                val preferences = context.getSharedPreferences("device_push", Context.MODE_PRIVATE)
                val token = preferences.getString("token", null)
                    ?: UUID.randomUUID().toString().also { preferences.edit().putString("token", it).commit() }
                callback(token, Build.MANUFACTURER)
            } catch (e: Exception) {
                callback(null, null)
            }
        }.start()
    }
}
