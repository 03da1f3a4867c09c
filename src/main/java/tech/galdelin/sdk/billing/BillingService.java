package tech.galdelin.sdk.billing;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import tech.galdelin.sdk.core.BillingPort;
import tech.galdelin.sdk.core.ConfigStore;
import tech.galdelin.sdk.core.ForegroundListener;
import tech.galdelin.sdk.core.Http;
import tech.galdelin.sdk.core.PurchaseAttempt;
import tech.galdelin.sdk.core.Sdk;
import tech.galdelin.sdk.core.SdkLog;
import tech.galdelin.sdk.core.StoreProduct;
import tech.galdelin.sdk.core.StoreTransaction;
import tech.galdelin.sdk.core.UserIdCallback;

/**
 * The container behind {@link Billing}: it owns the validation queue and the
 * SKU-purchase service and serves as the core's
 * {@link tech.galdelin.sdk.core.BillingPort}. Store transactions are routed
 * in one place: SKU purchases go to {@link SkuPurchases}, checkout tokens go
 * to the monetisation
 * {@link tech.galdelin.sdk.core.BillingPort.CheckoutHandler CheckoutHandler},
 * anything else is left alone.
 */
final class BillingService implements BillingPort {

    /** The store this build of the SDK speaks. */
    static final String STORE = "google_play";

    /** The shared app-lifetime service. */
    private static final BillingService SHARED =
            new BillingService(Http.DEFAULT, newExecutor());

    private final Http.Client http;
    private final Executor executor;

    /**
     * Guards every mutable field below except the volatile validations.
     */
    private final Object lock = new Object();

    private Validator validator;
    private boolean started;
    /**
     * Set while a recovery pass is outstanding, so passes never overlap.
     */
    private boolean recovering;
    private boolean monetisationExpected;
    private Store store;
    private BillingPort.CheckoutHandler checkoutHandler;
    private SkuPurchases purchases;
    /**
     * Before startPurchases, routing sees an empty SKU config instead of null.
     */
    private SkuPurchases.SkuSource skus = new SkuPurchases.SkuSource() {
        @Override
        public BillingSkus get() {
            return BillingSkus.EMPTY;
        }
    };
    /**
     * Before startPurchases there is no known player, and routing treats an unknown player as this
     * one.
     */
    private CurrentUserId currentUserId = new CurrentUserId() {
        @Override
        public String get() {
            return null;
        }
    };

    /** Checkout transactions held until a monetisation handler registers. */
    private final List<StoreTransaction> heldForCheckout = new ArrayList<>();

    /** The shared, app-lifetime validation queue; present after {@link #start}. */
    private volatile ValidationQueue validations;

    static BillingService shared() {
        return SHARED;
    }

    /** The validation queue: present after {@link #start}, absent before. */
    ValidationQueue validations() {
        return validations;
    }

    /** The SKU-purchase service: present after {@link #startPurchases}. */
    SkuPurchases purchases() {
        synchronized (lock) {
            return purchases;
        }
    }

    BillingService(Http.Client http, Executor executor) {
        this.http = http;
        this.executor = executor;
    }

    /**
     * Wire the service to the running core: build the validator, the
     * validation queue, the store and the SKU-purchase service, hand the
     * service to the core and recover unfinished transactions. Does nothing
     * before Sdk.init.
     */
    static void start() {
        try {
            // Before init nothing is built, so validations() stays null and Billing reports
            // "unavailable".
            if (!Sdk.isInitialized()) {
                return;
            }
            final boolean fakeStore = Sdk.fakeStore();
            final File filesDir = Sdk.filesDir();
            final String remoteConfigUrl = Sdk.remoteConfigUrl();
            final String clientKey = Sdk.clientKey();
            // Whether Play Billing Library 8 is on the classpath.
            final boolean playBilling = hasClass(PLAY_BILLING_8_CLASS);
            install(SHARED, fakeStore, filesDir, remoteConfigUrl, clientKey, playBilling);
            // On every foregrounding: retry pending validations and route
            // unfinished transactions again.
            final ValidationQueue queue = SHARED.validations();
            if (queue != null) {
                Sdk.addForegroundListener(new ForegroundListener() {
                    @Override
                    public void onForeground() {
                        queue.retryNow();
                        SHARED.recover();
                    }

                    @Override
                    public void onBackground() {
                    }
                });
            }
        } catch (Throwable t) {
            SdkLog.e("billing: start failed: " + t);
        }
    }

    /**
     * Build the validator, the validation queue, the store and the
     * SKU-purchase service for {@code service} and hand it to the core.
     */
    static void install(BillingService service,
                        boolean fakeStore,
                        final File filesDir,
                        String remoteConfigUrl,
                        String clientKey,
                        boolean playBilling) {
        // One validator is shared by the validation queue, the store wiring and the purchase
        // service.
        final Validator v = new Validator(
                service.http, remoteConfigUrl, clientKey, service.executor);
        final ValidationQueue queue = new ValidationQueue(
                new File(filesDir, "billing/validations.json"),
                v,
                service.executor,
                TIMER,
                Billing.callbacks(),
                new ValidationQueue.UserIdSource() {
                    @Override
                    public void whenKnown(UserIdCallback callback) {
                        Sdk.whenUserIdKnown(callback);
                    }
                },
                new ValidationQueue.ConfigIdSource() {
                    @Override
                    public String get() {
                        return Sdk.configId();
                    }
                });
        // The factory runs at most once, inside start and under the lock.
        service.start(new StoreFactory() {
            @Override
            public Store make() {
                // The fake replaces the store entirely.
                if (fakeStore) {
                    SdkLog.i("billing: purchases go through the fake store");
                    return new FakeStore(filesDir);
                }
                // Without Play Billing Library 8 Play purchases are off.
                if (!playBilling) {
                    SdkLog.w("billing: Play Billing Library 8 not found; Play purchases are off");
                    // A null store turns purchases off. Port operations then fail through their
                    // callbacks instead of throwing.
                    return null;
                }
                return PlayStore.create(Sdk.context());
            }
        }, v);
        // Published before queue.start(), so Billing.validate can reach the queue from this point.
        service.validations = queue;
        queue.start();

        // The SKU-purchase service; the SKUs come from the "billing" config
        // section each time they are asked for.
        final SkuPurchases.SkuSource skuSource = new SkuPurchases.SkuSource() {
            @Override
            public BillingSkus get() {
                // Parsed from the current config on every call, so config changes take effect
                // without a restart.
                return BillingSkus.parse(ConfigStore.get().section("billing"));
            }
        };
        // Must follow service.start: the purchase service takes the store built there, or null
        // when none was built.
        SkuPurchases skus = new SkuPurchases(
                service.currentStore(), STORE, v, service.executor, TIMER,
                Billing.callbacks(),
                new ValidationQueue.UserIdSource() {
                    @Override
                    public void whenKnown(UserIdCallback callback) {
                        Sdk.whenUserIdKnown(callback);
                    }
                },
                new ValidationQueue.ConfigIdSource() {
                    @Override
                    public String get() {
                        return Sdk.configId();
                    }
                },
                skuSource,
                PurchaseAttempt.Env.DEFAULT,
                new SkuPurchases.Clock() {
                    @Override
                    public long now() {
                        return System.currentTimeMillis();
                    }
                },
                new PurchaseRecords(new File(filesDir, "billing/purchases.json")));
        // Order matters. The purchase service, SKU source and player are in place before the
        // handler is installed, the core gets the port and recovery routes transactions.
        service.startPurchases(skus, skuSource, new CurrentUserId() {
            @Override
            public String get() {
                return Sdk.userId();
            }
        }, hasClass(MONETISATION_CLASS));
        Billing.installHandler(skus);
        Sdk.setBillingPort(service);
        // Pick up what a previous process left unfinished.
        service.recover();
    }

    /**
     * Install the SKU-purchase service together with what routing reads: the
     * SKU source, the current player and whether the monetisation module is
     * present.
     */
    void startPurchases(SkuPurchases service, SkuPurchases.SkuSource source,
                        CurrentUserId userIds, boolean expected) {
        // Set together under the lock, so routeUnsafe always reads a matching set.
        synchronized (lock) {
            purchases = service;
            skus = source;
            currentUserId = userIds;
            monetisationExpected = expected;
        }
    }

    /** Whether the named class can be loaded. */
    static boolean hasClass(String className) {
        try {
            // Class.forName also initialises the class. Any Throwable, linkage errors included,
            // counts as absent.
            Class.forName(className);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** The class whose presence marks Play Billing Library 8. */
    static final String PLAY_BILLING_8_CLASS =
            "com.android.billingclient.api.QueryProductDetailsResult";

    /** The monetisation module's entry class. */
    static final String MONETISATION_CLASS =
            "tech.galdelin.sdk.monetisation.Monetisation";

    /**
     * Start once: keep the validator, build the store and listen for its
     * updates. A failing factory leaves purchases off.
     */
    void start(StoreFactory factory, Validator validator) {
        Store instance;
        synchronized (lock) {
            // A second start keeps the first validator and store.
            if (started) {
                SdkLog.w("billing: start ignored, billing is already started");
                return;
            }
            started = true;
            this.validator = validator;
            try {
                // The factory runs while holding the lock, so a slow store constructor blocks
                // every other lock user.
                instance = factory.make();
            } catch (Throwable t) {
                SdkLog.e("billing: cannot start the store, purchases are off: " + t);
                instance = null;
            }
            this.store = instance;
        }
        // Updates are registered outside the lock; each update goes to route, which takes the lock
        // itself.
        if (instance == null) return;
        try {
            instance.updates(new BillingPort.Callback<StoreTransaction>() {
                @Override
                public void done(StoreTransaction transaction) {
                    deliverUpdate(transaction);
                }
            });
        } catch (Throwable t) {
            SdkLog.e("billing: cannot listen for store updates: " + t);
        }
    }

    // Store updates and recovery both arrive at route.
    private void deliverUpdate(StoreTransaction transaction) {
        route(transaction);
    }

    /** Route the store's unfinished transactions again; one pass at a time. */
    @Override
    public void recover() {
        Store current;
        SkuPurchases purchases;
        synchronized (lock) {
            current = store;
            // recovering stays set until the store answers or unfinished throws, so later calls
            // return here until then.
            if (current == null || recovering) return;
            recovering = true;
            purchases = this.purchases;
        }
        // Prune the purchase records on the same pass.
        if (purchases != null) purchases.prune();
        try {
            current.unfinished(new BillingPort.Callback<List<StoreTransaction>>() {
                @Override
                public void done(List<StoreTransaction> transactions) {
                    synchronized (lock) {
                        // Cleared before routing, so a recover triggered while routing can start a
                        // new pass.
                        recovering = false;
                    }
                    // A null list counts as nothing unfinished.
                    if (transactions == null) return;
                    for (StoreTransaction transaction : transactions) {
                        route(transaction);
                    }
                }
            });
        } catch (Throwable t) {
            synchronized (lock) {
                recovering = false;
            }
            SdkLog.e("billing: recovery failed: " + t);
        }
    }

    /**
     * Register the monetisation handler: transactions held for it are routed
     * again at once, in order.
     */
    @Override
    public void setCheckoutHandler(BillingPort.CheckoutHandler handler) {
        List<StoreTransaction> held;
        synchronized (lock) {
            checkoutHandler = handler;
            // Null unregisters but keeps the held list for the next handler.
            if (handler == null) return;
            // Copied and cleared under the lock, then routed outside it, because route takes the
            // lock and may hold a transaction again.
            held = new ArrayList<>(heldForCheckout);
            heldForCheckout.clear();
        }
        for (StoreTransaction transaction : held) {
            route(transaction);
        }
    }

    /**
     * Route one delivered transaction: owned SKU purchases are skipped, player
     * tokens go to the SKU-purchase service, checkout tokens go to the
     * monetisation handler (held while it is expected but not registered),
     * tokenless SKU purchases are recovered, anything else is left alone.
     * Never throws.
     */
    void route(StoreTransaction transaction) {
        // Null transactions are ignored.
        if (transaction == null) return;
        try {
            routeUnsafe(transaction);
        } catch (RuntimeException e) {
            SdkLog.e("billing: recovery of " + PurchaseRecords.key(transaction) + " failed: " + e);
        }
    }

    private void routeUnsafe(StoreTransaction transaction) {
        SkuPurchases svc;
        BillingSkus skuConfig;
        CurrentUserId userIds;
        synchronized (lock) {
            svc = purchases;
            // The SKU source is read under the lock, so a config parse here holds it.
            skuConfig = skus.get();
            userIds = currentUserId;
        }
        String key = PurchaseRecords.key(transaction);
        // Already owned by the SKU-purchase service.
        if (svc != null && svc.owned(transaction) != SkuPurchases.Owned.NONE) return;
        // An empty account token counts as no token.
        String token = transaction.accountToken != null && !transaction.accountToken.isEmpty()
                ? transaction.accountToken : null;
        BillingSkus.Sku sku = skuConfig.byProduct(STORE, transaction.productId);
        if (token != null && PlayerToken.isPlayerToken(token)) {
            // A player token: recovered unless it belongs to another known
            // player and the product is no SKU. An unknown player counts as
            // this one.
            String userId = userIds.get();
            // With userId "u1", a token equal to PlayerToken.of("u1"), ignoring case, is this
            // player's.
            boolean notAnotherPlayer = userId == null || userId.isEmpty()
                    || token.equalsIgnoreCase(PlayerToken.of(userId));
            // Another player's token is still recovered when the product is an SKU. Without a
            // purchase service, even this player's token is left alone.
            if (svc != null && (notAnotherPlayer || sku != null)) {
                svc.recover(transaction, sku);
            } else {
                SdkLog.i("billing: " + key + ": another player's token and no SKU, left alone");
            }
            return;
        }
        BillingPort.CheckoutHandler handler;
        synchronized (lock) {
            handler = checkoutHandler;
            // Monetisation is present but not registered yet: hold the
            // transaction once until it registers.
            if (handler == null && monetisationExpected) {
                // Deduplicated by PurchaseRecords.key, so a store re-delivering a transaction
                // holds it only once.
                for (StoreTransaction held : heldForCheckout) {
                    if (PurchaseRecords.key(held).equals(key)) return; // re-delivery
                }
                heldForCheckout.add(transaction);
                return;
            }
        }
        // A handler's claim wins over the SKU config.
        if (handler != null && handler.claims(transaction)) {
            handler.handle(transaction);
            return;
        }
        // External SKUs, and products that are no SKU, fall through to the final log line.
        if (sku != null && !sku.external) {
            // This token is not a player token, so it is treated as a checkout token.
            if (token != null) {
                if (handler != null) {
                    handler.handle(transaction);
                } else {
                    SdkLog.i("billing: " + key + ": a checkout token and no monetisation, left alone");
                }
                return;
            }
            // Tokenless SKU purchases are recovered. Without a purchase service they are dropped
            // without a log line.
            if (svc != null) svc.recover(transaction, sku);
            return;
        }
        SdkLog.i("billing: " + key + ": product " + transaction.productId
                + (sku == null ? " is not an SKU listing" : " is of external SKU " + sku.id)
                + ", left alone");
    }

    /** The built store, null before start or when none could be built. */
    Store currentStore() {
        synchronized (lock) {
            return store;
        }
    }

    /** The store currently behind the port. */
    @Override
    public String provider() {
        Store current = currentStore();
        // Falls back to STORE when there is no store, the name is empty or provider() throws.
        if (current == null) return BillingService.STORE;
        try {
            String name = current.provider();
            return name == null || name.isEmpty() ? BillingService.STORE : name;
        } catch (RuntimeException e) {
            return BillingService.STORE;
        }
    }

    // ---- Port delegation: a missing store fails the operation without
    // throwing ----

    @Override
    public void products(List<String> productIds, final BillingPort.Callback<Map<String, StoreProduct>> callback) {
        // Wrapped so the caller hears once, even if the store answers and then throws.
        final Once<Map<String, StoreProduct>> finish = new Once<>(callback);
        Store current = currentStore();
        // Null or empty ids are answered with an empty map without asking the store.
        if (current == null || productIds == null || productIds.isEmpty()) {
            finish.done(Collections.<String, StoreProduct>emptyMap());
            return;
        }
        try {
            // Copied, so later changes to the caller's list do not reach the store.
            current.products(new ArrayList<>(productIds), finish);
        } catch (Throwable t) {
            SdkLog.e("billing: products failed: " + t);
            finish.done(Collections.<String, StoreProduct>emptyMap());
        }
    }

    @Override
    public void purchase(Activity activity, String productId, String purchaseOptionId, String accountToken,
                         final BillingPort.Callback<BillingPort.PurchaseResult> callback) {
        final Once<BillingPort.PurchaseResult> finish = new Once<>(callback);
        Store current = currentStore();
        if (current == null) {
            SdkLog.e("billing: purchase of " + productId + " failed: no store");
            finish.done(BillingPort.PurchaseResult.failed("no store"));
            return;
        }
        try {
            current.purchase(activity, productId, purchaseOptionId, accountToken, finish);
        } catch (Throwable t) {
            SdkLog.e("billing: purchase of " + productId + " failed: " + t);
            finish.done(BillingPort.PurchaseResult.failed(t.toString()));
        }
    }

    @Override
    public void validate(StoreTransaction transaction, JSONObject context, String userId, String ack,
                         final BillingPort.Callback<BillingPort.ValidationResult> callback) {
        final Once<BillingPort.ValidationResult> finish = new Once<>(callback);
        Validator current;
        synchronized (lock) {
            current = validator;
        }
        // A null transaction also gets retryLater, under the same log line.
        if (current == null || transaction == null) {
            SdkLog.e("billing: validate: billing is not started, retrying later");
            finish.done(BillingPort.ValidationResult.retryLater());
            return;
        }
        try {
            current.validate(transaction, context, userId, ack, finish);
        } catch (Throwable t) {
            SdkLog.e("billing: validate failed: " + t + ", retrying later");
            finish.done(BillingPort.ValidationResult.retryLater());
        }
    }

    @Override
    public void finish(StoreTransaction transaction, boolean consume) {
        Store current = currentStore();
        // Without a store or a transaction, finish is dropped after a log line.
        if (current == null || transaction == null) {
            SdkLog.e("billing: finish: no store");
            return;
        }
        try {
            current.finish(transaction, consume);
        } catch (Throwable t) {
            SdkLog.e("billing: finish of " + transaction.transactionId + " failed: " + t);
        }
    }

    /** Builds the store when billing starts. */
    interface StoreFactory {
        Store make();
    }

    /** The signed-in player for routing. */
    interface CurrentUserId {
        String get();
    }

    /** The validation queue's and purchase service's retry timer. */
    private static final ValidationQueue.Scheduler TIMER = new ValidationQueue.Scheduler() {
        // One daemon thread: timer tasks run one after another and never keep the process alive.
        private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, "aq-billing-timer");
                        thread.setDaemon(true);
                        return thread;
                    }
                });

        @Override
        public void after(long delayMillis, final Runnable work) {
            timer.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        work.run();
                    } catch (RuntimeException e) {
                        // Logged here rather than lost in the scheduled future.
                        SdkLog.e("billing: a timer task failed: " + e);
                    }
                }
            }, delayMillis, TimeUnit.MILLISECONDS);
        }
    };

    /** The store this build of the SDK targets. */
    @Override
    public String store() {
        return BillingService.STORE;
    }

    /**
     * A callback delivered at most once however many paths report, and
     * contained: a throwing callback is logged, not propagated.
     */
    private static final class Once<T> implements BillingPort.Callback<T> {
        private final BillingPort.Callback<T> target;
        private final AtomicBoolean called = new AtomicBoolean();

        Once(BillingPort.Callback<T> target) {
            this.target = target;
        }

        @Override
        public void done(T value) {
            // The flag is set before calling, so a second done is dropped even when the first
            // callback threw. A null target makes every call a no-op.
            if (target == null || !called.compareAndSet(false, true)) return;
            try {
                target.done(value);
            } catch (RuntimeException e) {
                SdkLog.e("billing: a callback failed: " + e);
            }
        }
    }

    // A small dedicated pool of two daemon threads; idle threads time out.
    private static Executor newExecutor() {
        // Two fixed threads and an unbounded queue, so submissions are never rejected. Core
        // timeout lets both threads exit after 30 s idle.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(
                2, 2, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, "aq-billing");
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
}
