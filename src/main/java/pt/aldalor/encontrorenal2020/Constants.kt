/*
 * Shared app-wide constants: server update priorities, intent and asset keys, UI sizes, permission
 * request codes, the photo size limit, and the date formats used for display and for the server.
 */
package pt.aldalor.encontrorenal2020

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Update priorities answered by the server. They grow with severity (Utils.showUpdateDialog
 * compares them); any value above UPDATE_CRITICAL is a forced update.
 */
const val UPDATE_DISABLED = 0
const val UPDATE_NORMAL = 1
const val UPDATE_CRITICAL = 2

/** Asset path of the app font. */
const val FONT_PATH = "fonts/gotham_bold.ttf"

/** Intent extra holding the YouTube video id (read by YoutubeDetailActivity). */
const val VIDEO_TAG = "videoId"

/** YouTube Android Player API key (a setting; this is not a real key). */
const val YOUTUBE_DEV_KEY = "YOUTUBE_DEV_KEY"

/** Size in dp of the slider's page dots. */
const val PAGER_INDICATOR_SIZE = 6f

/** Top bar alpha from which the toolbar separator shows. */
const val MAX_VISIBILITY_TOP_BAR = 1f

/** Above this many images a slider shows a "n/total" counter instead of dots. */
const val MAX_DOTS_SLIDER = 10

// Permission request codes.
const val PHOTO_PERMISSIONS = 122
/**
 * Each code must stay distinct from the others so that a permission result can be matched to its
 * request.
 */
const val STORAGE_PERMISSIONS = 123
const val CALENDAR_PERMISSIONS = 124
const val LOCATION_PERMISSIONS = 125

const val PLAY_SERVICES_RESOLUTION_REQUEST = 9000

/** Largest upload size of a photo, in bytes. */
const val MB_3 = 3 * 1024 * 1024

/**
 * SimpleDateFormat keeps parse state in the instance, so these shared formats are for use on one
 * thread at a time.
 */
val hourFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
val dayFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
/** The server's date form. */
val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
