/*
 * Draws a 24-band spectrum as stacked LED segments with slowly falling peak caps. Each
 * updateSpectrum call picks per-band targets and eases smoothBands and peakCaps toward them. The
 * targets come from live magnitudes, or from a sine idle wave when the signal is weak, missing or
 * paused. It then requests a redraw. onDraw only reads smoothBands, peakCaps and livePlaying, and
 * scales each level by the inner bar height.
 */
package com.normelia.radio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

/**
 * Spectrum analyzer (segmented led bars + peak caps).
 */
public final class SpectrumAnalyzerView extends View {
    public static final int BAND_COUNT = 24;

    private final float[] smoothBands = new float[BAND_COUNT];
    private final float[] peakCaps = new float[BAND_COUNT];
    private final float[] targetBands = new float[BAND_COUNT];
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint capPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean livePlaying;
    private float idlePhase;
    /**
     * Height the bar gradient was last built for; -1 forces a build on the first draw.
     */
    private int lastGradHeight = -1;

    public SpectrumAnalyzerView(Context context) {
        super(context);
        bgPaint.setColor(Color.parseColor("#060810"));
        barPaint.setStyle(Paint.Style.FILL);
        capPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < BAND_COUNT; i++) {
            smoothBands[i] = 0.05f;
            peakCaps[i] = 0.06f;
        }
    }

    public void updateSpectrum(float[] normalizedMagnitudes, boolean playing) {
        livePlaying = playing;
        // Null input, or fewer than BAND_COUNT values, takes the idle branch; values past
        // BAND_COUNT are ignored.
        if (playing && normalizedMagnitudes != null && normalizedMagnitudes.length >= BAND_COUNT) {
            float energy = 0f;
            for (int i = 0; i < BAND_COUNT; i++) {
                // The clamp floors each band at 0.03, so silence still sums to 0.72, just under
                // the 0.9 threshold below.
                float t = Math.max(0.03f, Math.min(1f, normalizedMagnitudes[i]));
                targetBands[i] = t;
                energy += t;
            }
            // Too little signal energy: fall back to the animated idle pattern
            if (energy <= 0.9f) {
                idlePhase += 0.16f;
                for (int i = 0; i < BAND_COUNT; i++) {
                    targetBands[i] = 0.14f + 0.3f * (float) Math.abs(Math.sin(idlePhase + i * 0.45f));
                }
            }
        } else {
            idlePhase += playing ? 0.16f : 0.04f;
            for (int i = 0; i < BAND_COUNT; i++) {
                if (playing) {
                    targetBands[i] = 0.14f + 0.3f * (float) Math.abs(Math.sin(idlePhase + i * 0.45f));
                } else {
                    // Paused pattern stays near 0.04 (plus or minus 0.025) and advances its phase
                    // four times slower than the playing idle wave.
                    targetBands[i] = 0.04f + (float) Math.sin(idlePhase + i * 0.35f) * 0.025f;
                }
            }
        }
        for (int i = 0; i < BAND_COUNT; i++) {
            float target = targetBands[i];
            // Bars rise fast and fall slowly: from 0.2 toward 1.0 gives 0.72 in one step, and from
            // 0.72 toward 0.2 gives about 0.61.
            if (target > smoothBands[i]) {
                smoothBands[i] = smoothBands[i] * 0.35f + target * 0.65f;
            } else {
                smoothBands[i] = smoothBands[i] * 0.78f + target * 0.22f;
            }
            if (smoothBands[i] > peakCaps[i]) {
                peakCaps[i] = smoothBands[i];
            } else {
                // Caps hold the highest smoothed level, then drop 0.018 per update, never below
                // 0.04.
                peakCaps[i] = Math.max(0.04f, peakCaps[i] - 0.018f);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        float corner = h * 0.18f;
        canvas.drawRoundRect(0, 0, w, h, corner, corner, bgPaint);

        // The gradient spans the view height only, so a change in width alone doesn't rebuild it.
        if (lastGradHeight != h) {
            lastGradHeight = h;
            barPaint.setShader(new LinearGradient(
                    0, h, 0, 0,
                    new int[]{
                            Color.parseColor("#06B6D4"),
                            Color.parseColor("#F59E0B"),
                            Color.parseColor("#FF1E56"),
                            0xFFFFFFFF
                    },
                    new float[]{0f, 0.52f, 0.88f, 1f},
                    Shader.TileMode.CLAMP
            ));
        }

        float padX = Math.max(4f, w * 0.015f);
        float padY = Math.max(3f, h * 0.1f);
        float inner = w - padX * 2f;
        float innerH = Math.max(4f, h - padY * 2f);
        float gap = Math.max(2f, inner * 0.012f);
        // Width left after the 23 gaps is shared equally among the bars.
        float barW = Math.max(2f, (inner - gap * (BAND_COUNT - 1)) / BAND_COUNT);
        float segments = 9f;
        float segH = Math.max(2.5f, innerH / segments);
        float segGap = Math.max(1.2f, segH * 0.35f);

        for (int i = 0; i < BAND_COUNT; i++) {
            float x = padX + i * (barW + gap);
            // At least one segment is always lit, even for a near-zero band.
            float fillH = Math.max(segH, smoothBands[i] * innerH);
            float top = h - padY - fillH;
            float y = h - padY - segH;
            // y is a segment's top. Segments stack upward while they still reach the fill top,
            // with half a pixel of slack. The top segment is clipped at padY.
            while (y >= top - 0.5f) {
                float sTop = Math.max(padY, y);
                canvas.drawRect(x, sTop, x + barW, y + segH, barPaint);
                y -= segH + segGap;
            }

            // When not live, caps stay hidden unless they sit above the idle floor.
            if (livePlaying || peakCaps[i] > 0.09f) {
                float capY = h - padY - peakCaps[i] * innerH - 2.5f;
                capY = Math.max(padY, capY);
                // Caps turn red above 82% of the inner height, otherwise pale yellow.
                int capColor = peakCaps[i] > 0.82f ? Color.parseColor("#FF1E56") : Color.parseColor("#FEF08A");
                capPaint.setColor(capColor);
                canvas.drawRect(x, capY, x + barW, capY + 2.5f, capPaint);
            }
        }
    }
}
