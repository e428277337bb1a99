/*
 * Maps numeric category ids to Android drawable resource ids and to display names, using six
 * HashMap tables keyed by Long. initMap builds all six tables together the first time any lookup
 * finds its own table null, so the first lookup of any kind pays for all six and later lookups are
 * plain map reads. setContext has to run before that first lookup, because the name table reads
 * strings through the context while it is built. Every int lookup except checkableForCategory
 * passes its result through withCheckableFallback, which uses the checkable drawable for ids its
 * own table lacks. The name lookup has no fallback.
 */
package app.zenrovia.util;

import android.content.Context;

import app.zenrovia.R;

import java.util.HashMap;
import java.util.Map;

public class CategoryIconResource {

    /**
     * Checkable drawables. It is the only table with an entry for every id from 1 to 48, which is
     * why withCheckableFallback reads it for the ids the other tables leave out.
     */
    private Map<Long, Integer> categoryCheckableResourceMap;
    /**
     * Drawables used by both activeForCategory and profileCategoriesColor. It stays null until
     * initMap runs.
     */
    private Map<Long, Integer> categoryActiveResourceMap;
    /**
     * Drawables for profileCategoriesMyEvents, keyed like the other tables and with no entries for
     * ids 24, 25, 26 and 30.
     */
    private Map<Long, Integer> categoryProfileResourceMapMyEvents;
    /**
     * Drawables for profileCategories, which also has no entries for ids 24, 25, 26 and 30.
     */
    private Map<Long, Integer> categoryProfileResourceMap;
    /**
     * Drawables for profileCategoriesSquare, which lacks the same four ids.
     */
    private Map<Long, Integer> categoryProfileResourceMapSquare;
    /**
     * Display names read by nameCategories. Most are filled from string resources through context,
     * and a few from literal text.
     */
    private Map<Long, String> categoryNameResourceMap;
    /**
     * Read only inside initMap while the name table is filled. Setting a different context after
     * the first build does not refresh names that are already stored.
     */
    private Context context;

    /**
     * Builds nothing, so every table stays null until the first lookup calls initMap.
     */
    public CategoryIconResource(){
    }

    /**
     * The primitive long is boxed to Long for the map lookup. Every id from 1 to 48 has an entry,
     * so those ids return a drawable. Any other id makes get return null, and unboxing that null
     * to int throws NullPointerException. No fallback applies here because this table is itself
     * the fallback.
     */
    public int checkableForCategory(long categoryId){
        // Testing only this table is enough, because initMap fills all six tables in one pass.
        if(categoryCheckableResourceMap == null){
            initMap();
        }

        return categoryCheckableResourceMap.get(categoryId);
    }

    /**
     * Call this before the first lookup of any kind. That lookup runs initMap, and initMap calls
     * getString on this context to fill the name table.
     */
    public void setContext(Context context){
        this.context = context;
    }

    // Builds every lookup table at once; the name table needs the context to be set first.
    private void initMap() {
        // Ids run here without gaps from 1 to 48. For example, id 25 maps to category_lunch. The
        // other int lookups take the drawable for 24, 25, 26 and 30 from this table. It is
        // assigned first in initMap, so it exists whenever any later table does.
        this.categoryCheckableResourceMap = new HashMap<>();
        this.categoryCheckableResourceMap.put(1L, R.drawable.category_squash);
        this.categoryCheckableResourceMap.put(2L, R.drawable.category_tennis);
        this.categoryCheckableResourceMap.put(3L, R.drawable.category_foosball);
        this.categoryCheckableResourceMap.put(4L, R.drawable.category_jogging);
        this.categoryCheckableResourceMap.put(5L, R.drawable.category_gym);
        this.categoryCheckableResourceMap.put(6L, R.drawable.category_soccer);
        this.categoryCheckableResourceMap.put(7L, R.drawable.category_rugby);
        this.categoryCheckableResourceMap.put(8L, R.drawable.category_volleyball);
        this.categoryCheckableResourceMap.put(9L, R.drawable.category_basketball);
        this.categoryCheckableResourceMap.put(10L, R.drawable.category_bowling);
        this.categoryCheckableResourceMap.put(11L, R.drawable.category_paintball);
        this.categoryCheckableResourceMap.put(12L, R.drawable.category_pool);
        this.categoryCheckableResourceMap.put(13L, R.drawable.category_poker);
        this.categoryCheckableResourceMap.put(14L, R.drawable.category_sparring);
        this.categoryCheckableResourceMap.put(15L, R.drawable.category_golf);
        this.categoryCheckableResourceMap.put(16L, R.drawable.category_swimming);
        this.categoryCheckableResourceMap.put(17L, R.drawable.category_dancing);
        this.categoryCheckableResourceMap.put(18L, R.drawable.category_cycling);
        this.categoryCheckableResourceMap.put(19L, R.drawable.category_roller);
        this.categoryCheckableResourceMap.put(20L, R.drawable.category_beach_volley);
        this.categoryCheckableResourceMap.put(21L, R.drawable.category_beach_soccer);
        this.categoryCheckableResourceMap.put(22L, R.drawable.category_indoor_soccer);
        this.categoryCheckableResourceMap.put(23L, R.drawable.category_drinks);
        this.categoryCheckableResourceMap.put(24L, R.drawable.category_dinner);
        this.categoryCheckableResourceMap.put(25L, R.drawable.category_lunch);
        this.categoryCheckableResourceMap.put(26L, R.drawable.category_tutoring);
        this.categoryCheckableResourceMap.put(27L, R.drawable.category_coffee_chat);
        this.categoryCheckableResourceMap.put(28L, R.drawable.category_party);
        this.categoryCheckableResourceMap.put(29L, R.drawable.category_case_interview);
        this.categoryCheckableResourceMap.put(30L, R.drawable.category_car_pooling);
        this.categoryCheckableResourceMap.put(31L, R.drawable.category_bar);
        this.categoryCheckableResourceMap.put(32L, R.drawable.category_restaurants);
        this.categoryCheckableResourceMap.put(33L, R.drawable.category_babysitting);
        this.categoryCheckableResourceMap.put(34L, R.drawable.category_language_course);
        this.categoryCheckableResourceMap.put(35L, R.drawable.category_sports_coaching);
        this.categoryCheckableResourceMap.put(36L, R.drawable.category_badminton);
        this.categoryCheckableResourceMap.put(37L, R.drawable.category_hiking);
        this.categoryCheckableResourceMap.put(38L, R.drawable.category_kitesurf);
        this.categoryCheckableResourceMap.put(39L, R.drawable.category_ping_pong);
        this.categoryCheckableResourceMap.put(40L, R.drawable.category_windsurf);
        this.categoryCheckableResourceMap.put(41L, R.drawable.category_other_sports);
        this.categoryCheckableResourceMap.put(42L, R.drawable.category_cinema);
        this.categoryCheckableResourceMap.put(43L, R.drawable.category_meal);
        this.categoryCheckableResourceMap.put(44L, R.drawable.category_meeting);
        this.categoryCheckableResourceMap.put(45L, R.drawable.category_museum);
        this.categoryCheckableResourceMap.put(46L, R.drawable.category_shopping);
        this.categoryCheckableResourceMap.put(47L, R.drawable.category_theatre);
        this.categoryCheckableResourceMap.put(48L, R.drawable.category_other_social);

        // Has no entries for 24, 25, 26 and 30. activeForCategory and profileCategoriesColor fall
        // back to the checkable table for those ids.
        this.categoryActiveResourceMap = new HashMap<>();
        this.categoryActiveResourceMap.put(1L, R.drawable.squash_2);
        this.categoryActiveResourceMap.put(2L, R.drawable.tennis_2);
        this.categoryActiveResourceMap.put(3L, R.drawable.foosball_2);
        this.categoryActiveResourceMap.put(4L, R.drawable.jogging_2);
        this.categoryActiveResourceMap.put(5L, R.drawable.gym_2);
        this.categoryActiveResourceMap.put(6L, R.drawable.soccer_2);
        this.categoryActiveResourceMap.put(7L, R.drawable.rugby_2);
        this.categoryActiveResourceMap.put(8L, R.drawable.volleyball_2);
        this.categoryActiveResourceMap.put(9L, R.drawable.basketball_2);
        this.categoryActiveResourceMap.put(10L, R.drawable.bowling_2);
        this.categoryActiveResourceMap.put(11L, R.drawable.paintball_2);
        this.categoryActiveResourceMap.put(12L, R.drawable.pool_2);
        this.categoryActiveResourceMap.put(13L, R.drawable.cards_2);
        this.categoryActiveResourceMap.put(14L, R.drawable.sparring_2);
        this.categoryActiveResourceMap.put(15L, R.drawable.golf_2);
        this.categoryActiveResourceMap.put(16L, R.drawable.swimming_2);
        this.categoryActiveResourceMap.put(17L, R.drawable.dancing_2);
        this.categoryActiveResourceMap.put(18L, R.drawable.cycling_2);
        this.categoryActiveResourceMap.put(19L, R.drawable.roller_2);
        this.categoryActiveResourceMap.put(20L, R.drawable.beach_volley_2);
        this.categoryActiveResourceMap.put(21L, R.drawable.beach_soccer_2);
        this.categoryActiveResourceMap.put(22L, R.drawable.indoor_soccer_2);
        this.categoryActiveResourceMap.put(23L, R.drawable.drinks_2);
        this.categoryActiveResourceMap.put(27L, R.drawable.coffee_chat_2);
        this.categoryActiveResourceMap.put(28L, R.drawable.party_2);
        this.categoryActiveResourceMap.put(29L, R.drawable.case_interview_2);
        this.categoryActiveResourceMap.put(31L, R.drawable.bar_2);
        this.categoryActiveResourceMap.put(32L, R.drawable.restaurant_2);
        this.categoryActiveResourceMap.put(33L, R.drawable.babysitting_2);
        this.categoryActiveResourceMap.put(34L, R.drawable.language_course_2);
        this.categoryActiveResourceMap.put(35L, R.drawable.sports_coaching_2);
        this.categoryActiveResourceMap.put(36L, R.drawable.badminton_2);
        this.categoryActiveResourceMap.put(37L, R.drawable.hiking_2);
        this.categoryActiveResourceMap.put(38L, R.drawable.kitesurf_2);
        this.categoryActiveResourceMap.put(39L, R.drawable.pingpong_2);
        this.categoryActiveResourceMap.put(40L, R.drawable.windsurf_2);
        this.categoryActiveResourceMap.put(41L, R.drawable.other_sports_2);
        this.categoryActiveResourceMap.put(42L, R.drawable.cinema_2);
        this.categoryActiveResourceMap.put(43L, R.drawable.meal_2);
        this.categoryActiveResourceMap.put(44L, R.drawable.meeting_2);
        this.categoryActiveResourceMap.put(45L, R.drawable.museum_2);
        this.categoryActiveResourceMap.put(46L, R.drawable.shopping_2);
        this.categoryActiveResourceMap.put(47L, R.drawable.theatre_2);
        this.categoryActiveResourceMap.put(48L, R.drawable.other_social_activities_2);


        // Like the active table, this one lacks 24, 25, 26 and 30. Ids 41 and 48 both map to
        // R.drawable.other, so profileCategories returns the same drawable for both.
        this.categoryProfileResourceMap = new HashMap<>();
        this.categoryProfileResourceMap.put(1L, R.drawable.squash);
        this.categoryProfileResourceMap.put(2L, R.drawable.tennis);
        this.categoryProfileResourceMap.put(3L, R.drawable.foosball);
        this.categoryProfileResourceMap.put(4L, R.drawable.jogging);
        this.categoryProfileResourceMap.put(5L, R.drawable.gym);
        this.categoryProfileResourceMap.put(6L, R.drawable.soccer);
        this.categoryProfileResourceMap.put(7L, R.drawable.rugby);
        this.categoryProfileResourceMap.put(8L, R.drawable.volleyball);
        this.categoryProfileResourceMap.put(9L, R.drawable.basketball);
        this.categoryProfileResourceMap.put(10L, R.drawable.bowling);
        this.categoryProfileResourceMap.put(11L, R.drawable.paintball);
        this.categoryProfileResourceMap.put(12L, R.drawable.pool);
        this.categoryProfileResourceMap.put(13L, R.drawable.cards);
        this.categoryProfileResourceMap.put(14L, R.drawable.sparring);
        this.categoryProfileResourceMap.put(15L, R.drawable.golf);
        this.categoryProfileResourceMap.put(16L, R.drawable.swimming);
        this.categoryProfileResourceMap.put(17L, R.drawable.dancing);
        this.categoryProfileResourceMap.put(18L, R.drawable.cycling);
        this.categoryProfileResourceMap.put(19L, R.drawable.roller);
        this.categoryProfileResourceMap.put(20L, R.drawable.beach_volley);
        this.categoryProfileResourceMap.put(21L, R.drawable.beach_soccer);
        this.categoryProfileResourceMap.put(22L, R.drawable.indoor_soccer);
        this.categoryProfileResourceMap.put(23L, R.drawable.drinks);
        this.categoryProfileResourceMap.put(27L, R.drawable.coffee_chat);
        this.categoryProfileResourceMap.put(28L, R.drawable.party);
        this.categoryProfileResourceMap.put(29L, R.drawable.case_interview);
        this.categoryProfileResourceMap.put(31L, R.drawable.bar);
        this.categoryProfileResourceMap.put(32L, R.drawable.restaurant);
        this.categoryProfileResourceMap.put(33L, R.drawable.babysitting);
        this.categoryProfileResourceMap.put(34L, R.drawable.language_course);
        this.categoryProfileResourceMap.put(35L, R.drawable.sports_coaching);
        this.categoryProfileResourceMap.put(36L, R.drawable.badminton);
        this.categoryProfileResourceMap.put(37L, R.drawable.hiking);
        this.categoryProfileResourceMap.put(38L, R.drawable.kitesurf);
        this.categoryProfileResourceMap.put(39L, R.drawable.pingpong);
        this.categoryProfileResourceMap.put(40L, R.drawable.windsurf);
        this.categoryProfileResourceMap.put(41L, R.drawable.other);
        this.categoryProfileResourceMap.put(42L, R.drawable.cinema);
        this.categoryProfileResourceMap.put(43L, R.drawable.meal);
        this.categoryProfileResourceMap.put(44L, R.drawable.meeting);
        this.categoryProfileResourceMap.put(45L, R.drawable.museum);
        this.categoryProfileResourceMap.put(46L, R.drawable.shopping);
        this.categoryProfileResourceMap.put(47L, R.drawable.theatre);
        this.categoryProfileResourceMap.put(48L, R.drawable.other);


        // Lacks the same four ids. For ids 31 to 35 it stores the same _2 drawables as the active
        // table, so profileCategoriesSquare and activeForCategory return equal values for those
        // ids.
        this.categoryProfileResourceMapSquare = new HashMap<>();
        this.categoryProfileResourceMapSquare.put(1L, R.drawable.squash_square);
        this.categoryProfileResourceMapSquare.put(2L, R.drawable.tennis_square);
        this.categoryProfileResourceMapSquare.put(3L, R.drawable.foosball_square);
        this.categoryProfileResourceMapSquare.put(4L, R.drawable.jogging_square);
        this.categoryProfileResourceMapSquare.put(5L, R.drawable.gym_square);
        this.categoryProfileResourceMapSquare.put(6L, R.drawable.soccer_square);
        this.categoryProfileResourceMapSquare.put(7L, R.drawable.rugby_square);
        this.categoryProfileResourceMapSquare.put(8L, R.drawable.volleyball_square);
        this.categoryProfileResourceMapSquare.put(9L, R.drawable.basketball_square);
        this.categoryProfileResourceMapSquare.put(10L, R.drawable.bowling_square);
        this.categoryProfileResourceMapSquare.put(11L, R.drawable.paintball_square);
        this.categoryProfileResourceMapSquare.put(12L, R.drawable.pool_square);
        this.categoryProfileResourceMapSquare.put(13L, R.drawable.cards_square);
        this.categoryProfileResourceMapSquare.put(14L, R.drawable.sparring_square);
        this.categoryProfileResourceMapSquare.put(15L, R.drawable.golf_square);
        this.categoryProfileResourceMapSquare.put(16L, R.drawable.swimming_square);
        this.categoryProfileResourceMapSquare.put(17L, R.drawable.dancing_square);
        this.categoryProfileResourceMapSquare.put(18L, R.drawable.cycling_square);
        this.categoryProfileResourceMapSquare.put(19L, R.drawable.roller_square);
        this.categoryProfileResourceMapSquare.put(20L, R.drawable.beach_volley_square);
        this.categoryProfileResourceMapSquare.put(21L, R.drawable.beach_soccer_square);
        this.categoryProfileResourceMapSquare.put(22L, R.drawable.indoor_soccer_square);
        this.categoryProfileResourceMapSquare.put(23L, R.drawable.drinks_square);
        this.categoryProfileResourceMapSquare.put(27L, R.drawable.coffee_chat_square);
        this.categoryProfileResourceMapSquare.put(28L, R.drawable.party_square);
        this.categoryProfileResourceMapSquare.put(29L, R.drawable.case_interview_square);
        this.categoryProfileResourceMapSquare.put(31L, R.drawable.bar_2);
        this.categoryProfileResourceMapSquare.put(32L, R.drawable.restaurant_2);
        this.categoryProfileResourceMapSquare.put(33L, R.drawable.babysitting_2);
        this.categoryProfileResourceMapSquare.put(34L, R.drawable.language_course_2);
        this.categoryProfileResourceMapSquare.put(35L, R.drawable.sports_coaching_2);
        this.categoryProfileResourceMapSquare.put(36L, R.drawable.badminton_square);
        this.categoryProfileResourceMapSquare.put(37L, R.drawable.hiking_square);
        this.categoryProfileResourceMapSquare.put(38L, R.drawable.kitesurf_square);
        this.categoryProfileResourceMapSquare.put(39L, R.drawable.pingpong_square);
        this.categoryProfileResourceMapSquare.put(40L, R.drawable.windsurf_square);
        this.categoryProfileResourceMapSquare.put(41L, R.drawable.other_sports_square);
        this.categoryProfileResourceMapSquare.put(42L, R.drawable.cinema_square);
        this.categoryProfileResourceMapSquare.put(43L, R.drawable.meal_square);
        this.categoryProfileResourceMapSquare.put(44L, R.drawable.meeting_square);
        this.categoryProfileResourceMapSquare.put(45L, R.drawable.museum_square);
        this.categoryProfileResourceMapSquare.put(46L, R.drawable.shopping_square);
        this.categoryProfileResourceMapSquare.put(47L, R.drawable.theatre_square);
        this.categoryProfileResourceMapSquare.put(48L, R.drawable.other_social_activities_square);

        // Lacks 24, 25, 26 and 30. Ids 31 to 35 again hold the _2 drawables shared with the active
        // and square tables, while the other ids use the photo variants.
        this.categoryProfileResourceMapMyEvents = new HashMap<>();
        this.categoryProfileResourceMapMyEvents.put(1L, R.drawable.squash_photo);
        this.categoryProfileResourceMapMyEvents.put(2L, R.drawable.tennis_photo);
        this.categoryProfileResourceMapMyEvents.put(3L, R.drawable.foosball_photo);
        this.categoryProfileResourceMapMyEvents.put(4L, R.drawable.jogging_photo);
        this.categoryProfileResourceMapMyEvents.put(5L, R.drawable.gym_photo);
        this.categoryProfileResourceMapMyEvents.put(6L, R.drawable.soccer_photo);
        this.categoryProfileResourceMapMyEvents.put(7L, R.drawable.rugby_photo);
        this.categoryProfileResourceMapMyEvents.put(8L, R.drawable.volleyball_photo);
        this.categoryProfileResourceMapMyEvents.put(9L, R.drawable.basketball_photo);
        this.categoryProfileResourceMapMyEvents.put(10L, R.drawable.bowling_photo);
        this.categoryProfileResourceMapMyEvents.put(11L, R.drawable.paintball_photo);
        this.categoryProfileResourceMapMyEvents.put(12L, R.drawable.pool_photo);
        this.categoryProfileResourceMapMyEvents.put(13L, R.drawable.cards_photo);
        this.categoryProfileResourceMapMyEvents.put(14L, R.drawable.sparring_photo);
        this.categoryProfileResourceMapMyEvents.put(15L, R.drawable.golf_photo);
        this.categoryProfileResourceMapMyEvents.put(16L, R.drawable.swimming_photo);
        this.categoryProfileResourceMapMyEvents.put(17L, R.drawable.dancing_photo);
        this.categoryProfileResourceMapMyEvents.put(18L, R.drawable.cycling_photo);
        this.categoryProfileResourceMapMyEvents.put(19L, R.drawable.roller_photo);
        this.categoryProfileResourceMapMyEvents.put(20L, R.drawable.beach_volley_photo);
        this.categoryProfileResourceMapMyEvents.put(21L, R.drawable.beach_soccer_photo);
        this.categoryProfileResourceMapMyEvents.put(22L, R.drawable.indoor_soccer_photo);
        this.categoryProfileResourceMapMyEvents.put(23L, R.drawable.drinks_photo);
        this.categoryProfileResourceMapMyEvents.put(27L, R.drawable.coffee_chat_photo);
        this.categoryProfileResourceMapMyEvents.put(28L, R.drawable.party_photo);
        this.categoryProfileResourceMapMyEvents.put(29L, R.drawable.case_interview_photo);
        this.categoryProfileResourceMapMyEvents.put(31L, R.drawable.bar_2);
        this.categoryProfileResourceMapMyEvents.put(32L, R.drawable.restaurant_2);
        this.categoryProfileResourceMapMyEvents.put(33L, R.drawable.babysitting_2);
        this.categoryProfileResourceMapMyEvents.put(34L, R.drawable.language_course_2);
        this.categoryProfileResourceMapMyEvents.put(35L, R.drawable.sports_coaching_2);
        this.categoryProfileResourceMapMyEvents.put(36L, R.drawable.badminton_photo);
        this.categoryProfileResourceMapMyEvents.put(37L, R.drawable.hiking_photo);
        this.categoryProfileResourceMapMyEvents.put(38L, R.drawable.kitesurf_photo);
        this.categoryProfileResourceMapMyEvents.put(39L, R.drawable.pingpong_photo);
        this.categoryProfileResourceMapMyEvents.put(40L, R.drawable.windsurf_photo);
        this.categoryProfileResourceMapMyEvents.put(41L, R.drawable.other_sports_photo);
        this.categoryProfileResourceMapMyEvents.put(42L, R.drawable.cinema_photo);
        this.categoryProfileResourceMapMyEvents.put(43L, R.drawable.meal_photo);
        this.categoryProfileResourceMapMyEvents.put(44L, R.drawable.meeting_photo);
        this.categoryProfileResourceMapMyEvents.put(45L, R.drawable.museum_photo);
        this.categoryProfileResourceMapMyEvents.put(46L, R.drawable.shopping_photo);
        this.categoryProfileResourceMapMyEvents.put(47L, R.drawable.theatre_photo);
        this.categoryProfileResourceMapMyEvents.put(48L, R.drawable.other_social_activities_photo);

        // Built last, and it needs a non-null context. If context is null, the first getString
        // throws NullPointerException. By then this map and the five before it are already
        // assigned, so no later lookup finds a null table or calls initMap again, and
        // nameCategories returns null for every id. Ids 24, 25, 26 and 30 are absent here too.
        this.categoryNameResourceMap = new HashMap<>();
        // Each getString resolves against the context's configuration at build time. The stored
        // names therefore stay in whatever locale was active when initMap first ran.
        this.categoryNameResourceMap.put(1L, context.getString(R.string.categories_squash));
        this.categoryNameResourceMap.put(2L, context.getString(R.string.categories_tennis));
        this.categoryNameResourceMap.put(3L, context.getString(R.string.categories_foosball));
        this.categoryNameResourceMap.put(4L, context.getString(R.string.categories_jogging));
        this.categoryNameResourceMap.put(5L, context.getString(R.string.categories_gym));
        this.categoryNameResourceMap.put(6L, context.getString(R.string.categories_soccer));
        this.categoryNameResourceMap.put(7L, context.getString(R.string.categories_rugby));
        this.categoryNameResourceMap.put(8L, context.getString(R.string.categories_volleyball));
        this.categoryNameResourceMap.put(9L, context.getString(R.string.categories_basketball));
        this.categoryNameResourceMap.put(10L, context.getString(R.string.categories_bowling));
        this.categoryNameResourceMap.put(11L, context.getString(R.string.categories_paintball));
        this.categoryNameResourceMap.put(12L, context.getString(R.string.categories_pool));
        this.categoryNameResourceMap.put(13L, context.getString(R.string.categories_cards));
        this.categoryNameResourceMap.put(14L, context.getString(R.string.categories_sparring));
        this.categoryNameResourceMap.put(15L, context.getString(R.string.categories_golf));
        this.categoryNameResourceMap.put(16L, context.getString(R.string.categories_swimming));
        this.categoryNameResourceMap.put(17L, context.getString(R.string.categories_dancing));
        this.categoryNameResourceMap.put(18L, context.getString(R.string.categories_cycling));
        this.categoryNameResourceMap.put(19L, context.getString(R.string.categories_roller));
        this.categoryNameResourceMap.put(20L, context.getString(R.string.categories_beach_volley));
        this.categoryNameResourceMap.put(21L, context.getString(R.string.categories_beach_soccer));
        this.categoryNameResourceMap.put(22L, context.getString(R.string.categories_indoor_soccer));
        this.categoryNameResourceMap.put(23L, context.getString(R.string.categories_drinks));
        this.categoryNameResourceMap.put(27L, context.getString(R.string.categories_coffee_chat));
        this.categoryNameResourceMap.put(28L, context.getString(R.string.categories_party));
        this.categoryNameResourceMap.put(29L, context.getString(R.string.categories_case_interview));
        // Ids 31 to 35 store fixed literal text rather than string resources. These five names
        // read the same whatever the context's locale.
        this.categoryNameResourceMap.put(31L, "Bar");
        this.categoryNameResourceMap.put(32L, "Restaurant");
        this.categoryNameResourceMap.put(33L, "Babysitting");
        this.categoryNameResourceMap.put(34L, "Language Course");
        this.categoryNameResourceMap.put(35L, "Sports Coaching");
        this.categoryNameResourceMap.put(36L, context.getString(R.string.categories_badminton));
        this.categoryNameResourceMap.put(37L, context.getString(R.string.categories_hiking));
        this.categoryNameResourceMap.put(38L, context.getString(R.string.categories_kite_surf));
        this.categoryNameResourceMap.put(39L, context.getString(R.string.categories_ping_pong));
        this.categoryNameResourceMap.put(40L, context.getString(R.string.categories_windsurf));
        this.categoryNameResourceMap.put(41L, context.getString(R.string.categories_other_sports));
        this.categoryNameResourceMap.put(42L, context.getString(R.string.categories_cinema));
        this.categoryNameResourceMap.put(43L, context.getString(R.string.categories_meal));
        this.categoryNameResourceMap.put(44L, context.getString(R.string.categories_meeting));
        this.categoryNameResourceMap.put(45L, context.getString(R.string.categories_museum));

        this.categoryNameResourceMap.put(46L, context.getString(R.string.categories_shopping));
        this.categoryNameResourceMap.put(47L, context.getString(R.string.categories_theatre));
        // This is the last entry. Ids above 48 have no name, and nameCategories returns null for
        // them.
        this.categoryNameResourceMap.put(48L, context.getString(R.string.categories_other_social_activities));

    }

    /**
     * Ids 24, 25, 26 and 30 fall back to the checkable drawable. A null id or one outside 1 to 48
     * makes get return null, and unboxing that null to int throws NullPointerException.
     */
    public int activeForCategory(Long categoryId) {
        // With no context set, this call fails inside initMap even though this method reads no
        // names, because initMap also builds the name table.
        if(categoryActiveResourceMap == null) {
            initMap();
        }
        // Id 24 has no entry in the active table, so get gives null and withCheckableFallback
        // returns category_dinner from the checkable table. Id 2 returns tennis_2 directly.
        return withCheckableFallback(categoryActiveResourceMap.get(categoryId), categoryId);

    }

    /**
     * Returns the profile drawable for an id, or the checkable drawable for ids 24, 25, 26 and 30.
     * A null id or one outside 1 to 48 throws NullPointerException on unboxing, as in the other
     * int lookups.
     */
    public int profileCategories(Long categoryId) {
        if(categoryProfileResourceMap == null) {
            initMap();
        }
        return withCheckableFallback(categoryProfileResourceMap.get(categoryId), categoryId);

    }

    /**
     * Reads the same active table through the same fallback as activeForCategory, so the two
     * methods return equal values for every id.
     */
    public int profileCategoriesColor(Long categoryId) {
        if(categoryActiveResourceMap == null) {
            initMap();
        }
        return withCheckableFallback(categoryActiveResourceMap.get(categoryId), categoryId);
    }

    /**
     * Returns the square drawable per id, with the checkable fallback for 24, 25, 26 and 30. For
     * example, id 30 gives category_car_pooling and id 31 gives bar_2. Ids outside 1 to 48 throw
     * NullPointerException on unboxing.
     */
    public int profileCategoriesSquare(Long categoryId) {
        if(categoryProfileResourceMapSquare == null) {
            initMap();
        }
        return withCheckableFallback(categoryProfileResourceMapSquare.get(categoryId), categoryId);
    }

    /**
     * Ids outside 1 to 48 throw NullPointerException on unboxing, as in the other int lookups.
     */
    public int profileCategoriesMyEvents(Long categoryId) {
        if(categoryProfileResourceMapMyEvents == null) {
            initMap();
        }
        // For example, id 5 returns gym_photo and id 26 falls back to category_tutoring. Ids 31 to
        // 35 return their _2 drawables rather than photo variants.
        return withCheckableFallback(categoryProfileResourceMapMyEvents.get(categoryId), categoryId);
    }

    // Ids 24, 25, 26 and 30 exist only in the checkable table, so their drawable is used there.
    private int withCheckableFallback(Integer resource, Long categoryId) {
        // A null resource means the id has no entry in the table the caller passed in. A non-null
        // value is unboxed from Integer to int on return.
        if (resource != null) {
            return resource;
        }
        // The checkable table is assigned first in initMap, so whenever the caller's table is
        // non-null this one is too. If the id is missing here as well, because it is null or
        // outside 1 to 48, get returns null and unboxing throws NullPointerException.
        return categoryCheckableResourceMap.get(categoryId);
    }

    /**
     * Returns a String, so nothing is unboxed. An id with no entry gives null instead of an
     * exception: this covers 24, 25, 26 and 30, anything outside 1 to 48, and a null id, which
     * HashMap accepts as a lookup key. Callers receive that null as the name.
     */
    public String nameCategories(Long categoryId) {
        if(categoryNameResourceMap == null) {
            initMap();
        }
        return categoryNameResourceMap.get(categoryId);
    }
}
