/*
 * A single callback that FetchVideos calls on the main thread, passing back the isChannel flag it
 * was built with.
 */
package pt.aldalor.encontrorenal2020.social_networks.youtube

/**
 * Receives the videos FetchVideos loaded, with the token of the next page (null on the last page).
 */
interface IYoutube {
    fun postExecuteMethod(videos: ArrayList<VideoItem>, nextPageToken: String?, isChannel: Boolean)
}
