/*
 * Reads a version from any text by taking each run of digits as one part, then compares versions
 * part by part. The update guards check that text against the fixed MINIMUM and TARGET.
 * requireSupportedPool checks the adapter before sending and requireTargetReadback checks it after
 * reconnecting. Each one throws IllegalArgumentException through require.
 */
package com.velromex.firmware

data class HlUpdateVersion(
    val parts: List<Int>,
) : Comparable<HlUpdateVersion> {
    /**
     * A missing part counts as zero, so 4.0 compares equal to 4.0.0. The generated equals still
     * treats those two as different.
     */
    override fun compareTo(other: HlUpdateVersion): Int {
        val length = maxOf(parts.size, other.parts.size)
        for (index in 0 until length) {
            val left = parts.getOrElse(index) { 0 }
            val right = other.parts.getOrElse(index) { 0 }
            if (left != right) return left.compareTo(right)
        }
        return 0
    }

    override fun toString(): String = parts.joinToString(".")

    companion object {
        // Must be initialized before MINIMUM and TARGET, which parse with it.
        private val DIGITS = Regex("\\d+")

        val MINIMUM = parse("4.0.222.0")!!
        // Underscores are fine as separators because parse ignores everything except digits, so
        // this becomes [5, 2, 738, 0].
        val TARGET = parse("5_2_738_0")!!

        fun parse(raw: String): HlUpdateVersion? {
            // Text such as "POOL: 5.2 build 738.0" gives [5, 2, 738, 0]. A digit run too large for
            // Int becomes null, which makes the whole parse fail.
            val parts = DIGITS.findAll(raw).map { it.value.toIntOrNull() }.toList()
            if (parts.isEmpty() || parts.any { it == null }) return null
            return HlUpdateVersion(parts.filterNotNull())
        }

        fun isBelowMinimum(raw: String?): Boolean {
            // Text that is null or has no digits gives false, not below.
            val version = raw?.let(HlUpdateVersion::parse) ?: return false
            return version < MINIMUM
        }

        fun requireSupportedPool(raw: String?) {
            val isPool = raw?.trim()?.startsWith("POOL:", ignoreCase = true) ?: false
            require(isPool) {
                "Cannot identify a supported VelroMex POOL adapter. No firmware was sent."
            }
            val version = raw?.let(HlUpdateVersion::parse)
            requireNotNull(version) { "Cannot read the current adapter version." }
            // The range is inclusive at both ends and uses compareTo, so 5.2.738 passes as equal
            // to TARGET.
            require(version in MINIMUM..TARGET) {
                "This adapter version is outside the supported update range. No firmware was sent."
            }
        }

        fun requireTargetReadback(raw: String?) {
            val isTarget = raw?.trim()?.startsWith("POOL:", ignoreCase = true) ?: false
            // This check uses list equality, so 5.2.738 without the trailing 0 fails here even
            // though it passes the range check.
            require(isTarget && raw?.let(HlUpdateVersion::parse) == TARGET) {
                "The adapter did not report the expected firmware after reconnecting. Update completion is unverified."
            }
        }

        fun officialSuccessMessage(reportedVersion: String?): String {
            requireTargetReadback(reportedVersion)
            // The message is built only once the readback check passes, and it contains the raw
            // text without trimming.
            return "System Upgrade to ${reportedVersion} successful"
        }
    }
}
