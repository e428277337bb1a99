package app.zenrovia.eventwizard;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;

import app.zenrovia.BaseInOutAppActivity;
import app.zenrovia.R;
import app.zenrovia.eventwizard.model.GeneralEventInformationPage;
import app.zenrovia.eventwizard.model.SummaryPage;
import app.zenrovia.eventwizard.model.WhenEventPage;
import app.zenrovia.eventwizard.model.WhereEventPage;
import app.zenrovia.eventwizard.model.WhoEventPage;
import app.zenrovia.eventwizard.model.WizardPage;
import app.zenrovia.network.dto.EventCreationDTO;
import app.zenrovia.service.EventService;

import org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Wizard that fills one new event over the pages General, When, Where, Who and Summary, all
 * editing the same event and invitee list; Done on the summary hands them to EventService and
 * closes the wizard. Next is enabled only while the shown page is complete.
 */
public class AddEventActivity extends BaseInOutAppActivity implements WizardPage.OnPageChangedListener {

    /**
     * Bundle keys for onSaveInstanceState and onCreate; both must use the same ones.
     */
    private static final String STATE_EVENT = "event";
    private static final String STATE_INVITED_USERS = "invited_users";
    private static final String STATE_EVENT_IMAGE_URI = "event_image_uri";
    private static final String STATE_CURRENT_PAGE = "current_page";

    /**
     * One title per page, in page order.
     */
    private static final int[] PAGE_TITLES = {
            R.string.add_event_activity_title_general,
            R.string.add_event_activity_title_when,
            R.string.add_event_activity_title_where,
            R.string.add_event_activity_title_who,
            R.string.add_event_activity_title_summary
    };

    private Button backButton;
    private Button nextButton;

    private EventCreationDTO event;
    private ArrayList<Long> invitedUsers;
    private Uri eventImageUri;

    private List<WizardPage> pages;
    private SummaryPage summaryPage;
    /**
     * -1 until the first showPage, which then has no page to hide.
     */
    private int currentPage = -1;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The page fragments keep the event in fields, which the framework cannot restore, so
        // their saved state is not handed on; the pages are rebuilt below from this activity's
        // own saved state instead.
        super.onCreate(null);
        setContentView(R.layout.activity_add_event);

        backButton = (Button) findViewById(R.id.button_wizard_back);
        nextButton = (Button) findViewById(R.id.button_wizard_next);

        int restoredPage = 0;
        if (savedInstanceState == null) {
            event = new EventCreationDTO();
            invitedUsers = new ArrayList<>();
        } else {
            event = (EventCreationDTO) savedInstanceState.getSerializable(STATE_EVENT);
            // Copied into an ArrayList, because the list Arrays.asList returns is fixed-size and
            // WhoEventPage receives this list.
            invitedUsers = new ArrayList<>(Arrays.asList(ArrayUtils.toObject(savedInstanceState.getLongArray(STATE_INVITED_USERS))));
            eventImageUri = savedInstanceState.getParcelable(STATE_EVENT_IMAGE_URI);
            restoredPage = savedInstanceState.getInt(STATE_CURRENT_PAGE);
        }

        // Kept apart from the list, so showPage can recognise the summary by identity.
        summaryPage = new SummaryPage(event, this);
        // Every page gets the same event object, so edits made on one page appear on the summary.
        // The order must match PAGE_TITLES.
        pages = Arrays.asList(
                new GeneralEventInformationPage(event, this),
                new WhenEventPage(event, this),
                new WhereEventPage(event, this),
                new WhoEventPage(event, invitedUsers, this),
                summaryPage);

        backButton.setOnClickListener(v -> showPreviousPage());
        nextButton.setOnClickListener(v -> onNextClicked());

        // Pages are always added in page order, so each page's fragment gets the same index, and
        // with it the same loaders and activity results, as before the recreation.
        for (int i = 0; i <= restoredPage; i++) {
            showPage(i);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_EVENT, event);
        // Unboxed into a long[] for the Bundle; toPrimitive throws NullPointerException on a null
        // element.
        outState.putLongArray(STATE_INVITED_USERS, ArrayUtils.toPrimitive(invitedUsers.toArray(new Long[invitedUsers.size()])));
        outState.putParcelable(STATE_EVENT_IMAGE_URI, eventImageUri);
        // onCreate re-adds pages 0 through this index in order.
        outState.putInt(STATE_CURRENT_PAGE, currentPage);
    }

    /**
     * The back key steps to the previous page and leaves the wizard, discarding the event, only
     * from the first page.
     */
    @Override
    public void onBackPressed() {
        if (!showPreviousPage()) {
            super.onBackPressed();
        }
    }

    /**
     * Called by every page on any edit. Only the shown page decides whether Next is enabled.
     */
    @Override
    public void onPageChanged(final WizardPage page) {
        updateNavigation();
    }

    /**
     * Called by the summary page once the user has picked an image; a later page change with no
     * image keeps the one set here.
     */
    public void setEventImageUri(final Uri eventImageUri) {
        this.eventImageUri = eventImageUri;
    }

    /**
     * Returns false on the first page, where there is no previous page to show.
     */
    private boolean showPreviousPage() {
        if (currentPage <= 0) {
            return false;
        }
        showPage(currentPage - 1);
        return true;
    }

    private void onNextClicked() {
        // The button is disabled while the page is incomplete; this guards a click that was
        // already queued.
        if (!pages.get(currentPage).isCompleted()) {
            return;
        }
        // Done is the last page's Next, so the event is created only once every page has passed
        // isCompleted on the way here.
        if (currentPage == pages.size() - 1) {
            EventService.createEvent(this, event, invitedUsers, eventImageUri);
            finish();
        } else {
            showPage(currentPage + 1);
        }
    }

    /**
     * Hides the shown page and shows the page at index. A page's fragment is added the first time
     * the page is reached and only hidden afterwards, so its view and edits are kept while the
     * user moves back and forth.
     */
    private void showPage(final int index) {
        final WizardPage page = pages.get(index);
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Before the first page there is nothing to hide, and the same index is shown without
        // hiding it first.
        if (currentPage >= 0 && currentPage != index) {
            transaction.hide(pages.get(currentPage).getFragment());
        }
        final Fragment fragment = page.getFragment();
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(R.id.container_wizard_page, fragment);
        }
        currentPage = index;
        transaction.commit();
        // Run now, so isAdded above is current for the next call and the summary below already
        // has its view when it was added before.
        getFragmentManager().executePendingTransactions();

        // A hidden summary is not resumed again when shown, so it is refreshed here from the
        // edits made on the earlier pages. Before its view exists, its onResume does this.
        if (page == summaryPage && fragment.getView() != null) {
            summaryPage.updateFragment();
        }
        updateNavigation();
    }

    private void updateNavigation() {
        final WizardPage page = pages.get(currentPage);
        final boolean isLastPage = currentPage == pages.size() - 1;
        // PAGE_TITLES is indexed by page, so it needs exactly one title per page.
        setTitle(PAGE_TITLES[currentPage]);
        backButton.setEnabled(currentPage > 0);
        nextButton.setText(isLastPage ? R.string.add_event_activity_done : R.string.add_event_activity_next);
        nextButton.setEnabled(page.isCompleted());
    }
}
