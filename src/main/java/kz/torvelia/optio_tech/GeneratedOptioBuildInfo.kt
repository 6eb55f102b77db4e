/*
 * Fixed build number, version name, environment and commit that OptioAppVersion falls back to.
 */
package kz.torvelia.optio_tech

object GeneratedOptioBuildInfo {
  val build: Int = 26
  val name: String = "1.1.0"
  val environment: String = "production"
  val commit: String = "70b334f16587"
}
