/*
 * Five nullable strings, all null until FetchVideos fills them from one search result: the video
 * id, thumbnail URL, title, description and formatted date.
 */
package pt.aldalor.encontrorenal2020.social_networks.youtube

import java.io.Serializable

/**
 * One video of a channel. Serializable so a list of them can travel in a Bundle.
 */
class VideoItem : Serializable {
    var idVideo: String? = null
    var thumbnail: String? = null
    var name: String? = null
    var description: String? = null
    var date: String? = null
}
