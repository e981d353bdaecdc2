/*
 * Collects labeled handwriting samples in a local JSON-lines file and sends them to a server in
 * gzip batches. recordInk turns StrokeObj points into [x, y] pairs and calls record. record checks
 * consent, scales the strokes into a unit box, appends one line, and starts uploadLater once the
 * pending count reaches BATCH. uploadLater runs on a background thread and posts the lines in
 * chunks. It deletes the file and raises the sent counter only when every chunk gets a 2xx reply.
 * Consent, the install id and the sent total are kept in the "samples" shared preferences.
 */
package com.brararix.solvboard.ai

import android.content.Context
import android.content.SharedPreferences
import com.brararix.solvboard.Telemetry
import com.brararix.solvboard.model.StrokeObj
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Handwriting-sample collection for the AR model.
 *
 * Each sample is saved locally as one JSON line with the text and its normalized strokes. When
 * consent is on, pending samples are gzip-uploaded in batches.
 * Line layout:  {"lang": "ar", "text": "...", "outcome": "...", "source": "...", "aspect": 1.0,
 *                "strokes": [[[x, y], ...], ...]}
 */
object Samples {

    const val ENDPOINT = "https://ink.example/api/"
    /**
     * Stored as the consent value, and consented requires the stored number to be at least this,
     * so a stored value below a higher CONSENT counts as no consent.
     */
    const val CONSENT = 1            // consent version
    /**
     * Both the pending count that triggers an upload and the number of lines sent per POST.
     */
    private const val BATCH = 60
    // Bundled word list.
    val WORDS: List<String> = """
        مدرسة طالب معلم كتاب قلم سبورة درس واجب امتحان سؤال جواب فصل حصة صباح مساء اليوم غدا أمس الأسبوع الشهر
        رياضيات علوم لغة عربية إنجليزي تاريخ جغرافيا فيزياء كيمياء أحياء حاسب رسم موسيقى رياضة دين قراءة كتابة
        جمع طرح ضرب قسمة كسر عدد رقم مساحة محيط زاوية مثلث مربع دائرة مستطيل خط نقطة معادلة حل مثال تمرين
        محمد أحمد محمود مصطفى علي حسن حسين عمر يوسف إبراهيم خالد طارق كريم مريم فاطمة نور سارة منى هبة ياسمين
        هاني وائل سلمى ليلى زينب آية رنا دينا شيماء عبدالله عبدالرحمن إسلام رضا سامح شريف أيمن ماجد جمال كمال
        واحد اثنان ثلاثة أربعة خمسة ستة سبعة ثمانية تسعة عشرة عشرون مائة ألف نصف ربع ثلث
        السبت الأحد الاثنين الثلاثاء الأربعاء الخميس الجمعة يناير فبراير مارس أبريل مايو يونيو يوليو أغسطس سبتمبر أكتوبر نوفمبر ديسمبر
        القاهرة الإسكندرية الجيزة أسوان الأقصر مصر السعودية الإمارات الكويت قطر الأردن المغرب تونس الجزائر العراق سوريا لبنان
        شمس قمر نجم سماء أرض بحر نهر جبل شجرة زهرة ماء هواء نار تراب مطر ثلج ريح ضوء ظل ليل نهار
        بيت باب نافذة غرفة مكتب كرسي طاولة سيارة قطار طائرة شارع مدينة قرية سوق مستشفى صيدلية مسجد كنيسة حديقة
        أب أم أخ أخت جد جدة ابن بنت صديق جار عائلة طفل رجل امرأة شاب فتاة
        كبير صغير طويل قصير جديد قديم سريع بطيء جميل صعب سهل كثير قليل أول آخر أعلى أسفل يمين يسار فوق تحت
        ذهب ظهر ضحك غضب صبر شكر فكر عرف فهم تعلم علم كتب قرأ سمع رأى قال سأل أجاب بدأ انتهى
        شكرا مرحبا السلام عليكم صباح الخير مع السلامة من فضلك أهلا وسهلا ممتاز جيد جدا مقبول ضعيف
    """.trim().split(Regex("\\s+")).filter {it.isNotEmpty()}.distinct()

    private fun sp(ctx: Context) = ctx.getSharedPreferences("samples", Context.MODE_PRIVATE)
    /**
     * A missing key reads as 0, so consent is off until setConsent(true) runs.
     */
    fun consented(ctx: Context) = sp(ctx).getInt("consent", 0) >= CONSENT
    /**
     * Turning consent off only writes 0; lines already saved stay in the file.
     */
    fun setConsent(ctx: Context, on: Boolean) { sp(ctx).edit().putInt("consent", if (on) CONSENT else 0).apply() }
    private fun file(ctx: Context) = File(ctx.filesDir, "samples/ar-samples.jsonl")
    /**
     * Streams the file and counts non-blank lines; a missing file or a read error gives 0.
     */
    fun pending(ctx: Context): Int { val f = file(ctx); if (!f.exists()) return 0; return try { f.useLines { it.count { l -> l.isNotBlank() } } } catch (_: Exception) { 0 } }
    fun sent(ctx: Context) = sp(ctx).getInt("sent", 0)
    private fun install(ctx: Context): String {
        var u = sp(ctx).getString("install", null)
        // The id is regenerated when absent or not 32 characters long; a random UUID without
        // dashes is 32 hex characters, so a generated id then persists across calls.
        if (u == null || u.length != 32) { u = UUID.randomUUID().toString().replace("-", ""); sp(ctx).edit().putString("install", u).apply() }
        return u
    }

    /** Save one labeled sample locally; triggers an upload when a batch is ready. */
    fun record(ctx: Context, text: String, strokes: List<List<FloatArray>>,
               aspect: Float, outcome: String, source: String) {
        // Without consent nothing is written, and no upload is triggered.
        if (!consented(ctx)) return
        // Reject blank or oversized text and empty or oversized stroke lists.
        if (text.isBlank() || text.length > 200 || strokes.isEmpty() || strokes.size > 40) return
        try {
            // Bounding box of the strokes in x·aspect, y.
            var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
            for (s in strokes) for (p in s) {
                val nx = p[0] * aspect; val ny = p[1]
                if (nx < minX) minX = nx; if (ny < minY) minY = ny
                if (nx > maxX) maxX = nx; if (ny > maxY) maxY = ny
            }
            // Uses the longer side so both axes shrink equally and the shape is kept: a box 2 wide
            // and 0.5 tall gives scale 2, so x maps to 0..1 and y to 0..0.25. The 1e-4 floor
            // avoids dividing by zero for a lone dot.
            val scale = maxOf(maxX - minX, maxY - minY).coerceAtLeast(1e-4f)
            val arr = JSONArray()
            for (s in strokes) {
                val sa = JSONArray()
                for (p in s.take(4000)) { // cap points per stroke
                    val nx = (p[0] * aspect - minX) / scale; val ny = (p[1] - minY) / scale
                    sa.put(JSONArray().put(round(nx)).put(round(ny)))
                }
                // Strokes with no points are left out, so the saved list may hold fewer strokes
                // than were passed in.
                if (sa.length() > 0) arr.put(sa)
            }
            // aspect is written as 1.0 because x has already been multiplied by aspect.
            val row = JSONObject().put("lang", "ar").put("text", text).put("outcome", outcome)
                .put("source", source).put("aspect", 1.0).put("strokes", arr)
            // mkdirs creates the samples folder on the first write; each row ends with a newline
            // so the file stays one sample per line. The lock keeps an upload's trim from
            // overwriting a row appended at the same time.
            val f = file(ctx); f.parentFile?.mkdirs(); synchronized(this) { f.appendText(row.toString() + "\n") }
            // pending rereads the whole file after every append to decide whether a batch is
            // ready.
            if (pending(ctx) >= BATCH) uploadLater(ctx)
        } catch (e: Exception) { Telemetry.fail("samples.save", e) }
    }
    fun recordInk(ctx: Context, text: String, group: List<StrokeObj>, aspect: Float, outcome: String, source: String) {
        record(ctx, text, group.map { s -> s.points.map { floatArrayOf(it.x, it.y) } }, aspect, outcome, source)
    }
    /**
     * Rounds to five decimals and returns a Double, e.g. 0.1234567 becomes 0.12346.
     */
    private fun round(v: Float) = Math.round(v * 100000.0) / 100000.0

    /**
     * Volatile so the reset in the worker's finally block is seen by later callers on other
     * threads.
     */
    @Volatile private var uploading = false
    /** Upload pending samples in the background, gzipped, in batches; stops at the first rejected batch. */
    fun uploadLater(ctx: Context) {
        if (uploading || !consented(ctx)) return
        uploading = true
        // The thread keeps only the application context, not the caller's.
        val app = ctx.applicationContext
        Thread {
            try {
                val f = file(app); if (!f.exists()) return@Thread
                // Snapshot of the file at thread start; blank lines are skipped, as in pending.
                val lines = f.readLines().filter { it.isNotBlank() }
                var okCount = 0
                for (chunk in lines.chunked(BATCH)) {
                    // Every chunk carries the install id and the filtered app version.
                    val payload = JSONObject().put("install", install(app)).put("app", ver(app)).put("model", "ar-ink")
                    payload.put("samples", JSONArray(chunk.map { JSONObject(it) }))
                    val body = ByteArrayOutputStream().also { bo ->
                        GZIPOutputStream(bo).use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
                    }.toByteArray()
                    val c = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"; doOutput = true; connectTimeout = 15000; readTimeout = 60000
                        setRequestProperty("Content-Type", "application/json")
                        setRequestProperty("Content-Encoding", "gzip")
                        setRequestProperty("X-SolvBoard-App", "solvboard-samples-1")
                        setRequestProperty("User-Agent", "SolvBoard-Android")
                    }
                    c.outputStream.use { it.write(body) }
                    val code = c.responseCode; c.disconnect()
                    // With 130 lines, chunks are 60, 60 and 10. If the second chunk fails, okCount
                    // stays at 60, the loop stops and the file is kept, so all 130 lines are sent
                    // again on the next run.
                    if (code in 200..299) okCount += chunk.size
                    else { Telemetry.fail("samples.upload", "http $code"); break }
                }
                // Drop the sent lines only when every sample was accepted; samples recorded
                // during the upload stay for the next run.
                if (okCount == lines.size) {
                    synchronized(this@Samples) {
                        val rest = f.readLines().filter { it.isNotBlank() }.drop(okCount)
                        if (rest.isEmpty()) f.delete() else f.writeText(rest.joinToString("\n", postfix = "\n"))
                    }
                    // The sent total grows by the number of lines accepted in this run.
                    sp(app).edit().putInt("sent", sent(app) + okCount).apply()
                    Telemetry.ok("samples.upload", "n=$okCount")
                }
            } catch (e: Exception) { Telemetry.fail("samples.upload", e) } finally { uploading = false }
        }.start()
    }
    /**
     * Keeps only the digits and dots of versionName; a null name or a failed lookup gives "0".
     */
    private fun ver(ctx: Context) = try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName?.filter {it.isDigit() || it == '.'} ?: "0" } catch (_: Exception) { "0" }
}
