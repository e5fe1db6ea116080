package it.beltatia.teleion.protocol

/** One annotation point, normalized to the remote stage (0..1 on both axes). */
data class AnnotationPointModel(val x: Double, val y: Double)
