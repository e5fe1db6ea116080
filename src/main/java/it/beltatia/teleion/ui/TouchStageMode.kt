/*
 * Lists the four touch input modes; the enum itself carries no behaviour.
 */
package it.beltatia.teleion.ui

internal enum class TouchStageMode {
    MOUSE,
    RIGHT_CLICK,
    LASER,
    PEN,
}
