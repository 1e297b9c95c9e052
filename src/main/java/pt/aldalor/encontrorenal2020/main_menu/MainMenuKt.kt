@file:JvmName("MainMenuKt")

package pt.aldalor.encontrorenal2020.main_menu

import pt.aldalor.encontrorenal2020.BuildConfig

const val MAX_ELEMENTS = 5L

/**
 * Reading any of these values initializes all of them, and an array with fewer than eight entries
 * throws. NEWS and ORADORES share slot 0.
 */
val NEWS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val ORADORES_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val APRESENTACOES_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[1]
val PATROCINADORES_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[7]
val QUIZ_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[6]

const val SUBTITLE: String = "Subtitle"
const val NEWS_LINK: String = "Video Link"
const val TIME_INTERVAL = 5000
