/*
 * Names the pool and spa bodies with numeric ids 0 and 1.
 */
package com.velromex.data

enum class BodyIndex(
    val id: Int
) {
    POOL(0),
    SPA(1);
}
