/*
 * Visibility levels looked up by ordinal: 0 is OnlyWhenBackgrounded and 1 is Always.
 */
package com.miletro.android

enum class VisibilityLevel {
    OnlyWhenBackgrounded,
    Always;

    companion object {
        fun fromInt(visibilityLevel: Int): VisibilityLevel {
            // Any number outside 0..1 throws an index exception.
            return entries[visibilityLevel]
        }
    }
}
