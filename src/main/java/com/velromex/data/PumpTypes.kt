package com.velromex.data

enum class PumpTypes(
    val id: Int
) {
    /**
     * Ids run 0, 5, 3, 4 here, so ordinal never equals id.
     */
    Invalid(0),
    PUMP_TYPE_INTELLIFLOVF(5),
    PUMP_TYPE_INTELLIFLOVS(3),
    PUMP_TYPE_INTELLIFLOVSF(4),
    ;
}
