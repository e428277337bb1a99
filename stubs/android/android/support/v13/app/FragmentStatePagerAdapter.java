/*
 * Stand-in for the support-v13 FragmentStatePagerAdapter, which no registry reached here serves:
 * a working pager adapter over framework fragments.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages are framework fragments added to the pager's container. A page that leaves the pager's
 * window is removed and its saved state kept by position, to be handed back when the page is
 * made again. A page whose getItemPosition is POSITION_NONE after notifyDataSetChanged is dropped
 * together with its state, so the position is rebuilt from getItem.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private static final String STATE_SAVED_STATES = "states";
    private static final String STATE_FRAGMENT_PREFIX = "f";

    private final FragmentManager fragmentManager;
    private final ArrayList<Fragment.SavedState> savedStates = new ArrayList<>();
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private FragmentTransaction transaction;
    private Fragment primaryItem;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        this.fragmentManager = fm;
    }

    /**
     * Returns the fragment for a page. It is called only when no live fragment exists for the
     * position.
     */
    public abstract Fragment getItem(int position);

    @Override
    public void startUpdate(ViewGroup container) {
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("The ViewPager " + container + " needs an id to hold fragments");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (position < fragments.size() && fragments.get(position) != null) {
            return fragments.get(position);
        }
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        Fragment fragment = getItem(position);
        if (position < savedStates.size() && savedStates.get(position) != null) {
            fragment.setInitialSavedState(savedStates.get(position));
            savedStates.set(position, null);
        }
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        ensureSize(fragments, position);
        fragments.set(position, fragment);
        transaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // The support library stores state at the position passed in, null when the fragment is
        // not added, and stores it for every page; this stub keys by the fragment's own index and
        // skips pages reported as POSITION_NONE.
        int index = fragments.indexOf(fragment);
        if (index >= 0) {
            fragments.set(index, null);
        }
        // A page that is still in the data set keeps its state for when it comes back.
        if (getItemPosition(fragment) != POSITION_NONE && fragment.isAdded()) {
            int statePosition = index >= 0 ? index : position;
            ensureSize(savedStates, statePosition);
            savedStates.set(statePosition, fragmentManager.saveFragmentInstanceState(fragment));
        }
        if (fragment == primaryItem) {
            primaryItem = null;
        }
        transaction.remove(fragment);
    }

    /**
     * Only the primary page shows its menu items and is marked visible to the user.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment == primaryItem) {
            return;
        }
        if (primaryItem != null) {
            primaryItem.setMenuVisibility(false);
            primaryItem.setUserVisibleHint(false);
        }
        if (fragment != null) {
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
        }
        primaryItem = fragment;
    }

    /**
     * Runs the additions and removals at once. When the fragment manager is in the middle of its
     * own transactions, they are committed to run right after instead.
     */
    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction == null) {
            return;
        }
        FragmentTransaction pending = transaction;
        transaction = null;
        try {
            // The support library commits now without catching; this stub falls back to an
            // ordinary commit when the manager is busy.
            pending.commitNowAllowingStateLoss();
        } catch (IllegalStateException e) {
            pending.commitAllowingStateLoss();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    /**
     * Moves live fragments to the positions getItemPosition now reports, and forgets those it
     * reports as POSITION_NONE, before the pager lays its pages out again.
     */
    @Override
    public void notifyDataSetChanged() {
        // The support-library class does not override this, so its fragments stay at their old
        // positions; this stub moves them.
        ArrayList<Fragment> moved = new ArrayList<>();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment == null) {
                continue;
            }
            int newPosition = getItemPosition(fragment);
            if (newPosition == POSITION_UNCHANGED) {
                newPosition = i;
            }
            if (newPosition != POSITION_NONE) {
                ensureSize(moved, newPosition);
                moved.set(newPosition, fragment);
            }
        }
        fragments.clear();
        fragments.addAll(moved);
        super.notifyDataSetChanged();
    }

    @Override
    public Parcelable saveState() {
        Bundle state = null;
        if (!savedStates.isEmpty()) {
            state = new Bundle();
            state.putParcelableArray(STATE_SAVED_STATES, savedStates.toArray(new Fragment.SavedState[0]));
        }
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment != null && fragment.isAdded()) {
                if (state == null) {
                    state = new Bundle();
                }
                fragmentManager.putFragment(state, STATE_FRAGMENT_PREFIX + i, fragment);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state == null) {
            return;
        }
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(loader);
        savedStates.clear();
        fragments.clear();
        Parcelable[] states = bundle.getParcelableArray(STATE_SAVED_STATES);
        if (states != null) {
            for (Parcelable saved : states) {
                savedStates.add((Fragment.SavedState) saved);
            }
        }
        for (String key : bundle.keySet()) {
            if (!key.startsWith(STATE_FRAGMENT_PREFIX)) {
                continue;
            }
            int position = Integer.parseInt(key.substring(STATE_FRAGMENT_PREFIX.length()));
            Fragment fragment = fragmentManager.getFragment(bundle, key);
            if (fragment != null) {
                fragment.setMenuVisibility(false);
                ensureSize(fragments, position);
                fragments.set(position, fragment);
            }
        }
    }

    /**
     * Pads list with nulls until index is valid.
     */
    private static <T> void ensureSize(ArrayList<T> list, int index) {
        while (list.size() <= index) {
            list.add(null);
        }
    }
}
