/*
 * Listens to an action bar context view's animation and applies the final step only if the
 * animation was not canceled. onAnimationStart clears the canceled flag, onAnimationCancel sets
 * it, and onAnimationEnd reads it.
 */
package unnamed;


public final class ActionModeFinisher implements ViewAnimationListener {
    public final ActionBarContextView actionBar;
    public boolean canceled;
    /**
     * Never set in this class; onAnimationEnd passes it on when the animation ends without a
     * cancel.
     */
    public byte finalVisibility;

    public ActionModeFinisher(ActionBarContextView actionBarContextView) {
        this.actionBar = actionBarContextView;
        this.canceled = false;
    }

    @Override
    public final void onAnimationEnd() {
        // A cancel between start and end turns the end callback into a no-op.
        if (this.canceled) {
            return;
        }
        this.actionBar.visibilityAnim = null;
        ActionBarContextView.setBaseVisibility(this.actionBar, this.finalVisibility);
    }

    @Override
    public final void onAnimationCancel() {
        this.canceled = true;
    }

    @Override
    public final void onAnimationStart() {
        ActionBarContextView.makeVisible(this.actionBar);
        // Resetting the flag here lets one finisher be reused for a later animation after an
        // earlier one was canceled.
        this.canceled = false;
    }
}
