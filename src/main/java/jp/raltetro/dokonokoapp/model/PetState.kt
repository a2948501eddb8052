/*
 * String constants for pet state: alive, dead and missing.
 */
package jp.raltetro.dokonokoapp.model

object PetState {
    val ALIVE = "alive"
    val DEAD = "dead"
    val MISSING = "missing"
}
