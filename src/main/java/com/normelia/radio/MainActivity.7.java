/*
 * Builds the monetization screens in code: a sponsor ribbon, a rotating promo strip, a searchable
 * sponsor and affiliate list, and a panel of advertising slots. loadMonetizationData shows
 * placeholders, fetches the catalog asynchronously, then stores it in cachedMonetization and
 * pushes it to the ad, magazine and music-profile controllers. After that it rebinds the ribbon,
 * ticker and both lists. The render methods read only cachedMonetization and return early while it
 * is null, so none of them has content before the first successful fetch. The make* factory
 * methods give every card, pill, label and button a shared look drawn from the color constants.
 */
package com.normelia.radio;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Every monetization view below is created in code from the factory methods rather than inflated
 * from layout resources.
 */
public class MainActivity extends AppCompatActivity {

    private AdBreakAdMobController adMobController;
    private MagazineViewController magazineController;
    private MusicProfileDialog musicProfileDialog;

    /**
     * Dark palette shared by all factory methods: background, surface and card shades, a border
     * tone, three accent colors, and primary and muted text.
     */
    private static final int COLOR_BG = Color.parseColor("#0A0A0F");
    private static final int COLOR_SURFACE = Color.parseColor("#13131F");
    private static final int COLOR_CARD = Color.parseColor("#1A1A2B");
    private static final int COLOR_BORDER = Color.parseColor("#2A2A40");
    private static final int COLOR_CRIMSON = Color.parseColor("#FF1E56");
    private static final int COLOR_AMBER = Color.parseColor("#F59E0B");
    private static final int COLOR_GREEN = Color.parseColor("#10B981");
    private static final int COLOR_TEXT = Color.parseColor("#F8FAFC");
    private static final int COLOR_MUTED = Color.parseColor("#94A3B8");

    // --- MONETIZACIÓN ---
    private MonetizationRepository monetizationRepo;
    /**
     * Last catalog that loaded successfully, or null until the first fetch succeeds. Both render
     * methods skip work while it is null, and a failed refresh keeps it so that content already
     * shown stays on screen.
     */
    private MonetizationRepository.MonetizationData cachedMonetization;

    /**
     * Both list containers are cleared and refilled on every render, so any child views added from
     * outside are lost on the next refresh.
     */
    private LinearLayout sponsorsListContainer;
    private LinearLayout advertiseListContainer;
    private EditText sponsorSearchInput;
    private LinearLayout presentedRibbon;
    private TextView presentedBadgeView;
    private TextView presentedTitleView;
    private LinearLayout promoStrip;
    private TextView promoBadgeView;
    private TextView promoTextView;

    /**
     * Read when the promo strip is rebuilt: the strip shows only on tab 0 and only when not in
     * landscape.
     */
    private boolean isLandscapeMode = false;
    private int activeTab = 0;
    /**
     * Raw search text. It is trimmed for matching, but the no-results message quotes it untrimmed.
     * A null value is treated as an empty query.
     */
    private String sponsorQuery = "";

    /**
     * One entry in the promo strip. sponsorId is empty for affiliate links and for the advertise
     * entry, and only the advertise entry sets opensAdvertiseTab.
     */
    private static final class PromoTickerItem {
        final String badge;
        final String text;
        final String url;
        final String sponsorId;
        final boolean opensAdvertiseTab;

        PromoTickerItem(String badge, String text, String url, String sponsorId, boolean opensAdvertiseTab) {
            this.badge = badge;
            this.text = text;
            this.url = url;
            this.sponsorId = sponsorId;
            this.opensAdvertiseTab = opensAdvertiseTab;
        }
    }

    private final List<PromoTickerItem> tickerItems = new ArrayList<>();
    /**
     * Position in tickerItems. bindCurrentTicker wraps it with a modulo, so with 5 items an index
     * of 7 shows item 2.
     */
    private int tickerIndex = 0;

    private void loadMonetizationData() {
        // Placeholders go in before the fetch starts, so on a retry the error cards are replaced
        // right away.
        showLoadingPlaceholders();
        monetizationRepo.fetchAsync(new MonetizationRepository.Callback() {
            @Override
            public void onSuccess(MonetizationRepository.MonetizationData data) {
                // The activity may have closed while the fetch was running, and touching its views
                // then would act on a dead screen.
                if (isDestroyed() || isFinishing()) return;
                cachedMonetization = data;
                if (adMobController != null) adMobController.onConfigUpdated(data.adMobConfig);
                if (magazineController != null) {
                    magazineController.updateMonetization(data.adMobConfig, data.musicAffiliates);
                }
                if (musicProfileDialog != null) {
                    musicProfileDialog.updateMonetization(data.adMobConfig, data.musicAffiliates);
                }
                // Each of these views is rebuilt from the same fresh data. The sponsor list also
                // rebinds here, so an active search is applied again to the new catalog.
                bindPresentedBy(data.presentedBy, data.sponsors);
                rebuildPromoTicker(data);
                renderSponsorsOverlay();
                renderAdvertiseOverlay();
            }

            @Override
            public void onError(String reason) {
                if (isDestroyed() || isFinishing()) return;
                // On failure only the lists change. The ribbon and ticker keep whatever they last
                // showed.
                renderRetryState(reason);
            }
        });
    }

    private void bindPresentedBy(MonetizationRepository.PresentedBy presentedBy,
                                 List<MonetizationRepository.SponsorItem> sponsors) {
        // The ribbon is hidden when there is no sponsor, when it is disabled or when the name is
        // empty. Name and tagline are assumed non-null here.
        if (presentedBy == null || !presentedBy.enabled || presentedBy.name.isEmpty()) {
            presentedRibbon.setVisibility(View.GONE);
            return;
        }
        // The badge uses the server label, or a default Spanish label when that is missing or
        // empty. It is passed to AppLang.t together with an English alternative.
        presentedBadgeView.setText(AppLang.t(this,
                presentedBy.label != null && !presentedBy.label.isEmpty() ? presentedBy.label : "PRESENTADO POR",
                "PRESENTED BY"));
        // With a tagline the title becomes "name · tagline". Without one it is just the name.
        presentedTitleView.setText(presentedBy.tagline.isEmpty()
                ? presentedBy.name
                : (presentedBy.name + " · " + presentedBy.tagline));
        String sponsorId = "";
        // Finds the sponsor record behind the ribbon by URL or by name, ignoring case, so the
        // click can be tracked. The first match wins. With no match the ID stays empty, and clicks
        // open the URL without being tracked.
        for (MonetizationRepository.SponsorItem sponsor : sponsors) {
            if (sponsor.url.equalsIgnoreCase(presentedBy.url)
                    || sponsor.name.equalsIgnoreCase(presentedBy.name)) {
                sponsorId = sponsor.id;
                break;
            }
        }
        final String finalSponsorId = sponsorId;
        presentedRibbon.setOnClickListener(v -> {
            if (!finalSponsorId.isEmpty()) monetizationRepo.trackSponsorClickAsync(finalSponsorId);
            openExternalUrl(presentedBy.url);
        });
        presentedRibbon.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the ticker in a fixed order: all sponsors, then all affiliate links, then a single
     * advertise entry. Because that last entry is always added, the list has at least one item
     * after a rebuild.
     */
    private void rebuildPromoTicker(MonetizationRepository.MonetizationData data) {
        tickerItems.clear();
        for (MonetizationRepository.SponsorItem sponsor : data.sponsors) {
            // For example, name "Café Luna" with headline "2x1 hoy" gives "Café Luna — 2x1 hoy".
            // With an empty headline the text is just the name.
            String text = sponsor.name + (sponsor.headline.isEmpty() ? "" : " — " + sponsor.headline);
            tickerItems.add(new PromoTickerItem(sponsor.badge, text, sponsor.url, sponsor.id, false));
        }
        for (MonetizationRepository.AffiliateLink affiliate : data.affiliateLinks) {
            tickerItems.add(new PromoTickerItem(affiliate.provider.toUpperCase(),
                    affiliate.label, affiliate.url, "", false));
        }
        // Lowest price among available slots that cost more than zero, capped at 99. For prices
        // 150, 49 and 0, the result is 49. If no slot costs under 99, the entry says 99.
        int precioDesde = 99;
        for (MonetizationRepository.SponsorSlot slot : data.sponsorSlots) {
            if (slot.isAvailable() && slot.priceUsd > 0 && slot.priceUsd < precioDesde) {
                precioDesde = slot.priceUsd;
            }
        }
        tickerItems.add(new PromoTickerItem("ANÚNCIATE",
                "Patrocina tu marca en Onda Sonora FM desde $" + precioDesde + "/mes", "", "", true));
        // Restarts rotation at the first item, because the old index may not point at the same
        // entry in the new list.
        tickerIndex = 0;
        bindCurrentTicker();
        promoStrip.setVisibility(activeTab == 0 && !tickerItems.isEmpty() && !isLandscapeMode
                ? View.VISIBLE : View.GONE);
    }

    private void bindCurrentTicker() {
        if (tickerItems.isEmpty()) return;
        // The modulo keeps any non-negative index inside the list even after it shrinks.
        PromoTickerItem item = tickerItems.get(tickerIndex % tickerItems.size());
        promoBadgeView.setText(item.badge);
        promoTextView.setText(item.text);
    }

    private void showLoadingPlaceholders() {
        sponsorsListContainer.removeAllViews();
        advertiseListContainer.removeAllViews();
        sponsorsListContainer.addView(makeMutedNote("Cargando patrocinadores y conciertos en vivo..."));
        advertiseListContainer.addView(makeMutedNote("Cargando espacios publicitarios y Stripe Checkout..."));
    }

    private void renderRetryState(String reason) {
        // Error cards appear only when nothing has ever loaded.
        if (cachedMonetization != null) {
            // Conserva el último catálogo bueno cuando un refresco falla.
            return;
        }
        sponsorsListContainer.removeAllViews();
        advertiseListContainer.removeAllViews();
        sponsorsListContainer.addView(makeRetryCard("No se pudieron cargar los patrocinadores (" + reason + ")."));
        advertiseListContainer.addView(makeRetryCard("No se pudieron cargar los espacios publicitarios (" + reason + ")."));
        // Even on failure, the advertise panel offers a direct contact card addressed to a fixed
        // mailbox.
        addDirectContactCard(advertiseListContainer, "info@ondasonora.example");
    }

    private LinearLayout makeRetryCard(String message) {
        LinearLayout card = makeCardContainer();
        card.addView(makeMutedNote(message));
        // Retry runs the whole load again, placeholders included.
        Button retryButton = makeActionButton("Reintentar", COLOR_CRIMSON, v -> loadMonetizationData());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(10);
        card.addView(retryButton, lp);
        return card;
    }

    private void renderSponsorsOverlay() {
        if (cachedMonetization == null) return;
        sponsorsListContainer.removeAllViews();
        String query = sponsorQuery == null ? "" : sponsorQuery.trim();

        // Con búsqueda activa, sólo quedan los patrocinadores con puntuación difusa no negativa,
        // ordenados por esa puntuación.
        List<MonetizationRepository.SponsorItem> sponsors = new ArrayList<>();
        // Sponsor filter. With a query, a sponsor stays only if its name, headline, badge and copy
        // together score at least zero. With no query, every sponsor stays.
        for (MonetizationRepository.SponsorItem sponsor : cachedMonetization.sponsors) {
            if (!query.isEmpty()
                    && FuzzySearchEngine.score(query, sponsor.name, sponsor.headline,
                    sponsor.badge, sponsor.copy) < 0) {
                continue;
            }
            sponsors.add(sponsor);
        }
        if (!query.isEmpty() && sponsors.size() > 1) {
            final String q = query;
            // Sorted ascending by score, and the score is recomputed on each comparison.
            // Collections.sort is stable, so ties keep catalog order.
            Collections.sort(sponsors, Comparator.comparingInt(s ->
                    FuzzySearchEngine.score(q, s.name, s.headline, s.badge, s.copy)));
        }

        List<MonetizationRepository.AffiliateLink> affiliates = new ArrayList<>();
        // Affiliates are listed only when enabled and non-empty. The section title counts as a
        // third scored field for every link, so a query that matches the title adds to each link's
        // score.
        if (cachedMonetization.affiliatesEnabled && !cachedMonetization.affiliateLinks.isEmpty()) {
            for (MonetizationRepository.AffiliateLink affiliate : cachedMonetization.affiliateLinks) {
                if (!query.isEmpty()
                        && FuzzySearchEngine.score(query, affiliate.label,
                        affiliate.provider, cachedMonetization.affiliatesTitle) < 0) {
                    continue;
                }
                affiliates.add(affiliate);
            }
            if (!query.isEmpty() && affiliates.size() > 1) {
                final String q = query;
                Collections.sort(affiliates, Comparator.comparingInt(a ->
                        FuzzySearchEngine.score(q, a.label, a.provider,
                                cachedMonetization.affiliatesTitle)));
            }
        }

        // "¿Quisiste decir...?": rescate de acentos sobre el catálogo VISIBLE.
        if (!query.isEmpty()) {
            // Suggestions come only from the names, headlines, copy and labels that passed the
            // filter, and at most 6 are requested.
            List<String> catalog = new ArrayList<>();
            for (MonetizationRepository.SponsorItem sponsor : sponsors) {
                catalog.add(sponsor.name);
                catalog.add(sponsor.headline);
                catalog.add(sponsor.copy);
            }
            for (MonetizationRepository.AffiliateLink affiliate : affiliates) {
                catalog.add(affiliate.label);
            }
            List<String> accentHints = FuzzySearchEngine.extractAccentedSuggestions(
                    query, catalog, 6);
            if (!accentHints.isEmpty()) {
                // The hint row is built only when at least one suggestion exists. It sits at the
                // top of the list so it can scroll sideways above the results.
                HorizontalScrollView hintsScroll = new HorizontalScrollView(this);
                hintsScroll.setHorizontalScrollBarEnabled(false);
                LinearLayout hintsRow = new LinearLayout(this);
                hintsRow.setOrientation(LinearLayout.HORIZONTAL);
                hintsRow.setGravity(Gravity.CENTER_VERTICAL);
                TextView hintLabel = new TextView(this);
                hintLabel.setText("✨ Con acento:");
                hintLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f);
                hintLabel.setTypeface(Typeface.DEFAULT_BOLD);
                hintLabel.setTextColor(COLOR_MUTED);
                LinearLayout.LayoutParams hintLabelLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                hintLabelLp.rightMargin = dp(6);
                hintsRow.addView(hintLabel, hintLabelLp);
                for (String suggestion : accentHints) {
                    TextView chip = new TextView(this);
                    chip.setText(suggestion);
                    chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
                    chip.setTypeface(Typeface.DEFAULT_BOLD);
                    chip.setTextColor(COLOR_AMBER);
                    chip.setPadding(dp(10), dp(4), dp(10), dp(4));
                    chip.setBackground(makeRoundedBg(COLOR_SURFACE, dp(12), dp(1), COLOR_AMBER));
                    // A chip click puts the suggestion into the search box and moves the cursor to
                    // its end.
                    chip.setOnClickListener(v -> {
                        sponsorSearchInput.setText(suggestion);
                        sponsorSearchInput.setSelection(suggestion.length());
                    });
                    LinearLayout.LayoutParams chipLp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    chipLp.rightMargin = dp(6);
                    hintsRow.addView(chip, chipLp);
                }
                hintsScroll.addView(hintsRow);
                sponsorsListContainer.addView(hintsScroll, bottomMarginLp(10));
            }
        }

        // Etiqueta "Patrocinadores Oficiales" SOLO si hay patrocinadores que mostrar:
        // si la búsqueda filtró a cero patrocinadores, el empty state filtrado se
        // muestra pelado, sin una etiqueta huérfana encima.
        if (!sponsors.isEmpty() || query.isEmpty()) {
            TextView headerOfficial = makeSectionLabel("PATROCINADORES OFICIALES");
            sponsorsListContainer.addView(headerOfficial);
        }

        // Counts sponsor and affiliate cards together, and the empty state depends on this count.
        int rendered = 0;
        for (MonetizationRepository.SponsorItem sponsor : sponsors) {
            rendered++;
            LinearLayout card = makeCardContainer();
            card.addView(makePill(sponsor.badge, COLOR_AMBER, COLOR_BG));
            TextView nameView = makeCardTitle(sponsor.name);
            // Name, headline and copy are highlighted only while searching. The headline uses the
            // text color for its highlights because the headline itself is already amber.
            if (!query.isEmpty()) {
                nameView.setText(FuzzySearchEngine.highlightMatches(sponsor.name, query, COLOR_AMBER));
            }
            card.addView(nameView);
            if (!sponsor.headline.isEmpty()) {
                TextView headline = new TextView(this);
                CharSequence headlineText = query.isEmpty()
                        ? sponsor.headline
                        : FuzzySearchEngine.highlightMatches(sponsor.headline, query, COLOR_TEXT);
                headline.setText(headlineText);
                headline.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                headline.setTypeface(Typeface.DEFAULT_BOLD);
                headline.setTextColor(COLOR_AMBER);
                headline.setPadding(0, dp(4), 0, dp(2));
                card.addView(headline);
            }
            if (!sponsor.copy.isEmpty()) {
                TextView copy = makeBodyText(sponsor.copy);
                if (!query.isEmpty()) {
                    copy.setText(FuzzySearchEngine.highlightMatches(sponsor.copy, query, COLOR_AMBER));
                }
                card.addView(copy);
            }
            // The button uses the sponsor's CTA text, or a default label when it is empty. A click
            // reports the sponsor ID to both the repository and analytics before opening the URL.
            Button cta = makeActionButton(sponsor.cta.isEmpty() ? "Visitar ->" : sponsor.cta, COLOR_CRIMSON, v -> {
                monetizationRepo.trackSponsorClickAsync(sponsor.id);
                AnalyticsTracker.track(this, "sponsor_click",
                        Collections.singletonMap("sponsor_id", sponsor.id));
                openExternalUrl(sponsor.url);
            });
            LinearLayout.LayoutParams btnLp = topMarginLp(10);
            card.addView(cta, btnLp);
            sponsorsListContainer.addView(card, bottomMarginLp(12));
        }

        if (!affiliates.isEmpty()) {
            TextView headerAffiliate = makeSectionLabel(cachedMonetization.affiliatesTitle);
            headerAffiliate.setPadding(0, dp(10), 0, dp(8));
            sponsorsListContainer.addView(headerAffiliate);
            for (MonetizationRepository.AffiliateLink affiliate : affiliates) {
                rendered++;
                LinearLayout card = makeCardContainer();
                card.addView(makePill(affiliate.provider.toUpperCase(), COLOR_BORDER, COLOR_TEXT));
                TextView affiliateTitle = makeCardTitle(affiliate.label);
                if (!query.isEmpty()) {
                    affiliateTitle.setText(FuzzySearchEngine.highlightMatches(
                            affiliate.label, query, COLOR_AMBER));
                }
                card.addView(affiliateTitle);
                // Affiliate buttons open the link directly, and only sponsor buttons report
                // clicks.
                Button affBtn = makeActionButton("Ver Boletos ->", COLOR_AMBER, COLOR_BG, v -> openExternalUrl(affiliate.url));
                card.addView(affBtn, topMarginLp(10));
                sponsorsListContainer.addView(card, bottomMarginLp(12));
            }
        }

        // Empty state: no se mostró ningún patrocinador ni afiliado.
        if (rendered == 0) {
            // Shown only when a search filters out everything. With no query the official header
            // is always present, so the list is never fully blank then.
            sponsorsListContainer.addView(makeMutedNote(
                    "No se encontraron resultados para \"" + sponsorQuery + "\"."));
        }
    }

    private void renderAdvertiseOverlay() {
        if (cachedMonetization == null) return;
        advertiseListContainer.removeAllViews();

        // The pill appears only when the catalog marks payments as live.
        if (cachedMonetization.stripeLive) {
            TextView liveSash = makePill("PAGO SEGURO STRIPE EN VIVO • ACTIVACIÓN 30 DÍAS", COLOR_GREEN, COLOR_BG);
            advertiseListContainer.addView(liveSash, bottomMarginLp(14));
        }

        for (MonetizationRepository.SponsorSlot slot : cachedMonetization.sponsorSlots) {
            LinearLayout slotCard = makeCardContainer();
            // An available slot shows its custom open badge, or "DISPONIBLE" when that is empty. A
            // taken slot shows a muted "occupied" pill instead.
            TextView slotPill = makePill(slot.isAvailable() ? (slot.badgeOpen.isEmpty() ? "DISPONIBLE" : slot.badgeOpen) : "ESPACIO OCUPADO",
                    slot.isAvailable() ? COLOR_GREEN : COLOR_BORDER,
                    slot.isAvailable() ? COLOR_BG : COLOR_TEXT);
            slotCard.addView(slotPill);
            // For example, a slot "Mañanas" at 49 for 30 days gives the title "Mañanas — $49 / 30
            // días".
            slotCard.addView(makeCardTitle(slot.title + " — $" + slot.priceUsd + " / " + slot.durationDays + " días"));
            if (!slot.description.isEmpty()) {
                slotCard.addView(makeBodyText(slot.description));
            }
            for (String feature : slot.features) {
                TextView fv = new TextView(this);
                fv.setText("• " + feature);
                fv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
                fv.setTextColor(COLOR_TEXT);
                fv.setPadding(dp(4), dp(3), 0, 0);
                slotCard.addView(fv);
            }
            // Only available slots get a buy button, which opens the checkout page URL built by
            // the slot.
            if (slot.isAvailable()) {
                Button buyButton = makeActionButton("Comprar Espacio ($" + slot.priceUsd + ") ->", COLOR_CRIMSON,
                        v -> openExternalUrl(slot.buildCheckoutPageUrl()));
                slotCard.addView(buyButton, topMarginLp(12));
            }
            advertiseListContainer.addView(slotCard, bottomMarginLp(12));
        }
        // The contact card and the privacy card always come after every slot, in that order.
        addDirectContactCard(advertiseListContainer, cachedMonetization.advertiseEmail);
        addPrivacyDisclosureCard(advertiseListContainer,
                cachedMonetization.adMobConfig.privacyPolicyUrl,
                cachedMonetization.adMobConfig.publisherId);
    }

    /** Tarjeta de transparencia publicitaria con enlace a la política de privacidad. */
    private void addPrivacyDisclosureCard(LinearLayout container, String privacyUrl, String publisherId) {
        // The privacy button falls back to a built-in policy page when the configured URL is null
        // or empty.
        LinearLayout card = makeCardContainer();
        card.addView(makeCardTitle("Privacidad y Transparencia Publicitaria"));
        card.addView(makeBodyText("Esta app cumple con las políticas de Google Play y Google AdMob (Publisher "
                + publisherId + ", app-ads.txt verificado). Consulta nuestra política de privacidad y opciones de anuncios."));
        Button privacyButton = makeActionButton("Ver Política de Privacidad ->", COLOR_BORDER, COLOR_TEXT,
                v -> openExternalUrl(privacyUrl == null || privacyUrl.isEmpty()
                        ? "https://ondasonora.example/privacy.html" : privacyUrl));
        card.addView(privacyButton, topMarginLp(10));
        container.addView(card, bottomMarginLp(12));
    }

    /**
     * Shared by the normal render and the error state, so the sales contact is reachable either
     * way.
     */
    private void addDirectContactCard(LinearLayout container, String contactEmail) {
        LinearLayout directCard = makeCardContainer();
        directCard.addView(makeCardTitle("Patrocinios y Paquetes Anuales"));
        directCard.addView(makeBodyText("¿Necesitas menciones personalizadas o producción comercial? Contáctanos directamente en "
                + contactEmail + "."));
        Button emailButton = makeActionButton("Enviar Correo a Ventas", COLOR_BORDER, COLOR_TEXT,
                v -> openExternalUrl("mailto:" + contactEmail + "?subject=Publicidad%20en%20Onda%20Sonora%20FM"));
        LinearLayout.LayoutParams btnLp = topMarginLp(10);
        directCard.addView(emailButton, btnLp);
        container.addView(directCard, bottomMarginLp(12));
    }

    private void openExternalUrl(String url) {
        // Null or blank URLs are ignored, so callers can pass optional links without checking them
        // first.
        if (url == null || url.trim().isEmpty()) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
            startActivity(intent);
        } catch (Exception ignored) {}
    }

    // --- Programmatic UI factory methods ---

    private LinearLayout makeCardContainer() {
        // Vertical, padded, rounded card with a 1 dp border, used as the base for every list
        // entry.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(14), dp(14), dp(14), dp(14));
        card.setBackground(makeRoundedBg(COLOR_CARD, dp(12), dp(1), COLOR_BORDER));
        return card;
    }

    private TextView makePill(String text, int bgColor, int textColor) {
        TextView pill = new TextView(this);
        pill.setText(text);
        pill.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f);
        pill.setTypeface(Typeface.DEFAULT_BOLD);
        pill.setTextColor(textColor);
        pill.setPadding(dp(9), dp(4), dp(9), dp(4));
        // Unlike cards and chips, pills have no border, so the stroke width and stroke color are
        // both zero.
        pill.setBackground(makeRoundedBg(bgColor, dp(10), 0, 0));
        // Default params leave 8 dp below the pill. Passing other params to addView replaces them,
        // as the live sash does with a 14 dp margin.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(8);
        pill.setLayoutParams(lp);
        return pill;
    }

    private TextView makeSectionLabel(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextColor(COLOR_AMBER);
        tv.setPadding(0, dp(2), 0, dp(8));
        return tv;
    }

    private TextView makeCardTitle(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextColor(COLOR_TEXT);
        return tv;
    }

    private TextView makeBodyText(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        tv.setTextColor(COLOR_MUTED);
        tv.setPadding(0, dp(4), 0, dp(2));
        return tv;
    }

    private TextView makeMutedNote(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        tv.setTextColor(COLOR_MUTED);
        tv.setPadding(0, dp(8), 0, dp(8));
        return tv;
    }

    /**
     * Convenience overload that uses the primary text color.
     */
    private Button makeActionButton(String text, int bgColor, View.OnClickListener listener) {
        return makeActionButton(text, bgColor, COLOR_TEXT, listener);
    }

    private Button makeActionButton(String text, int bgColor, int textColor, View.OnClickListener listener) {
        Button btn = new Button(this);
        btn.setText(text);
        // All-caps is turned off so labels keep their mixed case and symbols exactly as written.
        btn.setAllCaps(false);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setTextColor(textColor);
        btn.setPadding(dp(16), dp(10), dp(16), dp(10));
        btn.setBackground(makeRoundedBg(bgColor, dp(10), 0, 0));
        btn.setOnClickListener(listener);
        return btn;
    }

    /** Redondeo duro de un View vía outline. */
    private void clipRounded(View view, int radiusPx) {
        view.setClipToOutline(true);
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radiusPx);
            }
        });
    }

}
