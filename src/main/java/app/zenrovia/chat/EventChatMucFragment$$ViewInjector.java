/*
 * Sets the fragment's message list, send button and input field from views found by id in a
 * source. findRequiredView fails when an id is absent, and reset nulls all three fields so the
 * fragment drops its view references.
 */
package app.zenrovia.chat;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import app.zenrovia.R;

import butterknife.ButterKnife;

public class EventChatMucFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final app.zenrovia.chat.EventChatMucFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_chat, "field 'chatListView'");
    target.chatListView = (ListView) view;
    view = finder.findRequiredView(source, R.id.button_send, "field 'sendButton'");
    target.sendButton = (ImageView) view;
    view = finder.findRequiredView(source, R.id.text_message_input, "field 'messageText'");
    target.messageText = (EditText) view;
  }

  public static void reset(app.zenrovia.chat.EventChatMucFragment target) {
    target.chatListView = null;
    target.sendButton = null;
    target.messageText = null;
  }
}
