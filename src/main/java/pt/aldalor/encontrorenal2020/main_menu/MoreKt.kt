@file:JvmName("MoreKt")

package pt.aldalor.encontrorenal2020.main_menu

import pt.aldalor.encontrorenal2020.BuildConfig

/**
 * Fixed indexes: the build's theme array must hold at least six entries.
 */
val CONTACTS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[3]
val GALERIA_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[2]
val PASSATEMPOS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[5]
