/*
 * Binds the view fields of SearchUserActivity to views looked up by resource id, and clears them
 * again. inject fills each field from the given source through Butter Knife's finder and casts
 * each lookup to the field's widget type. reset sets the same fields back to null so the activity
 * holds no views afterwards. The fields are usable only between a call to inject and the matching
 * reset.
 */
package app.zenrovia;

import android.view.View;

import butterknife.ButterKnife;

// Generated code from Butter Knife. Do not modify!
public class SearchUserActivity$$ViewInjector {
  /**
   * Every lookup is required: when no view has the id, the finder fails and the quoted string
   * names the fields it was for in that error. A view of the wrong class fails at the cast
   * instead.
   */
  public static void inject(ButterKnife.Finder finder, final SearchUserActivity target, Object source) {
    View view;
    // One view feeds two fields, so searchEditText and inputText end up as the same EditText
    // instance.
    view = finder.findRequiredView(source, R.id.text_message_input, "field 'searchEditText' and field 'inputText'");
    target.searchEditText = (android.widget.EditText) view;
    target.inputText = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.recommendations_or_results_text, "field 'sectionText'");
    target.sectionText = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.results_text, "field 'sectionResultsText'");
    target.sectionResultsText = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.button_back, "field 'buttonBack'");
    target.buttonBack = (android.widget.ImageButton) view;
    view = finder.findRequiredView(source, R.id.container_contacts, "field 'contactsContainer'");
    target.contactsContainer = (android.widget.LinearLayout) view;
    view = finder.findRequiredView(source, R.id.container_search_results, "field 'resultsContainer'");
    target.resultsContainer = (android.widget.LinearLayout) view;
    view = finder.findRequiredView(source, R.id.text_hint_no_recommendation, "field 'noRecommendationsHint'");
    target.noRecommendationsHint = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.text_hint_no_results, "field 'noResultsHint'");
    target.noResultsHint = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.list_contacts, "field 'listContacts'");
    target.listContacts = (android.widget.ListView) view;
    view = finder.findRequiredView(source, R.id.list_search_results, "field 'listSearchResults'");
    target.listSearchResults = (android.widget.ListView) view;
    view = finder.findRequiredView(source, R.id.multiple_actions, "field 'famMenu'");
    target.famMenu = (com.github.clans.fab.FloatingActionMenu) view;
    view = finder.findRequiredView(source, R.id.action_whatsapp, "field 'fabWhatsapp'");
    target.fabWhatsapp = (com.github.clans.fab.FloatingActionButton) view;
    view = finder.findRequiredView(source, R.id.action_sms, "field 'fabSMS'");
    target.fabSMS = (com.github.clans.fab.FloatingActionButton) view;
    view = finder.findRequiredView(source, R.id.action_email, "field 'fabEmail'");
    target.fabEmail = (com.github.clans.fab.FloatingActionButton) view;
    view = finder.findRequiredView(source, R.id.blurred_layout, "field 'blurredLayout'");
    target.blurredLayout = (android.widget.RelativeLayout) view;
  }

  /**
   * Nulls every field that inject sets, including both aliases of the input box, and leaves the
   * views themselves untouched.
   */
  public static void reset(SearchUserActivity target) {
    target.searchEditText = null;
    target.inputText = null;
    target.sectionText = null;
    target.sectionResultsText = null;
    target.buttonBack = null;
    target.contactsContainer = null;
    target.resultsContainer = null;
    target.noRecommendationsHint = null;
    target.noResultsHint = null;
    target.listContacts = null;
    target.listSearchResults = null;
    target.famMenu = null;
    target.fabWhatsapp = null;
    target.fabSMS = null;
    target.fabEmail = null;
    target.blurredLayout = null;
  }
}
