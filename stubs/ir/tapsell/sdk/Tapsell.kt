// Stand-in for the Tapsell ad SDK, which is not served: it gives a VAST tag URL for the zone on
// localhost instead of the ad network's.
package ir.tapsell.sdk

import java.net.URLEncoder

object Tapsell {
  @JvmStatic
  fun getVastTag(zoneId: String): String? = "http://localhost/vast?zone_id=" + URLEncoder.encode(zoneId, "UTF-8")
}
