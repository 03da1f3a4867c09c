package tech.galdelin.sdk.analytics;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import tech.galdelin.sdk.core.SdkLog;
import tech.galdelin.sdk.core.ForegroundListener;

/**
 * Single-threaded state machine of the analytics runtime. Everything runs on one serial
 * {@link Scheduler}; a superseded retry is cancelled so it cannot fire.
 */
final class Engine implements ForegroundListener {

    /**
     * The queue bound: at 10,000 events each further add drops the oldest, so memory and the saved
     * file stay bounded.
     */
    static final int QUEUE_CAPACITY = 10_000;
    /**
     * Once 50 events are queued, track pushes at once instead of waiting for the next tick.
     */
    static final int FLUSH_AT = 50;
    static final long INTERVAL_MILLIS = 10_000L;

    /** A cancellable one-shot delayed task. */
    interface Cancellable {
        void cancel();
    }

    /** The serial scheduling seam; the production scheduler runs every task on one daemon thread. */
    interface Scheduler {
        void execute(Runnable task);

        Cancellable schedule(Runnable task, long delayMillis);
    }

    private final EventFactory factory;
    private final EventQueue queue;
    private final Sender sender;
    private final QueueFile file;
    private final Scheduler scheduler;

    private boolean inBackground;
    /**
     * Non-null only while a backoff retry is scheduled. While it is set, track and the tick do not
     * push, so they cannot cut the backoff short.
     */
    private Cancellable retry;

    Engine(EventFactory factory, EventQueue queue, Sender sender, QueueFile file, Scheduler scheduler) {
        this.factory = factory;
        this.queue = queue;
        this.sender = sender;
        this.file = file;
        this.scheduler = scheduler;
    }

    /** Restores the persisted backlog ahead of the in-memory one and starts the flush tick. */
    void start() {
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                // The restored (older) events go to the front, ahead of anything tracked since
                // construction; the file is deleted only after they are read.
                queue.addAllFirst(file.loadAndDelete());
                scheduleTick();
            }
        });
    }

    /** Builds {@code eventType} now and enqueues it on the scheduler thread. */
    void track(final String eventType, final JSONObject properties, long nowMillis) {
        // The event is built on the caller's thread, so its timestamp and identity are those of
        // the track call, not of the moment the task runs.
        final JSONObject event = factory.create(eventType, properties, nowMillis);
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                queue.add(event);
                // While backgrounded, every add is written through to disk, because the process
                // may be stopped before the next flush.
                if (inBackground) {
                    file.save(queue.snapshot());
                }
                // Flush immediately once the buffer is full; the interval tick still catches
                // smaller buffers.
                if (queue.size() >= FLUSH_AT && retry == null) {
                    // Skipped while a retry is pending, so a full buffer does not bypass the
                    // backoff delay.
                    pushAll();
                }
            }
        });
    }

    /** Cancels any scheduled retry and attempts a push of the whole backlog. */
    void flush() {
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                // A manual flush overrides the backoff wait. The pending retry is cancelled first
                // so it cannot fire a second push later.
                cancelRetry();
                pushAll();
            }
        });
    }

    @Override
    public void onBackground() {
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                inBackground = true;
                // The background burst replaces any pending retry rather than running alongside
                // it.
                cancelRetry();
                // One best-effort burst before the app may be stopped.
                apply(sender.pushOnce());
                // The unsent buffer is persisted for the next launch.
                file.save(queue.snapshot());
            }
        });
    }

    @Override
    public void onForeground() {
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                inBackground = false;
                // Once the app is visible the in-memory queue is authoritative, so the file is
                // dropped.
                file.delete();
            }
        });
    }

    // ---- scheduled work (only ever runs on the scheduler thread) ----

    private void scheduleTick() {
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                // The tick is re-armed before pushing. If pushAll throws, the guard swallows the
                // error and the tick chain still continues.
                scheduleTick();
                // Ticks do not push while a retry is pending; the retry task resumes pushing
                // itself.
                if (queue.size() > 0 && retry == null) {
                    pushAll();
                }
            }
        }, INTERVAL_MILLIS);
    }

    /** Loops bursts until the queue is empty or the ingest pushes back. */
    private void pushAll() {
        // The loop ends on EMPTY, WAITING or a delayed RETRY, or when SENT/DROPPED leaves the
        // queue empty.
        while (true) {
            Sender.Result result = sender.pushOnce();
            if (inBackground) {
                // Keep the disk copy in step with the queue after each burst.
                file.save(queue.snapshot());
            }
            if (!apply(result)) {
                return;
            }
        }
    }

    /** Applies one burst outcome; returns whether another burst should follow at once. */
    private boolean apply(Sender.Result result) {
        switch (result.kind) {
            case EMPTY:
            case WAITING:
                return false;
            case SENT:
            case DROPPED:
                // SENT and DROPPED both removed events, so another burst follows only if more
                // remain.
                return queue.size() > 0;
            case RETRY:
            default:
                // A retry without a delay goes again at once.
                if (result.retryAfterMillis <= 0L) {
                    return true;
                }
                scheduleRetry(result.retryAfterMillis);
                return false;
        }
    }

    private void scheduleRetry(final long delayMillis) {
        cancelRetry();
        // The task needs its own handle, which exists only after schedule returns. The one-element
        // array lets the anonymous class read it.
        final Cancellable[] self = new Cancellable[1];
        retry = self[0] = scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                // A cancel that raced the firing supersedes this task.
                if (retry != self[0]) {
                    return;
                }
                // Cleared before pushing, so pushAll can schedule a fresh retry, or leave track
                // and the tick free to push again.
                retry = null;
                pushAll();
            }
        }, delayMillis);
    }

    private void cancelRetry() {
        if (retry != null) {
            retry.cancel();
            retry = null;
        }
    }

    /** The production scheduler: one daemon thread. */
    static Scheduler newThreadScheduler() {
        // A single thread keeps every task serial. The unsynchronised fields here and in the queue
        // rely on that.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1,
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, "aq-analytics");
                        // A daemon thread does not keep the JVM alive.
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        // Cancelled retries leave the work queue at once instead of lingering until their delay
        // expires.
        executor.setRemoveOnCancelPolicy(true);
        return new ExecutorScheduler(executor);
    }

    /** {@link ScheduledExecutorService}-backed {@link Scheduler}. */
    private static final class ExecutorScheduler implements Scheduler {

        private final ScheduledExecutorService executor;

        ExecutorScheduler(ScheduledExecutorService executor) {
            this.executor = executor;
        }

        @Override
        public void execute(Runnable task) {
            executor.execute(guard(task));
        }

        @Override
        public Cancellable schedule(Runnable task, long delayMillis) {
            final ScheduledFuture<?> future = executor.schedule(guard(task), delayMillis,
                    TimeUnit.MILLISECONDS);
            return new Cancellable() {
                @Override
                public void cancel() {
                    // No interrupt is sent; on the single worker, a cancel can only come from a
                    // different task than the one it cancels.
                    future.cancel(false);
                }
            };
        }

        // An uncaught throwable would kill the long-lived worker thread permanently.
        private static Runnable guard(final Runnable task) {
            return new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } catch (Throwable error) {
                        SdkLog.e("analytics: engine task failed: " + error);
                    }
                }
            };
        }
    }
}
