/*
 * Binds the chat list view of ChatOverviewActivity: inject looks up the required list_chats view
 * in the source and casts it into chatList, and reset clears that field again.
 */
package app.zenrovia.chat;

import android.view.View;
import android.widget.ListView;

import app.zenrovia.R;

import butterknife.ButterKnife;

public class ChatOverviewActivity$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final app.zenrovia.chat.ChatOverviewActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_chats, "field 'chatList'");
    target.chatList = (ListView) view;
  }

  public static void reset(app.zenrovia.chat.ChatOverviewActivity target) {
    target.chatList = null;
  }
}
