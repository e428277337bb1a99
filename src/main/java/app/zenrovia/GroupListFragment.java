package app.zenrovia;

import android.os.Bundle;

/**
 * Groups tab of the contacts section: the searchable list of my groups of ContactListFragment.
 */
public class GroupListFragment extends ContactListFragment {

    public static GroupListFragment newInstance() {
        GroupListFragment fragment = new GroupListFragment();
        // The empty bundle means getArguments never returns null for this fragment.
        fragment.setArguments(new Bundle());
        return fragment;
    }
}
