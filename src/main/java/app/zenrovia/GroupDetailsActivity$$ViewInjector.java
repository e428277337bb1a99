/*
 * Binds the seven view fields of GroupDetailsActivity to their layout views by id, and clears them
 * again. inject looks each view up through the ButterKnife finder and casts it to the field's
 * type. reset sets the same fields to null, so the activity no longer holds those views.
 */
package app.zenrovia;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class GroupDetailsActivity$$ViewInjector
{
  /**
   * findRequiredView is given a field description that it uses in its error when an id is missing.
   * Each result is cast to the field's widget type, so a layout view of another type fails with a
   * ClassCastException.
   */
  public static void inject(ButterKnife.Finder finder, GroupDetailsActivity target, Object source)
  {
    Object localView = finder.findRequiredView(source, R.id.group_image, "field 'groupImage'");
    target.groupImage = ((ImageView)localView);
    localView = finder.findRequiredView(source, R.id.text_group_name, "field 'textGroupName'");
    target.textGroupName = ((TextView)localView);
    localView = finder.findRequiredView(source, R.id.button_send_zenrovia, "field 'sendZenroviaButton'");
    target.sendZenroviaButton = ((ImageButton)localView);
    localView = finder.findRequiredView(source, R.id.button_back, "field 'buttonBack'");
    target.buttonBack = ((ImageButton)localView);
    localView = finder.findRequiredView(source, R.id.text_group_owner, "field 'textGroupOwner'");
    target.textGroupOwner = ((TextView)localView);
    localView = finder.findRequiredView(source, R.id.text_group_type, "field 'textGroupType'");
    target.textGroupType = ((TextView)localView);
    localView = finder.findRequiredView(source, R.id.list_group_members, "field 'listGroupMembers'");
    target.listGroupMembers = ((ListView)localView);
  }

  public static void reset(GroupDetailsActivity target)
  {
    target.groupImage = null;
    target.textGroupName = null;
    target.sendZenroviaButton = null;
    target.buttonBack = null;
    target.textGroupOwner = null;
    target.textGroupType = null;
    target.listGroupMembers = null;
  }
}
