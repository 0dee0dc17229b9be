/*
 * Holds one update manifest. parse() builds it from JSON and resolves url against the manifest
 * address.
 */
package app.soltario

import org.json.JSONObject
import java.net.URL

/** 更新清单：{"versionCode", "versionName", "url", "changelog"}，url 可相对清单地址。 */
data class UpdateManifest(val versionCode: Int, val versionName: String, val url: String, val changelog: String?) {
    companion object {
        fun parse(json: String, base: String): UpdateManifest {
            val o = JSONObject(json)
            // A relative url replaces the last path segment of base, while an absolute one is
            // kept.
            return UpdateManifest(
                o.getInt("versionCode"), o.getString("versionName"),
                URL(URL(base), o.getString("url")).toString(),
                if (o.isNull("changelog")) null else o.getString("changelog"),
            )
        }
    }
}
