/*
 * Shows a read-only summary of the event being built in the wizard, and lets the user mark it
 * competitive and choose an image. The event and wizard page come in through newInstance.
 * onCreateView binds the views and wires the checkbox and image helper, and each of these writes
 * into the event or calls notifyPageChanged on the page. onResume uses the event's category to
 * decide whether the competitive option applies, then updateUi copies the event's fields into the
 * views. The helper is created in onCreateView, and the state, result and URI calls all forward to
 * it.
 */
package app.zenrovia.eventwizard;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.zenrovia.R;
import app.zenrovia.controller.ImageLoaderHelper;
import app.zenrovia.database.CategoryDatabase;
import app.zenrovia.eventwizard.model.WizardPage;
import app.zenrovia.network.dto.EventCreationDTO;
import app.zenrovia.util.CategoryUtil;

import butterknife.ButterKnife;
import butterknife.InjectView;

public class SummaryFragment extends Fragment {

    @InjectView(R.id.text_when)
    TextView whenView;

    @InjectView(R.id.text_where)
    TextView whereView;

    @InjectView(R.id.text_what)
    TextView whatView;

    @InjectView(R.id.text_who)
    TextView whoView;

    @InjectView(R.id.text_title)
    TextView titleView;

    @InjectView(R.id.text_description)
    TextView descriptionView;

    @InjectView(R.id.container_competitive)
    ViewGroup competitivenessContainer;

    @InjectView(R.id.checkbox_competitive)
    CheckBox competitiveCheckbox;

    @InjectView(R.id.image_event)
    ImageView eventImageView;

    private ImageLoaderHelper eventImageLoaderHelper;

    private WizardPage page;

    private EventCreationDTO event;

    /**
     * The fields are set directly on the new instance; every other method reads event and page, so
     * both must be non-null before the view is created.
     */
    public static SummaryFragment newInstance(final EventCreationDTO event, final WizardPage page) {
        final SummaryFragment summaryFragment = new SummaryFragment();
        summaryFragment.event = event;
        summaryFragment.setPage(page);
        return summaryFragment;
    }

    public WizardPage getPage() {
        return page;
    }

    public void setPage(final WizardPage page) {
        this.page = page;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_summary, container, false);
        ButterKnife.inject(this, root);

        // Toggling writes the choice straight into the shared event, then tells the page it
        // changed.
        competitiveCheckbox.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            event.setCompetitive(isChecked);
            page.notifyPageChanged();
        });

        eventImageLoaderHelper = new ImageLoaderHelper(this, eventImageView);
        eventImageLoaderHelper.setMakeCircle(false);
        eventImageLoaderHelper.setRequestedWidth(720);
        // Whenever the helper calls its listener, the page is notified, the same as for the
        // checkbox.
        eventImageLoaderHelper.setListener(() -> page.notifyPageChanged());
        return root;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        eventImageLoaderHelper.saveState(outState);
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        eventImageLoaderHelper.restoreState(savedInstanceState);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        eventImageLoaderHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The category is read from the event on every resume, so the option's visibility follows
        // whatever category the event holds at that moment.
        final CategoryDatabase.CategoryRecord categoryRecord = CategoryDatabase.getCategoryById(getActivity(), event.getCategoryId());
        final boolean isSports = CategoryUtil.isCategorySports(categoryRecord);
        competitivenessContainer.setVisibility(isSports ? View.VISIBLE : View.GONE);
        // Hiding the option alone would keep a stale value, so non-sports events are forced to not
        // competitive, and false is written into the event even when the checkbox is already unchecked.
        if (isSports == false) {
            competitiveCheckbox.setChecked(false);
            event.setCompetitive(false);
        }
        updateUi();
    }

    /**
     * Can be called from outside as well; setChecked fires the checkbox listener when the state
     * differs, so that path also writes the value into the event and notifies the page.
     */
    public void updateUi() {
        final CategoryDatabase.CategoryRecord categoryRecord = CategoryDatabase.getCategoryById(getActivity(), event.getCategoryId());

        boolean isCompetitive = false;

        // A null competitive flag counts as false, so an event where it was never set shows an
        // unchecked box.
        if (Boolean.TRUE.equals(event.getCompetitive())) {
            isCompetitive = true;
        }

        competitiveCheckbox.setChecked(isCompetitive);

        whatView.setText(categoryRecord.getLabel());
        whereView.setText(event.getLocationName());
        whoView.setText(event.getAuthorizationLevel());

        // Start and end, in milliseconds, are shown as one abbreviated range without the year.
        whenView.setText(DateUtils.formatDateRange(getActivity(), event.getBeginTime().getTime(), event.getEndTime().getTime(),
                DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));

        titleView.setText(event.getName());
        descriptionView.setText(event.getDescription());
        // TextUtils.isEmpty treats null and empty alike, so a missing title or description hides
        // its view instead of leaving a blank line.
        titleView.setVisibility(!TextUtils.isEmpty(event.getName()) ? View.VISIBLE : View.GONE);
        descriptionView.setVisibility(TextUtils.isEmpty(event.getDescription()) ? View.GONE : View.VISIBLE);
    }

    public Uri getEventImageUri() {
        return eventImageLoaderHelper.getSelectedUri();
    }
}
