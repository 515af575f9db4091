/*
 * Adds display cutout handling on top of LegacyInsetsImpl by reading the cutout from the platform
 * WindowInsets and wrapping it in CutoutCompat.
 */
package unnamed;

import android.view.DisplayCutout;
import android.view.WindowInsets;

import java.util.Objects;

public class DisplayCutoutInsets extends LegacyInsetsImpl
{
    public DisplayCutoutInsets(final InsetsCompat owner, final WindowInsets windowInsets) {
        super(owner, windowInsets);
    }
    
    @Override
    public InsetsCompat consumeDisplayCutout() {
        // The platform returns new insets with the cutout consumed, and they are wrapped with null
        // as the second argument.
        return InsetsCompat.toCompat(this.platformInsets.consumeDisplayCutout(), null);
    }
    
    @Override
    public boolean equals(final Object o) {
        // Two instances are equal when their platform insets, root insets and insets state all
        // match. An object that is not a DisplayCutoutInsets is never equal unless it is this same
        // instance.
        return this == o || (o instanceof DisplayCutoutInsets && Objects.equals(this.platformInsets, ((DisplayCutoutInsets)o).platformInsets) && Objects.equals(this.rootInsets, ((InsetsImplBase)o).rootInsets) && InsetsImplBase.sameState(this.insetsState, ((InsetsImplBase)o).insetsState));
    }
    
    @Override
    public CutoutCompat getCutout() {
        final DisplayCutout displayCutout = this.platformInsets.getDisplayCutout();
        if (displayCutout == null) {
            // With no cutout on the platform side, the result is null rather than an empty
            // wrapper.
            return null;
        }
        return new CutoutCompat(displayCutout);
    }
    
    @Override
    public int hashCode() {
        // Hashes only the platform insets, which stays consistent with equals because equal
        // objects always have equal platform insets.
        return this.platformInsets.hashCode();
    }
}
