/*
 * Provides the static analytics facade that checks and times events and hands them to a single
 * engine created on first use. Public track calls refuse reserved SDK names, parse the optional
 * property text into a JSON object, stamp the wall clock, and pass everything to the
 * package-private three-argument track, which resolves the engine. The engine is built only after
 * Sdk.init, under LOCK, from an event factory, a bounded queue, a retrying sender and file
 * storage, and it is registered for foreground changes. start() routes the SDK's own events back
 * through the same path and flushes once a user id appears. The typed namespaces forward to a
 * lazily built standard-event writer, and each entry point catches RuntimeException and logs it,
 * so a failure drops the event instead of reaching the caller.
 */
package tech.galdelin.sdk.analytics;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

import tech.galdelin.sdk.core.EventSink;
import tech.galdelin.sdk.core.PurchaseAttempts;
import tech.galdelin.sdk.core.Sdk;
import tech.galdelin.sdk.core.SdkLog;
import tech.galdelin.sdk.core.UserIdCallback;

/** Entry point for analytics events. */
public final class Analytics {

  /**
   * Guards only engine creation; once the engine exists, reads go through the volatile field
   * without taking this lock.
   */
  private static final Object LOCK = new Object();
  /**
   * Volatile so a thread that takes the unlocked fast path in engine() sees an Engine fully built
   * by another thread.
   */
  private static volatile Engine engine;
  /**
   * Exists before any engine and is handed to the EventFactory at creation, so columns set later
   * apply to events created after the change.
   */
  private static final CommonColumns COLUMNS = new CommonColumns();
  /**
   * Names refused by the public track methods and AqEvent.track through refused(). The SDK's own
   * events enter through the three-argument track, which skips this check, so the SDK can still
   * send these names.
   */
  static final Set<String> RESERVED =
      Collections.unmodifiableSet(
          new HashSet<>(
              Arrays.asList(
                  "app_install",
                  "app_open",
                  "app_background",
                  "heartbeat",
                  "tutorial_start",
                  "tutorial_step",
                  "tutorial_complete",
                  "tutorial_failed",
                  "currency_earn",
                  "currency_spend",
                  "currency_shortfall",
                  "ad_show",
                  "ad_displayed",
                  "ad_rewarded",
                  "ad_closed",
                  "ad_failed",
                  "ad_impression",
                  "storefront_open",
                  "storefront_shown",
                  "offer_show",
                  "offer_click",
                  "storefront_close",
                  "storefront_failed",
                  "purchase_start",
                  "purchase_store_completed",
                  "purchase_granted",
                  "purchase_failed")));

  /**
   * Reading INSTANCE triggers initialization of the Events holder. If that initializer throws, the
   * JVM raises an Error rather than a RuntimeException, so Throwable is caught here and null tells
   * the typed methods to skip the call.
   */
  private static StandardEvents events() {
    try {
      return Events.INSTANCE;
    } catch (Throwable failure) {
      SdkLog.e("analytics: typed call dropped: " + failure);
      return null;
    }
  }

  /** Logs a typed call that failed and was dropped. */
  private static void dropped(String operation, RuntimeException failure) {
    SdkLog.e("analytics: " + operation + " dropped: " + failure);
  }

  private Analytics() {}

  /**
   * Queues one analytics event without properties.
   *
   * <p>Reserved SDK names are dropped because the SDK sends them itself.
   *
   * @param eventType the event name; must not be empty
   */
  public static void track(String eventType)
  {
    track(eventType, null);
  }

  /**
   * Queues one analytics event with a JSON object body.
   *
   * @param eventType the event name; must not be empty
   * @param propertiesJson one JSON object for the event properties, or {@code null}
   */
  public static void track(String eventType, String propertiesJson)
  {
    try
    {
      // The reserved check comes before parsing, so a reserved name is reported as reserved and
      // not as bad JSON.
      if (refused(eventType)) return;
      final JSONObject properties;
      if (propertiesJson != null) {
        // parseProperties returns null both for invalid text and for valid JSON that is not an
        // object, such as "[1,2]", so the whole event is dropped instead of being sent without
        // properties.
        properties = parseProperties(propertiesJson);
        if (properties == null) {
          SdkLog.e("analytics: event '" + eventType + "' dropped, properties are not a JSON object");
          return;
        }
      } else {
        properties = null;
      }
      // The timestamp is read here at call time, before any queueing.
      track(eventType, properties, System.currentTimeMillis());
    }
    catch (RuntimeException failure) { SdkLog.e("analytics: event '" + eventType + "' dropped: " + failure); }
  }

  /** Whether the event type is one the SDK sends itself. */
  static boolean isReserved(String eventType) {
    // A null name is simply not reserved; null and empty names are rejected later by the
    // three-argument track.
    return eventType != null && RESERVED.contains(eventType);
  }

  /** Logs and returns true when the event type is reserved, so callers can return. */
  static boolean refused(String eventType) {
    if (!isReserved(eventType)) return false;
    SdkLog.e(
        "analytics: event '" + eventType + "' dropped, the SDK sends it itself"
    );
    return true;
  }

  /**
   * Sets one common column for every later queued event.
   *
   * <p>The value must be one JSON value. Passing {@code null} removes the column. Invalid JSON is
   * logged and ignored. Nothing happens while the SDK is not initialized.
   */
  public static void setCommonColumn(String name, String valueJson) {
    try
    {
      // engine() acts as the gate and may create the engine here. Before Sdk.init it logs and
      // returns null, and the column is discarded rather than kept for later.
      if (engine() == null) return;
      COLUMNS.set(name, valueJson);
    }
    catch (RuntimeException failure) { SdkLog.e("analytics: common column '" + name + "' ignored: " + failure); }
  }

  /** Asks the engine to send the queued events. */
  public static void flush() {
    try { var engine = engine();
          if (engine != null)
            engine.flush();
         }
    catch (RuntimeException failure) { SdkLog.e("analytics: flush failed: " + failure); }
  }

  /** Queues one event with an explicit timestamp. */
  static void track(String eventType, JSONObject properties, long eventTimeMillis) {
    try
    {
      // This check sits on the path every event takes, including events from the SDK sink and from
      // AqEvent, so none of them needs its own empty-name check.
      if (eventType == null || eventType.isEmpty())
      {
        SdkLog.e("analytics: event dropped, event type is empty");
        return;
      }
      var engine = engine();
      if (engine != null)
        engine.track(eventType, properties, eventTimeMillis);
    }
    catch (RuntimeException failure) { SdkLog.e("analytics: event '" + eventType + "' dropped: " + failure); }
  }

  /**
   * Flushes once the user id becomes known and routes the SDK's own events into the engine.
   */
  static void start() {
    try
    {
      var engine = engine();
      // The callback is registered only while no user id is known, giving one flush when the id
      // arrives. If the id is already known, nothing is registered.
      if (engine != null && Sdk.userId() == null)
        Sdk.whenUserIdKnown(
          new UserIdCallback()
          {
            @Override
            public void onUserId(String userId) { engine.flush(); }
          }
        );
      // The sink is installed even when engine() returned null. Each event it receives resolves
      // the engine again, so events sent after a later Sdk.init still reach an engine.
      Sdk.setEventSink(
        new EventSink()
        {
          @Override
          public void track(String eventType, JSONObject properties) { track(eventType, properties, System.currentTimeMillis()); }

          @Override
          public void track(String eventType, JSONObject properties, long timestampMillis) { Analytics.track(eventType, properties, timestampMillis); }
        }
      );
    }
    catch (RuntimeException failure) { SdkLog.e("analytics: start failed: " + failure); }
  }

  /**
   * Parses one owner property object for the event path. Invalid text or a non-object becomes
   * {@code null} so the call site can log a single line and drop the event.
   */
  static JSONObject parseProperties(String json) {
    try {
      // AqJson.parse rejects null, empty and blank text, text after the first value, unquoted
      // strings and non-finite numbers, so "{\"a\":1} x" ends up as null.
      var value = AqJson.parse(json);
      return value instanceof JSONObject ? (JSONObject) value : null;
    } catch (Exception failure) {
      // Exception rather than RuntimeException is caught, because JSONException is declared by
      // parse.
      return null;
    }
  }

  /**
   * Holder that builds the standard-event writer on first use and registers it as the source for
   * {@link PurchaseAttempts}.
   */
  private static final class Events {
    /**
     * Java class initialization runs this initializer once, on the first access to INSTANCE, and
     * it is thread-safe. Building the writer and registering it with PurchaseAttempts both happen
     * at that moment.
     */
    static final StandardEvents INSTANCE =
        source(
            new StandardEvents(
                new StandardEvents.Sink() {
                  @Override
                  public void track(String type, JSONObject properties) {
                    // Writer output goes to Sdk.trackEvent, not straight to Analytics.track.
                    Sdk.trackEvent(type, properties);
                  }
                },
                new StandardEvents.Clock() {
                  @Override
                  public long monotonicMillis() {
                    // nanoTime does not follow wall-clock changes, so only differences between two
                    // readings carry meaning. Dividing by 1,000,000 turns nanoseconds into
                    // milliseconds.
                    return System.nanoTime() / 1_000_000L;
                  }
                },
                new StandardEvents.Ids() {
                  @Override
                  public String next() {
                    return UUID.randomUUID().toString();
                  }
                }));

    private static StandardEvents source(StandardEvents writer) {
      // Registration happens inside class initialization, so PurchaseAttempts has no source until
      // the first call to events().
      PurchaseAttempts.setSource(writer);
      return writer;
    }
  }

  private static Engine engine() {
    // Copying the field to a local makes the check and the return use the same volatile read.
    Engine current = engine;
    if (current != null) return current;

    // This is checked on every call while no engine exists. Calls before Sdk.init are dropped, and
    // the first call after init creates the engine.
    if (!Sdk.isInitialized())
    {
      SdkLog.e("analytics: call dropped, Sdk.init(context, clientKey) was not called");
      return null;
    }

    synchronized (LOCK)
    {
      // This is checked a second time under the lock, because two threads can both miss the fast
      // path. Only the first one builds an engine, and the second returns that same instance.
      if (engine == null)
        engine = createEngine();
      return engine;
    }
  }

  private static Engine createEngine() {
    final EventFactory.Clock clock = new EventFactory.Clock() {
      @Override
      public long nowMillis() { return System.currentTimeMillis(); }
    };

    final EventFactory factory =
        new EventFactory(
            new EventFactory.Identity()
            {
              // Each method reads Sdk at call time instead of capturing values now, so a user id
              // learned after engine creation still appears on later events.
              @Override public String userId() { return Sdk.userId(); }
              @Override public String appVersion() { return Sdk.appVersion(); }
              @Override public String configId() { return Sdk.configId(); }
            },
            COLUMNS,
            new SecureRandom());

    // The engine and the sender share this one queue instance.
    final EventQueue queue = new EventQueue(Engine.QUEUE_CAPACITY);
    final Sender sender =
        new Sender(
            queue,
            new HttpTransport(),
            pushUrl(Sdk.ingestUrl()),
            Sdk.clientKey(),
            clock,
            new Backoff(new Random()),
            new Sender.UserIdSource() {
              @Override public String userId() { return Sdk.userId(); }
            });
    // Queue storage lives in the app's private files directory, in a subdirectory named
    // galdelin.
    final QueueFile storage = new QueueFile(Sdk.filesDir());
    final Engine created =
        new Engine(factory, queue, sender, storage, Engine.newThreadScheduler());

    // The engine is started before it is registered for foreground changes.
    created.start();
    Sdk.addForegroundListener(created);
    // The current state is applied directly after registration, so an engine created while the app
    // is in the background gets onBackground without waiting for a transition.
    if (!Sdk.isInForeground())
      created.onBackground();
    return created;
  }

  /** Strips trailing slashes from the ingest URL and appends the events path. */
  private static String pushUrl(String ingestUrl) {
    String base = ingestUrl;
    // Every trailing slash is removed, so a URL ending in "//" still joins with exactly one slash.
    // An empty string gives just "/v1/events".
    while (base.endsWith("/"))
      base = base.substring(0, base.length() - 1);
    return base + "/v1/events";
  }

  // -- Typed namespaces: each method forwards to the standard-event writer and logs and drops
  // -- any failure.

  public static final class Tutorial {

    private Tutorial() {}

    /**
     * A null writer means the holder failed to initialize and events() has already logged it, so
     * the call is skipped silently.
     */
    public static void start(String tutorialId) {
      try {
        StandardEvents writer = events();
        if (writer != null)
          writer.tutorialStart(tutorialId);
      } catch (RuntimeException failure) {
        dropped("Tutorial.start", failure);
      }
    }

    public static void step(String tutorialId, String step, long stepNumber) {
      try {
        StandardEvents writer = events();
        if (writer != null)
          writer.tutorialStep(tutorialId, step, stepNumber);
      } catch (RuntimeException failure) {
        dropped("Tutorial.step", failure);
      }
    }

    public static void complete(String tutorialId) {
      try {
        StandardEvents writer = events();
        if (writer != null)
          writer.tutorialComplete(tutorialId);
      } catch (RuntimeException failure) {
        dropped("Tutorial.complete", failure);
      }
    }

    public static void failed(String tutorialId, String step, String reason, long stepNumber, String error) {
      try {
        StandardEvents writer = events();
        if (writer != null)
          writer.tutorialFailed(tutorialId, reason, step, stepNumber, error);
      } catch (RuntimeException failure) {
        dropped("Tutorial.failed", failure);
      }
    }
  }

  /**
   * Currency calls pass contextJson on as raw text. Any parsing or validation of it is left to the
   * writer.
   */
  public static final class Economy {

    private Economy() {}

    public static void earn(String currency, long amount, long balance, String source, String contextJson) {
      try {
        StandardEvents writer = events();
        if (writer != null)
          writer.economyEarn(currency, amount, balance, source, contextJson);
      } catch (RuntimeException failure) {
        dropped("Economy.earn", failure);
      }
    }

    public static void spend(String currency, long amount, long balance, String sink, String contextJson) {
      try {
        StandardEvents writer = events();
        if (writer != null)
          writer.economySpend(currency, amount, balance, sink, contextJson);
      } catch (RuntimeException failure) {
        dropped("Economy.spend", failure);
      }
    }

    public static void shortfall(String currency, long needed, long balance, String sink, String contextJson) {
      try {
        StandardEvents writer = events();
        if (writer != null)
          writer.economyShortfall(currency, needed, balance, sink, contextJson);
      } catch (RuntimeException failure) {
        dropped("Economy.shortfall", failure);
      }
    }
  }

  /**
   * Ad lifecycle calls forward their arguments unchanged, in the order the writer's methods take
   * them.
   */
  public static final class Ads {

    private Ads() {}

    public static void show(
        String format,
        String placement,
        String adUnit,
        String mediation,
        boolean ready,
        String contextJson) {
      try {
        StandardEvents writer = events();
        if (writer != null)
          writer.adShow(format, placement, adUnit, mediation, ready, contextJson);
      } catch (RuntimeException failure) {
        dropped("Ads.show", failure);
      }
    }

    public static void displayed(
        String adUnit,
        String network) {
      try {
        StandardEvents writer = events();
        if (writer != null)
          writer.adDisplayed(adUnit, network);
      } catch (RuntimeException failure) {
        dropped("Ads.displayed", failure);
      }
    }

    public static void rewarded(
        String adUnit) {
      try {
        StandardEvents writer = events();
        if (writer != null)
          writer.adRewarded(adUnit);
      } catch (RuntimeException failure) {
        dropped("Ads.rewarded", failure);
      }
    }

    public static void closed(
        String adUnit) {
      try {
        StandardEvents writer = events();
        if (writer != null)
          writer.adClosed(adUnit);
      } catch (RuntimeException failure) {
        dropped("Ads.closed", failure);
      }
    }

    public static void failed(
        String adUnit,
        String reason,
        long errorCode,
        String error) {
      try {
        StandardEvents writer = events();
        if (writer != null)
          writer.adFailed(adUnit, reason, errorCode, error);
      } catch (RuntimeException failure) {
        dropped("Ads.failed", failure);
      }
    }

    /**
     * revenueUsd is passed on as a raw double, with no check here for NaN or infinity.
     */
    public static void impression (
        String mediation,
        String network,
        String format,
        String adUnit,
        String placement,
        double revenueUsd,
        String precision) {
      try {
        StandardEvents writer = events();
        if (writer != null)
          writer.adImpression(mediation, network, format, adUnit, placement, revenueUsd, precision);
      } catch (RuntimeException failure) {
        dropped("Ads.impression", failure);
      }
    }
  }

  /**
   * Storefront and offer calls each forward to the matching writer method. offerShown passes
   * payloadJson on as unparsed text.
   */
  public static final class Storefront {

    private Storefront() {}

    public static void open(
        String placement) {
      try {
        StandardEvents writer = events();
        if (writer != null)
          writer.storefrontOpen(placement);
      } catch (RuntimeException failure) {
        dropped("Storefront.open", failure);
      }
    }

    public static void shown(
        String placement,
        String storefront,
        long offersReported) {
      try {
        StandardEvents writer = events();
        if (writer != null)
          writer.storefrontShown(placement, storefront, offersReported);
      } catch (RuntimeException failure) {
        dropped("Storefront.shown", failure);
      }
    }

    public static void offerShown(
        String placement,
        String payloadJson) {
      try {
        StandardEvents writer = events();
        if (writer != null)
          writer.offerShown(placement, payloadJson);
      } catch (RuntimeException failure) {
        dropped("Storefront.offerShown", failure);
      }
    }

    public static void offerClicked(
        String placement,
        String offerId,
        String costType) {
      try {
        StandardEvents writer = events();
        if (writer != null)
          writer.offerClicked(placement, offerId, costType);
      } catch (RuntimeException failure) {
        dropped("Storefront.offerClicked", failure);
      }
    }

    public static void closed(
        String placement,
        String closedBy) {
      try {
        StandardEvents writer = events();
        if (writer != null)
          writer.storefrontClosed(placement, closedBy);
      } catch (RuntimeException failure) {
        dropped("Storefront.closed", failure);
      }
    }

    public static void failed(
        String placement,
        String reason,
        String error) {
      try {
        StandardEvents writer = events();
        if (writer != null)
          writer.storefrontFailed(placement, reason, error);
      } catch (RuntimeException failure) {
        dropped("Storefront.failed", failure);
      }
    }

  }

  /**
   * These calls use the same writer instance that the Events holder registers with
   * PurchaseAttempts.
   */
  public static final class Purchase {

    private Purchase() {}

    public static void start(
        String productId,
        String contextJson) {
      try {
        StandardEvents writer = events();
        if (writer != null)
          writer.purchaseStart(productId, contextJson);
      } catch (RuntimeException failure) {
        dropped("Purchase.start", failure);
      }
    }

    public static void storeCompleted(
        String productId,
        String transactionId,
        double price,
        String priceCurrency) {
      try {
        StandardEvents writer = events();
        if (writer != null)
          writer.purchaseStoreCompleted(productId, transactionId, price, priceCurrency);
      } catch (RuntimeException failure) {
        dropped("Purchase.storeCompleted", failure);
      }
    }

    public static void granted(
        String productId) {
      try {
        StandardEvents writer = events();
        if (writer != null)
          writer.purchaseGranted(productId);
      } catch (RuntimeException failure) {
        dropped("Purchase.granted", failure);
      }
    }

    /**
     * The stage, reason and error arguments go to purchaseFailed in the order they are received.
     */
    public static void failed(
        String productId,
        String stage,
        String reason,
        String error) {
      try {
        StandardEvents writer = events();
        if (writer != null)
          writer.purchaseFailed(productId, stage, reason, error);
      } catch (RuntimeException failure) {
        dropped("Purchase.failed", failure);
      }
    }
  }

}
