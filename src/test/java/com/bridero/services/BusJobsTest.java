package com.bridero.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Bus search, seats and booking, bus tickets: each job from the start, as a
 * user would, against the backend stand-in's bus API. A tall screen shows every trip of a search.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class BusJobsTest {

    /** From / To through the city picker (popular grid and typed search), swap, date, search, sort, filter, recents. */
    @Test
    public void searchesBusesSortsAndFiltersThemAndKeepsTheSearchAsRecent() throws Exception {
        Host host = new Host();
        // Bus Tickets is open once the Search Buses button (datepicker_button) is shown.
        MainpageActivity home = openBusTickets(host, "9814000001");
        pass(host, 1000);
        home.findViewById(R.id.from_button).performClick();
        // gridShown counts the popular grid as loaded when it has more than three rows.
        BussearchActivity picker = host.runUntil(BussearchActivity.class, BusJobsTest::gridShown, 10000);
        assertEquals("Select Source", picker.getSupportActionBar().getTitle().toString());
        clickRow(host, picker, "Chennai");
        host.runUntil(MainpageActivity.class, a -> a == home, 10000);
        pass(host, 1000);
        home.findViewById(R.id.to_button).performClick();
        picker = host.runUntil(BussearchActivity.class, BusJobsTest::gridShown, 10000);
        assertEquals("Select Destination", picker.getSupportActionBar().getTitle().toString());
        ((SearchView) picker.findViewById(R.id.bus_searchview)).setQuery("Mad", false);
        pass(host, 300);
        ListView found = picker.findViewById(R.id.search_listview);
        assertEquals(1, found.getCount());
        // performItemClick with the row, its position and its id calls the list's item listener as
        // a real tap would.
        found.performItemClick(found.getChildAt(0), 0, found.getItemIdAtPosition(0));
        host.runUntil(MainpageActivity.class, a -> a == home, 10000);
        assertEquals("Chennai", text(home, R.id.from_button));
        assertEquals("Madurai", text(home, R.id.to_button));

        pass(host, 1000);
        // Swap exchanges the texts of the From and To buttons.
        home.findViewById(R.id.swap_imagebutton).performClick();
        assertEquals("Madurai", text(home, R.id.from_button));
        assertEquals("Chennai", text(home, R.id.to_button));

        Calendar day = pickTravelDay(host, home);
        assertEquals(new SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(day.getTime()), text(home, R.id.traveldate_text));

        List<String[]> trips = search(host, home);
        // the stand-in's timetable for Madurai (16) -> Chennai (4) that day
        JSONArray served = new JSONObject(get("availabletrips?source=16&destination=4&doj=" + day.get(Calendar.YEAR) + "-"
                + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DAY_OF_MONTH))).getJSONArray("availableTrips");
        assertEquals(served.length() + " buses available", ShadowToast.getTextOfLatestToast());
        assertEquals(served.length(), trips.size());
        // Column 3 is free seats. The default order is non-increasing, so ties are allowed.
        for (int i = 1; i < trips.size(); i++) {   // most free seats first
            assertTrue(Integer.parseInt(trips.get(i - 1)[3]) >= Integer.parseInt(trips.get(i)[3]));
        }

        pass(host, 1000);
        // After Sort by fare, column 2 (the fare) must be non-decreasing.
        home.findViewById(R.id.sort_fare_button).performClick();
        pass(host, 300);
        trips = shownTrips(home);
        for (int i = 1; i < trips.size(); i++) {   // cheapest first
            assertTrue(Integer.parseInt(trips.get(i - 1)[2]) <= Integer.parseInt(trips.get(i)[2]));
        }

        pass(host, 1000);
        home.findViewById(R.id.proceed_button).performClick();
        pass(host, 300);
        // The filter sheet is the latest dialog. Applying the sleeper filter has to close it.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.sleeper_filter).performClick();
        sheet.findViewById(R.id.filter_apply_button).performClick();
        pass(host, 300);
        assertFalse(sheet.isShowing());
        trips = shownTrips(home);
        int sleepers = 0;
        for (int i = 0; i < served.length(); i++) {
            if (served.getJSONObject(i).getString("sleeper").equals("true")) sleepers++;
        }
        assertEquals(sleepers + " buses available", ShadowToast.getTextOfLatestToast());
        assertEquals(sleepers, trips.size());
        // Each remaining row's bus type must mention Sleeper; the type itself is the failure
        // message.
        for (String[] trip : trips) assertTrue(trip[1], trip[1].contains("Sleeper"));

        // back on the form, then Bus Tickets again: the search is the newest recent one; tapping it fills both cities
        home.onBackPressed();
        pass(host, 300);
        home.onBackPressed();
        pass(host, 300);
        openTile(host, home, "Bus Tickets");
        RecyclerView recents = home.findViewById(R.id.recenttickets_recyclerview);
        // Exactly one recent entry, because this user has made only this one search.
        assertEquals(1, recents.getAdapter().getItemCount());
        View recent = recents.getChildAt(0);
        assertEquals("Madurai", ((TextView) recent.findViewById(R.id.recents_from_text)).getText().toString());
        assertEquals("Chennai", ((TextView) recent.findViewById(R.id.recents_to_text)).getText().toString());
        recent.performClick();
        assertEquals("Madurai", text(home, R.id.from_button));
        assertEquals("Chennai", text(home, R.id.to_button));
    }

    /** The bus search's checks: no search without both cities, nor with the same city twice. */
    @Test
    public void refusesASearchWithoutBothCitiesOrWithTheSameCityTwice() {
        Host host = new Host();
        MainpageActivity home = openBusTickets(host, "9814000002");
        pass(host, 1000);
        // With no city chosen, the Search Buses button shows msg_invalid_travel and no list
        // appears.
        home.findViewById(R.id.datepicker_button).performClick();
        pass(host, 300);
        assertTrue(Host.visibleTexts(home).contains(home.getString(R.string.msg_invalid_travel)));

        chooseCity(host, home, R.id.from_button, "Pune");
        chooseCity(host, home, R.id.to_button, "Pune");
        pass(host, 1000);
        home.findViewById(R.id.datepicker_button).performClick();
        pass(host, 300);
        // With the same city on both sides, msg_invalid_travel2 shows instead.
        assertTrue(Host.visibleTexts(home).contains(home.getString(R.string.msg_invalid_travel2)));
        assertNotNull(home.findViewById(R.id.from_button));
        // The form still being shown means no trip list replaced it.
        assertTrue(home.findViewById(R.id.from_button).isShown());   // still on the form
    }

    /**
     * A trip's seat map, two seats, the passenger, block and book on the bus API, offers and payment: the UPI
     * request is never approved, so the app's own "Failed" summary shows and the unpaid booking lapses.
     */
    @Test
    public void choosesSeatsBooksThemAndShowsTheUnpaidOutcome() throws Exception {
        Host host = new Host();
        MainpageActivity home = openBusTickets(host, "9814000003");
        chooseCity(host, home, R.id.from_button, "Bangalore");
        chooseCity(host, home, R.id.to_button, "Mysore");
        List<String[]> trips = search(host, home);
        RecyclerView list = home.findViewById(R.id.bustickets_recyclerview);
        pass(host, 1000);
        // The first row is the top trip in the default order, which trips.get(0) describes below.
        list.getChildAt(0).performClick();
        Seatselection_Activity seatMap = host.runUntil(Seatselection_Activity.class, BusJobsTest::seatsShown, 10000);
        // The seats that can be taken, across both decks; see freeSeats.
        List<CompoundButton> seats = freeSeats(seatMap);
        seats.get(0).performClick();
        seats.get(1).performClick();
        // The expected text is each seat's name tag followed by a comma, so seats tagged A1 and A2
        // give "A1,A2,".
        String names = seats.get(0).getTag(R.id.BUTTON_TAG_NAME) + "," + seats.get(1).getTag(R.id.BUTTON_TAG_NAME) + ",";
        // Each seat's rate tag is cut to an int before adding, so rates 450.0 and 500.0 give 950.
        int fare = (int) Double.parseDouble(seats.get(0).getTag(R.id.BUTTON_TAG_RATE).toString())
                + (int) Double.parseDouble(seats.get(1).getTag(R.id.BUTTON_TAG_RATE).toString());
        assertEquals(names, text(seatMap, R.id.selectedseats_text));
        assertEquals(String.valueOf(fare), text(seatMap, R.id.busfare_text));
        seatMap.findViewById(R.id.seatsok_button).performClick();

        Booktickets_Activity book = host.runUntil(Booktickets_Activity.class, a -> true, 10000);
        assertEquals(trips.get(0)[0] + " " + trips.get(0)[1], text(book, R.id.operatorname_text));
        assertEquals(names, text(book, R.id.selectedseats_text));
        assertEquals(String.valueOf(fare), text(book, R.id.totalfare_text));
        // The boarding point is the bus stand followed by an h:mm AM or PM time with one or two
        // hour digits.
        assertTrue(((android.widget.Spinner) book.findViewById(R.id.boarding_spinner)).getSelectedItem().toString()
                .matches("Bangalore Central Bus Stand \\d{1,2}:\\d\\d [AP]M"));
        // The mobile field is prefilled with the number used to log in.
        assertEquals("9814000003", ((TextInputLayout) book.findViewById(R.id.usermobile_text)).getEditText().getText().toString());
        type(book, R.id.passengername_layout, "Ravi Kumar");
        type(book, R.id.passengerage_layout, "34");
        type(book, R.id.usermail_text, "ravi@example.com");
        pass(host, 1000);
        book.findViewById(R.id.confirmtickets_button).performClick();

        OffersActivity2 offers = host.runUntil(OffersActivity2.class, a -> true, 10000);
        // The "tin" extra names the booking on the bus API. Reading it there proves it is booked
        // before any payment.
        String tin = offers.getIntent().getStringExtra("tin");
        JSONObject ticket = new JSONObject(get("ticket?tin=" + tin));   // booked, not yet paid
        assertEquals("BOOKED", ticket.getString("status"));
        assertEquals(String.valueOf(fare), offers.getIntent().getStringExtra("final_amount"));
        pass(host, 1000);
        offers.findViewById(R.id.next_button).performClick();
        PaymentsActivity pay = host.runUntil(PaymentsActivity.class, a -> true, 10000);
        // The amount is printed as a double, so a fare of 950 reads "Pay ₹950.0 for" followed by
        // the trip's travels name.
        assertTrue(Host.visibleTexts(pay).toString(), Host.visibleTexts(pay).contains("Pay ₹" + (double) fare + " for " + trips.get(0)[0]));
        // UPI, a collect request to the user's UPI id; no UPI app approves it, so after its 200 s it is cancelled
        pass(host, 1000);
        pay.findViewById(R.id.text4).performClick();
        pass(host, 1000);
        pay.findViewById(R.id.upi2_radiobutton).performClick();
        type(pay, R.id.upi_autotext_layout, "ravi@upi");
        pass(host, 1000);
        pay.findViewById(R.id.pay_button).performClick();
        host.runUntil(PaymentsActivity.class, a -> a.findViewById(R.id.upi_layout).isShown(), 10000);
        // One pass covers the whole wait, so the delayed cancellation runs before the summary is
        // awaited.
        pass(host, 200000);
        // The wait for the summary screen is longer than the others.
        SummaryActivity summary = host.runUntil(SummaryActivity.class, a -> true, 20000);
        List<String> shown = Host.visibleTexts(summary);
        assertTrue(shown.toString(), shown.contains("Failed"));
        assertTrue(shown.toString(), shown.contains("Payment cancelled at the payment gateway"));
        // the unpaid booking lapses: its seats are free again
        assertEquals("CANCELLED", new JSONObject(get("ticket?tin=" + tin)).getString("status"));
        // The "operator_id" extra is the trip id that tripdetails takes.
        JSONArray seatList = new JSONObject(get("tripdetails?id=" + offers.getIntent().getStringExtra("operator_id"))).getJSONArray("seats");
        int freeAgain = 0;
        for (int i = 0; i < seatList.length(); i++) {
            JSONObject seat = seatList.getJSONObject(i);
            // names.split drops the trailing empty string, so only the two chosen seat names are
            // matched.
            if (java.util.Arrays.asList(names.split(",")).contains(seat.getString("name")) && seat.getString("available").equals("true")) freeAgain++;
        }
        assertEquals(2, freeAgain);
    }

    /** The seat map's checks: Done needs a seat; a sixth seat is refused; a trip with no free seat does not open. */
    @Test
    public void seatMapTakesOneToFiveSeatsAndAFullBusIsNotOpened() throws Exception {
        Host host = new Host();
        MainpageActivity home = openBusTickets(host, "9814000004");
        chooseCity(host, home, R.id.from_button, "Kochi");
        chooseCity(host, home, R.id.to_button, "Trivandrum");
        // every free seat of the first trip that day is taken by other bookings
        String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(Calendar.getInstance().getTime());
        String fullTrip = "13-18-" + date + "-0";
        List<String> free = new ArrayList<>();
        JSONArray seatList = new JSONObject(get("tripdetails?id=" + fullTrip)).getJSONArray("seats");
        for (int i = 0; i < seatList.length(); i++) {
            if (seatList.getJSONObject(i).getString("available").equals("true")) free.add(seatList.getJSONObject(i).getString("name"));
        }
        // The free seats are booked five at a time, so 12 free seats become bookings of 5, 5 and
        // 2. Math.min keeps the last slice inside the list.
        for (int i = 0; i < free.size(); i += 5) {
            backend.BackendServer.bookBusTicket("9814000004", fullTrip, free.subList(i, Math.min(i + 5, free.size())).toArray(new String[0]), "Group Booking");
        }
        List<String[]> trips = search(host, home);
        RecyclerView list = home.findViewById(R.id.bustickets_recyclerview);
        int full = -1;
        // A row showing 0 free seats; if several do, the last one is kept.
        for (int i = 0; i < trips.size(); i++) if (trips.get(i)[3].equals("0")) full = i;
        assertTrue(full >= 0);
        pass(host, 1000);
        list.getChildAt(full).performClick();
        // A single step lets the tap's toast appear. host.top() then shows that no seat map
        // opened.
        host.step();
        assertEquals("Sorry, All seats are booked !!", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() == home);

        // Any other row: row 1 when the full trip is row 0, else row 0.
        int open = full == 0 ? 1 : 0;
        list.getChildAt(open).performClick();
        Seatselection_Activity seatMap = host.runUntil(Seatselection_Activity.class, BusJobsTest::seatsShown, 10000);
        // Done with no seat chosen gives the msg_seat_select toast, and the seat map stays open.
        seatMap.findViewById(R.id.seatsok_button).performClick();
        assertEquals(seatMap.getString(R.string.msg_seat_select), ShadowToast.getTextOfLatestToast());
        assertFalse(seatMap.isFinishing());
        List<CompoundButton> seats = freeSeats(seatMap);
        // Six taps: the sixth gives the seats_limit toast and stays unchecked, so five names are
        // listed.
        for (int i = 0; i < 6; i++) seats.get(i).performClick();
        assertEquals(seatMap.getString(R.string.seats_limit), ShadowToast.getTextOfLatestToast());
        assertFalse(seats.get(5).isChecked());
        // The text ends in a comma; split drops the trailing empty part, so "A,B,C,D,E," counts as
        // 5.
        assertEquals(5, text(seatMap, R.id.selectedseats_text).split(",").length);
        seats.get(0).performClick();   // one off: five seats minus one leaves four
        assertEquals(4, text(seatMap, R.id.selectedseats_text).split(",").length);
        // Done with four seats opens the booking screen with those same four.
        seatMap.findViewById(R.id.seatsok_button).performClick();
        Booktickets_Activity book = host.runUntil(Booktickets_Activity.class, a -> true, 10000);
        assertEquals(4, text(book, R.id.selectedseats_text).split(",").length);
    }

    /** My Bookings lists the paid bus ticket; it opens with its seats; one seat, then the rest, are cancelled. */
    @Test
    public void viewsABusTicketAndCancelsItPartlyThenWhole() throws Exception {
        Host host = new Host();
        MainpageActivity home = Host.logIn(host, "9814000005");
        Calendar day = Calendar.getInstance();
        // The trip is five days ahead.
        day.add(Calendar.DAY_OF_MONTH, 5);
        String trip = "3-4-" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(day.getTime()) + "-0";
        List<String> free = new ArrayList<>();
        JSONArray seatList = new JSONObject(get("tripdetails?id=" + trip)).getJSONArray("seats");
        for (int i = 0; i < seatList.length() && free.size() < 3; i++) {
            if (seatList.getJSONObject(i).getString("available").equals("true")) free.add(seatList.getJSONObject(i).getString("name"));
        }
        // Booked on the backend directly, without the app's payment flow. The returned tin is used
        // to read the ticket back.
        String tin = backend.BackendServer.bookBusTicket("9814000005", trip, free.toArray(new String[0]), "Anita Rao");

        openTile(host, home, "My Bookings");
        // Waits until the history list shows at least one row.
        RecyclerView rows = host.runUntil(MainpageActivity.class, a -> {
            RecyclerView r = a.findViewById(R.id.history_recyclerview);
            return r != null && r.isShown() && r.getChildCount() > 0;
        }, 10000).findViewById(R.id.history_recyclerview);
        assertEquals(1, rows.getChildCount());
        pass(host, 1000);
        rows.getChildAt(0).performClick();
        Viewbustickets_Activity view = host.runUntil(Viewbustickets_Activity.class, a -> a.findViewById(R.id.ticket_scrollview).isShown(), 10000);
        assertFalse(view.findViewById(R.id.emptycards_textview).isShown());
        JSONObject ticket = new JSONObject(get("ticket?tin=" + tin));
        assertEquals(ticket.getString("travels"), text(view, R.id.busname_text));
        assertEquals("Bangalore     To     Chennai", text(view, R.id.fromto_text));
        assertEquals(ticket.getString("pnr"), text(view, R.id.pnr_text));
        // Booked under one name, the further passengers show as that name with " 2" and " 3"
        // appended. The seat names follow in parentheses, joined by commas.
        assertEquals("Anita Rao , Anita Rao 2 , Anita Rao 3(" + String.join(",", free) + ")", text(view, R.id.passengerinfo_text));
        assertEquals("BOOKED", text(view, R.id.status_text));

        // partly: the second seat
        pass(host, 1000);
        view.findViewById(R.id.cancelticket_button).performClick();
        pass(host, 300);
        AlertDialog seatsDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = seatsDialog.getListView();
        // Ticks the second seat (index 1) and confirms, so only that seat is cancelled.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        seatsDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the second passenger has gone from the passenger text.
        host.runUntil(Viewbustickets_Activity.class, a -> !text(a, R.id.passengerinfo_text).contains("Anita Rao 2"), 10000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cancelled 1 seat(s)"));
        // The first and third seats remain and the ticket stays BOOKED.
        assertEquals("Anita Rao , Anita Rao 3(" + free.get(0) + "," + free.get(2) + ")", text(view, R.id.passengerinfo_text));
        assertEquals("BOOKED", text(view, R.id.status_text));

        // whole: both seats left, the primary passenger's after its confirmation
        pass(host, 1000);
        view.findViewById(R.id.cancelticket_button).performClick();
        pass(host, 300);
        seatsDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        choices = seatsDialog.getListView();
        // Ticking the first seat, the primary passenger's, opens a separate confirmation dialog.
        // It is confirmed before the other seat is ticked.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        pass(host, 300);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm != seatsDialog);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        seatsDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With every seat cancelled the ticket becomes CANCELLED and the cancel button is
        // disabled.
        host.runUntil(Viewbustickets_Activity.class, a -> text(a, R.id.status_text).equals("CANCELLED"), 10000);
        assertFalse(view.findViewById(R.id.cancelticket_button).isEnabled());
    }

    // ---- the user's steps ----

    /** Logs in and opens Bus Tickets from the home screen's grid. */
    private static MainpageActivity openBusTickets(Host host, String mobile) {
        // Logs in with the given mobile number.
        MainpageActivity home = Host.logIn(host, mobile);
        openTile(host, home, "Bus Tickets");
        try {
            // On timeout the failure is rethrown with the top screen's visible texts, to show
            // where the flow stopped.
            host.runUntil(MainpageActivity.class, a -> a.findViewById(R.id.datepicker_button) != null
                    && a.findViewById(R.id.datepicker_button).isShown(), 10000);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " showing " + Host.visibleTexts(host.top()), e);
        }
        return home;
    }

    /** From or To: the city picker, a tap on the city in its popular grid. */
    private static void chooseCity(Host host, MainpageActivity home, int field, String city) {
        // Lets time pass first, because a tap too soon after the last one is ignored.
        pass(host, 1000);
        home.findViewById(field).performClick();
        BussearchActivity picker = host.runUntil(BussearchActivity.class, BusJobsTest::gridShown, 10000);
        clickRow(host, picker, city);
        host.runUntil(MainpageActivity.class, a -> a == home, 10000);
        assertEquals(city, text(home, field));
    }

    /** The travel date: the calendar dialog, a tap on tomorrow (today on a month's last day). */
    private static Calendar pickTravelDay(Host host, MainpageActivity home) throws Exception {
        pass(host, 1000);
        home.findViewById(R.id.traveldate_text).performClick();
        pass(host, 300);
        Dialog calendar = ShadowDialog.getLatestDialog();
        View pager = calendar.findViewById(R.id.calender_view);
        Calendar day = Calendar.getInstance();
        // Tomorrow, unless today is the month's last day; then today is used, so the day stays on
        // the month page shown first.
        if (day.get(Calendar.DAY_OF_MONTH) < day.getActualMaximum(Calendar.DAY_OF_MONTH)) day.add(Calendar.DAY_OF_MONTH, 1);
        View month = shownMonth(pager, pager);
        Rect bounds = new Rect();
        // getBoundsForDay is looked up by reflection on the month view's class. It fills bounds
        // with the day cell's rectangle.
        month.getClass().getMethod("getBoundsForDay", int.class, Rect.class).invoke(month, day.get(Calendar.DAY_OF_MONTH), bounds);
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the cell's centre make one tap on that day.
        month.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bounds.exactCenterX(), bounds.exactCenterY(), 0));
        month.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, bounds.exactCenterX(), bounds.exactCenterY(), 0));
        pass(host, 300);
        assertFalse(calendar.isShowing());
        return day;
    }

    /** The month page of the calendar that is on screen (the pager keeps its neighbours too). */
    private static View shownMonth(View root, View v) {
        // A month page is matched by its simple class name. It counts as shown when its left edge
        // lies in the left half of the pager: with the pager at x 0 and 400 wide, a page at 0 is
        // kept and neighbours at 400 or -400 are not.
        if (v.getClass().getSimpleName().equals("SimpleMonthView")) {
            int[] at = new int[2], rootAt = new int[2];
            v.getLocationOnScreen(at);
            root.getLocationOnScreen(rootAt);
            return at[0] >= rootAt[0] && at[0] < rootAt[0] + root.getWidth() / 2 ? v : null;
        }
        // Depth-first through child views; the first shown month found wins.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View m = shownMonth(root, ((ViewGroup) v).getChildAt(i));
                if (m != null) return m;
            }
        }
        return null;
    }

    /** Search Buses; returns the trips shown once the list is up. */
    private static List<String[]> search(Host host, MainpageActivity home) {
        pass(host, 1000);
        // datepicker_button is the Search Buses button.
        home.findViewById(R.id.datepicker_button).performClick();
        host.runUntil(MainpageActivity.class, a -> {
            RecyclerView r = a.findViewById(R.id.bustickets_recyclerview);
            return r != null && r.isShown() && r.getChildCount() > 0;
        }, 10000);
        return shownTrips(home);
    }

    /** The rows of the trip list: {travels, bus type, fare, free seats}. */
    private static List<String[]> shownTrips(Activity a) {
        RecyclerView list = a.findViewById(R.id.bustickets_recyclerview);
        List<String[]> trips = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            trips.add(new String[]{text(row, R.id.busname_label), text(row, R.id.bustype_label), text(row, R.id.ticketfare_label),
                    text(row, R.id.availableseats_label)});
        }
        // Every adapter row must exist as a child view. The tall screen set in @Config lets all
        // trips lay out at once.
        assertEquals(list.getAdapter().getItemCount(), trips.size());
        return trips;
    }

    private static List<CompoundButton> freeSeats(Activity seatMap) {
        List<CompoundButton> seats = new ArrayList<>();
        // Both decks; a seat counts as free when it is enabled and visible.
        for (int id : new int[]{R.id.gd1, R.id.gd2}) {
            ViewGroup deck = seatMap.findViewById(id);
            for (int i = 0; i < deck.getChildCount(); i++) {
                View seat = deck.getChildAt(i);
                if (seat.isEnabled() && seat.getVisibility() == View.VISIBLE) seats.add((CompoundButton) seat);
            }
        }
        return seats;
    }

    private static boolean gridShown(BussearchActivity a) {
        // More than three rows is taken to mean the popular grid has loaded.
        return ((RecyclerView) a.findViewById(R.id.list22)).getChildCount() > 3;
    }

    private static boolean seatsShown(Seatselection_Activity a) {
        // More than three children in the first deck is taken to mean the seat map has loaded.
        return ((ViewGroup) a.findViewById(R.id.gd1)).getChildCount() > 3;
    }

    private static void type(Activity a, int layout, String text) {
        ((TextInputLayout) a.findViewById(layout)).getEditText().setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** What the bus API answers (the test reads it to know the stand-in's timetable and tickets). */
    private static String get(String path) throws Exception {
        try (InputStream in = new URL("http://localhost:" + backend.BackendServer.PORT + "/bus/" + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Lets the given time pass on the device's clock (taps are debounced by it), running what falls due. */
    private static void pass(Host host, long millis) {
        // idleFor moves the main looper's clock forward and runs the messages that fall due.
        // host.step then does Host's own step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.step();
    }

    /**
     * Scrolls the home screen's service grid to the tile with the title and taps it (again, as a person
     * would, when the grid was just being refilled by the account sync and the tap fell between rows).
     */
    private static void openTile(Host host, MainpageActivity home, String title) {
        // Up to three attempts, stopping once a fragment tagged with the title exists.
        for (int attempt = 0; attempt < 3 && home.getSupportFragmentManager().findFragmentByTag(title) == null; attempt++) {
            RecyclerView grid = home.findViewById(R.id.mainpage_recyclerview);
            // Scrolls half a screen at a time, at most 20 times, until the title is in the grid.
            for (int i = 0; i < 20 && Host.find(grid, title) == null; i++) {
                grid.scrollBy(0, grid.getHeight() / 2);
                pass(host, 100);
            }
            clickRow(host, home, title);
            pass(host, 300);
        }
    }

    /** Taps the row of the shown list that holds the text. */
    private static void clickRow(Host host, Activity a, String text) {
        pass(host, 1000);
        View row = Host.find(a.getWindow().getDecorView(), text);
        // The failure names the text and lists what the screen does show.
        if (row == null) throw new AssertionError("no " + text + " in " + Host.visibleTexts(a));
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
        host.step();
    }

}
