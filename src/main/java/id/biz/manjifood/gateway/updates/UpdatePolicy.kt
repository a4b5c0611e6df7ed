/*
 * Stateless update checks: officialUrl throws on a bad origin or target, digest yields lowercase
 * hex SHA-256, and the two predicates return false on any mismatch.
 */
package id.biz.manjifood.gateway.updates

import java.net.URI
import java.security.MessageDigest

object UpdatePolicy {
  // Resolves a relative path against a bare https origin and only accepts known app endpoints on the same host.
  fun officialUrl(origin: String, relative: String): String = URI(origin).run {
    require(scheme == "https" && userInfo == null && rawQuery == null && rawFragment == null && path in listOf("", "/"))
    // normalize() collapses dot segments, so a relative path such as ../x is checked in its final
    // form.
    resolve(relative).normalize().let { candidate ->
      require(candidate.scheme == "https" && candidate.host == host && candidate.port == port && candidate.userInfo == null && candidate.fragment == null && candidate.path.matches(Regex("/v1/app/(version|releases/[a-f0-9-]+/(download|file))"))) { "Download origin is not official" }
      candidate.toASCIIString()
    }
  }
  /**
   * %02x gives two lowercase hex characters per byte, always 64 in all.
   */
  fun digest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
  /**
   * The installed and candidate signer sets must both equal the one expected signer.
   */
  fun validIdentity(packageName: String, expectedPackage: String, debuggable: Boolean, installedSigners: Set<String>, candidateSigners: Set<String>, expectedSigner: String) =
    packageName == expectedPackage && !debuggable && installedSigners.size == 1 && candidateSigners == installedSigners && candidateSigners == setOf(expectedSigner) && expectedSigner.matches(Regex("[a-f0-9]{64}"))
  /**
   * For example, installed 5 with candidate 6 gives true, candidate 5 gives false, and installed 0
   * always gives false.
   */
  fun isNewer(installed: Long, candidate: Long) = installed > 0 && candidate > installed && candidate <= 2100000000L
}
