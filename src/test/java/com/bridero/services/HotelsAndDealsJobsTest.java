/*
 * Drives the app through Robolectric as a user would, covering the hotel search up to its booking
 * form, the rooms-and-guests limits, gift cards paid from the agent wallet, the empty Hot Deals
 * list and the Digital Gold tile. Each test builds its own Host, logs in with a number of its own,
 * then works only through clicks, typed text and Host looper turns. The helpers at the end wrap
 * each gesture: pass moves the main looper clock and runs one Host step, tap waits past the
 * screens' one-second tap guard first, and shown polls until a tagged fragment is on screen. The
 * hotel tests keep using the form view taken from home while other activities open and close, so
 * they rely on that home activity staying in place.
 */
package com.bridero.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/**
 * Hotels, gift cards, Hot Deals and Digital Gold, each from the start as a
 * user goes: the home banner opens Hotels, the "Others" tiles open the rest.
 */
@RunWith(AppTestRunner.class)
public class HotelsAndDealsJobsTest {

    /**
     * Default counts are one adult and no children, so one tap on each plus button gives the "1
     * room 2adults 1children" line and a guest total of 3.
     */
    @Test
    public void hotelSearchRunsToTheBookingFormWhoseServerCannotBeReached() {
        // A new Host clears the app's static singletons and starts the backend server, so nothing
        // carries over from an earlier test.
        Host host = new Host();
        MainpageActivity home = Host.logIn(host, "9816000001");
        View form = openHotels(host, home);

        // The from date starts at today, so a to date three days ahead makes the three nights
        // asserted on the summary and the booking form.
        pickCity(host, home, form, "Chennai");
        pickDate(host, form.findViewById(R.id.todate_editText), 3);
        // Read after the picks, so the summary's date line is compared with exactly what the form
        // shows, in the %tF form that pickDate checks.
        String from = ((TextView) form.findViewById(R.id.fromdate_textview)).getText().toString();
        String to = ((TextView) form.findViewById(R.id.todate_textview)).getText().toString();

        VisitorDetailsActivity visitors = openVisitors(host, home, form);
        tap(host, visitors, R.id.adultcount_plus_button1);
        tap(host, visitors, R.id.childcount_plus_button1);
        tap(host, visitors, R.id.submit_button);
        // The counts come back when Host closes the finished visitors screen and delivers its
        // result, so this waits on the form's text rather than on the screen switch.
        host.runUntil(MainpageActivity.class, a -> text(form, R.id.visitors_edittext).startsWith("1 room 2adults 1children"), 10000);

        tap(host, form, R.id.submit_button);
        // The summary fragment is tagged "search_result".
        Fragment summary = shown(host, home, "search_result");
        View sv = summary.getView();
        assertEquals("Chennai", text(sv, R.id.summary_city_text));
        assertEquals(from + " - " + to, text(sv, R.id.summary_dates_text));
        assertEquals("3 nights", text(sv, R.id.summary_nights_text));
        assertEquals("1 room", text(sv, R.id.summary_rooms_text));
        // 2 adults plus 1 child gives the total of 3.
        assertEquals("Adults 2, children 1, total 3", text(sv, R.id.summary_guests_text));

        tap(host, sv, R.id.summary_continue_button);
        View book = shown(host, home, "hotel_book").getView();
        assertEquals("3 nights", text(book, R.id.nights));
        ((EditText) book.findViewById(R.id.firstname2)).setText("Asha");
        ((EditText) book.findViewById(R.id.lastname2)).setText("Rao");
        ((EditText) book.findViewById(R.id.email_name2)).setText("asha@mail.example");
        ((EditText) book.findViewById(R.id.mobile_number2)).setText("9816000001");
        tap(host, book, R.id.payment_button);
        // Taken straight after the payment tap, before any further step, so the wait dialog is
        // caught while it still shows; the home texts become the failure message.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(Host.visibleTexts(home).toString(), wait != null && wait.isShowing()
                && Host.find(wait.getWindow().getDecorView(), "Please wait...") != null);
        // Cleartrip's booking server can't be reached: the wait ends and the form stays, unbooked.
        host.runUntil(MainpageActivity.class, a -> !wait.isShowing(), 15000);
        // When the wait dialog closes, the booking form is still on screen and the mobile layout
        // carries no error.
        assertTrue(book.isShown());
        assertNull(((TextInputLayout) book.findViewById(R.id.mobile_number)).getError());
    }

    @Test
    public void hotelSearchNeedsAToDateThatDiffersFromTheFromDate() {
        Host host = new Host();
        MainpageActivity home = Host.logIn(host, "9816000002");
        View form = openHotels(host, home);
        // Errors are set on the TextInputLayouts, not on their edit texts, so the layouts are kept
        // for the checks.
        TextInputLayout fromLayout = form.findViewById(R.id.fromdate_layout);
        TextInputLayout toLayout = form.findViewById(R.id.todate_layout);
        // the city typed into the city screen's search and picked from its list
        tap(host, form, R.id.city_editText);
        // An always-true check just waits until the city screen is on top.
        HotelSearchActivity cities = host.runUntil(HotelSearchActivity.class, a -> true, 10000);
        ((SearchView) cities.findViewById(R.id.bus_searchview)).setQuery("Mum", false);
        ListView found = cities.findViewById(R.id.search_listview);
        // Filtering happens on the looper, so this waits for the "Mumbai" row to appear in the
        // list.
        host.runUntil(HotelSearchActivity.class, a -> Host.find(found, "Mumbai") != null, 10000);
        // "Mum" matches exactly one city, which makes position 0 below that city.
        assertEquals(1, found.getCount());
        // Host.find returns the text view; the loop climbs to the list's direct child, which is
        // the row performItemClick expects.
        View row = Host.find(found, "Mumbai");
        while (row.getParent() != found) row = (View) row.getParent();
        found.performItemClick(row, 0, found.getItemIdAtPosition(0));
        host.runUntil(MainpageActivity.class, a -> text(form, R.id.city_editText).equals("Mumbai"), 10000);

        // no to date yet (the from date starts at today)
        tap(host, form, R.id.submit_button);
        // String.valueOf turns a null error into "null", so a missing error fails the equality
        // instead of throwing.
        assertEquals("Choose To Date", String.valueOf(toLayout.getError()));
        assertNull(fromLayout.getError());

        // the same day for both
        pickDate(host, form.findViewById(R.id.todate_editText), 0);
        // Picking a date clears the to layout's error.
        assertNull("a new date clears the error", toLayout.getError());
        tap(host, form, R.id.submit_button);
        assertEquals("Choose Diffrent Date", String.valueOf(fromLayout.getError()));
        assertEquals("Choose Diffrent Date", String.valueOf(toLayout.getError()));
        // No summary fragment was added, so the search did not proceed.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("search_result"));

        // a later to date goes on to the summary
        pickDate(host, form.findViewById(R.id.todate_editText), 1);
        tap(host, form, R.id.submit_button);
        // A to date one day after the from date gives the singular "1 night".
        assertEquals("1 night", text(shown(host, home, "search_result").getView(), R.id.summary_nights_text));
    }

    @Test
    public void roomsAndGuestsStayWithinTheirLimits() {
        Host host = new Host();
        MainpageActivity home = Host.logIn(host, "9816000003");
        View form = openHotels(host, home);
        VisitorDetailsActivity v = openVisitors(host, home, form);

        // rooms: at most 4, at least 1; the rooms shown follow the count
        for (int i = 0; i < 6; i++) tap(host, v, R.id.roomcount_plus_button);
        // Six taps stop at the cap of 4 rooms, and room 4's block is shown.
        assertEquals("4", text(v, R.id.spinneritem));
        assertTrue(v.findViewById(R.id.room4).isShown());
        for (int i = 0; i < 6; i++) tap(host, v, R.id.roomcount_minus_button);
        // Six taps down stop at the floor of 1 room, which hides room 2's block.
        assertEquals("1", text(v, R.id.spinneritem));
        assertTrue(!v.findViewById(R.id.room2).isShown());

        // a room keeps at least one adult and at most four guests
        tap(host, v, R.id.adultcount_minus_button1);
        // One adult is the floor, so the minus tap from the default leaves 1.
        assertEquals("1", text(v, R.id.adultcount_textview1));
        for (int i = 0; i < 5; i++) tap(host, v, R.id.adultcount_plus_button1);
        // Five taps from 1 stop at 4, the most guests a room holds.
        assertEquals("4", text(v, R.id.adultcount_textview1));
        tap(host, v, R.id.childcount_plus_button1);
        // With four adults the room is full, so the child tap is refused.
        assertEquals("0", text(v, R.id.childcount_value_textview1));
        // One adult fewer leaves room for one guest; of the three child taps only the first
        // counts, giving 3 + 1 = 4.
        tap(host, v, R.id.adultcount_minus_button1);
        for (int i = 0; i < 3; i++) tap(host, v, R.id.childcount_plus_button1);
        assertEquals("3", text(v, R.id.adultcount_textview1));
        assertEquals("1", text(v, R.id.childcount_value_textview1));
        assertTrue(v.findViewById(R.id.child11).isShown());

        // The submitted counts reach the form as "1 room 3adults 1children".
        tap(host, v, R.id.submit_button);
        host.runUntil(MainpageActivity.class, a -> text(form, R.id.visitors_edittext).startsWith("1 room 3adults 1children"), 10000);
    }

    @Test
    public void giftCardsListTheBrandsAndArePaidFromTheAgentWallet() {
        Host host = new Host();
        Host.logIn(host, "9816000004");
        // The number is approved as an agent on the backend after login, and the app is reopened
        // so the home screen returned by reopen is the one used from here on.
        backend.BackendServer.approveAgent("9816000004", 5000);
        MainpageActivity home = PaymentJobsTest.reopen(host);
        clickTile(host, home, "Gift Cards");
        Fragment list = shown(host, home, "Gift Cards");
        // getChildCount counts only laid-out rows, so it serves as the loaded signal; the brand
        // total is read from the adapter.
        host.runUntil(MainpageActivity.class, a -> brands(list).getChildCount() > 0, 10000);
        assertEquals(10, brands(list).getAdapter().getItemCount());

        Toolbar toolbar = list.getView().findViewById(R.id.history_toolbar);
        MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
        // The search view lives in the toolbar menu's action view, which has to be expanded before
        // a query can be set.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("stop", false);
        pass(host, 100);
        // "stop" leaves one brand, the one found just below.
        assertEquals(1, brands(list).getAdapter().getItemCount());
        View card = Host.find(brands(list), "Shoppers Stop");
        assertNotNull(Host.visibleTexts(home).toString(), card);

        // The card is clicked directly rather than through tap, so this waits past the tap guard
        // itself.
        pass(host, 1100);
        while (!(card.getParent() instanceof RecyclerView)) card = (View) card.getParent();
        card.performClick();
        View details = shown(host, home, "v_details").getView();
        assertEquals("Shoppers Stop", text(details, R.id.voucher_name_text));
        assertEquals("SHOPPERSSTOP", text(details, R.id.voucher_code_text));
        TextInputLayout amount = details.findViewById(R.id.voucher_amount_layout);
        // An empty amount and zero both get the invalid-amount error.
        for (String typed : new String[]{"", "0"}) {
            amount.getEditText().setText(typed);
            tap(host, details, R.id.voucher_proceed_button);
            assertEquals(home.getString(R.string.error_invalid_amt), String.valueOf(amount.getError()));
        }
        // Finish opens a new home activity, so home is replaced with the one buyGiftCard returns.
        home = buyGiftCard(host, home, details, "500");

        clickTile(host, home, "Gift Cards");
        Fragment again = shown(host, home, "Gift Cards");
        host.runUntil(MainpageActivity.class, a -> brands(again).getChildCount() > 0, 10000);
        PaymentJobsTest.clickRow(host, home, "Amazon Pay");
        home = buyGiftCard(host, home, shown(host, home, "v_details").getView(), "250");

        // History has to list both brands bought above.
        tap(host, home, R.id.history_button);
        host.runUntil(MainpageActivity.class, a -> Host.visibleTexts(a).containsAll(java.util.List.of("Shoppers Stop", "Amazon Pay")), 15000);
        tap(host, home, R.id.statistics_button);
        com.github.mikephil.charting.data.PieData chart = ((com.github.mikephil.charting.charts.PieChart)
                host.runUntil(HistoryLegend.class, a -> true, 10000).findViewById(R.id.chart)).getData();
        assertEquals("Gift Cards", chart.label(0));
        // The first chart slice is the Gift Cards category, with 2 for the two purchases.
        assertEquals(2f, chart.value(0), 0f);
    }

    /** Types the amount on a brand's details, proceeds and pays from the agent wallet; the summary's Finish opens home again. */
    private static MainpageActivity buyGiftCard(Host host, MainpageActivity home, View details, String amount) {
        ((TextInputLayout) details.findViewById(R.id.voucher_amount_layout)).getEditText().setText(amount);
        tap(host, details, R.id.voucher_proceed_button);
        // Waits until the payment screen enables the wallet checkbox before ticking it.
        PaymentsActivity pay = host.runUntil(PaymentsActivity.class, a -> a.findViewById(R.id.wallet_checkbox).isEnabled(), 10000);
        tap(host, pay, R.id.wallet_checkbox);
        tap(host, pay, R.id.pay_button);
        SummaryActivity summary = host.runUntil(SummaryActivity.class, a -> true, 15000);
        // Lets the summary finish laying out before its texts are read.
        pass(host, 500);
        assertTrue(Host.visibleTexts(summary).toString(), Host.visibleTexts(summary).contains(summary.getString(R.string.success)));
        tap(host, summary, R.id.finish_button);
        // The check a != home skips the old home activity and waits for the new one, with its
        // tiles loaded.
        return host.runUntil(MainpageActivity.class, a -> a != home && PaymentJobsTest.tiles(a) != null, 15000);
    }

    @Test
    public void hotDealsShowThatNoDealsCouldBeHad() {
        Host host = new Host();
        MainpageActivity home = Host.logIn(host, "9816000005");
        clickTile(host, home, "Hot Deals");
        Fragment deals = shown(host, home, "Hot Deals");
        // no Amazon keys came with the login and Amazon can't be reached: the deals list stays empty
        host.runUntil(MainpageActivity.class, a -> deals.getView().findViewById(R.id.hotdeals_empty_text).isShown(), 10000);
        // Opening the tile also sets the action bar title.
        assertEquals("Hot Deals", String.valueOf(home.getSupportActionBar().getTitle()));
        assertTrue(Host.visibleTexts(home).contains("No deals available"));
        // The list stays with no rows.
        assertEquals(0, ((RecyclerView) deals.getView().findViewById(R.id.hotdeals_recyclerview)).getChildCount());
    }

    @Test
    public void digitalGoldOpensFromItsTile() {
        Host host = new Host();
        MainpageActivity home = Host.logIn(host, "9816000006");
        clickTile(host, home, "Digital Gold");
        Fragment gold = shown(host, home, "Digital Gold");
        // The tag is checked to belong to the gold fragment type, not just any fragment.
        assertTrue(gold instanceof GoldFragment);
        assertEquals("Digital Gold", String.valueOf(home.getSupportActionBar().getTitle()));
        assertTrue(Host.visibleTexts(home).contains("Digital Gold"));
    }

    // ---- the user's steps ----

    /** Lets time pass on the device's clock (taps are debounced by it), running what falls due. */
    private static void pass(Host host, long millis) {
        // idleFor advances the looper clock, which the tap guard reads; step then starts what the
        // app asked for.
        Host.pass(millis);
        host.step();
    }

    /** A tap a little after the last one (the screens ignore taps less than a second apart). */
    private static void tap(Host host, Object where, int id) {
        // 1100 ms keeps each tap more than a second after the last, so none is ignored.
        pass(host, 1100);
        // Accepts an Activity or a View as the root to search from.
        View view = where instanceof android.app.Activity
                ? ((android.app.Activity) where).findViewById(id) : ((View) where).findViewById(id);
        assertNotNull("no view " + id, view);
        view.performClick();
        // A step after the click starts the activities and services the click asked for.
        host.step();
    }

    /** Swipes the home banner to its Hotels page and taps it; returns the hotel search form. */
    private static View openHotels(Host host, MainpageActivity home) {
        // the banners the server sent with the login show once the home screen has refreshed
        host.runUntil(MainpageActivity.class, a -> hotelsPage(a) >= 0, 15000);
        ViewPager banner = home.findViewById(R.id.pager_introduction);
        int hotels = hotelsPage(home);
        // Up to five tries, since the jump to the page may not lay it out in one turn.
        for (int attempt = 0; attempt < 5; attempt++) {
            banner.setCurrentItem(hotels, false);
            pass(host, 50);
            View page = null;
            for (int i = 0; i < banner.getChildCount(); i++) {
                // The child whose left edge equals the pager's scroll is the one on screen;
                // children are not ordered by page index.
                if (banner.getChildAt(i).getLeft() == banner.getScrollX()) page = banner.getChildAt(i);
            }
            if (banner.getCurrentItem() == hotels && page != null) {
                // The wait of a second lets the page click pass the tap guard.
                pass(host, 1000);
                page.performClick();
                return shown(host, home, "Hotels").getView();
            }
        }
        throw new AssertionError("the Hotels banner page did not show");
    }

    private static int hotelsPage(MainpageActivity home) {
        ViewPager banner = home.findViewById(R.id.pager_introduction);
        // -1 while the banner is missing, hidden or not yet holding the banner adapter, which
        // keeps openHotels polling.
        if (banner == null || !banner.isShown() || !(banner.getAdapter() instanceof MainPageFragment.BannerPagerAdapter)) return -1;
        MainPageFragment.BannerPagerAdapter pages = (MainPageFragment.BannerPagerAdapter) banner.getAdapter();
        for (int i = 0; i < pages.getCount(); i++) {
            // Pages are matched by the "action" field of their JSON entry.
            if (pages.urls.optJSONObject(i).optString("action").equals("Hotels")) return i;
        }
        return -1;
    }

    /** City field → the city screen → a popular city's tile; back on the form with the city. */
    private static void pickCity(Host host, MainpageActivity home, View form, String city) {
        // The city screen's popular-cities grid, list22, is searched for the city's tile.
        tap(host, form, R.id.city_editText);
        HotelSearchActivity cities = host.runUntil(HotelSearchActivity.class,
                a -> Host.find(a.findViewById(R.id.list22), city) != null, 10000);
        View tile = Host.find(cities.findViewById(R.id.list22), city);
        while (!(tile.getParent() instanceof RecyclerView)) tile = (View) tile.getParent();
        tile.performClick();
        // The picked city is carried back to the form's city field.
        host.runUntil(MainpageActivity.class, a -> text(form, R.id.city_editText).equals(city), 10000);
    }

    /** Date field → the date picker → the day so many days from today → OK. */
    private static void pickDate(Host host, View field, int daysAhead) {
        // Waits past the tap guard before opening the picker.
        pass(host, 1100);
        field.performClick();
        pass(host, 100);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        Calendar day = Calendar.getInstance();
        // Calendar months are 0-based, as updateDate expects, so the fields pass straight through.
        day.add(Calendar.DATE, daysAhead);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        pass(host, 100);
        assertTrue(!picker.isShowing());
        // The chosen day must show as %tF in the text view paired with the field: the to view for
        // the to field, otherwise the from view.
        assertEquals(String.format("%tF", day), ((TextView) ((View) field.getRootView())
                .findViewById(field.getId() == R.id.todate_editText ? R.id.todate_textview : R.id.fromdate_textview)).getText().toString());
    }

    private static VisitorDetailsActivity openVisitors(Host host, MainpageActivity home, View form) {
        tap(host, form, R.id.visitors_edittext);
        return host.runUntil(VisitorDetailsActivity.class, a -> true, 10000);
    }

    /** Scrolls the home grid to the tile with the title and taps it. */
    private static void clickTile(Host host, MainpageActivity home, String title) {
        RecyclerView grid = home.findViewById(R.id.mainpage_recyclerview);
        // At most 40 scrolls of 300 px each before giving up.
        for (int i = 0; i < 40; i++) {
            View label = Host.find(grid, title);
            if (label != null) {
                while (!(label.getParent() instanceof RecyclerView)) label = (View) label.getParent();
                // Waits past the tap guard, then clicks the grid's direct child, which carries the
                // tile's click.
                pass(host, 1000);
                label.performClick();
                host.step();
                return;
            }
            grid.scrollBy(0, 300);
            pass(host, 50);
        }
        throw new AssertionError("no tile " + title + " in " + Host.visibleTexts(home));
    }

    /** Waits until the home screen shows the fragment with the tag. */
    private static Fragment shown(Host host, MainpageActivity home, String tag) {
        // Requires the fragment to be visible and its view actually shown, not just added.
        host.runUntil(MainpageActivity.class, a -> {
            Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.isVisible() && f.getView() != null && f.getView().isShown();
        }, 10000);
        return home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static RecyclerView brands(Fragment list) {
        // The brand list reuses the history recycler view id.
        return list.getView().findViewById(R.id.history_recyclerview);
    }

    private static String text(Object where, int id) {
        View view = where instanceof android.app.Activity
                ? ((android.app.Activity) where).findViewById(id) : ((View) where).findViewById(id);
        // A missing id ends in a NullPointerException here.
        return ((TextView) view).getText().toString();
    }
}
