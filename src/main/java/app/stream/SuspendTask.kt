/*
 * Runs one of several coroutine bodies chosen by an integer task id and keeps its two captured
 * values in input and data. The coroutine machinery calls invoke with a scope and a continuation.
 * invoke calls create to build a fresh instance with the same id and captures, then runs
 * invokeSuspend on that instance directly. Screen ids 0 to 3 and 6 launch a fixed set of loader
 * coroutines into the scope. Id 4 hands a media source to a player and starts it, ids 5 and 7
 * follow redirects over HTTP to settle on a final URL and MIME type, and any other id finishes a
 * download row and starts installation.
 */
package app.stream

import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.media3.exoplayer.source.MediaSource
import com.google.android.material.button.MaterialButton
import com.norrarix.watch.ui.leagues.LeaguesFragment
import com.norrarix.watch.ui.liveevents.LiveEventsFragment
import com.norrarix.watch.ui.livetv.LiveTvFragment
import com.norrarix.watch.ui.standings.StandingsFragment
import com.norrarix.watch.ui.tv.TvLiveTvFragment
import java.io.BufferedReader
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reads at most [limit] chars, then closes the reader: a live stream's body never ends. */
private fun BufferedReader.readAtMost(limit: Int): String =
    use { r -> generateSequence { r.read().takeIf { it >= 0 }?.toChar() }.take(limit).joinToString("") }

/**
 * Coroutine body shared by several screens; [taskId] selects which block runs.
 */
class SuspendTask : CoroutineLambda, TwoArgFunction {
    /**
     * Selects the branch in both create and invokeSuspend, and every instance that create builds
     * receives the same value unchanged.
     */
    val taskId: Int
    /**
     * Holds the second captured value: a fragment for the screen ids, a MediaSource for 4, a
     * StreamSource for 5, a URL string for 7, and a File otherwise.
     */
    val input: Any?
    var data: Any? = null

    /**
     * Builds a screen instance. data stays null until create stores the coroutine scope in it,
     * because each screen branch reads data as the scope to launch into.
     */
    constructor(fragment: Fragment, completion: CoroutineContinuation?, taskId: Int) : super(2, completion) {
        this.taskId = taskId
        this.input = fragment
    }

    /**
     * Used when both captures are known up front (ids 4, 5, 7 and the download id). Here data is
     * the first capture, not a scope.
     */
    constructor(data: Any?, input: Any?, completion: CoroutineContinuation?, taskId: Int) : super(2, completion) {
        this.taskId = taskId
        this.data = data
        this.input = input
    }

    /**
     * Builds a fresh instance for each run. For screen ids the incoming value, which is the scope
     * from invoke, becomes data. For the other ids that value is ignored and the stored data and
     * input are carried over. Example: id 2 with scope S gives an instance whose data is S and
     * whose input is the LiveTvFragment.
     */
    override fun create(value: Any?, completion: CoroutineContinuation): CoroutineContinuation {
        when (taskId) {
            0 -> {
                val task = SuspendTask(input as LeaguesFragment, completion, 0)
                task.data = value
                return task
            }
            1 -> {
                val task = SuspendTask(input as LiveEventsFragment, completion, 1)
                task.data = value
                return task
            }
            2 -> {
                val task = SuspendTask(input as LiveTvFragment, completion, 2)
                task.data = value
                return task
            }
            3 -> {
                val task = SuspendTask(input as StandingsFragment, completion, 3)
                task.data = value
                return task
            }
            // The incoming value is dropped, and the new instance keeps the stream source and the
            // media source.
            4 -> return SuspendTask(data as StreamSource, input as MediaSource, completion, 4)
            5 -> return SuspendTask(data as String, input as StreamSource, completion, 5)
            6 -> {
                val task = SuspendTask(input as TvLiveTvFragment, completion, 6)
                task.data = value
                return task
            }
            7 -> return SuspendTask(data as StreamResolver, input as String, completion, 7)
            else -> return SuspendTask(data as DownloadViewHolder, input as File, completion, 8)
        }
    }

    /**
     * Serves as the entry point from the coroutine builder, where p1 is the scope and p2 the
     * continuation.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val scope = p1 as CoroutineScope
        val completion = p2 as CoroutineContinuation
        when (taskId) {
            // Ids 4, 5 and 7 pass invokeSuspend's result back, so a ResolvedSource, or null for id
            // 4 without a player, reaches the caller. The other ids discard their result and
            // report Unit.
            4, 5, 7 -> return (create(scope, completion) as SuspendTask).invokeSuspend(Unit)
            else -> {
                (create(scope, completion) as SuspendTask).invokeSuspend(Unit)
                return Unit
            }
        }
    }

    /**
     * Runs the body for taskId without suspending at any point, and each branch returns as soon as
     * its work is done.
     */
    override fun invokeSuspend(result: Any?): Any? {
        when (taskId) {
            0 -> {
                val coroutineScope = this.data as CoroutineScope
                val leaguesFragment = this.input as LeaguesFragment
                // Four loaders with sub-ids 0 to 3 start concurrently as children of the same
                // scope, so cancelling that scope cancels all of them.
                coroutineScope.launch(block = LeagueLoadTask(leaguesFragment, null, 0))
                coroutineScope.launch(block = LeagueLoadTask(leaguesFragment, null, 1))
                coroutineScope.launch(block = LeagueLoadTask(leaguesFragment, null, 2))
                coroutineScope.launch(block = LeagueLoadTask(leaguesFragment, null, 3))
                return Unit
            }
            1 -> {
                val coroutineScope = this.data as CoroutineScope
                val liveEventsFragment = this.input as LiveEventsFragment
                // Three event loaders with sub-ids 0 to 2 start together, and none of them waits
                // on another.
                coroutineScope.launch(block = LiveEventsLoadTask(liveEventsFragment, null, 0))
                coroutineScope.launch(block = LiveEventsLoadTask(liveEventsFragment, null, 1))
                coroutineScope.launch(block = LiveEventsLoadTask(liveEventsFragment, null, 2))
                return Unit
            }
            2 -> {
                val coroutineScope = this.data as CoroutineScope
                val liveTvFragment = this.input as LiveTvFragment
                // Five state collectors with sub-ids 0 to 4 start in this scope, each bound to the
                // same fragment.
                coroutineScope.launch(block = LiveTvStateCollector(liveTvFragment, null, 0))
                coroutineScope.launch(block = LiveTvStateCollector(liveTvFragment, null, 1))
                coroutineScope.launch(block = LiveTvStateCollector(liveTvFragment, null, 2))
                coroutineScope.launch(block = LiveTvStateCollector(liveTvFragment, null, 3))
                coroutineScope.launch(block = LiveTvStateCollector(liveTvFragment, null, 4))
                return Unit
            }
            3 -> {
                val coroutineScope = this.data as CoroutineScope
                val standingsFragment = this.input as StandingsFragment
                // Three standings loaders with sub-ids 0 to 2 start together in the given scope.
                coroutineScope.launch(block = StandingsLoadTask(standingsFragment, null, 0))
                coroutineScope.launch(block = StandingsLoadTask(standingsFragment, null, 1))
                coroutineScope.launch(block = StandingsLoadTask(standingsFragment, null, 2))
                return Unit
            }
            4 -> {
                val streamSource = this.data as StreamSource
                // setMediaSource and prepare must run before play. With no player, the ?. calls
                // skip both steps and the branch returns null instead of Unit.
                streamSource.player?.setMediaSource(this.input as MediaSource)
                streamSource.player?.prepare()
                val exoPlayer = streamSource.player
                if (exoPlayer == null) {
                    return null
                }
                exoPlayer.play()
                return Unit
            }
            5 -> {
                val url = this.data as String
                val streamSource = this.input as StreamSource
                val lowerCase = url.lowercase(Locale.ROOT)
                // Loopback URLs skip the network check, and so does any URL that contains a known
                // media extension anywhere. A query such as ?f=a.mp4 therefore also matches.
                val isLocal = url.contains("127.0.0.1") || url.contains("localhost")
                val hasKnownExt = lowerCase.contains(".ts") || lowerCase.contains(".m3u8") || lowerCase.contains(".mpd") || lowerCase.contains(".ism") || lowerCase.contains(".mp4")
                if (hasKnownExt || isLocal) {
                    // In this case the type comes only from the URL text, through
                    // guessContentType.
                    return ResolvedSource(url, streamSource.guessContentType(url))
                }
                // Empty means the current URL has no 200 response yet.
                var contentType = ""
                // Tracks the latest hop, and it is the URL returned however the loop ends.
                var currentUrl = url
                // Follows up to 10 HTTP, plain-text or page redirects; stops at the first error
                for (hops in 0 until 10) {
                    var c: HttpURLConnection? = null
                    try {
                        c = URL(currentUrl).openConnection() as HttpURLConnection
                        // Redirects are handled manually, so each Location is resolved against the
                        // current URL and counts toward the 10-hop limit.
                        c.instanceFollowRedirects = false
                        c.connectTimeout = 5000
                        c.readTimeout = 5000
                        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                        c.connect()
                        val responseCode = c.responseCode
                        // On a 3xx, an absent or empty Location stops at the current URL.
                        // Otherwise the target is resolved against currentUrl and the loop moves
                        // on to the next hop.
                        if (responseCode in 300..399) {
                            val redir = c.getHeaderField("Location")
                            c.disconnect()
                            if (redir == null || redir.isEmpty()) break
                            currentUrl = streamSource.resolveRedirect(currentUrl, redir)
                        } else if (responseCode != 200) {
                            c.disconnect()
                            break
                        } else {
                            // A missing header becomes empty, and the next test treats empty the
                            // same as plain text or HTML.
                            contentType = c.contentType ?: ""
                            val ct = contentType.lowercase(Locale.ROOT)
                            if (ct.contains("text/plain") || ct.contains("text/html") || ct.isEmpty()) {
                                // Reads at most 2048 characters, so an endless live body cannot
                                // hold up the hop.
                                val reader = BufferedReader(InputStreamReader(c.inputStream, Charsets.UTF_8), 8192)
                                val body = reader.readAtMost(2048).trim()
                                c.disconnect()
                                val redir = streamSource.extractUrlFromBody(body)
                                if (body.startsWith("http") && !body.contains("\n") && body.length < 2048) {
                                    currentUrl = body
                                    contentType = ""
                                } else if (redir != null) {
                                    currentUrl = streamSource.resolveRedirect(currentUrl, redir)
                                    contentType = ""
                                } else {
                                    break
                                }
                            } else {
                                // A 200 response with a media-like type ends the search, and that
                                // header is kept as the result type.
                                c.disconnect()
                                break
                            }
                        }
                    } catch (e: Exception) {
                        // Any error, such as a malformed URL, a timeout or an I/O failure, keeps
                        // the last currentUrl reached and ends the loop.
                        c?.disconnect()
                        break
                    }
                }
                // contentType stays empty unless the last URL reached answered 200. Otherwise the
                // type is guessed from that URL.
                return ResolvedSource(currentUrl, contentType.ifEmpty { streamSource.guessContentType(currentUrl) })
            }
            6 -> {
                val coroutineScope = this.data as CoroutineScope
                val tvLiveTvFragment = this.input as TvLiveTvFragment
                // Starts two loaders. Here the sub-id is the first constructor argument, unlike
                // the other loader types.
                coroutineScope.launch(block = TvLiveLoadTask(0, tvLiveTvFragment, null))
                coroutineScope.launch(block = TvLiveLoadTask(1, tvLiveTvFragment, null))
                return Unit
            }
            7 -> {
                val resolver = this.data as StreamResolver
                var urlStr = this.input as String
                val lower = urlStr.lowercase(Locale.ROOT).substringBefore("?").substringAfterLast(".", "")
                val staticMime = when (lower) {
                    "m3u8" -> "application/x-mpegURL"
                    "mpd" -> "application/dash+xml"
                    "ts" -> "video/mp2t"
                    "mp4", "m4v" -> "video/mp4"
                    "mp3" -> "audio/mpeg"
                    "aac" -> "audio/mp4a-latm"
                    else -> null
                }
                // A recognized extension returns immediately, without opening any connection.
                if (staticMime != null) return ResolvedSource(urlStr, staticMime)
                var hop = 0
                // Keeps the Content-Type of the last 200 response, or stays empty if no such
                // response arrived.
                var lastContentType = ""
                // Follows up to 10 HTTP, plain-text or page redirects; stops at the first error
                while (hop < 10) {
                    var conn: HttpURLConnection? = null
                    try {
                        conn = StreamResolver.openConnection(urlStr)
                        conn.requestMethod = "GET"
                        conn.instanceFollowRedirects = false
                        conn.connectTimeout = 8000
                        conn.readTimeout = 8000
                        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/112.0.0.0 Safari/537.36")
                        conn.setRequestProperty("Accept", "*/*")
                        // Asking for identity encoding keeps the body uncompressed for the text
                        // read below.
                        conn.setRequestProperty("Accept-Encoding", "identity")
                        conn.setRequestProperty("Connection", "keep-alive")
                        conn.connect()
                        val code = conn.responseCode
                        if (code in 300..399) {
                            val loc = conn.getHeaderField("Location")
                            if (loc == null) {
                                conn.disconnect()
                                break
                            } else {
                                urlStr = resolver.resolveUrl(urlStr, loc)
                                hop++
                                conn.disconnect()
                            }
                        } else if (code != 200) {
                            conn.disconnect()
                            break
                        } else {
                            lastContentType = conn.contentType ?: ""
                            val ctLow = lastContentType.lowercase(Locale.ROOT)
                            if (ctLow.contains("text/plain") || ctLow.contains("text/html") || ctLow.isEmpty()) {
                                val reader = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), 8192)
                                val body = reader.readAtMost(2048).trim()
                                // findHtmlRedirect runs before the single-line test, but its
                                // result is used only when that test fails. The single-line rule
                                // is the same as for id 5.
                                val htmlRedir = resolver.findHtmlRedirect(body)
                                if (body.startsWith("http") && !body.contains("\n") && body.length < 2048) {
                                    urlStr = body
                                    hop++
                                    conn.disconnect()
                                } else if (htmlRedir != null) {
                                    urlStr = resolver.resolveUrl(urlStr, htmlRedir)
                                    hop++
                                    conn.disconnect()
                                } else {
                                    conn.disconnect()
                                    break
                                }
                            } else {
                                conn.disconnect()
                                break
                            }
                        }
                    } catch (e: Exception) {
                        conn?.disconnect()
                        break
                    }
                }
                // Maps the final header to a MIME type by substring, checked in order: HLS, DASH,
                // TS, then MP4. Example: application/vnd.apple.mpegurl contains mpegurl and gives
                // application/x-mpegURL.
                val ctLowerFinal = lastContentType.lowercase(Locale.ROOT)
                val ctMime = if (ctLowerFinal.contains("mpegurl") || ctLowerFinal.contains("m3u8")) "application/x-mpegURL" else if (ctLowerFinal.contains("dash+xml")) "application/dash+xml" else if (ctLowerFinal.contains("mp2t") || ctLowerFinal.contains("mpeg2ts")) "video/mp2t" else if (ctLowerFinal.contains("mp4") || ctLowerFinal.contains("mpeg4")) "video/mp4" else null
                if (ctMime != null) return ResolvedSource(urlStr, ctMime)
                // Sniffs the first 128 bytes to tell the stream format
                var probeMime: String? = null
                var probeConn: HttpURLConnection? = null
                var probeStream: InputStream? = null
                try {
                    // The probe is a new request to the final URL, and this time the connection
                    // may follow redirects itself.
                    probeConn = StreamResolver.openConnection(urlStr)
                    probeConn.requestMethod = "GET"
                    probeConn.instanceFollowRedirects = true
                    probeConn.connectTimeout = 8000
                    probeConn.readTimeout = 8000
                    // Requests only the first 128 bytes. Even if the server ignores Range, only
                    // one read of up to 128 bytes is made.
                    probeConn.setRequestProperty("Range", "bytes=0-127")
                    probeConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/112.0.0.0 Safari/537.36")
                    probeConn.connect()
                    probeStream = probeConn.inputStream
                    val outBuf = ByteArray(128)
                    // A single read may return fewer than 128 bytes, and the slots it does not
                    // fill stay zero.
                    val bytesRead = probeStream.read(outBuf)
                    probeMime = if (bytesRead > 0) {
                        // Tests run in order: the playlist prefix, the XML prefix, the sync byte
                        // in the first slot, and then a fixed four-byte pattern at offsets 4 to 7,
                        // which needs at least 8 bytes read.
                        if (StreamResolver.hasPrefix(outBuf, StreamResolver.m3uMagic)) "application/x-mpegURL" else if (StreamResolver.hasPrefix(outBuf, StreamResolver.xmlMagic)) "application/dash+xml" else if (outBuf[0] == StreamResolver.tsSyncByte) "video/mp2t" else if (bytesRead >= 8 && outBuf[4] == 102.toByte() && outBuf[5] == 116.toByte() && outBuf[6] == 121.toByte() && outBuf[7] == 112.toByte()) "video/mp4" else null
                    } else null
                } catch (_: Exception) {
                    // A failed probe leaves probeMime null.
                } finally {
                    // A failure while closing is swallowed, so disconnect still runs.
                    runCatching { probeStream?.close() }
                    probeConn?.disconnect()
                }
                // When no test matches or the probe fails, the type defaults to HLS.
                return ResolvedSource(urlStr, probeMime ?: "application/x-mpegURL")
            }
            else -> {
                // Marks the download as finished: the row shows full progress and the completion
                // text, and its buttons are enabled before installation starts.
                val viewHolder = this.data as DownloadViewHolder
                val file = this.input as File
                val binding = viewHolder.binding
                (binding.progressBar as ProgressBar).progress = 100
                binding.percentText.text = "100%"
                binding.statusText.text = "اكتمل التحميل ✓"
                (binding.installButton as MaterialButton).text = "تثبيت الآن"
                (binding.installButton as MaterialButton).isEnabled = true
                (binding.secondaryButton as MaterialButton).isEnabled = true
                (binding.installButton as MaterialButton).setOnClickListener(DownloadClickListener(10, viewHolder, file))
                // Installation starts right away, without waiting for a tap on the button.
                viewHolder.install(file)
                return Unit
            }
        }
    }
}
