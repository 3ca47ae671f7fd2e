/*
 * Declares an annotation whose companion lists the filter names as string constants; FilterVideo
 * tags its name field with it.
 */
package com.movie.effect.videoeditor.data.model

annotation class FILTER {
    companion object {
        /**
         * This shares its string with EFFECT.ORIGINAL, so the string alone can't tell a filter
         * from an effect.
         */
        const val ORIGINAL = "ORIGINAL"
        const val COOL = "COOL"
        const val WARM = "WARM"
        const val LIFE = "LIFE"
        const val BRIGHTLY = "BRIGHTLY"
        const val VINTAGE = "VINTAGE"
        const val FILM = "FILM"
        const val CLEAN = "CLEAN"
        const val LOVE = "LOVE"
        const val NATURE = "NATURE"
        const val DARK = "DARK"
        const val SUMMER = "SUMMER"
    }
}
