/*
 * Maps light commands to numeric ids from 0 to 17. Each id equals its declaration order.
 */
package com.velromex.data

enum class LightCommands(
    val id: Int
) {
    LIGHT_CMD_LIGHTS_OFF(0),
    LIGHT_CMD_LIGHTS_ON(1),
    LIGHT_CMD_COLOR_SET(2),
    LIGHT_CMD_COLOR_SYNC(3),
    LIGHT_CMD_COLOR_SWIM(4),
    LIGHT_CMD_COLOR_MODE_PARTY(5),
    LIGHT_CMD_COLOR_MODE_ROMANCE(6),
    LIGHT_CMD_COLOR_MODE_CARIBBEAN(7),
    LIGHT_CMD_COLOR_MODE_AMERICAN(8),
    LIGHT_CMD_COLOR_MODE_SUNSET(9),
    LIGHT_CMD_COLOR_MODE_ROYAL(10),
    LIGHT_CMD_COLOR_SET_SAVE(11),
    LIGHT_CMD_COLOR_SET_RECALL(12),
    /**
     * Fixed colors start at 13. For example, LIGHT_CMD_COLOR_RED is ordinal 15 and id 15, so
     * reordering entries would break that match.
     */
    LIGHT_CMD_COLOR_BLUE(13),
    LIGHT_CMD_COLOR_GREEN(14),
    LIGHT_CMD_COLOR_RED(15),
    LIGHT_CMD_COLOR_WHITE(16),
    LIGHT_CMD_COLOR_PURPLE(17);
}
