/*
 * Shows a list of image uris full-screen as a slideshow, with crossfades, optional per-photo
 * motion, vertical swipe navigation and pause and delete actions. GalleryActivity reads the
 * playlist, ids and start index from the intent, hides the system bars, records resume and
 * playback state in SettingsStore and hands everything to GalleryScreen. GalleryScreen owns the
 * list, the current index and a small bitmap cache around that index. Effects keyed on that index
 * save the resume point, decode neighbouring images on an IO thread and run the timer. Each
 * GalleryPage picks a random PhotoFx and turns a 0 to 1 progress into layer transforms through
 * photoFrame; both back paths clear playback before finishing.
 */
package com.torrivio.player

import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.torrivio.player.data.AuthSession
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType
import com.torrivio.player.data.SettingsStore
import com.torrivio.player.ui.theme.TorriVioPlayerTheme
import com.torrivio.player.utils.fullScreenSize
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class GalleryActivity : ComponentActivity() {

    /**
     * The lock check runs in both onCreate and onStart; onResume calls enforceAppLock, and neither
     * result is used here.
     */
    override fun onStart() { super.onStart(); abortIfLocked() }
    override fun onResume() { super.onResume(); enforceAppLock() }

    override fun onPause() {
        val s = SettingsStore(this)
        // markPlayback is skipped only when the activity is finishing while the session is
        // unlocked; a pause that is not a finish, or a finish while locked, still marks image
        // playback.
        if (!isFinishing || !AuthSession.isUnlocked()) {
            s.markPlayback(MediaType.IMAGE)
        }
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before any window or content setup when abortIfLocked reports true.
        if (abortIfLocked()) return
        enableEdgeToEdge()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val c = WindowInsetsControllerCompat(window, window.decorView)
        c.hide(WindowInsetsCompat.Type.systemBars())
        c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        val paths = intent.getStringArrayListExtra(EXTRA_PLAYLIST) ?: arrayListOf()
        val uris = paths.map { Uri.parse(it) }
        val ids = intent.getStringArrayListExtra(EXTRA_IDS) ?: arrayListOf()
        // The index is clamped before the empty check; with no uris the upper bound becomes 0
        // through coerceAtLeast, so coerceIn never gets an inverted range.
        val idx = intent.getIntExtra(EXTRA_INDEX, 0).coerceIn(0, (uris.size - 1).coerceAtLeast(0))
        if (uris.isEmpty()) { finish(); return }
        val s = SettingsStore(this)
        // Resume is saved only if ids has an entry at idx; ids and uris are paired by position.
        ids.getOrNull(idx)?.let { s.saveResume(MediaType.IMAGE, it, ids) }
        s.markPlayback(MediaType.IMAGE)

        // System back and the screen's onBack both clear playback before finish, while onPause
        // only ever marks it.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                s.clearPlayback()
                finish()
            }
        })

        setContent {
            TorriVioPlayerTheme {
                val repo = MediaRepository.getInstance(this@GalleryActivity)
                GalleryScreen(uris, ids, idx, s, repo) { s.clearPlayback(); finish() }
            }
        }
    }

    companion object { const val EXTRA_PLAYLIST = "playlist"; const val EXTRA_IDS = "ids"; const val EXTRA_TITLES = "titles"; const val EXTRA_INDEX = "index" }
}


private const val TWO_PI = 6.2831855f

@Composable
private fun GalleryScreen(
    uris: List<Uri>,
    ids: List<String>,
    startIndex: Int,
    store: SettingsStore,
    repository: MediaRepository,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // zip drops the extra entries of the longer list, so items, not uris, sets how many photos can
    // be shown or deleted; for example, 5 uris with 3 ids gives 3 items.
    var items by remember { mutableStateOf(uris.zip(ids)) }
    // Clamped to 1..120 seconds; the same value sets each page's motion duration.
    val baseInterval = store.slideshowIntervalSec.coerceIn(1, 120)
    val kenBurns = store.kenBurns
    val stretch = store.imageStretch
    val zoom = store.imageZoom
    val loop = store.imageLoop
    var paused by remember { mutableStateOf(false) }

    // Current page, starting at the requested index clamped into range.
    var current by remember {
        mutableIntStateOf(startIndex.coerceIn(0, (uris.size - 1).coerceAtLeast(0)))
    }
    // Measured viewport in px; the full-screen size stands in before layout.
    var vw by remember { mutableIntStateOf(0) }
    var vh by remember { mutableIntStateOf(0) }
    val full = remember { context.fullScreenSize() }
    // Sizes of 32 px or less, including the initial 0, count as unmeasured, and the full-screen
    // size is used instead.
    val tw = if (vw > 32) vw else full.first
    val th = if (vh > 32) vh else full.second

    // Decoded bitmaps keyed by uri string, for the current page and its
    // neighbours; cleared whenever the target size changes.
    var loadedFor by remember { mutableStateOf(0 to 0) }
    val bitmaps = remember { mutableStateMapOf<String, ImageBitmap>() }

    fun currentIds() = items.map { it.second }

    fun goTo(index: Int) {
        // goTo clamps and skips no-op changes, so callers may pass out-of-range indices, and
        // effects keyed on current restart only on a real change.
        if (items.isEmpty()) return
        val target = index.coerceIn(0, items.lastIndex)
        if (target != current) current = target
    }

    fun goNext() {
        // With 0 or 1 items nothing happens; at the last item the list wraps to 0 only when loop
        // is set, and otherwise stays put.
        if (items.size <= 1) return
        when {
            current < items.lastIndex -> goTo(current + 1)
            loop -> goTo(0)
        }
    }

    fun goPrev() {
        if (items.size <= 1) return
        when {
            current > 0 -> goTo(current - 1)
            loop -> goTo(items.lastIndex)
        }
    }

    /** Removes the current image from the repository and the list, closes
     *  when nothing is left, and re-saves the resume position. */
    fun deleteCurrent() {
        if (items.isEmpty()) { onBack(); return }
        // at is clamped in case current points past the list.
        val at = current.coerceIn(0, items.lastIndex)
        repository.remove(items[at].second)
        // Drops the cached bitmap of the removed photo so it cannot be shown for a neighbour.
        bitmaps.remove(items[at].first.toString())
        val survivors = items.toMutableList().apply { removeAt(at) }
        when {
            survivors.isEmpty() -> onBack()
            else -> {
                items = survivors
                // The next photo moves into the same index, and deleting the last one moves to the
                // new last: deleting index 4 of 5 leaves current at 3.
                current = at.coerceAtMost(survivors.lastIndex)
                store.saveResume(MediaType.IMAGE, survivors[current].second, survivors.map { it.second })
            }
        }
    }

    // Save the resume position whenever the shown image or the list changes.
    LaunchedEffect(current, items) {
        items.getOrNull(current)?.second?.let {
            store.saveResume(MediaType.IMAGE, it, currentIds())
            store.markPlayback(MediaType.IMAGE)
        }
    }

    // Decode the current page ±1 at 1.22x the viewport size and evict
    // everything outside that window.
    LaunchedEffect(current, items, tw, th, stretch, zoom) {
        // A size change clears the whole cache, because every decode is sized to the viewport.
        if (loadedFor != (tw to th)) {
            bitmaps.clear()
            loadedFor = tw to th
        }
        val window = listOf(current - 1, current, current + 1)
        val wanted = window.mapNotNull { items.getOrNull(it)?.first }
        val keep = wanted.map(Uri::toString).toSet()
        bitmaps.keys.filter { it !in keep }.forEach(bitmaps::remove)
        // Decodes at 1.22x the viewport, above the largest scale photoFrame applies (1.13); a
        // width of 1080 gives 1317.
        val dw = (tw * 1.22f).toInt().coerceAtLeast(tw)
        val dh = (th * 1.22f).toInt().coerceAtLeast(th)
        wanted.forEach { uri ->
            val key = uri.toString()
            if (key !in bitmaps) {
                // Decodes run on Dispatchers.IO one uri at a time. A null result is not cached, so
                // the next run of this effect tries that uri again. A change in any key cancels
                // and restarts the loop.
                withContext(Dispatchers.IO) { loadGalleryBitmap(stretch, context, uri, dw, dh) }
                    ?.let { bitmaps[key] = it.asImageBitmap() }
            }
        }
    }
    // Slideshow timer: advance after the interval unless paused.
    LaunchedEffect(current, baseInterval, items.size, loop, paused) {
        // Keys include current, so any page change, by swipe or by timer, restarts the full
        // interval; toggling paused cancels a pending delay.
        if (!paused && items.size > 1) {
            delay(baseInterval * 1000L)
            if (!paused) goNext()
        }
    }

    // onSizeChanged feeds vw and vh, which moves tw and th from the full-screen estimate to the
    // measured size and so restarts the decode effect.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onSizeChanged { vw = it.width; vh = it.height },
        contentAlignment = Alignment.TopStart
    ) {
        AnimatedContent(
            targetState = current,
            // Vertical swipe, decided on release: up past 100px = next,
            // down past 100px = previous.
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds()
                .pointerInput(current, items.size) {
                    // Keyed on current and items.size so the gesture block restarts with fresh
                    // state; dragY sums only vertical movement and ignores horizontal drags.
                    var dragY = 0f
                    detectDragGestures(
                        onDragStart = { dragY = 0f },
                        onDragEnd = {
                            when {
                                dragY < -100f -> goNext()
                                dragY > 100f -> goPrev()
                            }
                        },
                        onDragCancel = { dragY = 0f },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            dragY += dragAmount.y
                        }
                    )
                },
            // Crossfade between photos.
            transitionSpec = {
                fadeIn(tween(420)) togetherWith fadeOut(tween(420))
            },
            label = "photoFade",
        ) { page ->
            GalleryPage(
                uri = items.getOrNull(page)?.first,
                bitmap = items.getOrNull(page)?.first?.toString()?.let { bitmaps[it] },
                kenBurns = kenBurns,
                durationMs = baseInterval * 1000,
                paused = paused,
                active = page == current,
                fillBounds = stretch,
                crop = zoom,
                vw = tw,
                vh = th,
                onTap = {
                    paused = !paused
                },
                onDoubleTap = { paused = !paused },
            )
        }

        // Placed after AnimatedContent so it draws above the pages.
        PauseActionBar(paused, onDelete = { deleteCurrent() }, onBack = onBack)
    }
}

/** Motion frame for [fx] at progress [t] (clamped to 0..1), in view pixels. */
private fun photoFrame(fx: PhotoFx, t: Float, vw: Float, vh: Float, sgn: Float): FxFrame {
    // c is clamped to 0..1. s is one full sine cycle, wave rises from 0 to 1 and back, and
    // halfWave and centered each run from -1 to 1. sgn mirrors direction. For example, ZOOM_IN at
    // c = 0.5 with vw = 1000 gives scale 1.07 and tx of ±9 px.
    val c = t.coerceIn(0f, 1f)
    val s = sin(TWO_PI * c)
    val wave = sin(c * PI.toFloat())
    val half = c - 0.5f
    val halfWave = sin(PI.toFloat() * half)
    val centered = half * 2f
    return when (fx) {
        PhotoFx.SWAY_H -> FxFrame(1.08f, sgn * s * vw * 0.038f, 0f, s * 0.35f, 0f, 0f)
        PhotoFx.SWAY_V -> FxFrame(1.08f, 0f, 0f, 0f, 0f, 0f)
        PhotoFx.SWAY -> FxFrame(1.09f, sgn * s * vw * 0.034f, 0f, s * 0.25f, 0f, 0f)
        PhotoFx.ZOOM_IN -> FxFrame(lerp(1.02f, 1.12f, c), sgn * lerp(0f, vw * 0.018f, c), 0f, 0f, 0f, 0f)
        PhotoFx.ZOOM_OUT -> FxFrame(lerp(1.12f, 1.02f, c), sgn * lerp(vw * 0.016f, 0f, c), 0f, 0f, 0f, 0f)
        PhotoFx.TILT_3D -> FxFrame(1.12f, 0f, 0f, 0f, sgn * lerp(-7.5f, 7.5f, c), s * 2.2f)
        PhotoFx.YAW_3D -> FxFrame(1.12f, s * sgn * vw * 0.016f, 0f, 0f, halfWave * 2f, sgn * lerp(-8f, 8f, c))
        PhotoFx.DOLLY_3D -> FxFrame(lerp(1.03f, 1.13f, c), 0f, 0f, 0f, lerp(5.5f, -2f, c) * sgn, wave * 3.2f * sgn)
        PhotoFx.DRIFT -> FxFrame(lerp(1.06f, 1.11f, c), lerp(-vw * 0.03f, vw * 0.03f, c) * sgn, 0f, centered * 0.2f, 0f, 0f)
        // wave * 0.5 + 0.5 maps to 0.5..1, so LIVE's scale goes from 1.075 up to 1.10 at
        // mid-progress and back.
        PhotoFx.LIVE -> FxFrame(lerp(1.05f, 1.10f, wave * 0.5f + 0.5f), sgn * s * vw * 0.028f, 0f, s * 0.4f, halfWave * 3.2f, s * 3.8f * sgn)
    }
}

@Composable
private fun GalleryPage(
    uri: Uri?,
    bitmap: ImageBitmap?,
    kenBurns: Boolean,
    durationMs: Int,
    paused: Boolean,
    active: Boolean,
    fillBounds: Boolean,
    crop: Boolean = false,
    vw: Int,
    vh: Int,
    onTap: () -> Unit,
    onDoubleTap: () -> Unit,
) {
    // Random motion and direction per photo, kept while the same uri is shown.
    val fx = remember(uri) { PhotoFx.entries[Random.nextInt(PhotoFx.entries.size)] }
    // remember(uri) keeps fx and sgn stable across recompositions and picks new ones when this
    // page's uri changes.
    val sgn = remember(uri) { if (Random.nextBoolean()) 1f else -1f }

    // Motion progress 0 → 1 for this photo.
    val progress = remember(uri) { Animatable(0f) }

    // Runs the progress linearly to 1 over the remaining part of the
    // duration while active and not paused; resets it when the effect is
    // off or the bitmap is not loaded yet.
    LaunchedEffect(uri, kenBurns, paused, active, durationMs, bitmap != null) {
        // Without Ken Burns, or before the bitmap arrives, progress is held at 0, so motion starts
        // only once the photo can be drawn.
        if (!kenBurns || bitmap == null) {
            progress.snapTo(0f)
            return@LaunchedEffect
        }
        // Inactive or paused pages keep their progress, and only the rest is run once resumed;
        // 0.999 counts as finished.
        if (!active || paused) return@LaunchedEffect
        if (progress.value >= 0.999f) return@LaunchedEffect
        // The tween covers only what is left: progress 0.4 with 5000 ms gives 3000 ms; the result
        // is never below 16 ms.
        val remaining = ((1f - progress.value) * durationMs).toInt().coerceAtLeast(16)
        progress.animateTo(1f, tween(remaining, easing = LinearEasing))
    }

    // Identity frame when Ken Burns is off; otherwise sizes are floored at 1 px before photoFrame
    // runs.
    val frame = if (!kenBurns) FxFrame(1f, 0f, 0f, 0f, 0f, 0f)
        else photoFrame(fx, progress.value, vw.coerceAtLeast(1).toFloat(), vh.coerceAtLeast(1).toFloat(), sgn)
    // Grows with the larger side, with a minimum of 1080 × 1.8 = 1944; a larger camera distance
    // means less perspective distortion from the X and Y rotations.
    val camera = maxOf(vw, vh).toFloat().coerceAtLeast(1080f) * 1.8f

    // With onDoubleTap set, detectTapGestures delays onTap until a second tap is ruled out; both
    // handlers passed from GalleryScreen toggle paused.
    Box(
        Modifier
            .fillMaxSize()
            .clipToBounds()
            .pointerInput(Unit) { detectTapGestures(onTap = { onTap() }, onDoubleTap = { onDoubleTap() }) },
        contentAlignment = Alignment.Center
    ) {
        // Nothing is drawn until the bitmap is decoded, which leaves the black background.
        if (bitmap != null) {
            // FillBounds wins when both fillBounds and crop are set; with neither, the image is
            // fitted.
            Image(
                bitmap = bitmap,
                contentDescription = null,
                contentScale = if (fillBounds) ContentScale.FillBounds
                    else if (crop) ContentScale.Crop else ContentScale.Fit,
                filterQuality = FilterQuality.Medium,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Clip the transformed layer to its bounds.
                        clip = true
                        // A centred origin keeps scale and rotations symmetric around the middle
                        // of the view.
                        transformOrigin = TransformOrigin.Center
                        scaleX = frame.scale; scaleY = frame.scale
                        translationX = frame.tx; translationY = frame.ty
                        rotationX = frame.rotX; rotationY = frame.rotY; rotationZ = frame.rot
                        cameraDistance = camera
                    }
            )
        }
    }
}

/** Stepper row: [－] "value suffix" [＋]. */
@Composable
fun SecondsStepper(value: Int, suffix: String, onMinus: () -> Unit, onPlus: () -> Unit) {
    // Only displays value; onMinus and onPlus must change and limit it, since nothing here bounds
    // the range.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "\uff0d",
            color = Color.White,
            fontSize = 20.sp,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White.copy(alpha = 0.12f))
                .clickable(onClick = onMinus)
                .padding(horizontal = 12.dp, vertical = 4.dp)
        )
        Text(
            "$value $suffix",
            color = Color.White,
            fontSize = 15.sp,
            modifier = Modifier.padding(horizontal = 12.dp)
        )
        Text(
            "\uff0b",
            color = Color.White,
            fontSize = 20.sp,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White.copy(alpha = 0.12f))
                .clickable(onClick = onPlus)
                .padding(horizontal = 12.dp, vertical = 4.dp)
        )
    }
}

/**
 * t is not clamped here; photoFrame passes c, which is already within 0..1.
 */
private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t
