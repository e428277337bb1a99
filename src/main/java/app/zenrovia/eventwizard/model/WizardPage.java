/*
 * Base class for a wizard step. Each page reports whether its data is complete, tells an optional
 * listener when it changes, and creates its fragment lazily exactly once.
 */
package app.zenrovia.eventwizard.model;

import android.app.Fragment;

public abstract class WizardPage {

    public interface OnPageChangedListener {
        void onPageChanged(WizardPage page);
    }

    /**
     * Cached result of createFragment, so every call to getFragment returns the same instance.
     */
    private Fragment fragment;
    private OnPageChangedListener onPageChangedListener;

    protected WizardPage(OnPageChangedListener onPageChangedListener) {
        this.onPageChangedListener = onPageChangedListener;
    }

    public void notifyPageChanged() {
        // A null listener is allowed; notifications are then dropped.
        if (onPageChangedListener != null) {
            onPageChangedListener.onPageChanged(this);
        }
    }

    public abstract boolean isCompleted();

    public Fragment getFragment() {
        // Subclasses can rely on createFragment being called at most once per page.
        if (fragment == null) {
            fragment = createFragment();
        }
        return fragment;
    }

    protected abstract Fragment createFragment();
}
