/*
 * Resolves a font request whose URI uses the systemfont scheme to a platform Font. The URI
 * authority names a system family, and the family's first font is returned, copied with the
 * variation settings when any are given. Every miss on this path yields null.
 */
package unnamed;

import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Objects;

public final class SystemFontTypeface extends TypefaceCompatImpl {
    @Override
    public final Font getSystemFont(final FontInfo fontInfo) {
        final Uri uri = fontInfo.uri;
        final String variationSettings = fontInfo.variationSettings;
        String authority = null;
        if (Objects.equals(uri.getScheme(), "systemfont")) {
            authority = uri.getAuthority();
        }
        if (authority != null) {
            Typeface typeface = Typeface.create(authority, Typeface.NORMAL);
            final Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            // Typeface.create falls back to the default typeface for an unknown family name, so a
            // result equal to the default counts as not found.
            if (typeface == null || typeface.equals(defaultTypeface)) {
                typeface = null;
            }
            if (typeface != null) {
                final Font font = TypefaceCompat.firstFont(typeface);
                if (font != null) {
                    if (TextUtils.isEmpty(variationSettings)) {
                        return font;
                    }
                    try {
                        // The Font.Builder copy carries the variation settings, and the system
                        // font it came from is left unchanged.
                        return new Font.Builder(font).setFontVariationSettings(variationSettings).build();
                    }
                    catch (final IOException ex) {
                        Log.e("TypefaceCompatApi31Impl", "Failed to clone Font instance. Fall back to provider font.");
                    }
                }
            }
        }
        // Reached on every miss, including a failed copy, so the caller must handle null.
        return null;
    }
}
