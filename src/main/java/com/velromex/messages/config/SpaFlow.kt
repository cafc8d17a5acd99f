package com.velromex.messages.config

/**
 * @property isActive true if spa flow is active
 * @property pumpId id of the pump assigned to support spa flow
 * @property stepSize defines the increment/decrement changes during adjust spa flow
 */
data class SpaFlow(
	val isActive: Boolean,
	val pumpId: Int,
	val stepSize: Int,
)
