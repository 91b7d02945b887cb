package com.solvotra.qudou.utils

import android.os.Build
import androidx.cardview.widget.CardView

object CardUtils {

    /**
     * Tints the card's shadow; shadow colours exist from API 28, so older systems keep the default.
     */
    fun setCardShadowColor(cardView: CardView, start: Int, end: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            cardView.outlineAmbientShadowColor = start
            cardView.outlineSpotShadowColor = end
        }
    }
}
