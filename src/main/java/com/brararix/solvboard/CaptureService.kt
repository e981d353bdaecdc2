/*
 * Captures the screen through a MediaProjection inside a foreground service, either as a one-shot
 * screenshot or as a continuous watch. start() launches the service with the permission result in
 * "code" and "data" extras. onStartCommand rebuilds the shared projection and then either calls
 * beginWatch or schedules grab. A screenshot is saved as a JPEG in the cache and its path is
 * handed to MainActivity. In watch mode each frame becomes the newest wLast, and deliver turns it,
 * at most once per 100 ms, into a luminance signature for LiveInk; snapshot encodes the same wLast
 * on wPool. The companion fields projection, watching, starting and instance are the state shared
 * between the static entry points and the running service.
 */
package com.brararix.solvboard

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.view.WindowManager
import android.widget.Toast

import com.brararix.solvboard.ui.Strings

import java.io.File
import java.util.concurrent.Executors

/**
 * Foreground service that grabs single screenshots or watches the screen
 * through a MediaProjection granted by the system.
 */
class CaptureService : Service() {
    private var wDisplay: VirtualDisplay? = null
    private var wReader: ImageReader? = null
    private var watchWidth = 0
    private var watchHeight = 0
    /**
     * Newest watch frame, kept open until a newer frame replaces it or endWatch closes it; deliver
     * and snap both read it.
     */
    private var wLast: Image? = null
    /**
     * Reset to true by beginWatch so that only the first signature of each watch logs its average
     * brightness.
     */
    private var wFirst = true
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread, so snapshot encodes run one at a time away from the main thread; it is shut
     * down in onDestroy.
     */
    private val wPool = Executors.newSingleThreadExecutor()
    private var lastDeliveryMillis = 0L
    /**
     * One shared Runnable instance, so removeCallbacks can cancel a pending delayed delivery
     * before it is reposted.
     */
    private val wLater = Runnable { deliver() }
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs before any early return, so every start command puts the service in the foreground.
        foreground()
        val code = intent?.getIntExtra("code", 0) ?: 0
        val data: Intent? = intent?.getParcelableExtra("data")
        if (data != null) {
            // Tears down any watch display tied to the old projection before that projection is
            // stopped and replaced.
            endWatch(false)
            projection?.stop()
            projection = null
            projection = try {
                getSystemService(MediaProjectionManager::class.java)?.getMediaProjection(code, data)
            } catch (e: Exception) { Telemetry.fail("capture.projection", e); null }
            val current = projection
            // The callback compares against the captured current, so an onStop from a projection
            // that was already replaced leaves the new one untouched.
            current?.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() {
                    if (projection !== current) return
                    projection = null
                    if (watching) {
                        endWatch(true)
                        LiveInk.current?.watchEnded()
                    }
                }
            }, main)
        }
        instance = this
        // A watch request not flagged by start() is stale.
        val watch = intent?.getBooleanExtra("watch", false) == true
        // starting is consumed here, so only the first start command after start(watch = true)
        // counts as fresh. A later command asking for a watch is dropped, and its projection is
        // stopped.
        val freshWatch = starting
        starting = false
        if (watch && !freshWatch) {
            projection?.stop()
            projection = null
            stopSelf()
            return START_NOT_STICKY
        }
        // There is no projection when no data was ever passed or when creating it failed; the
        // service then stops, and a waiting watch is told it ended.
        val current = projection ?: run {
            if (watch) LiveInk.current?.watchEnded()
            stopSelf()
            return START_NOT_STICKY
        }
        if (watch) beginWatch(current) else {
            endWatch(false)
            // Move the workspace and the bubble out of the way before grabbing the screen.
            (MainActivity.current?.get())?.takeUnless { it.isFinishing }?.moveTaskToBack(true)
            // The bubble stays hidden for 1800 ms, which covers the 900 or 1500 ms delay before
            // grab runs.
            BubbleService.hideFor(1_800)
            main.postDelayed({ grab(current) },
                if (LiveInk.pending != null) 1_500L else 900L)
        }
        return START_NOT_STICKY
    }

    private fun foreground() {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel("capture", "Screen capture", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, "capture")
            .setSmallIcon(R.drawable.ic_board).setContentTitle("Digital Panel")
            .setContentText(Strings.t("capturing")).build()
        if (Build.VERSION.SDK_INT >= 29)
            // On API 29 and above the media-projection foreground type is declared explicitly;
            // both branches use notification id 8.
            startForeground(8, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        else startForeground(8, notification)
    }

    /**
     * Takes one screenshot at the full real display size into a reader holding up to 2 images.
     * finish can be reached from the image thread, from a display failure or from the 4 s timeout;
     * the resolved flag lets only the first caller act.
     */
    private fun grab(mp: MediaProjection) {
        val metrics = android.util.DisplayMetrics()
        getSystemService(WindowManager::class.java)!!.defaultDisplay.getRealMetrics(metrics)
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        var resolved = false
        var capturing = false
        var virtual: VirtualDisplay? = null
        fun finish(path: File?) {
            if (resolved) return; resolved = true
            try { virtual?.release() } catch (_: Exception) {}
            try { reader.close() } catch (_: Exception) {}
            // The projection is stopped after every grab, so the next screenshot needs new
            // permission data.
            projection?.stop(); projection = null
            if (path != null) {
                Telemetry.ok("capture", "${width}x$height")
                val continueDraft = LiveInk.pending != null
                if (continueDraft) LiveInk.current?.close()
                startActivity(Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .putExtra("capture", path.absolutePath))
            } else {
                LiveInk.current?.comeBack()
                Toast.makeText(this, Strings.t("capturefailed"), Toast.LENGTH_LONG).show()
            }
            stopSelf()
        }
        reader.setOnImageAvailableListener({ listener ->
            if (capturing) return@setOnImageAvailableListener
            val image = try { listener.acquireLatestImage() } catch (_: Exception) { null }
            if (image == null) return@setOnImageAvailableListener
            capturing = true
            Thread {
                var file: File? = null
                try {
                    val plane = image.planes[0]
                    val source = Bitmap.createBitmap(
                        plane.rowStride / plane.pixelStride, height, Bitmap.Config.ARGB_8888)
                    source.copyPixelsFromBuffer(plane.buffer)
                    // Scales down to at most 1920 wide while keeping the aspect ratio: 2560x1440
                    // becomes 1920x1080.
                    val scaledWidth = minOf(width, 1920)
                    val scaledHeight = height * scaledWidth / width
                    val bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888)
                    Canvas(bitmap).drawBitmap(source, Rect(0, 0, width, height),
                        Rect(0, 0, scaledWidth, scaledHeight), Paint(Paint.FILTER_BITMAP_FLAG))
                    source.recycle()
                    file = File(cacheDir, "capture-${System.currentTimeMillis()}.jpg")
                    file!!.outputStream().use {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
                    }
                    bitmap.recycle()
                } catch (t: Throwable) {
                    file = null; Telemetry.fail("capture.image", t)
                } finally {
                    try { image.close() } catch (_: Exception) {}
                }
                // finish is posted to the main thread, so resolved and projection are only changed
                // there.
                main.post { finish(file) }
            }.start()
        }, main)
        try {
            virtual = mp.createVirtualDisplay("solvboard-capture", width, height,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                reader.surface, null, main)
        } catch (e: Exception) {
            Telemetry.fail("capture.display", e); finish(null); return
        }
        // Gives up after 4 s without a frame; after success the resolved guard turns this into a
        // no-op.
        main.postDelayed({ if (!resolved) { Telemetry.fail("capture", "timeout"); finish(null) } }, 4_000L)
    }

    private fun beginWatch(mp: MediaProjection) {
        endWatch(false)
        val metrics = android.util.DisplayMetrics()
        getSystemService(WindowManager::class.java)!!.defaultDisplay.getRealMetrics(metrics)
        // The frame is capped at 1920 wide and keeps its aspect ratio: 2560x1600 becomes
        // 1920x1200. The coerceAtLeast(1) calls prevent division by zero and a zero-height reader.
        watchWidth = minOf(metrics.widthPixels, 1920)
        watchHeight = (metrics.heightPixels * watchWidth /
            metrics.widthPixels.coerceAtLeast(1)).coerceAtLeast(1)
        val reader = ImageReader.newInstance(watchWidth, watchHeight, PixelFormat.RGBA_8888, 3)
        wReader = reader
        wFirst = true
        reader.setOnImageAvailableListener({ listener ->
            val image = try { listener.acquireLatestImage() } catch (_: Exception) { null } ?: return@setOnImageAvailableListener
            // The previous frame is closed before it is replaced, so the 3-image reader always has
            // free buffers.
            try { wLast?.close() } catch (_: Exception) {}
            wLast = image
            // At most one delivery per 100 ms; a frame arriving sooner is delivered later.
            val now = SystemClock.uptimeMillis()
            // Example: with the last delivery at 1000 ms, a frame arriving at 1040 ms reposts
            // wLater for 1150 ms. Each newer frame pushes it back again, and whatever wLast is
            // current when it fires gets delivered.
            if (now - lastDeliveryMillis < 100L) {
                main.removeCallbacks(wLater)
                main.postDelayed(wLater, 110L); return@setOnImageAvailableListener
            }
            deliver()
        }, main)
        try {
            wDisplay = mp.createVirtualDisplay("solvboard-watch", watchWidth, watchHeight,
                (metrics.densityDpi * watchWidth / metrics.widthPixels.coerceAtLeast(1)).coerceAtLeast(60),
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, main)
            // watching becomes true only once the display has been created.
            watching = true
            Telemetry.ok("live.watch", "${watchWidth}x$watchHeight")
            LiveInk.current?.watchBegan()
        } catch (e: Exception) {
            Telemetry.fail("live.watch", e); endWatch(true); LiveInk.current?.watchEnded()
        }
    }

    private fun deliver() {
        val image = wLast ?: return
        lastDeliveryMillis = SystemClock.uptimeMillis()
        // A frame whose signature cannot be read is skipped, but lastDeliveryMillis has already
        // been advanced for it.
        val signature = try { signature(image) } catch (_: Throwable) { null } ?: return
        if (wFirst) {
            wFirst = false
            val avg = signature.sumOf { it.toInt() and 0xFF } / signature.size
            Telemetry.info("live.watch.first", "avg=$avg")
        }
        LiveInk.current?.frame(signature)
    }

    // Samples a 240x135 luminance grid from the centre of each cell.
    private fun signature(img: Image): ByteArray {
        // Each sample is taken from the centre of its cell. With watchHeight 1080 and SigH 135,
        // row y reads source row (1080y + 540) / 135, so rows 4, 12, 20 and so on.
        val plane = img.planes[0]
        val buffer = plane.buffer
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        val result = ByteArray(SigW * SigH)
        var out = 0
        for (y in 0 until SigH) {
            val row = ((y * watchHeight + watchHeight / 2) / SigH) * rowStride
            for (x in 0 until SigW) {
                val p = row + (((x * watchWidth + watchWidth / 2) / SigW) * pixelStride)
                // The first three bytes of a pixel are weighted 3, 6 and 1, then divided by 10, so
                // the result never exceeds 255 and fits an unsigned byte.
                result[out++] = (((buffer.get(p).toInt() and 0xFF) * 3 +
                        (buffer.get(p + 1).toInt() and 0xFF) * 6 +
                        (buffer.get(p + 2).toInt() and 0xFF)) / 10).toByte()
            }
        }
        return result
    }

    /**
     * The pixels are copied on the caller's thread, so wLast can be closed afterwards without
     * affecting the copy; cropping and JPEG encoding happen on wPool. done runs on the main thread
     * after encoding, but is called directly on the early failure paths.
     */
    private fun snap(done: (File?) -> Unit) {
        val image = wLast
        if (image == null) { done(null); return }
        val bitmap = try {
            val plane = image.planes[0]
            val b = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, watchHeight,
                Bitmap.Config.ARGB_8888)
            // Rewinding first makes repeated snaps of the same wLast read from the start of the
            // buffer.
            plane.buffer.rewind(); b.copyPixelsFromBuffer(plane.buffer); b
        } catch (t: Throwable) { Telemetry.fail("live.snap", t); done(null); return }
        val wW = watchWidth; val wH = watchHeight
        wPool.execute {
            var out: File? = null
            try {
                // When row padding made the bitmap wider than the watch frame, it is cropped back
                // to wW by wH.
                val encoded = if (bitmap.width == wW) bitmap else Bitmap.createBitmap(bitmap, 0, 0, wW, wH)
                val dir = File(cacheDir, "live")
                dir.mkdirs()
                out = File(dir, "page-${System.nanoTime()}.jpg")
                out!!.outputStream().use {
                    encoded.compress(Bitmap.CompressFormat.JPEG, 90, it)
                }
                if (encoded !== bitmap) encoded.recycle()
            } catch (t: Throwable) {
                // A partly written file is deleted, so done only ever receives a complete JPEG or
                // null.
                Telemetry.fail("live.snap", t); out?.delete(); out = null
            } finally { bitmap.recycle() }
            main.post { done(out) }
        }
    }

    /**
     * Can be called repeatedly. The display is released before its reader is closed, because it
     * renders into that reader's surface. With stop = true the projection and the service are
     * stopped too.
     */
    internal fun endWatch(stop: Boolean) {
        watching = false
        main.removeCallbacks(wLater)
        try { wDisplay?.release() } catch (_: Exception) {}
        wDisplay = null
        try { wLast?.close() } catch (_: Exception) {}
        wLast = null
        try { wReader?.close() } catch (_: Exception) {}
        wReader = null
        if (stop) { projection?.stop(); projection = null; stopSelf() }
    }

    override fun onDestroy() {
        // instance is cleared only when it still points to this service.
        endWatch(false); if (instance === this) instance = null
        wPool.shutdown(); super.onDestroy()
    }

    companion object {
        internal var projection: MediaProjection? = null
        @Volatile var watching = false
            private set
        /**
         * Set by start() for a watch, consumed by onStartCommand and cleared by stopWatch, so a
         * watch start that is still queued gets dropped.
         */
        @Volatile var starting = false
        private var instance: CaptureService? = null

        fun stopWatch() { starting = false; instance?.endWatch(true) }

        /**
         * Reports null when no service is running or it is not watching.
         */
        fun snapshot(done: (File?) -> Unit) {
            val svc = instance
            if (svc == null || !watching) done(null) else svc.snap(done)
        }

        /**
         * The watch flag is raised before the intent is sent, so onStartCommand sees the request
         * as fresh.
         */
        fun start(ctx: Context, code: Int, data: Intent?, watch: Boolean = false) {
            if (watch) starting = true
            val i = Intent(ctx, CaptureService::class.java).putExtra("code", code).putExtra("watch", watch)
            if (data != null) i.putExtra("data", data)
            try { ctx.startForegroundService(i) } catch (e: Exception) { Telemetry.fail("capture.start", e) }
        }
        /**
         * The signature grid is 240x135, giving 32400 bytes in a 16:9 layout.
         */
        const val SigW = 240
        const val SigH = 135
    }
}
