/*
 * Tests of the friends and groups screens and of how their results reach MainActivity. Robolectric
 * records a started activity instead of running it, so open builds the screen from the recorded
 * intent, and pick delivers its result back through receiveResult. Each list pages through a More
 * row until an empty page removes that row and shows an end message. The last test covers a
 * network failure while loading and a result that lacks an id.
 */
package me.mill.vmuz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.mill.vmuz.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ui.table.MoreTableRow;
import ui.table.group.GroupTableRow;
import ui.table.user.UserTableRow;

public class FriendsAndGroupsTest extends HostTestBase {
    /**
     * Counts only the visible children of the given class, so rows hidden by the search filter and
     * rows of other kinds are left out.
     */
    private static <T extends View> List<T> shown(ViewGroup table, Class<T> type) {
        List<T> shown = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++)
            if (type.isInstance(table.getChildAt(i)) && table.getChildAt(i).getVisibility() == View.VISIBLE)
                shown.add(type.cast(table.getChildAt(i)));
        return shown;
    }

    /** Opens the screen from the main menu and waits for its first page. */
    private <A extends Activity> ActivityController<A> open(MainActivity main, int menuItem, Class<A> screen) {
        shadowOf(main).clickMenuItem(menuItem);
        // getNextStartedActivityForResult takes the recorded start off the queue, so each open
        // needs a fresh menu click. The class check confirms the item opened the expected screen.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Opens the friends screen and waits for its first page of three friends. */
    private UsersActivity friends(MainActivity main) {
        UsersActivity users = open(main, R.id.action_my_friends, UsersActivity.class).get();
        pumpUntil(() -> shown(users._userTableLayout, UserTableRow.class).size() == 3);
        return users;
    }

    /** Clicks the More row; the next page is empty, so the row goes and the end message shows. */
    private void pageToEnd(ViewGroup table, int endMessage) {
        shown(table, MoreTableRow.class).get(0).performClick();
        pumpUntil(() -> shown(table, MoreTableRow.class).isEmpty());
        assertEquals(app.getString(endMessage), ShadowToast.getTextOfLatestToast());
    }

    /** Picks the row's List (0) or Wall (1) and hands the screen's result to the main screen. */
    private void pick(MainActivity main, Activity screen, View row, int item) {
        row.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
        // Picking an item must finish the screen. Its result code and intent are then read from
        // the shadow and passed to main, with the screen's own intent as the request.
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void friendsPageFilterAndShowAFriendsAudiosAndWall() {
        login();
        MainActivity main = launch();
        UsersActivity users = friends(main);
        assertEquals("Friends", users.getTitle().toString());

        pageToEnd(users._userTableLayout, R.string.user_list_end);

        SearchView search = users._searchView;
        MenuItemCompat.expandActionView(users._optionsMenu.findItem(R.id.action_users_search));
        // setQuery without submitting filters at once: one friend matches, and an empty query
        // shows all rows again.
        search.setQuery("olga", false);
        assertEquals(1, shown(users._userTableLayout, UserTableRow.class).size());
        search.setQuery("", false);

        // List (item 0) on the first friend sets main's title to that friend's name and shows the
        // friend's two audios.
        pick(main, users, shown(users._userTableLayout, UserTableRow.class).get(0), 0);
        pumpUntil(() -> rows(main).size() == 2);
        assertEquals("Anna Primerova", main.getTitle().toString());
        assertEquals(Arrays.asList("Morning Rain", "Blue Hour"), titles(main));

        // The friends screen is opened again because the first one has finished.
        UsersActivity again = friends(main);
        pick(main, again, shown(again._userTableLayout, UserTableRow.class).get(0), 1);
        // Wall (item 1) prefixes the title with "Wall: " and shows the wall's audios, one here.
        pumpUntil(() -> main.getTitle().toString().equals("Wall: Anna Primerova") && rows(main).size() == 1);
        assertEquals(Arrays.asList("Blue Hour"), titles(main));
    }

    @Test
    public void moreOnAWallLongerThanAPageAddsOnlyNewAudios() {
        login();
        MainActivity main = launch();
        UsersActivity users = friends(main);
        pick(main, users, shown(users._userTableLayout, UserTableRow.class).get(1), 1);
        pumpUntil(() -> main.getTitle().toString().equals("Wall: Petr Obraztsov") && rows(main).size() == 1);
        assertEquals(Arrays.asList("Glass River"), titles(main));

        // After More, the rows must be exactly the earlier audio followed by one new one.
        shown(main._audioTableLayout, MoreTableRow.class).get(0).performClick();
        pumpUntil(() -> rows(main).size() > 1);
        assertEquals(Arrays.asList("Glass River", "Smoky Room"), titles(main));

        pageToEnd(main._audioTableLayout, R.string.audio_list_end);
        // The empty last page adds nothing, so the count stays at two.
        assertEquals(2, rows(main).size());
    }

    @Test
    public void groupsShowAGroupsAudiosAndWallAndHomeCloses() {
        login();
        MainActivity main = launch();
        GroupsActivity groups = open(main, R.id.action_my_groups, GroupsActivity.class).get();
        pumpUntil(() -> shown(groups._groupTableLayout, GroupTableRow.class).size() == 2);
        assertEquals("Groups", groups.getTitle().toString());

        pageToEnd(groups._groupTableLayout, R.string.group_list_end);

        // A group's Wall title puts the group name after "Wall: ", while its List (item 0) below
        // uses the bare group name.
        pick(main, groups, shown(groups._groupTableLayout, GroupTableRow.class).get(0), 1);
        pumpUntil(() -> rows(main).size() == 2);
        assertEquals("Wall: Sample Rock Club", main.getTitle().toString());
        assertEquals(Arrays.asList("Basement Echo", "Loud Garage"), titles(main));

        GroupsActivity again = open(main, R.id.action_my_groups, GroupsActivity.class).get();
        pumpUntil(() -> shown(again._groupTableLayout, GroupTableRow.class).size() == 2);
        pick(main, again, shown(again._groupTableLayout, GroupTableRow.class).get(1), 0);
        pumpUntil(() -> main.getTitle().toString().equals("Test Jazz Room") && rows(main).size() == 2);
        assertEquals(Arrays.asList("Smoky Room", "No Extension"), titles(main));

        GroupsActivity closing = open(main, R.id.action_my_groups, GroupsActivity.class).get();
        // The home button in the action bar finishes the groups screen.
        shadowOf(closing).clickMenuItem(android.R.id.home);
        assertTrue(closing.isFinishing());
    }

    @Test
    public void networkFailureAndAMissingIdShowTheirMessages() {
        login();
        MainActivity main = launch();
        // With the server stopped, the first page fails: the More row is removed and the
        // network_error toast shows.
        server.stop();
        UsersActivity users = open(main, R.id.action_my_friends, UsersActivity.class).get();
        pumpUntil(() -> shown(users._userTableLayout, MoreTableRow.class).isEmpty());
        assertEquals(users.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());

        // A LIST result with no id extra makes MainActivity show the user_serialize_error toast.
        Intent noId = new Intent().putExtra(UsersActivity.EXTRA_RESULT, UsersActivity.Result.LIST);
        shadowOf(main).receiveResult(users.getIntent(), Activity.RESULT_OK, noId);
        pumpUntil(() -> main.getString(R.string.user_serialize_error).equals(ShadowToast.getTextOfLatestToast()));
    }
}
