/*
 * Declares an annotation whose companion holds the effect names as string constants; EffectVideo
 * tags its name field with it to show that one of these strings belongs there.
 */
package com.movie.effect.videoeditor.data.model

annotation class EFFECT {
    companion object {
        const val ORIGINAL = "ORIGINAL"
        /**
         * The constant names and their strings differ, as MIRROR1 holds "2MIRROR", so match
         * against the constant, not its identifier.
         */
        const val MIRROR1 = "2MIRROR"
        const val MIRROR2 = "4MIRROR"
        const val MIRROR3 = "MIRROR GRID"
        const val MIRROR4 = "MIRROR GREY"
        const val RED_BLUE_3D = "3D RED_BLUE"
        const val GLITCH_1 = "GLITCH 1"
        const val GLITCH_2 = "GLITCH 2"
        const val GLITCH_3 = "GLITCH 3"
        const val GLITCH_4 = "GLITCH 4"
        const val GLITCH_FILM = "GLITCH FILM"
        const val GLITCH_RGB_SHIFT = "GLITCH RGB SHIFT"
    }
}
