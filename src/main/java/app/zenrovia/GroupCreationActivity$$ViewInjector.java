/*
 * Binds the eight view fields of GroupCreationActivity to views looked up by resource id, and
 * clears them again. inject resolves each id through the ButterKnife finder against the given
 * source and casts the result to the field's type. reset sets the same eight fields to null, so
 * the two methods must always list the same fields.
 */
package app.zenrovia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import butterknife.ButterKnife;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class GroupCreationActivity$$ViewInjector {
    /**
     * Every lookup is required. The quoted field name is the description the finder reports when
     * the id is not found in source, and a view of a different class fails at the cast.
     */
    public static void inject(ButterKnife.Finder finder, final GroupCreationActivity target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.list_contacts, "field 'contactList'");
        target.contactList = (StickyListHeadersListView) view;
        view = finder.findRequiredView(source, R.id.spinner_public, "field 'publicPrivateSpinner'");
        target.publicPrivateSpinner = (Spinner) view;
        view = finder.findRequiredView(source, R.id.text_group_name, "field 'groupNameEditText'");
        target.groupNameEditText = (EditText) view;
        view = finder.findRequiredView(source, R.id.container_members, "field 'memberContainer'");
        target.memberContainer = (ViewGroup) view;
        view = finder.findRequiredView(source, R.id.button_create_group, "field 'createGroupButton'");
        target.createGroupButton = (Button) view;
        view = finder.findRequiredView(source, R.id.button_back, "field 'buttonBack'");
        target.buttonBack = (ImageButton) view;
        view = finder.findRequiredView(source, R.id.image_group_icon, "field 'groupIconView'");
        target.groupIconView = (ImageView) view;
        view = finder.findRequiredView(source, R.id.progress, "field 'progressBar'");
        target.progressBar = (ProgressBar) view;
    }

    /**
     * After this runs, any use of these fields sees null until inject runs again.
     */
    public static void reset(GroupCreationActivity target) {
        target.contactList = null;
        target.publicPrivateSpinner = null;
        target.groupNameEditText = null;
        target.memberContainer = null;
        target.createGroupButton = null;
        target.buttonBack = null;
        target.groupIconView = null;
        target.progressBar = null;
    }
}
