/*
 * Names the two machinery instances, DOCK and SHIP.
 */
package fleet.reporting.fus.impl

enum class FusMachineryInstance {
    DOCK,
    SHIP
}
