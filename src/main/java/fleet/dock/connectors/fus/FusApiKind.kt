package fleet.dock.connectors.fus

@JvmInline
value class ProductCode(val value: String)

/**
 * One recorder's reporting channel. Its config document lies under configBaseUrl, which whoever
 * creates the kind provides; a kind with its own product code reports under it instead of the
 * application's.
 */
data class FusApiKind(
  val recorderId: String,
  private val configBaseUrl: String,
  private val ownProductCode: ProductCode? = null,
) {
  /**
   * A kind's own product code wins over the application's.
   */
  fun productCode(applicationCode: ProductCode): ProductCode = ownProductCode ?: applicationCode

  fun url(productCode: String): String = "$configBaseUrl/$recorderId/$productCode.json"

  /**
   * Internal users read a config of their own, so changes can be tried on them first.
   */
  fun testUrl(productCode: String): String = "$configBaseUrl/test/$recorderId/$productCode.json"
}
