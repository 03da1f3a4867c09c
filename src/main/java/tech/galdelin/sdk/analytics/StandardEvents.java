package tech.galdelin.sdk.analytics;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.galdelin.sdk.core.PurchaseAttempts;
import tech.galdelin.sdk.core.SdkLog;

// The standard events: tutorial, economy, ad, storefront and purchase calls turned into tracked
// events. The tie-up ids (show_id, view_id, attempt_id) are minted locally so the later events of
// a show, a storefront view or a purchase attempt carry the id of the event that opened it.
// Every public call is guarded by this object's lock, and a failing call is logged and dropped
// instead of throwing into the game.
final class StandardEvents implements PurchaseAttempts.Source {
    /** Receives each finished event. */
    interface Sink {
        /**
         * Called while this object's lock is held. A throw from it is logged and drops only that
         * one event, and the rest of the call goes on.
         */
        void track(String name, JSONObject props);
    }

    /** A monotonic clock in milliseconds, only ever differenced with itself. */
    interface Clock {
        /**
         * Read only for differences. since() and the ms_since_* paths clamp a negative difference
         * to 0.
         */
        long monotonicMillis();
    }

    /** Mints the show, view and attempt ids. */
    interface Ids {
        /**
         * Called for every record minted, including the fresh ones for misordered legs. end()
         * compares attempt ids, so two attempts of one product need distinct ids.
         */
        String next();
    }

    /** Receives the messages of dropped or corrected calls. */
    interface Log {
        void log(String message);
    }

    /**
     * The unset timing mark. since() treats it like null, so a record minted by a misordered leg
     * reports no duration rather than one measured from zero.
     */
    private static final long NONE = -1L;

    private final Sink sink;
    private final Ids ids;
    private final Log log;
    private final Clock clock;

    /** In-flight tutorial timers, the start mark per tutorial id is the ms_since_start base, the
     * fail path clears it, a complete clears it and reports it. */
    private final Map<String, Long> tutorials = new HashMap<>();
    /** In-flight ad shows, keyed by ad unit, it is the link from ad_show to the later events that
     * carry only the ad unit. */
    private final Map<String, Show> shows = new HashMap<>();
    /** In-flight storefront views, keyed by placement, storefront_open opens the entry. */
    private final Map<String, View> views = new HashMap<>();
    /** In-flight purchase attempts, keyed by product id, they tie the later legs of a purchase
     * to its start and to the view it was started from. */
    private final Map<String, Attempt> attempts = new HashMap<>();
    /** The last emitted balance per currency, currency_* only emits a set_state when the balance
     * changed. */
    private final Map<String, Long> wallet = new HashMap<>();
    /**
     * One counter shared by the reward and store-leg marks. It is pre-incremented, so the first
     * mark is 1 and 0 stays "never". The higher of two marks is the one set later.
     */
    private long marks;

    StandardEvents(Sink sink, Clock clock, Ids ids) {
        // With no log given, dropped and corrected calls go to SdkLog.e.
        this(sink, clock, ids, new Log() {
            @Override
            public void log(String message) {
                SdkLog.e(message);
            }
        });
    }

    StandardEvents(Sink sink, Clock clock, Ids ids, Log log) {
        this.sink = sink;
        this.clock = clock;
        this.ids = ids;
        this.log = log;
    }

    // ───── tutorial ─────

    /** Starts a tutorial. A second start over an in-flight timer restarts it. */
    synchronized void tutorialStart(String tutorialId) {
        try {
            if (emptyKey(tutorialId, "tutorial", "tutorial_start")) return;
            tutorials.put(tutorialId, clock.monotonicMillis());
            emit("tutorial_start", new Props().put("tutorial", tutorialId));
        } catch (RuntimeException e) {
            failed("tutorial_start", e);
        }
    }

    /** Reports a tutorial step. The step name and number go out as given, the step name is the
     * game's own copy, not an enum value, so nothing is guarded here. */
    synchronized void tutorialStep(String tutorialId, String step, long stepNumber) {
        try {
            if (emptyKey(tutorialId, "tutorial", "tutorial_step")) return;
            Long startedAtMs = tutorials.get(tutorialId);
            // A step with no timer registers the tutorial under NONE. This step, later steps and
            // the complete then leave ms_since_start out until a start sets a real mark.
            if (startedAtMs == null) tutorials.put(tutorialId, NONE);
            // putUInt keeps a step_number of 0 and leaves a negative one out. tutorial_failed
            // leaves out 0 as well.
            emit("tutorial_step", new Props()
                    .put("tutorial", tutorialId)
                    .put("step", step)
                    .putUInt("step_number", stepNumber)
                    .put("ms_since_start", since(startedAtMs)));
        } catch (RuntimeException e) {
            failed("tutorial_step", e);
        }
    }

    /** Completes a tutorial and drops its timer. */
    synchronized void tutorialComplete(String tutorialId) {
        try {
            if (emptyKey(tutorialId, "tutorial", "tutorial_complete")) return;
            // remove, not get: the timer ends here, and a complete with no start sends no
            // ms_since_start.
            Long startedAtMs = tutorials.remove(tutorialId);
            emit("tutorial_complete", new Props()
                    .put("tutorial", tutorialId)
                    .put("ms_since_start", since(startedAtMs)));
        } catch (RuntimeException e) {
            failed("tutorial_complete", e);
        }
    }

    /** Fails a tutorial and drops its timer. A reason outside the enum goes out as "unknown",
     * the step name stays the game's own copy. A non-positive step number leaves the field
     * out. */
    synchronized void tutorialFailed(String tutorialId, String reason, String step, long stepNumber,
                                     String error) {
        try {
            if (emptyKey(tutorialId, "tutorial", "tutorial_failed")) return;
            // The timer is dropped whatever the reason, so a later complete of this id reports no
            // ms_since_start.
            tutorials.remove(tutorialId);
            Props props = new Props()
                    .put("tutorial", tutorialId)
                    .put("reason", wire(reason, TUTORIAL_FAIL_REASONS, "tutorial_failed reason"))
                    .put("step", step)
                    .put("error", error);
            if (stepNumber > 0) props.put("step_number", stepNumber);
            emit("tutorial_failed", props);
        } catch (RuntimeException e) {
            failed("tutorial_failed", e);
        }
    }

    // ───── economy ─────

    /**
     * An economy call emits its event then a set_state wallet.<currency> with the new balance,
     * but only when the balance differs from the last emitted one, so the first call of a
     * currency always emits it. A rejected call emits nothing and leaves the wallet as it was.
     * A malformed context loses its placement, item and offer but the call still goes out.
     */
    synchronized void economyEarn(String currency, long amount, long balance, String source, String contextJson) {
        economy("currency_earn", "amount", currency, amount, balance, source, contextJson);
    }

    synchronized void economySpend(String currency, long amount, long balance, String sink, String contextJson) {
        economy("currency_spend", "amount", currency, amount, balance, sink, contextJson);
    }

    /** A shortfall, reason insufficient and the amount that was needed. */
    synchronized void economyShortfall(String currency, long needed, long balance, String sink,
                                       String contextJson) {
        economy("currency_shortfall", "needed", currency, needed, balance, sink, contextJson);
    }

    private void economy(String name, String amountKey, String currency, long amount, long balance,
                         String cause, String contextJson) {
        try {
            if (emptyKey(currency, "currency", name)) return;
            // A missing or malformed context gives null, and str() on null gives null, so
            // placement, item and offer go unset and view_id finds no view.
            JSONObject context = context(contextJson, name);
            String placement = str(context, "placement");
            Props props = new Props()
                    .put("currency", currency)
                    .put(amountKey, amount)
                    .put("balance", balance)
                    .put("cause", cause)
                    .put("item", str(context, "item"))
                    .put("placement", placement)
                    .put("offer", str(context, "offer"))
                    .put("view_id", openViewId(placement));
            // Only an earn carries the purchase and rewarded-ad tie-ups.
            if (name.equals("currency_earn")) {
                // Both ids come only from records still open. An earn after purchase_granted,
                // purchase_failed or ad_closed of its source carries neither id.
                props.put("attempt_id", grantingAttemptId())   // the purchase whose store leg completed last
                        .put("show_id", rewardedShowId());     // the rewarded show that paid out last
            }
            // A shortfall carries both cause (the sink argument) and the fixed reason
            // insufficient.
            if (name.equals("currency_shortfall")) props.put("reason", "insufficient");
            emit(name, props);
            // This check runs after the event, and emit swallows sink failures, so the balance
            // counts as emitted even when the sink threw.
            Long emittedBalance = wallet.get(currency);
            // The Long is unboxed, so values are compared, not references. Example: earn to 100,
            // earn to 100, spend to 80 gives set_state 100, nothing, then set_state 80.
            if (emittedBalance == null || emittedBalance != balance) {
                wallet.put(currency, balance);
                emit("set_state", new Props().put("wallet." + currency, balance));
            }
        } catch (RuntimeException e) {
            failed(name, e);
        }
    }

    // ───── ad ─────

    /**
     * Reports an ad show request. A ready request mints and opens the show record the later
     * commands tie themselves to, a request not ready opens none and reports ad_failed stage
     * show, reason not_ready, in the same call.
     */
    synchronized void adShow(String format, String placement, String adUnit, String mediation, boolean ready,
                             String contextJson) {
        try {
            if (emptyKey(adUnit, "ad unit", "ad_show")) return;
            JSONObject context = context(contextJson, "ad_show");
            // Ready or not, a request mints a new id and replaces any open show on this ad unit.
            Show show = new Show(ids.next());
            show.format = wire(format, AD_FORMATS, "ad format");
            show.placement = placement;
            show.mediation = mediation;
            // shownAt is set only here, so a record opened by a later leg has no show time.
            show.shownAt = clock.monotonicMillis();
            shows.put(adUnit, show);
            emit("ad_show", ad(show, adUnit)
                    .put("view_id", openViewId(str(context, "storefront_placement")))
                    .put("offer", str(context, "offer")));
            // The not-ready path removes the record it just put. ad_show and ad_failed share one
            // show_id, yet nothing stays open, and an earlier show on the unit is gone too.
            if (!ready) {
                shows.remove(adUnit);
                emit("ad_failed", ad(show, adUnit).put("stage", "show").put("reason", "not_ready"));
            }
        } catch (RuntimeException e) {
            failed("ad_show", e);
        }
    }

    /** The provider reports the creative is on screen, the record flips to displayed and
     * ms_since_show measures on this leg. A display with no open show still emits under a fresh
     * id. */
    synchronized void adDisplayed(String adUnit, String network) {
        try {
            if (emptyKey(adUnit, "ad unit", "ad_displayed")) return;
            Show show = openShow(adUnit);
            long now = clock.monotonicMillis();
            // A show opened by this leg has shownAt NONE and sends no ms_since_show.
            Long sinceShow = show.shownAt == NONE ? null : Math.max(0, now - show.shownAt);
            show.displayedAt = now;
            emit("ad_displayed", ad(show, adUnit)
                    .put("network", network)
                    .put("ms_since_show", sinceShow));
        } catch (RuntimeException e) {
            failed("ad_displayed", e);
        }
    }

    /** A rewarded ad earned its reward. Marks the show so a later earn carries its id. */
    synchronized void adRewarded(String adUnit) {
        try {
            if (emptyKey(adUnit, "ad unit", "ad_rewarded")) return;
            Show show = openShow(adUnit);
            // Only the mark changes and the show stays open. An earn must arrive before ad_closed
            // to carry this show_id.
            show.rewardedMark = ++marks;
            emit("ad_rewarded", ad(show, adUnit));
        } catch (RuntimeException e) {
            failed("ad_rewarded", e);
        }
    }

    /** An ad closed normally, duration_ms from the displayed point, or the show when it was
     * never displayed. */
    synchronized void adClosed(String adUnit) {
        try {
            if (emptyKey(adUnit, "ad unit", "ad_closed")) return;
            Show show = takeShow(adUnit);
            // Falls back to the show time. For a record minted by takeShow both are NONE, so
            // duration_ms goes unset.
            long fromMs = show.displayedAt != NONE ? show.displayedAt : show.shownAt;
            emit("ad_closed", ad(show, adUnit).put("duration_ms", since(fromMs)));
        } catch (RuntimeException e) {
            failed("ad_closed", e);
        }
    }

    /** The ad failed to display, its show record closes. */
    synchronized void adFailed(String adUnit, String reason, long errorCode, String error) {
        try {
            if (emptyKey(adUnit, "ad unit", "ad_failed")) return;
            // takeShow, so a failure also ends the show. A failure on an unknown unit emits under
            // a fresh id that no other event carries.
            Show show = takeShow(adUnit);
            emit("ad_failed", ad(show, adUnit)
                    .put("stage", "display")
                    .put("reason", wire(reason, AD_FAIL_REASONS, "ad fail reason"))
                    .put("error_code", errorCode)
                    .put("error", error));
        } catch (RuntimeException e) {
            failed("ad_failed", e);
        }
    }

    /** Records a paid impression, revenue in USD. show_id is the open show's, but only for the
     * fullscreen formats. */
    synchronized void adImpression(String mediation, String network, String format, String adUnit,
                                   String placement, double revenueUsd, String precision) {
        try {
            if (emptyKey(adUnit, "ad unit", "ad_impression")) return;
            String adFormat = wire(format, AD_FORMATS, "ad format");
            // Looked up without opening or closing a record, so an impression never changes the
            // in-flight shows. The impression's own format decides, and an unknown format goes out
            // as unknown, so it carries no show_id.
            Show show = shows.get(adUnit);
            emit("ad_impression", new Props()
                    .put("mediation", mediation)
                    .put("network", network)
                    .put("format", adFormat)
                    .put("ad_unit", adUnit)
                    .put("placement", placement)
                    .put("revenue_usd", revenueUsd)
                    .put("precision", wire(precision, PRECISIONS, "ad precision"))
                    .put("show_id", show != null && FULLSCREEN.contains(adFormat) ? show.id : null));
        } catch (RuntimeException e) {
            failed("ad_impression", e);
        }
    }

    /** The base payload every show-bound ad event carries. */
    private Props ad(Show show, String adUnit) {
        return new Props()
                .put("show_id", show.id)
                .put("mediation", show.mediation)
                .put("format", show.format)
                .put("ad_unit", adUnit)
                .put("placement", show.placement);
    }

    /** A misordered leg on an unknown ad unit still emits, under a fresh id. */
    private Show openShow(String adUnit) {
        // A record minted here has shownAt and displayedAt NONE. It stays registered, so later
        // legs on the unit share its id.
        Show show = shows.get(adUnit);
        if (show == null) {
            show = new Show(ids.next());
            shows.put(adUnit, show);
        }
        return show;
    }

    private Show takeShow(String adUnit) {
        // The fresh record is not registered: a close or fail with no open show emits once under
        // an id nothing else carries.
        Show show = shows.remove(adUnit);
        return show != null ? show : new Show(ids.next());
    }

    // ───── storefront ─────

    /** Opens an offer shelf view, emits storefront_open and mints the view id the offer events
     * and the closing leg chain to. */
    synchronized void storefrontOpen(String placement) {
        try {
            if (emptyKey(placement, "placement", "storefront_open")) return;
            View view = new View(ids.next());
            view.openedAt = clock.monotonicMillis();
            // Replaces any open view on the placement. Its slots and clicks start over under the
            // new id.
            views.put(placement, view);
            emit("storefront_open", view(view, placement));
        } catch (RuntimeException e) {
            failed("storefront_open", e);
        }
    }

    /** The shelf laid out, ms_since_open measures on this leg, the storefront identity rides on
     * every event of the view after this call. */
    synchronized void storefrontShown(String placement, String storefront, long offersReported) {
        try {
            if (emptyKey(placement, "placement", "storefront_shown")) return;
            View view = openView(placement);
            long now = clock.monotonicMillis();
            // A view opened by this leg has openedAt NONE and sends no ms_since_open.
            Long sinceOpen = view.openedAt == NONE ? null : Math.max(0, now - view.openedAt);
            // Overwritten on each shown. Events already sent keep the storefront they went out
            // with.
            view.storefront = storefront;
            view.shownAt = now;
            emit("storefront_shown", view(view, placement)
                    .putUInt("offers", offersReported)
                    .put("ms_since_open", sinceOpen));
        } catch (RuntimeException e) {
            failed("storefront_shown", e);
        }
    }

    /**
     * Reports one offer shown on the placement's view, from the game's JSON description of the
     * offer. The offer's slot is remembered on the view for later clicks. A payload that is not
     * a JSON object drops the call.
     */
    synchronized void offerShown(String placement, String payloadJson) {
        try {
            if (emptyKey(placement, "placement", "offer_show")) return;
            // A null payload is passed as an empty string. Anything parseProperties does not
            // return as an object drops the call before a view is opened or a slot stored.
            JSONObject payload = Analytics.parseProperties(payloadJson == null ? "" : payloadJson);
            if (payload == null) {
                log.log("analytics: offer_show dropped, the offer show is not a JSON object");
                return;
            }
            View view = openView(placement);
            String offerId = str(payload, "offer");
            String slot = str(payload, "slot");
            // Only when both offer and slot are present. A second show of the same offer on this
            // view replaces its slot.
            if (offerId != null && slot != null) view.slots.put(offerId, slot);
            // The payload's storefront wins for this event only and is not stored on the view.
            String storefront = str(payload, "storefront");
            // position defaults to -1, so putUInt leaves a missing one out. A group_step, price or
            // cost_amount of 0 is left out too. cost_type is wired only when present, so an absent
            // one is left out rather than sent as unknown.
            emit("offer_show", new Props()
                    .put("view_id", view.id)
                    .put("origin", "game")
                    .put("placement", placement)
                    .put("storefront", storefront != null ? storefront : view.storefront)
                    .put("slot", slot)
                    .putUInt("position", payload.optLong("position", -1))
                    .put("offer", offerId)
                    .put("bundle", str(payload, "bundle"))
                    .put("group", str(payload, "group"))
                    .put("group_step", nonZero(payload.optLong("group_step", 0)))
                    .put("override", str(payload, "override"))
                    .put("badges", badges(payload.optJSONArray("badges")))
                    .put("cost_type", str(payload, "cost_type") != null
                            ? wire(str(payload, "cost_type"), COST_TYPES, "cost type") : null)
                    .put("sku", str(payload, "sku"))
                    .put("product_id", str(payload, "product_id"))
                    .put("price", nonZero(payload.optDouble("price", 0)))
                    .put("price_currency", str(payload, "price_currency"))
                    .put("cost_currency", str(payload, "cost_currency"))
                    .put("cost_amount", nonZero(payload.optDouble("cost_amount", 0))));
        } catch (RuntimeException e) {
            failed("offer_show", e);
        }
    }

    /** A cell tapped, chained to the view and to the tapped offer's slot through the open
     * view's reverse index (null when that offer was never shown on this view). */
    synchronized void offerClicked(String placement, String offerId, String costType) {
        try {
            if (emptyKey(placement, "placement", "offer_click")) return;
            // A click with no open view opens one under a fresh id, and the click counts toward
            // that view's storefront_close.
            View view = openView(placement);
            view.clicks++;
            // cost_type is always wired here, so a null one goes out as unknown and is logged.
            emit("offer_click", view(view, placement)
                    .put("slot", offerId != null ? view.slots.get(offerId) : null)
                    .put("offer", offerId)
                    .put("cost_type", wire(costType, COST_TYPES, "cost type")));
        } catch (RuntimeException e) {
            failed("offer_click", e);
        }
    }

    /** The shelf dismissed, the view drops out of the registry. */
    synchronized void storefrontClosed(String placement, String closedBy) {
        try {
            if (emptyKey(placement, "placement", "storefront_close")) return;
            View view = takeView(placement);
            // Duration from the shown leg, else from the open. A view minted by takeView has
            // neither, so it sends no duration_ms and clicks 0.
            long fromMs = view.shownAt != NONE ? view.shownAt : view.openedAt;
            emit("storefront_close", view(view, placement)
                    .put("by", wire(closedBy, CLOSE_BY, "close by"))
                    .put("duration_ms", since(fromMs))
                    .put("clicks", view.clicks));
        } catch (RuntimeException e) {
            failed("storefront_close", e);
        }
    }

    /** The shelf failed, stage render for layout and asset errors, resolve otherwise. */
    synchronized void storefrontFailed(String placement, String reason, String error) {
        try {
            if (emptyKey(placement, "placement", "storefront_failed")) return;
            View view = takeView(placement);
            String wireReason = wire(reason, STOREFRONT_FAIL_REASONS, "storefront fail reason");
            // A reason outside the enum becomes unknown, so its stage is resolve.
            String stage = wireReason.equals("layout_error") || wireReason.equals("asset_error")
                    ? "render" : "resolve";
            emit("storefront_failed", view(view, placement)
                    .put("stage", stage)
                    .put("reason", wireReason)
                    .put("error", error));
        } catch (RuntimeException e) {
            failed("storefront_failed", e);
        }
    }

    private static Props view(View view, String placement) {
        return new Props()
                .put("view_id", view.id)
                .put("origin", "game")
                .put("placement", placement)
                .put("storefront", view.storefront);
    }

    private View openView(String placement) {
        View view = views.get(placement);
        if (view == null) {
            view = new View(ids.next());
            views.put(placement, view);
        }
        return view;
    }

    private View takeView(String placement) {
        View view = views.remove(placement);
        return view != null ? view : new View(ids.next());
    }

    /**
     * A null or empty placement never matches, and the lookup never opens a view.
     */
    private String openViewId(String placement) {
        if (placement == null || placement.isEmpty()) return null;
        View view = views.get(placement);
        return view != null ? view.id : null;
    }

    // ───── monetization ─────

    /**
     * Opens a purchase attempt, validation flow, purchase start leg. The context JSON carries
     * provider, sku, price and price_currency plus the origin context (placement, offer).
     */
    synchronized void purchaseStart(String productId, String contextJson) {
        try {
            if (emptyKey(productId, "product id", "purchase_start")) return;
            JSONObject context = context(contextJson, "purchase_start");
            // A new start replaces any open attempt on the product. end() with the replaced
            // attempt's id then leaves the new one alone.
            Attempt attempt = new Attempt(ids.next());
            attempt.provider = str(context, "provider");
            attempt.sku = str(context, "sku");
            attempt.startedAt = clock.monotonicMillis();
            attempts.put(productId, attempt);
            String placement = str(context, "placement");
            // Taken at start, so open() keeps reporting this view id even after the view closes.
            attempt.viewId = openViewId(placement);
            // price comes only from the context. A missing context or a price of 0, NaN or
            // infinity leaves it out.
            emit("purchase_start", purchase(attempt, productId)
                    .put("price", nonZero(context != null ? context.optDouble("price", 0) : 0))
                    .put("price_currency", str(context, "price_currency"))
                    .put("placement", placement)
                    .put("view_id", attempt.viewId)
                    .put("offer", str(context, "offer")));
        } catch (RuntimeException e) {
            failed("purchase_start", e);
        }
    }

    /** Store leg, the money moved, grant still pending. */
    synchronized void purchaseStoreCompleted(String productId, String transactionId, double price,
                                             String priceCurrency) {
        try {
            if (emptyKey(productId, "product id", "purchase_store_completed")) return;
            Attempt attempt = attempts.get(productId);
            // A store leg with no start opens an attempt with startedAt NONE, so ms_since_start
            // goes unset. The attempt stays open, so a later earn or grant finds it.
            if (attempt == null) {
                attempt = new Attempt(ids.next());
                attempts.put(productId, attempt);
            }
            // After this mark, an earn picks the open attempt with the highest mark, until
            // purchaseGranted or purchaseFailed removes it.
            attempt.grantingMark = ++marks;
            emit("purchase_store_completed", purchase(attempt, productId)
                    .put("transaction_id", transactionId)
                    .put("price", nonZero(price))
                    .put("price_currency", priceCurrency)
                    .put("ms_since_start", since(attempt.startedAt)));
        } catch (RuntimeException e) {
            failed("purchase_store_completed", e);
        }
    }

    /** The grant step ran its course, the close leg and the attempt's end. */
    synchronized void purchaseGranted(String productId) {
        try {
            if (emptyKey(productId, "product id", "purchase_granted")) return;
            // The attempt ends here, so an earn must come before the grant to carry its
            // attempt_id. An unknown product emits under a fresh id.
            Attempt attempt = takeAttempt(productId);
            emit("purchase_granted", purchase(attempt, productId)
                    .put("ms_since_start", since(attempt.startedAt)));
        } catch (RuntimeException e) {
            failed("purchase_granted", e);
        }
    }

    /** The attempt failed, drops the attempt. A stage or reason outside the enum goes out as
     * "unknown". */
    synchronized void purchaseFailed(String productId, String stage, String reason, String error) {
        try {
            if (emptyKey(productId, "product id", "purchase_failed")) return;
            Attempt attempt = takeAttempt(productId);
            emit("purchase_failed", purchase(attempt, productId)
                    .put("stage", wire(stage, PURCHASE_STAGES, "purchase stage"))
                    .put("reason", wire(reason, PURCHASE_FAIL_REASONS, "purchase fail reason"))
                    .put("error", error)
                    .put("ms_since_start", since(attempt.startedAt)));
        } catch (RuntimeException e) {
            failed("purchase_failed", e);
        }
    }

    /** The open attempt of a product as {attempt id, view id}, or null when there is none. */
    @Override
    public synchronized String[] open(String productId) {
        // A new array each call, so a caller writing into it leaves the attempt as it was. The
        // view id slot may be null.
        if (productId == null || productId.isEmpty()) return null;
        Attempt attempt = attempts.get(productId);
        return attempt != null ? new String[]{attempt.id, attempt.viewId} : null;
    }

    @Override
    public synchronized String view(String placement) {
        return openViewId(placement);
    }

    /** Drops the product's open attempt, but only when it is still the given one. */
    @Override
    public synchronized void end(String productId, String attemptId) {
        // Compare-and-remove: a stale attempt id leaves a newer attempt on the product open.
        if (productId == null || attemptId == null) return;
        Attempt attempt = attempts.get(productId);
        if (attempt != null && attempt.id.equals(attemptId)) attempts.remove(productId);
    }

    private static Props purchase(Attempt attempt, String productId) {
        return new Props()
                .put("attempt_id", attempt.id)
                .put("flow", "validate")
                .put("provider", attempt.provider)
                .put("product_id", productId)
                .put("sku", attempt.sku);
    }

    private Attempt takeAttempt(String productId) {
        Attempt attempt = attempts.remove(productId);
        return attempt != null ? attempt : new Attempt(ids.next());
    }

    /** The attempt a currency earn is bound to: the open attempt whose store leg completed
     * last, or null. */
    private String grantingAttemptId() {
        Attempt candidate = null;
        // HashMap order does not matter. Marks are unique, so the strict > picks the single
        // highest one.
        for (Attempt attempt : attempts.values()) {
            if (attempt.grantingMark > 0
                    && (candidate == null || attempt.grantingMark > candidate.grantingMark)) {
                candidate = attempt;
            }
        }
        return candidate != null ? candidate.id : null;
    }

    /** The open show that last paid out its reward, or null. */
    private String rewardedShowId() {
        Show candidate = null;
        for (Show show : shows.values()) {
            if (show.rewardedMark > 0
                    && (candidate == null || show.rewardedMark > candidate.rewardedMark)) {
                candidate = show;
            }
        }
        return candidate != null ? candidate.id : null;
    }

    // ───── wire helpers ─────

    private boolean emptyKey(String key, String what, String command) {
        // Only null and "" count as empty, so a blank key of spaces passes.
        if (key != null && !key.isEmpty()) return false;
        log.log("analytics: " + command + " dropped, the " + what + " is empty");
        return true;
    }

    private String wire(String value, Set<String> values, String what) {
        // A null value is logged as 'null' and sent as unknown. "unknown" is in every set and
        // passes without a log.
        if (value != null && values.contains(value)) return value;
        log.log("analytics: " + what + " '" + value + "' is not known, sent as unknown");
        return "unknown";
    }

    /** Parses a context JSON into a mapping, an empty string gives null, a string that is not a
     * JSON object gives null and logs an error. */
    private JSONObject context(String contextJson, String command) {
        // A null or empty context is not an error and logs nothing.
        if (contextJson == null || contextJson.isEmpty()) return null;
        JSONObject context = Analytics.parseProperties(contextJson);
        if (context == null) {
            log.log("analytics: " + command + " context ignored, it is not a JSON object");
        }
        return context;
    }

    /** Milliseconds from an in-flight mark to now, null when the leg has no start to measure
     * from. */
    private Long since(Long startMs) {
        if (startMs == null || startMs == NONE) return null;
        // Clamped so a clock stepping backwards gives 0, not a negative duration.
        return Math.max(0, clock.monotonicMillis() - startMs);
    }

    private void emit(String name, Props props) {
        try {
            // Each emit fails alone. When the sink throws, the next event of the same call still
            // goes out, such as the set_state after a currency event.
            sink.track(name, props.json);
        } catch (RuntimeException e) {
            log.log("analytics: event '" + name + "' dropped: " + e);
        }
    }

    private void failed(String name, RuntimeException e) {
        // State changed before the throw stays as it is and is not rolled back.
        log.log("analytics: event '" + name + "' dropped: " + e);
    }

    // ───── field helpers ─────

    private static String str(JSONObject o, String k) {
        // JSON null counts as absent, which optString alone would return as text. A non-string
        // value comes back as its text, and an empty string counts as absent.
        if (o == null || o.isNull(k)) return null;
        String v = o.optString(k, null);
        return v != null && !v.isEmpty() ? v : null;
    }

    private static Long nonZero(long v) {
        return v != 0 ? v : null;
    }

    private static Double nonZero(double v) {
        // Zero, NaN and both infinities go out unset.
        return v != 0 && !Double.isNaN(v) && !Double.isInfinite(v) ? v : null;
    }

    /** The badge list in order, blank entries are dropped, an empty list nulls the field. */
    private static JSONArray badges(JSONArray raw) {
        if (raw == null) return null;
        JSONArray badges = new JSONArray();
        for (int i = 0; i < raw.length(); i++) {
            String value = raw.optString(i, null);
            // isNull drops JSON null entries that optString would return as text.
            if (value != null && !value.isEmpty() && !raw.isNull(i)) badges.put(value);
        }
        return badges.length() != 0 ? badges : null;
    }

    private static Set<String> enumOf(String... values) {
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values)));
    }

    /** The wire enums, the game's own copy (step names, storefronts, placements) is never in an
     * enum. */
    private static final Set<String> AD_FORMATS = enumOf("unknown", "banner", "interstitial",
            "rewarded", "rewarded_interstitial", "app_open", "native", "mrec");
    /** The formats whose show id rides on the impression. */
    private static final Set<String> FULLSCREEN = enumOf("interstitial", "rewarded",
            "rewarded_interstitial", "app_open");
    private static final Set<String> AD_FAIL_REASONS = enumOf("unknown", "not_ready", "capped",
            "display_error");
    private static final Set<String> PRECISIONS = enumOf("unknown", "exact", "estimated",
            "publisher_defined");
    private static final Set<String> CLOSE_BY = enumOf("unknown", "player", "purchase", "game");
    private static final Set<String> STOREFRONT_FAIL_REASONS = enumOf("unknown", "empty", "capped",
            "not_ready", "layout_error", "asset_error", "network");
    private static final Set<String> COST_TYPES = enumOf("unknown", "sku", "currency", "ad_views",
            "free");
    private static final Set<String> PURCHASE_STAGES = enumOf("unknown", "start", "checkout",
            "store", "validation", "grant", "finish");
    private static final Set<String> PURCHASE_FAIL_REASONS = enumOf("unknown", "cancelled",
            "not_initialized", "busy", "no_sku", "store_unavailable", "already_owned",
            "store_error", "network", "invalid", "already_used", "checkout_used", "item_unknown");
    private static final Set<String> TUTORIAL_FAIL_REASONS = enumOf("unknown", "skipped", "quit");

    /** One in-flight ad show record, its id, the fields it rides on and the timing marks. */
    private static final class Show {
        final String id;
        String format;
        String mediation;
        String placement;
        /** The mark of the reward payout, 0 when it never earned one. */
        long rewardedMark;
        /**
         * NONE until adShow sets it. Records minted by openShow or takeShow keep NONE.
         */
        long shownAt = NONE;
        long displayedAt = NONE;

        Show(String id) {
            this.id = id;
        }
    }

    /** One in-flight storefront view, id, the shown storefront, the clicks counter, the slot
     * reverse index and the timing marks. */
    private static final class View {
        final String id;
        String storefront;
        long openedAt = NONE;
        long shownAt = NONE;
        /**
         * Counts the offer_click calls on this view, including one that opened it.
         */
        long clicks;
        /**
         * Offer id to the slot it was last shown in.
         */
        final Map<String, String> slots = new HashMap<>();

        View(String id) {
            this.id = id;
        }
    }

    /** One in-flight purchase attempt, id, provider and sku, the open view and the timing
     * marks. */
    private static final class Attempt {
        final String id;
        String provider;
        String sku;
        String viewId;
        /** The mark of the store leg, 0 while the store leg never completed. */
        long grantingMark;
        long startedAt = NONE;

        Attempt(String id) {
            this.id = id;
        }
    }

    /** A JSONObject builder that drops nulls and empty strings, the nullable fields go out
     * unset. */
    private static final class Props {
        final JSONObject json = new JSONObject();

        Props put(String k, Object v) {
            // Null and "" are dropped so optional fields go unset, but 0 and false are kept.
            if (v == null) return this;
            if (v instanceof String && ((String) v).isEmpty()) return this;
            // A value JSONObject rejects, such as a NaN or infinite revenue_usd, is left out
            // without failing the rest of the event.
            try {
                json.put(k, v);
            } catch (JSONException ignored) {
            }
            return this;
        }

        /** A non-negative value, a negative one leaves the field out. */
        Props putUInt(String k, long v) {
            // Zero is kept, only negatives are left out.
            return v >= 0 ? put(k, v) : this;
        }
    }
}
