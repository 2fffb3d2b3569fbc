/*
 * Applies one asset font to the text it covers, both when measuring and when drawing. The font is
 * loaded once, when the span is made.
 */
package in.teltevan.deliveryguy;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws its text in a font loaded from the app's assets.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    private final Typeface mTypeface;

    public TypefaceSpan(Context context, String typefaceName) {
        mTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), typefaceName);
    }

    /**
     * Setting the font while measuring too keeps line widths in step with the glyphs that are
     * drawn.
     */
    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(mTypeface);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(mTypeface);
    }
}
