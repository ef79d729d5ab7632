package com.miletro.android.diagnostics

/**
 * @property [vendor] The vendor information for the OpenGL ES renderer
 * @property [renderer] The renderer information for the OpenGL ES renderer
 * @property [version] The OpenGL ES version the renderer supports
 **/
data class GpuInfo(
    val vendor: String? = "",
    val renderer: String? = "",
    val version: String = ""
) {
    /**
     * Null vendor or renderer prints as "no value"; version is non-null, so it prints as is, even
     * when empty.
     */
    override fun toString(): String {
        return """
        vendor: ${vendor ?: "no value"}
        renderer: ${renderer ?: "no value"}
        version: $version
    """.trimIndent()
    }
}
