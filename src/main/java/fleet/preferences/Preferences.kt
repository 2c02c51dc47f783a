package fleet.preferences

/*
 * Product settings, read as JVM system properties on every call; each is false when unset.
 */

fun isFleetDistributionMode(): Boolean = flag("fleet.distribution.mode")

/**
 * A getter, so the property is read again on every access.
 */
val isFleetUnpublishedBuild: Boolean get() = flag("fleet.unpublished.build")

fun isFleetInternalDefaultValue(): Boolean = flag("fleet.internal")

object TracingConfigProperties {
  val fusTestingMode: Boolean get() = flag("fus.testing.mode")
}

object FleetFromSourcesPaths {
  fun isRunningFromSources(): Boolean = flag("fleet.from.sources")
}

/**
 * Only "true", in any case, gives true; any other value is false.
 */
private fun flag(name: String): Boolean = System.getProperty(name, "false").toBoolean()
