/*
 * Tracks the user's Google Play subscription level (0 none, 1 for the pro product, 2 for the
 * studio product) and drives purchases, with BillingGate holding the status and the revision that
 * every asynchronous callback checks before it acts. refresh connects the BillingClient when
 * needed, checkAccess queries owned subscriptions and hands them to the gate, and queryCatalog
 * loads monthly prices and, when gate.catalog names a product, launch starts the billing flow.
 * Billing callbacks are moved onto the UI thread, retries and timeouts are posted on a main-looper
 * Handler, and publish pushes each state to the page through MainActivity.js.
 */
package kg.oppa.scan;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class Shop implements PurchasesUpdatedListener {
    private static final String PRO = "kg.oppa.scan.pro.monthly";
    private static final String STUDIO = "kg.oppa.scan.studio.monthly";
    private static final String SUB = "subs";
    /**
     * Preference key persisting gate.waitingForStore so the constructor can seed the gate with it
     * after a restart.
     */
    private static final String LOCK = "awaitingStore";
    private final MainActivity app; private final Handler main = new Handler(Looper.getMainLooper());
    private final BillingGate gate; private BillingClient client;
    private final SharedPreferences checkout; private boolean closed, connecting, connectedOnce;
    private boolean active, showingPlans, restoreRequested; private int failures;
    /**
     * acknowledging holds tokens with a request in flight and acknowledged those confirmed this
     * session, so each token is sent at most once at a time.
     */
    private final Set<String> acknowledging = new HashSet<>(), acknowledged = new HashSet<>();
    /**
     * Per-token count of transient acknowledge failures, capped at three retries.
     */
    private final Map<String, Integer> ackRetries = new HashMap<>();
    private final Runnable retry = this::retryIfNeeded;

    Shop(MainActivity app) {
        this.app = app;
        checkout = app.getSharedPreferences("oppa.billing", Activity.MODE_PRIVATE);
        gate = new BillingGate(false, checkout.getBoolean(LOCK, false));
        client = newClient();
    }
    private void retryIfNeeded() {
        // Runs only while resumed and only from the three statuses a fresh query can recover from.
        if (active && !closed && (gate.status() == BillingGate.Status.OFFLINE || gate.status() == BillingGate.Status.CONFIRMING || gate.status() == BillingGate.Status.NO_PRICES)) refresh(false);
    }
    private BillingClient newClient() {
        return BillingClient.newBuilder(app).setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
    }
    int level() { return gate.level(); }
    /**
     * Ads stay off while the gate is in SETUP, whatever adsAllowed reports.
     */
    boolean allowAds() { return gate.adsAllowed() && gate.status() != BillingGate.Status.SETUP; }
    /**
     * Clearing every Handler message also drops pending retries, timeouts and acknowledge retries.
     */
    void close() { closed = true; gate.close(); main.removeCallbacksAndMessages(null); client.endConnection(); }
    void resume() { active = true; failures = 0; refresh(false); }
    void pause() { active = false; main.removeCallbacks(retry); if (gate.preparing()) gate.refresh(); }
    void paywall(boolean visible) { showingPlans = visible; if (!visible && gate.preparing()) refresh(false); }
    private void retryLater() {
        // failures is shifted by twice its value before the increment: 0 gives 1000 ms, 1 gives
        // 4000 ms, 2 gives 16000 ms; at 3 nothing is posted until resume, a user refresh, a
        // purchase update or a successful catalog query resets it.
        if (active && !closed && failures < 3) {
            main.removeCallbacks(retry);
            // Back off 1s, 4s, 16s
            main.postDelayed(retry, 1000L << failures++ * 2);
        }
    }
    private static boolean transientError(BillingResult r) {
        int c = r.getResponseCode();
        return c == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
                || c == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
                || c == BillingClient.BillingResponseCode.ERROR
                || c == BillingClient.BillingResponseCode.NETWORK_ERROR;
    }
    /**
     * Callbacks for a superseded revision are ignored; the restore toast is shown only when the
     * user asked for the check.
     */
    private void failed(int revision, boolean retryable) {
        if (gate.current(revision)) {
            gate.offline(revision);
            if (restoreRequested) app.toast("Не удалось проверить подписки. Проверьте подключение к Google Play.");
            restoreRequested = false;
            publish();
            if (retryable) retryLater();
        }
    }
    /**
     * A user-triggered refresh is honoured only while resumed with the plans shown and no purchase
     * opening or being prepared; it resets the back-off and makes the outcome toast.
     */
    void refresh(boolean userAction) {
        if (closed) return;
        if (gate.status() == BillingGate.Status.SETUP) { publish(); return; }
        if (userAction) {
            if (!active || !showingPlans || gate.status() == BillingGate.Status.OPENING || gate.preparing()) return;
            failures = 0; restoreRequested = true;
        }
        main.removeCallbacks(retry);
        // A connection attempt in flight calls refresh again itself once setup finishes.
        if (connecting) return;
        int revision = gate.refresh(); publish();
        // Explicit connection is needed only until the first successful setup; after that queries
        // go straight out, relying on the automatic reconnection enabled in newClient.
        if (!connectedOnce && !client.isReady()) { connecting = true; connect(); return; }
        checkAccess(revision);
    }
    private void checkAccess(int revision) {
        // Watchdog: if this revision is still CHECKING after 30 s, it is treated as a retryable
        // failure.
        main.postDelayed(() -> { if (gate.current(revision) && gate.status() == BillingGate.Status.CHECKING) failed(revision, true); }, 30000L);
        QueryPurchasesParams query = QueryPurchasesParams.newBuilder().setProductType(SUB).build();
        client.queryPurchasesAsync(query, (result, purchases) -> app.runOnUiThread(() -> {
            if (!gate.current(revision)) return;
            if (!ok(result)) { failed(revision, transientError(result)); return; }
            int level = 0; boolean pending = false, unverified = false;
            for (Purchase p : purchases) {
                // A purchase containing both products counts as studio; other products are
                // ignored.
                int itemLevel = p.getProducts().contains(STUDIO) ? 2 : p.getProducts().contains(PRO) ? 1 : 0;
                if (itemLevel == 0) continue;
                // Pending and unverified purchases grant no level but are reported to the gate and
                // chosen toast.
                if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) { pending = true; continue; }
                if (!verified(p)) { unverified = true; continue; }
                level = Math.max(level, itemLevel);
                // Only purchases that passed verification are acknowledged.
                if (!p.isAcknowledged()) acknowledge(p.getPurchaseToken());
            }
            boolean explicitRestore = restoreRequested; restoreRequested = false;
            // entitlements returns whether the price catalog should be loaded next; otherwise a
            // CONFIRMING status keeps polling with back-off.
            boolean query2 = gate.entitlements(revision, level, pending, unverified, explicitRestore); publish();
            if (explicitRestore) app.toast(unverified ? "Google Play не подтвердил подпись покупки." : pending ? "Ожидается подтверждение оплаты." : level == 0 ? "Активных подписок нет." : "Доступ восстановлен.");
            if (query2) queryCatalog(revision);
            else if (gate.status() == BillingGate.Status.CONFIRMING) retryLater();
        }));
    }
    private void acknowledge(String token) {
        // Set.add returning false means a request for this token is already in flight.
        if (closed || token.isEmpty() || acknowledged.contains(token) || !acknowledging.add(token)) return;
        client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build(), r -> app.runOnUiThread(() -> {
            if (closed) return;
            acknowledging.remove(token);
            if (ok(r)) { acknowledged.add(token); ackRetries.remove(token); return; }
            int attempts = ackRetries.getOrDefault(token, 0);
            if (transientError(r) && attempts < 3) {
                ackRetries.put(token, attempts + 1);
                // Delays are 2 s, 8 s and 32 s for attempts 0, 1 and 2, and the retry runs only
                // while resumed and still entitled.
                main.postDelayed(() -> { if (active && gate.level() > 0 && !closed) acknowledge(token); }, 2000L << attempts * 2);
                return;
            }
            // Reached on a non-transient error or once three retries are used up.
            app.toast("Не удалось подтвердить оплату. Проверьте сеть и восстановите покупку.");
        }));
    }
    private void queryCatalog(int revision) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : Arrays.asList(PRO, STUDIO))
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(SUB).build());
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), (result, details) -> app.runOnUiThread(() -> {
            if (!gate.current(revision)) return;
            Map<String, BillingGate.Quote> quotes = new HashMap<>(); Map<String, ProductDetails> byId = new HashMap<>();
            // On failure quotes stays empty but is still passed to the gate; otherwise only
            // products with a qualifying monthly offer get a quote.
            if (ok(result)) for (ProductDetails product : details.getProductDetailsList()) {
                String id = product.getProductId();
                if (!PRO.equals(id) && !STUDIO.equals(id)) continue;
                ProductDetails.SubscriptionOfferDetails offer = monthly(product);
                if (offer == null) continue;
                // monthly guarantees this offer has exactly one pricing phase.
                ProductDetails.PricingPhase phase = offer.getPricingPhases().getPricingPhaseList().get(0);
                quotes.put(id, new BillingGate.Quote(phase.getFormattedPrice(), phase.getPriceCurrencyCode(), phase.getPriceAmountMicros(), offer.getBasePlanId()));
                byId.put(id, product);
            }
            String launch = gate.catalog(revision, quotes); publish();
            if (!ok(result)) { if (transientError(result)) retryLater(); return; }
            failures = 0;
            // byId has no entry for a product without a monthly offer; launch then gets null,
            // finds no offer and reports a failed result.
            if (launch != null) launch(byId.get(launch));
        }));
    }
    private void connect() {
        // The client is captured so the timeout and listener ignore themselves once it has been
        // replaced; on timeout a fresh client takes over, the old one is ended and a retryable
        // failure is reported.
        BillingClient time = client; Runnable timeout = () -> {
            if (!closed && time == client && connecting) {
                connecting = false; client = newClient();
                time.endConnection(); failed(gate.revision(), true);
            }
        };
        main.postDelayed(timeout, 30000L);
        time.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                app.runOnUiThread(() -> {
                    if (closed || time != client || !connecting) return;
                    main.removeCallbacks(timeout); connecting = false;
                    // connectedOnce makes the repeated refresh go straight to checkAccess.
                    if (ok(result)) { connectedOnce = true; refresh(false); }
                    else failed(gate.revision(), transientError(result));
                });
            }
            @Override public void onBillingServiceDisconnected() {
                app.runOnUiThread(() -> {
                    // Unlike setup, this does not require a connection in progress, so a later
                    // disconnect also marks the gate offline.
                    if (closed || time != client) return;
                    main.removeCallbacks(timeout); connecting = false; failed(gate.revision(), true);
                });
            }
        });
    }
    /**
     * The purchases list is not used; every outcome triggers a fresh refresh, and gate.result gets
     * false only for a user cancel.
     */
    @Override public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        app.runOnUiThread(() -> {
            if (closed) return;
            boolean canceled = result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED;
            if (!ok(result) && !canceled)
                app.toast("Проверяем статус покупки в Google Play.");
            gate.result(!canceled);
            failures = 0; refresh(false);
        });
    }
    /**
     * Only PURCHASED items for this app's package can pass; the RSA signature over the original
     * JSON is checked with SHA1withRSA, and any exception counts as unverified.
     */
    private boolean verified(Purchase p) {
        if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED || !app.getPackageName().equals(p.getPackageName())) return false;
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("", Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key); signature.update(p.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(p.getSignature(), Base64.DEFAULT));
        } catch (Exception ignored) { return false; }
    }
    private static boolean ok(BillingResult r) { return r.getResponseCode() == BillingClient.BillingResponseCode.OK; }
    /**
     * Picks the first base-plan offer (no offer id) with one paid phase billed every month that
     * recurs indefinitely; returns null for a null product or when none qualifies.
     */
    private ProductDetails.SubscriptionOfferDetails monthly(ProductDetails product) {
        if (product != null && product.getSubscriptionOfferDetails() != null) for (ProductDetails.SubscriptionOfferDetails offer : product.getSubscriptionOfferDetails()) {
            List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
            if (offer.getOfferId() == null && phases.size() == 1 && phases.get(0).getPriceAmountMicros() > 0
                    && "P1M".equals(phases.get(0).getBillingPeriod())
                    && phases.get(0).getRecurrenceMode() == ProductDetails.RecurrenceMode.INFINITE_RECURRING) return offer;
        }
        return null;
    }
    void publish() {
        if (closed) return;
        // The flag is not persisted during SETUP and is written only when it differs from the
        // stored value.
        if (gate.status() != BillingGate.Status.SETUP && checkout.getBoolean(LOCK, false) != gate.waitingForStore())
            checkout.edit().putBoolean(LOCK, gate.waitingForStore()).apply();
        // Page call arguments: level, prices as JSON, status name in quotes, revision, ads flag.
        app.js("setAccount(" + gate.level() + "," + new JSONObject(gate.prices()) + ",'"
                + gate.status().name() + "'," + gate.revision() + "," + gate.adsAllowed() + ")");
        app.reconcileBanner();
    }
    void buy(String id, int previous) {
        if (closed || !active || !showingPlans) return;
        // Without a ready client, buying falls back to a refresh instead.
        if (!client.isReady()) { refresh(false); return; }
        int revision = gate.prepare(id, previous);
        // A negative revision means the gate refused the purchase; the state is still published.
        if (revision < 0) { publish(); return; }
        // The purchase re-checks ownership first; the launch happens later when entitlements leads
        // to the catalog and gate.catalog names this product.
        main.removeCallbacks(retry); publish(); checkAccess(revision);
    }
    private void launch(ProductDetails product) {
        ProductDetails.SubscriptionOfferDetails monthly = monthly(product);
        // Conditions are rechecked because the user may have left the plans or the activity
        // between the queries and this call.
        if (!active || !showingPlans || app.isFinishing() || monthly == null || !client.isReady()) { gate.result(false); refresh(false); return; }
        BillingFlowParams.ProductDetailsParams item = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(product).setOfferToken(monthly.getOfferToken()).build();
        BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(item)).build();
        BillingResult r = client.launchBillingFlow(app, params);
        if (!ok(r)) {
            // Only ITEM_ALREADY_OWNED is reported as a positive result.
            gate.result(r.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
            app.toast("Не удалось открыть оплату. Обновляем статус в Google Play.");
            refresh(false);
        }
    }
}
