/*
 * Draws a filled circle sized to its bounds, with one white bold character centered on it. The
 * character comes from labelOf, and unless a color is given, the fill comes from colorFor, which
 * picks one of ten palette entries by the text's hash, so equal texts get equal colors.
 */
package com.vallanex.clouddownload.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * 字母图标的圆形占位头像。text 为空时显示「?」。
 */
public class LetterIconDrawable extends Drawable {

    private static final int[] PALETTE = {
            0xFF4285F4,
            0xFF34A853,
            0xFFFBBC04,
            0xFFEA4335,
            0xFF9C27B0,
            0xFF00BCD4,
            0xFF673AB7,
            0xFFFF5722,
            0xFF1DB1F5,
            0xFFE91E63
    };

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint;
    private final String label;

    public LetterIconDrawable(String text) {
        this(text, colorFor(text));
    }

    public LetterIconDrawable(String text, int bgColor) {
        bgPaint.setColor(bgColor);
        bgPaint.setStyle(Paint.Style.FILL);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.CENTER);
        this.label = labelOf(text);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float cx = b.exactCenterX();
        float cy = b.exactCenterY();
        // The radius fits the shorter side, so non-square bounds still show a whole circle
        // centered in them.
        float r = Math.min(b.width(), b.height()) / 2f;
        canvas.drawCircle(cx, cy, r, bgPaint);
        float textSize = r * (label.length() > 1 ? 0.9f : 1.1f);
        textPaint.setTextSize(textSize);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Ascent is negative, so this moves the baseline down to center the glyph on cy; ascent
        // -30 and descent 8 put it 11 px below cy.
        float baseline = cy - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(label, cx, baseline, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        bgPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the circle takes the filter; the letter keeps its white paint.
        bgPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static String labelOf(String text) {
        if (text == null || text.isEmpty()) return "?";
        String t = text.trim();
        if (t.isEmpty()) return "?";
        char c0 = t.charAt(0);
        // An ASCII first character is uppercased, e.g. " bob" gives "B"; any other character, such
        // as a CJK one, is kept as is.
        if (c0 < 0x80) {
            return String.valueOf(Character.toUpperCase(c0));
        }
        return String.valueOf(c0);
    }

    public static int colorFor(String text) {
        if (text == null || text.isEmpty()) return PALETTE[0];
        // The remainder is taken first, so a hash of Integer.MIN_VALUE gives no negative index.
        int idx = Math.abs(text.hashCode() % PALETTE.length);
        return PALETTE[idx];
    }
}
