/*
 * Keeps at most one sherpa-onnx recognizer loaded per process and lends it to one caller at a
 * time. acquire and acquireOffline both go through acquireEngine, which reuses the cached engine,
 * swaps it out when the language differs, or builds a new one outside the lock. release hands it
 * back and either frees it at once or arms a 30-second idle timer. Every field is guarded by lock.
 * A generation counter, bumped by acquire, release and clear, lets a late load or a stale timer
 * see that it lost the race. Native frees run on one daemon thread, and beginMaintenance and
 * endMaintenance bracket a window in which no engine may exist.
 */
package com.cydaren.remote

import android.content.Context
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** 进程级单例，缓存已加载的识别模型；空闲 30 秒后自动释放原生内存。 */
object SherpaRecognizerPool {
    private val lock = Any()
    /**
     * Native frees and idle timers run one at a time on this single daemon thread, off the
     * caller's thread; removeOnCancelPolicy drops cancelled timers from the queue instead of
     * keeping them for their full 30 seconds.
     */
    private val releaseExecutor = ScheduledThreadPoolExecutor(1) { runnable ->
        Thread(runnable, "cydaren-asr-model-idle").apply { isDaemon = true }
    }.apply { removeOnCancelPolicy = true }
    /**
     * Holds either an OnlineRecognizer or an OfflineRecognizer, typed Any so one slot serves both
     * kinds; recognizerLanguage is the language it was built for.
     */
    private var recognizer: Any? = null
    private var recognizerLanguage: SpeechModelLanguage? = null
    /**
     * A load or idle timer that captured an older value of this counter must not install or free
     * the cached engine.
     */
    private var generation = 0L
    /**
     * Generation value at which the in-flight load started, or null when nothing is loading; only
     * one load may run at a time.
     */
    private var loadingTicket: Long? = null
    private var inUse = false
    /**
     * Set by clear while the engine is borrowed, so that release frees it at once instead of
     * arming the idle timer.
     */
    private var releaseWhenIdle = false
    /**
     * Stays true from the moment an engine is detached until releaseNative finishes; acquirers
     * wait on the releaseFinished latch meanwhile.
     */
    private var releaseInProgress = false
    private var maintenanceInProgress = false
    /**
     * Counted down once nothing is borrowed, loading, cached or being freed during maintenance.
     */
    private var maintenanceReady: CountDownLatch? = null
    private var releaseFinished: CountDownLatch? = null
    private var releaseTask: ScheduledFuture<*>? = null

    fun acquire(
        context: Context,
        language: SpeechModelLanguage = SherpaModelStore.selectedLanguage(context)
    ): OnlineRecognizer {
        // Streaming languages need the online engine, so a mismatch is rejected before anything is
        // loaded or borrowed.
        if (!SherpaModelStore.isStreaming(language)) {
            throw IOException("当前语音模型需要离线识别")
        }
        val engine = acquireEngine(context, language)
        // A wrong-kind engine is handed back before failing; otherwise inUse would stay true and
        // block every later acquire.
        return engine as? OnlineRecognizer ?: run {
            release(engine)
            throw IOException("本机流式语音模型类型不匹配")
        }
    }

    fun acquireOffline(
        context: Context,
        language: SpeechModelLanguage = SherpaModelStore.selectedLanguage(context)
    ): OfflineRecognizer {
        if (SherpaModelStore.isStreaming(language)) {
            throw IOException("当前语音模型不是离线多语种模型")
        }
        val engine = acquireEngine(context, language)
        return engine as? OfflineRecognizer ?: run {
            release(engine)
            throw IOException("本机离线语音模型类型不匹配")
        }
    }

    private fun acquireEngine(context: Context, language: SpeechModelLanguage): Any {
        val appContext = context.applicationContext
        // The loop repeats only after waiting for a native release; every other path returns or
        // throws within one pass.
        while (true) {
            var wait: CountDownLatch? = null
            var staleRelease: Any? = null
            var existing: Any? = null
            var ticket: Long? = null
            synchronized(lock) {
                // Only one borrower or loader may exist at a time, so concurrent callers fail fast
                // instead of queueing.
                if (maintenanceInProgress) throw IOException("本机语音模型正在删除，请稍候")
                if (inUse) throw IOException("另一处语音识别尚未结束，请稍候")
                if (loadingTicket != null) throw IOException("本机语音模型正在准备，请稍候")
                if (releaseInProgress) {
                    wait = releaseFinished
                } else {
                    // Borrowing again cancels the pending idle free; the generation bump below
                    // also makes a timer that is already running give up.
                    releaseTask?.cancel(false)
                    releaseTask = null
                    releaseWhenIdle = false
                    val cached = recognizer
                    // Example: Chinese is cached and English is requested. The Chinese engine is
                    // detached and freed on the executor, this caller waits on its latch, and the
                    // next pass finds an empty cache and loads English.
                    if (cached != null && recognizerLanguage != language) {
                        generation += 1
                        recognizer = null
                        recognizerLanguage = null
                        releaseInProgress = true
                        val finished = CountDownLatch(1)
                        releaseFinished = finished
                        staleRelease = cached
                        wait = finished
                    } else {
                        // The new generation doubles as this load's ticket.
                        val current = ++generation
                        if (cached != null) {
                            inUse = true
                            existing = cached
                        } else {
                            loadingTicket = current
                            ticket = current
                        }
                    }
                }
            }
            // Dispatched after leaving the lock; releaseNative takes the lock itself when it
            // finishes.
            staleRelease?.let { stale -> releaseExecutor.execute { releaseNative(stale) } }
            existing?.let { return it }
            val plannedTicket = ticket
            if (plannedTicket == null) {
                // 等待上一个模型的原生资源释放完成后重试
                if (wait?.await(5, TimeUnit.SECONDS) == true) continue
                // Reached when the latch did not open within 5 seconds.
                throw IOException("语音识别模型切换超时，请稍后重试")
            }
            // The model is built outside the lock because loading can take a long time; the set
            // loadingTicket keeps other acquirers out meanwhile.
            val engine = try {
                createRecognizer(appContext, language)
            } catch (error: Throwable) {
                synchronized(lock) {
                    // Drop the ticket only if it is still ours, then wake a maintenance waiter
                    // that this load may have been holding off.
                    if (loadingTicket == plannedTicket) {
                        loadingTicket = null
                    }
                    notifyMaintenanceReadyLocked()
                }
                throw error
            }
            var released: Any? = null
            synchronized(lock) {
                // Nothing else clears or replaces loadingTicket while it is set, so it must still
                // be ours.
                check(loadingTicket == plannedTicket)
                loadingTicket = null
                // An equal generation means no clear ran during the load. Example: ticket 7, but
                // clear bumped generation to 8, so the fresh engine is discarded and the caller is
                // told to start over.
                if (generation == plannedTicket) {
                    check(!inUse && recognizer == null && !releaseInProgress)
                    recognizer = engine
                    recognizerLanguage = language
                    inUse = true
                } else {
                    released = engine
                    releaseInProgress = true
                    // The new latch lets the next acquirer wait for this discard to finish.
                    releaseFinished = CountDownLatch(1)
                    recognizerLanguage = null
                }
            }
            released?.let { stale -> releaseExecutor.execute { releaseNative(stale) } } ?: return engine
            throw IOException("语音模型准备已取消，请重新开始录音")
        }
    }

    fun release(engine: Any) {
        val stale = synchronized(lock) {
            // Engines that are not cached or not borrowed are ignored, so releasing the same
            // engine a second time does nothing.
            if (recognizer !== engine || !inUse) return
            inUse = false
            // A clear arrived while the engine was borrowed, so it is freed now rather than after
            // the idle delay.
            if (releaseWhenIdle) {
                releaseWhenIdle = false
                releaseTask?.cancel(false)
                releaseTask = null
                generation += 1
                recognizer = null
                recognizerLanguage = null
                releaseInProgress = true
                releaseFinished = CountDownLatch(1)
                engine
            } else {
                // The timer frees the engine after 30 seconds only if no acquire or clear bumped
                // generation in between and the engine is neither re-borrowed nor replaced.
                val idleGeneration = ++generation
                releaseTask = releaseExecutor.schedule({
                    val expired = synchronized(lock) {
                        if (!inUse && generation == idleGeneration && recognizer === engine) {
                            recognizer = null
                            recognizerLanguage = null
                            releaseTask = null
                            releaseInProgress = true
                            releaseFinished = CountDownLatch(1)
                            engine
                        } else null
                    }
                    // The timer already runs on the executor thread, so it frees the engine
                    // directly.
                    expired?.let { releaseNative(it) }
                }, 30, TimeUnit.SECONDS)
                null
            }
        }
        stale?.let { target -> releaseExecutor.execute { releaseNative(target) } }
    }

    fun clear() {
        var staleRelease: Any? = null
        synchronized(lock) {
            // Bumping generation voids an in-flight load and any idle timer, even when nothing is
            // cached.
            generation += 1
            releaseTask?.cancel(false)
            releaseTask = null
            // A borrowed engine is not freed under its user; release frees it once it comes back.
            if (inUse) {
                releaseWhenIdle = true
            } else {
                releaseWhenIdle = false
                staleRelease = recognizer
                recognizer = null
                recognizerLanguage = null
                if (staleRelease != null) {
                    releaseInProgress = true
                    releaseFinished = CountDownLatch(1)
                }
            }
            notifyMaintenanceReadyLocked()
        }
        staleRelease?.let { stale -> releaseExecutor.execute { releaseNative(stale) } }
    }

    /**
     * New acquires are blocked first, then the cache is cleared. The returned latch opens once
     * nothing is borrowed, loading, cached or being freed, which may already happen inside clear.
     */
    fun beginMaintenance(): CountDownLatch {
        val ready = CountDownLatch(1)
        synchronized(lock) {
            // A second call before endMaintenance throws IllegalStateException.
            check(!maintenanceInProgress)
            maintenanceInProgress = true
            maintenanceReady = ready
        }
        clear()
        return ready
    }

    fun endMaintenance() {
        synchronized(lock) {
            // Throws IllegalStateException unless every condition of the ready latch holds.
            check(maintenanceInProgress && !inUse && loadingTicket == null && !releaseInProgress && recognizer == null)
            maintenanceInProgress = false
            maintenanceReady = null
        }
    }

    /** 调用方必须持有 lock；维护期间原生模型已全部释放且无加载进行时通知维护方。 */
    private fun notifyMaintenanceReadyLocked() {
        if (maintenanceInProgress && !inUse && loadingTicket == null && !releaseInProgress && recognizer == null) {
            maintenanceReady?.countDown()
        }
    }

    private fun releaseNative(engine: Any) {
        // Failures of the native release are swallowed so that the flags below are always reset
        // and waiters are not left stuck.
        runCatching {
            when (engine) {
                is OnlineRecognizer -> engine.release()
                is OfflineRecognizer -> engine.release()
            }
        }
        synchronized(lock) {
            releaseInProgress = false
            releaseFinished?.countDown()
            releaseFinished = null
            notifyMaintenanceReadyLocked()
        }
    }

    /**
     * Model paths are taken by position in the language's file list: encoder, decoder, tokens for
     * offline, and encoder, decoder, joiner, tokens for streaming.
     */
    private fun createRecognizer(context: Context, language: SpeechModelLanguage): Any {
        if (!SherpaModelStore.isInstalled(context, language)) {
            throw IOException("本机语音模型未安装或文件校验失败")
        }
        val directory = SherpaModelStore.directory(context, language)
        val files = SherpaModelStore.modelFiles(language)
        if (!SherpaModelStore.isStreaming(language)) {
            val modelConfig = OfflineModelConfig(
                whisper = OfflineWhisperModelConfig(
                    encoder = File(directory, files[0].name).absolutePath,
                    decoder = File(directory, files[1].name).absolutePath,
                    language = "",
                    task = "transcribe"
                ),
                tokens = File(directory, files[2].name).absolutePath,
                numThreads = 1,
                modelType = "whisper",
                provider = "cpu"
            )
            return OfflineRecognizer(
                config = OfflineRecognizerConfig(
                    featConfig = FeatureConfig(sampleRate = 16000, featureDim = 80),
                    modelConfig = modelConfig,
                    decodingMethod = "greedy_search"
                )
            )
        }
        val modelConfig = OnlineModelConfig(
            transducer = OnlineTransducerModelConfig(
                encoder = File(directory, files[0].name).absolutePath,
                decoder = File(directory, files[1].name).absolutePath,
                joiner = File(directory, files[2].name).absolutePath
            ),
            tokens = File(directory, files[3].name).absolutePath,
            numThreads = 1,
            debug = false,
            provider = "cpu",
            modelType = "zipformer"
        )
        return OnlineRecognizer(
            config = OnlineRecognizerConfig(
                featConfig = FeatureConfig(sampleRate = 16000, featureDim = 80),
                modelConfig = modelConfig,
                enableEndpoint = true,
                decodingMethod = "greedy_search",
                maxActivePaths = 4
            )
        )
    }
}
