/*
 * Turns a JSON response describing media into DownloadObject items and passes them to a listener,
 * grouped into one inner list per media entry. parseJSON picks a parser from substrings of the
 * host and, for some hosts, from whether the text starts with an array bracket. Each parser reads
 * title and duration from a "meta" object and a thumbnail from the entry. It then builds one item
 * per element of a "url" or "action" array, with link, quality name, subname and audio flags.
 * Values are taken as Gson's serialized JSON text and unquoted by substringRow. The list fields
 * and the per-item scratch fields are instance state that each parseJSON call rebuilds or
 * overwrites.
 */
package com.galvivik.pro.helper

import android.util.Log
import com.google.gson.JsonParser
import com.galvivik.pro.model.DownloadObject
import java.util.Random

/**
 * The listener is fixed at construction; one instance can run successive parses because parseJSON
 * replaces the list fields each time.
 */
class JsonParseHelper(listener: OnJSONParseFinishedListener) {

    companion object {
        private const val EMPTY_VALUE = ""
    }

    /**
     * The inner list being filled. The SoundCloud, 1tv and Instagram parsers replace it for each
     * array entry, while the NTV, Vesti and single-object parsers fill the one that parseJSON
     * made.
     */
    private var allDownloadObjects = arrayListOf<DownloadObject>()
    /**
     * The outer list of the current parse: parseJSON starts each parse with a new one, and every
     * parser returns it.
     */
    private var allPlaylistDownloadObjects: ArrayList<ArrayList<DownloadObject>> = arrayListOf()
    /**
     * What the listener receives. It starts as the same instance as allPlaylistDownloadObjects,
     * and every parser returns that instance, so the assignments in parseJSON keep pointing at it.
     */
    private var allSendedPlaylist: ArrayList<ArrayList<DownloadObject>> = arrayListOf()

    private val onJSONParseFinishedListener: OnJSONParseFinishedListener = listener

    /**
     * Copied into every item; it is set at the start of each parseJSON call, before any parser
     * runs.
     */
    private var host: String? = null
    /**
     * subName, thumb, duration, noAudio and fileSize are scratch values that a parser overwrites
     * before building each item; as shared fields they would be mixed up if two parseJSON calls
     * ran on one instance at the same time.
     */
    private var subName: String? = null
    private var thumb: String? = null
    private var duration: String? = null
    private var noAudio: Boolean = false
    private var fileSize: Long = 0

    private val random = Random()

    fun parseJSON(
        data: String,
        host: String
    ) {
        this.host = host
        // Each parse starts from new lists, so nothing of an earlier parse on this helper is mixed
        // into its result or handed on again.
        allDownloadObjects = arrayListOf()
        allPlaylistDownloadObjects = arrayListOf()
        allSendedPlaylist = allPlaylistDownloadObjects
        // Hosts are matched by case-sensitive substring in this order, and the first match wins: a
        // host containing both "vk" and "ntv", for example, goes to parseJsonSingleObject, not to
        // the NTV parser.
        if (host.contains("youtu")
            || host.contains("vimeo")
            || host.contains("vk")
            || host.contains("facebook")
            || host.contains("dailymotion")
            || host.contains("twitter")) {
            // YouTube hosts are not parsed here
            if (!host.contains("youtu")) {
                allSendedPlaylist = parseJsonSingleObject(data)
            }

        } else if (host.contains("soundcloud")) {
            // The first character chooses the parser, so data must not be empty or substring(0, 1)
            // throws. Leading whitespace counts: for " [...]" the first character is a space, so
            // the single-object parser runs, finds an array rather than an object, and the
            // listener gets an empty list.
            val firstChar = data.substring(0, 1)
            allSendedPlaylist = if (firstChar == "[") {
                parseJsonSoundcloudPlaylist(data)
            } else {
                parseJsonSingleObject(data)
            }

        } else if (host.contains("1tv")) {
            val firstChar = data.substring(0, 1)
            if (firstChar == "[") {
                allSendedPlaylist = parseJson1TvPlaylist(data)
            }
        } else if (host.contains("ntv")) {
            allSendedPlaylist = parseJsonNTVPlaylist(data)
        } else if (host.contains("vesti")) {
            allSendedPlaylist = parseJsonVestiPlaylist(data)
        } else if (host.contains("instagram")) {
            val firstChar = data.substring(0, 1)
            allSendedPlaylist = if (firstChar == "[") {
                parseJsonFromInstagramPlaylist(data)
            } else {
                parseJsonSingleObject(data)
            }

        } else {
            Log.d("AAAAA", "incorrect url!")
        }

        // The listener is called synchronously on every path. For hosts containing "youtu", for
        // unmatched hosts, and for a 1tv response that is not an array, no parser runs, and it
        // receives an empty list.
        onJSONParseFinishedListener.onJSONParseFinished(allSendedPlaylist)
    }

    //////////////////////////////////// SOUNDCLOUD /////////////////////////////////////////////////
    private fun parseJsonSoundcloudPlaylist(data: String): ArrayList<ArrayList<DownloadObject>> {
        // Gson's parseString throws JsonSyntaxException on malformed text; the exception leaves
        // parseJSON before the listener call, so nothing is delivered for that parse.
        val json = JsonParser.parseString(data)
        if (json.toString() != "") {
            val jsonArray = json.asJsonArray
            // For each array entry a fresh inner list is made and added after its url elements are
            // read, so an entry whose url array holds no objects still adds an empty inner list.
            for (entryIndex in 0 until jsonArray.size()) {
                allDownloadObjects = arrayListOf()
                val jsonElement = jsonArray[entryIndex]
                val jsonObject = jsonElement.asJsonObject
                val url = jsonObject["url"]
                val urlArray = url.asJsonArray
                val meta = jsonObject["meta"]
                val metaDataObject = meta.asJsonObject
                for (urlIndex in 0 until urlArray.size()) {
                    val urlElement = urlArray[urlIndex]
                    // Elements of the url array that are not objects are skipped rather than
                    // causing a failure.
                    if (urlElement.isJsonObject) {

                        val urlObject = urlElement.asJsonObject

                        thumb = ""
                        // toString gives the JSON form, so string values here still carry their
                        // quotes until substringRow removes them when the item is built.
                        val linkToDownload = urlObject["url"].toString()
                        val quality = urlObject["name"].toString()
                        val jsonString = urlObject.toString()
                        // True whenever the text no_audio appears anywhere in the serialized url
                        // object, whatever value that key holds.
                        noAudio = jsonString.contains("no_audio")
                        val title = metaDataObject["title"].toString()
                        fileSize = 0
                        subName = ""
                        // A numeric duration such as 215 serializes without quotes as "215", which
                        // substringRow returns unchanged.
                        duration = metaDataObject["duration"].toString()

                        allDownloadObjects.add(
                            DownloadObject(
                                host = host,
                                title = substringRow(title),
                                duration = substringRow(duration),
                                linkToThumbImage = substringRow(thumb),
                                subName = substringRow(subName),
                                fileSize = fileSize,
                                noAudio = noAudio,
                                linkToDownload = substringRow(linkToDownload),
                                quality = substringRow(quality)
                            )
                        )

                    }
                }
                allPlaylistDownloadObjects.add(allDownloadObjects)
            }
        }
        return allPlaylistDownloadObjects

    }

    ///////////////////////////////////// 1TVRU /////////////////////////////////////////////////////
    private fun parseJson1TvPlaylist(data: String): ArrayList<ArrayList<DownloadObject>> {
        val json = JsonParser.parseString(data)
        if (json.toString() != "") {
            val jsonArray = json.asJsonArray
            for (entryIndex in 0 until jsonArray.size()) {
                allDownloadObjects = arrayListOf()
                val jsonElement = jsonArray[entryIndex]
                val jsonObject = jsonElement.asJsonObject
                // Entries without an "action" key are skipped entirely and add no inner list, so
                // the outer list can be shorter than the response array.
                if (jsonObject["action"] != null) {
                    val action = jsonObject["action"]
                    val actionArray = action.asJsonArray
                    val meta = jsonObject["meta"]
                    val metaDataObject = meta.asJsonObject
                    for (urlIndex in 0 until actionArray.size()) {
                        val urlItem = actionArray[urlIndex]
                        val urlObject = urlItem.asJsonObject
                        val quality = urlObject["name"].toString()
                        subName = urlObject["subname"].toString()
                        val url =
                            urlObject["attr"].asJsonObject["data-copy"].toString()
                        val jsonString = urlObject.toString()
                        noAudio = jsonString.contains("no_audio")
                        fileSize = 0
                        // The thumbnail comes from the entry object, not from meta, and is read
                        // again for every action element with the same result.
                        thumb = jsonObject["thumb"].toString()
                        val title = metaDataObject["title"].toString()
                        // 1tv items carry no duration; the empty string passes through
                        // substringRow unchanged.
                        duration = ""
                        if (jsonObject["action"] != null) {
                            allDownloadObjects.add(
                                DownloadObject(
                                    host = host,
                                    title = substringRow(title),
                                    duration = substringRow(duration),
                                    linkToThumbImage = substringRow(thumb),
                                    subName = substringRow(subName),
                                    fileSize = fileSize,
                                    noAudio = noAudio,
                                    linkToDownload = substringRow(url),
                                    quality = substringRow(quality)
                                )
                            )
                        }
                    }
                    allPlaylistDownloadObjects.add(allDownloadObjects)
                }
            }
        }
        return allPlaylistDownloadObjects
    }
    ////////////////////////////////////////// NTVRU //////////////////////////////////////////////
    private fun parseJsonNTVPlaylist(data: String): ArrayList<ArrayList<DownloadObject>> {
        val json = JsonParser.parseString(data)
        if (json.toString() != "") {
            val jsonObject = json.asJsonObject
            val meta = jsonObject["meta"]
            val metaDataObject = meta.asJsonObject
            val url = jsonObject["url"]
            // The NTV response is a single object, not an array, so the result holds at most one
            // inner list.
            val urlArray = url.asJsonArray

            for (urlIndex in 0 until urlArray.size()) {
                val urlItem = urlArray[urlIndex]
                val urlObject = urlItem.asJsonObject
                val linkToDownload = urlObject["url"].toString()
                val quality = urlObject["name"].toString()
                subName = urlObject["subname"].toString()
                val jsonString = urlObject.toString()
                noAudio = jsonString.contains("no_audio")
                val title = metaDataObject["title"].toString()
                fileSize = 0
                // thumb holds quoted JSON text. When the item is built, its first and last
                // characters are dropped and "http:" is prepended, so a value starting with //
                // gains a scheme. Unlike the other fields, those two characters are dropped
                // whether or not they are quotes.
                thumb = jsonObject["thumb"].toString()
                duration = metaDataObject["duration"].toString()

                // allDownloadObjects is not reset in this parser: its items go into the inner list
                // that parseJSON made new for this parse.
                allDownloadObjects.add(
                    DownloadObject(
                        host = host,
                        title = substringRow(title),
                        duration = substringRow(duration),
                        linkToThumbImage = "http:" + thumb!!.substring(1, thumb!!.length - 1),
                        subName = substringRow(subName),
                        fileSize = fileSize,
                        noAudio = noAudio,
                        linkToDownload = substringRow(linkToDownload),
                        quality = substringRow(quality)
                    )
                )
            }

            allPlaylistDownloadObjects.add(allDownloadObjects)
        }

        return allPlaylistDownloadObjects
    }
    ///////////////////////////////////////// VESTIRU /////////////////////////////////////////////
    private fun parseJsonVestiPlaylist(data: String): ArrayList<ArrayList<DownloadObject>> {
        val json = JsonParser.parseString(data)
        if (json.toString() != "") {
            // Vesti, like NTV, sends a single object, but its links come from an "action" array
            // read the same way as in the 1tv parser.
            val jsonObject = json.asJsonObject
            val meta = jsonObject["meta"]
            val metaDataObject = meta.asJsonObject
            val action = jsonObject["action"]
            val jsonArray = action.asJsonArray

            for (urlIndex in 0 until jsonArray.size()) {
                val urlItem = jsonArray[urlIndex]
                val urlObject = urlItem.asJsonObject
                val quality = urlObject["name"].toString()
                subName = urlObject["subname"].toString()
                val url =
                    urlObject["attr"].asJsonObject["data-copy"].toString()
                val jsonString = urlObject.toString()
                noAudio = jsonString.contains("no_audio")
                val title = metaDataObject["title"].toString()
                fileSize = 0
                thumb = jsonObject["thumb"].toString()
                // As for 1tv, no duration is read.
                duration = ""

                // As with NTV, allDownloadObjects is not reset here: items go into the inner list
                // that parseJSON made new for this parse.
                allDownloadObjects.add(
                    DownloadObject(
                        host = host,
                        title = substringRow(title),
                        duration = substringRow(duration),
                        linkToThumbImage = substringRow(thumb),
                        subName = substringRow(subName),
                        fileSize = fileSize,
                        noAudio = noAudio,
                        linkToDownload = substringRow(url),
                        quality = substringRow(quality)
                    )
                )
            }

            allPlaylistDownloadObjects.add(allDownloadObjects)
        }
        return allPlaylistDownloadObjects
    }
    ////////// VIMEO, VK, FACEBOOK, DAILYMOTION, TWITTER, SOUNDCLOUD, INSTAGRAM (single object) ///////
    private fun parseJsonSingleObject(data: String): ArrayList<ArrayList<DownloadObject>> {
        val json = JsonParser.parseString(data)
        if (json.toString() != "") {
            // When the response is not an object or has no "meta", no inner list is added and the
            // listener gets an empty outer list.
            if (json.isJsonObject) {
                val jsonObject = json.asJsonObject
                val meta = jsonObject.get("meta")
                if (meta != null) {
                    val metaDataObject = meta.asJsonObject

                    // A missing "thumb" or "duration" becomes an empty string; both are read once
                    // per parse and shared by every item of the url array.
                    thumb = if (jsonObject["thumb"] == null) "" else
                        jsonObject["thumb"].toString()

                    val title = metaDataObject["title"].toString()

                    duration = if (metaDataObject["duration"] == null) "" else
                        metaDataObject["duration"].toString()


                    val jsonArray = jsonObject.getAsJsonArray("url")
                    for (urlIndex in 0 until jsonArray.size()) {
                        val urlElement = jsonArray[urlIndex]

                        if (urlElement.isJsonObject) {
                            val urlObject = urlElement.asJsonObject
                            val linkToDownload = urlObject["url"].toString()
                            val quality = urlObject["name"].toString()
                            val jsonString = urlObject.toString()

                            // The key is looked up only when the text subname appears somewhere in
                            // the serialized url object.
                            subName = if (jsonString.contains("subname")) {
                                urlObject["subname"].toString()
                            } else {
                                ""
                            }

                            // The filesize value must be a JSON number: 1048576 serializes as
                            // "1048576" and toLong gives 1048576, while a quoted "123" keeps its
                            // quotes and toLong throws NumberFormatException.
                            fileSize =
                                if (urlObject.toString().contains("filesize")) {
                                    urlObject["filesize"].toString().toLong()
                                } else {
                                    0
                                }

                            // Here the value is read rather than searched for. toBoolean is true
                            // only for the text true in any case, so a JSON true gives true, while
                            // a JSON string "true" serializes with its quotes and gives false.
                            noAudio = if (urlObject["no_audio"] == null) {
                                false
                            } else {
                                urlObject["no_audio"].toString().toBoolean()
                            }

                            // allDownloadObjects is not reset in this parser either: its items go
                            // into the inner list that parseJSON made new for this parse.
                            allDownloadObjects.add(
                                DownloadObject(
                                    audio = if (urlObject["audio"] == null)
                                    {
                                        // audio stays null when the key is absent, so it has three
                                        // states, while noAudio falls back to false.
                                        null
                                    } else
                                    {
                                        urlObject["audio"].toString().toBoolean()
                                    },
                                    host = host,
                                    title = substringRow(title),
                                    duration = substringRow(duration),
                                    linkToThumbImage = substringRow(thumb),
                                    subName = substringRow(subName),
                                    fileSize = fileSize,
                                    noAudio = noAudio,
                                    linkToDownload = substringRow(linkToDownload),
                                    quality = substringRow(quality)
                                )
                            )

                        }
                    }
                    // One inner list for the whole response, holding one item per object element
                    // of the url array.
                    allPlaylistDownloadObjects.add(allDownloadObjects)

                }
            }
        }
        return allPlaylistDownloadObjects
    }
    ////////////////////////////////////////// INSTAGRAM //////////////////////////////////////////
    private fun parseJsonFromInstagramPlaylist(data: String): ArrayList<ArrayList<DownloadObject>> {
        val json = JsonParser.parseString(data)
        if (json.toString() != "") {
            // Each element of the Instagram array is one entry with its own inner list, as in the
            // SoundCloud parser.
            val jsonArray = json.asJsonArray
            for (entryIndex in 0 until jsonArray.size()) {
                allDownloadObjects = arrayListOf()
                val jsonElement = jsonArray[entryIndex]
                val jsonObject = jsonElement.asJsonObject
                val meta = jsonObject["meta"]
                val metaDataObject = meta.asJsonObject

                thumb = if (jsonObject["thumb"] == null) "" else
                    jsonObject["thumb"].toString()

                val title = metaDataObject["title"].toString()

                duration = if (metaDataObject["duration"] == null) "" else
                    metaDataObject["duration"].toString()

                      val urlArray = jsonObject.getAsJsonArray("url")
                    for (urlIndex in 0 until urlArray.size()) {
                       val urlItem = urlArray[urlIndex]
                       // Unlike the SoundCloud and single-object parsers, this one needs every url
                       // element to be an object; Gson's asJsonObject throws IllegalStateException
                       // on any other element.
                       val urlObject = urlItem.asJsonObject
                       val linkToDownload = urlObject["url"].toString()
                       val quality = urlObject["name"].toString()
                       val jsonString = urlObject.toString()

                        subName = if (jsonString.contains("subname")) {
                            urlObject["subname"].toString()
                        } else {
                            ""
                        }

                        fileSize =
                            if (urlObject.toString().contains("filesize")) {
                                urlObject["filesize"].toString().toLong()
                            } else {
                                0
                            }

                        // noAudio is found by text search here, as in the SoundCloud parser, so a
                        // no_audio key set to false still gives true.
                        noAudio = urlObject.toString().contains("no_audio")

                        // host!! cannot fail here because parseJSON sets host before calling any
                        // parser.
                        allDownloadObjects.add(
                            DownloadObject(
                                host = host!!,
                                title = substringRow(title),
                                duration = substringRow(duration),
                                linkToThumbImage = substringRow(thumb),
                                subName = substringRow(subName),
                                fileSize = fileSize,
                                noAudio = noAudio,
                                linkToDownload = substringRow(linkToDownload),
                                quality = substringRow(quality)
                            )
                        )
                    }
                allPlaylistDownloadObjects.add(allDownloadObjects)
                }
            }
        return allPlaylistDownloadObjects
        }
    //////////////////////////////////// ALL /////////////////////////////////////////////////////
    // Strips the surrounding quotes of a JSON string value
    private fun substringRow(s: String?): String? {
        // The first and last characters are dropped whenever a quote appears anywhere in s:
        // "\"720p\"" becomes 720p, while null, an empty string, the number text 215 and JsonNull's
        // text null come back as given.
        return if (s != "" && s != null && s.contains("\"")) {
            s.substring(1, s.length - 1)
        } else {
            s
        }
    }

    /**
     * Receives the outer list of one parse. It is called on the thread that ran parseJSON.
     */
    interface OnJSONParseFinishedListener {
        /**
         * Inner lists arrive in response order, each holding one item per accepted link.
         */
        fun onJSONParseFinished(list: ArrayList<ArrayList<DownloadObject>>)
    }

}
