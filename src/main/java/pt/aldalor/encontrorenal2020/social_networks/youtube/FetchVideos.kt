/*
 * An AsyncTask that builds the search URL and reads the whole response body off the main thread in
 * doInBackground. In onPostExecute it parses the body into VideoItem objects and hands them,
 * together with the next page token and the caller's isChannel flag, to the listener. Nothing is
 * delivered when the activity is null or finishing. A read that throws becomes a null body and
 * therefore an empty list with a null token, which ends paging for callers that stop on a null
 * token.
 */
package pt.aldalor.encontrorenal2020.social_networks.youtube

import android.app.Activity
import android.os.AsyncTask
import com.google.gson.JsonParser
import java.net.URL
import java.net.URLEncoder
import pt.aldalor.encontrorenal2020.BuildConfig
import pt.aldalor.encontrorenal2020.Utils
import pt.aldalor.encontrorenal2020.YOUTUBE_DEV_KEY
import pt.aldalor.encontrorenal2020.dayFormat

/**
 * Loads a channel's videos, newest first, through the YouTube Data API search call: maxResults
 * videos when given (else the API's own page size), from the page of pageToken when given. The
 * answer reaches listener on the main thread; a failed request hands on an empty list.
 */
class FetchVideos(
    private val listener: IYoutube,
    private val activity: Activity?,
    private val channelId: String?,
    private val isChannel: Boolean,
    private val maxResults: Int? = null,
    private val pageToken: String? = null
) : AsyncTask<Void, Void, String?>() {

    override fun doInBackground(vararg params: Void?): String? {
        // A null channelId is sent as an empty parameter. Every value added to the query is
        // URL-encoded.
        var url = BuildConfig.YOUTUBE_API_URL + "youtube/v3/search?part=snippet&channelId=" +
                URLEncoder.encode(channelId ?: "", "UTF-8") + "&order=date&type=video&key=" + YOUTUBE_DEV_KEY
        if (maxResults != null) url += "&maxResults=$maxResults"
        if (pageToken != null) url += "&pageToken=" + URLEncoder.encode(pageToken, "UTF-8")
        // Any exception, network or otherwise, is printed and turned into null rather than passed
        // to onPostExecute.
        return try {
            URL(url).readText()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Read here, on the main thread, because the date formats are shared.
     */
    override fun onPostExecute(body: String?) {
        // The screen that asked is gone: nobody to show the videos to.
        if (activity == null || activity.isFinishing) return

        val videos = ArrayList<VideoItem>()
        var nextPageToken: String? = null
        if (body != null) {
            // The body is taken to be a JSON object with an items array. The last page has no
            // nextPageToken, so the token stays null.
            val answer = JsonParser().parse(body).asJsonObject
            if (answer.has("nextPageToken")) nextPageToken = answer.get("nextPageToken").asString
            for (element in answer.getAsJsonArray("items")) {
                val item = element.asJsonObject
                val snippet = item.getAsJsonObject("snippet")
                val video = VideoItem()
                // Each result's id comes from id.videoId, and its thumbnail from the medium size.
                video.idVideo = item.getAsJsonObject("id").get("videoId").asString
                video.name = snippet.get("title").asString
                video.description = snippet.get("description").asString
                // publishedAt is parsed by Utils.formatMyDate and reformatted with the shared
                // dayFormat.
                video.date = dayFormat.format(Utils.formatMyDate(snippet.get("publishedAt").asString))
                video.thumbnail = snippet.getAsJsonObject("thumbnails").getAsJsonObject("medium").get("url").asString
                videos.add(video)
            }
        }
        // isChannel goes back exactly as it was given, so a receiver with several requests can
        // tell them apart.
        listener.postExecuteMethod(videos, nextPageToken, isChannel)
    }
}
