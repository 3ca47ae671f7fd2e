/*
 * Builds the fixed catalogues of video effects and video filters that the editor offers. Each
 * entry pairs an asset thumbnail path and a display label with a raw resource. Effects also carry
 * a colour, read from the given resources. In a filter list, one entry is flagged through status,
 * chosen by the caller's index. Both methods build a new list on every call in the same order, so
 * a position in a list always names the same entry.
 */
package com.movie.effect.videoeditor.utils

import android.content.res.Resources
import android.graphics.Color
import com.movie.effect.videoeditor.R
import com.movie.effect.videoeditor.data.model.EffectVideo
import com.movie.effect.videoeditor.data.model.FilterVideo

object InitData {
    /**
     * Twelve effects are added in this order, so index 0 is ORIGINAL and index 11 is MIRROR GREY.
     */
    fun initEffects(res: Resources) : ArrayList<EffectVideo> {
        val listEffect = arrayListOf<EffectVideo>()
        // Only ORIGINAL passes a fifth argument, true, and it takes a transparent colour instead
        // of a colour resource.
        listEffect.add(
            EffectVideo(
                "effects/ic_original.png",
                "ORIGINAL",
                Color.TRANSPARENT,
                R.raw.fragment_original,
                true
            )
        )
        listEffect.add(
            EffectVideo(
                "effects/thumb_glitch_video1.png",
                "GLITCH 1",
                res.getColor(R.color.color1),
                R.raw.fragment_glitch_1
            )
        )

        listEffect.add(
            EffectVideo(
                "effects/thumb_glitch_rgb_shift.png",
                "GLITCH RGB SHIFT",
                res.getColor(R.color.color2),
                R.raw.fragment_glitch_rgb_shift
            )
        )

        listEffect.add(
            EffectVideo(
                "effects/thumb_glitch_film.png",
                "GLITCH FILM",
                res.getColor(R.color.color3),
                R.raw.fragment_glitch_film
            )
        )

        // Position follows insertion, not the number in the label: GLITCH 4 lands at index 4,
        // GLITCH 3 at 5 and GLITCH 2 at 6, with colours color6, color5 and color4.
        listEffect.add(
            EffectVideo(
                "effects/thumb_glitch4_video.png",
                "GLITCH 4",
                res.getColor(R.color.color6),
                R.raw.fragment_glitch_4
            )
        )
        listEffect.add(
            EffectVideo(
                "effects/thumb_glitch_video3.png",
                "GLITCH 3",
                res.getColor(R.color.color5),
                R.raw.fragment_glitch_3
            )
        )
        listEffect.add(
            EffectVideo(
                "effects/thumb_glitch2_video.png",
                "GLITCH 2",
                res.getColor(R.color.color4),
                R.raw.fragment_glitch_2
            )
        )
        listEffect.add(
            EffectVideo(
                "effects/thumb_3D_red_blue.png",
                "3D RED_BLUE",
                res.getColor(R.color.color7),
                R.raw.fragment_3d_red_blue
            )
        )
        listEffect.add(
            EffectVideo(
                "effects/thumb_mirror_div2.png",
                "2MIRROR",
                res.getColor(R.color.color8),
                R.raw.fragment_mirror_div2
            )
        )
        // The label and the resource name differ here and in the next entry; the resource passed
        // is the one used.
        listEffect.add(
            EffectVideo(
                "effects/thumb_mirror_div4.png",
                "4MIRROR",
                res.getColor(R.color.color9),
                R.raw.fragment_mirror_div4_flipxy
            )
        )
        listEffect.add(
            EffectVideo(
                "effects/thumb_mirror_grid.png",
                "MIRROR GRID",
                res.getColor(R.color.color10),
                R.raw.fragment_mirror_grid_zoom
            )
        )
        listEffect.add(
            EffectVideo(
                "effects/thumb_mirror_div2_greyscale.png",
                "MIRROR GREY",
                res.getColor(R.color.color11),
                R.raw.fragment_mirror_div2_greyscale
            )
        )

        // A fresh list is built on each call, so changes a caller makes do not carry into later
        // calls.
        return listEffect
    }
    /**
     * index must lie in 0..11, the twelve filters in insertion order; any other value throws
     * IndexOutOfBoundsException at the status step.
     */
    fun initFilters(index: Int) : ArrayList<FilterVideo>{
        val listFilter = arrayListOf<FilterVideo>()
        // ORIGINAL's thumbnail is a PNG; the remaining filter thumbnails are JPEGs.
        listFilter.add(
            FilterVideo(
                "filters/ic_original.png",
                "ORIGINAL",
                R.raw.fragment_filter_original
            )
        )
        listFilter.add(
            FilterVideo(
                "filters/thumb_brightly.jpg",
                "BRIGHTLY",
                R.raw.fragment_filter_brightly
            )
        )

        listFilter.add(
            FilterVideo(
                "filters/thumb_clean.jpg",
                "CLEAN",
                R.raw.fragment_filter_clean
            )
        )

        listFilter.add(
            FilterVideo(
                "filters/thumb_cool.jpg",
                "COOL",
                R.raw.fragment_filter_cool
            )
        )

        listFilter.add(
            FilterVideo(
                "filters/thumb_dark.jpg",
                "DARK",
                R.raw.fragment_filter_dark
            )
        )
        listFilter.add(
            FilterVideo(
                "filters/thumb_film.jpg",
                "FILM",
                R.raw.fragment_filter_film
            )
        )
        listFilter.add(
            FilterVideo(
                "filters/thumb_life.jpg",
                "LIFE",
                R.raw.fragment_filter_life
            )
        )
        listFilter.add(
            FilterVideo(
                "filters/thumb_love.jpg",
                "LOVE",
                R.raw.fragment_filter_love
            )
        )
        // LOVE sits at index 7, so initFilters(7) returns this entry flagged.
        listFilter.add(
            FilterVideo(
                "filters/thumb_nature.jpg",
                "NATURE",
                R.raw.fragment_filter_nature
            )
        )
        listFilter.add(
            FilterVideo(
                "filters/thumb_summer.jpg",
                "SUMMER",
                R.raw.fragment_filter_summer
            )
        )
        listFilter.add(
            FilterVideo(
                "filters/thumb_vintage.jpg",
                "VINTAGE",
                R.raw.fragment_filter_vintage
            )
        )
        listFilter.add(
            FilterVideo(
                "filters/thumb_warm.jpg",
                "WARM",
                R.raw.fragment_filter_warm
            )
        )
        // Flagging runs after every entry is added, so index counts the final order:
        // initFilters(3) marks COOL and leaves the other eleven at their constructor value.
        listFilter[index].status = true
        return listFilter
    }
}
