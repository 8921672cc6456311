package com.bridero.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Flight search, booking and flight tickets: each job from the start, as a person would. */
@RunWith(AppTestRunner.class)
public class FlightJobsTest {

    /**
     * Domestic Flights, one airport tapped among the popular cities and one found by typing,
     * two adults → the day's flights; the sort bar, whole on a 360dp phone, orders them by fare; the route joins the recent searches.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void searchListsTheDaysFlightsAndSortsThemByFare() {
        Host host = new Host();
        MainpageActivity home = openFlights(host, "9815000001", "Domestic Flights");
        chooseAirport(host, home, R.id.from_button, "Delhi");
        // the destination typed into the picker's search box: the airports whose city starts so
        tap(host, home.findViewById(R.id.to_button));
        FlightsearchActivity picker = host.runUntil(FlightsearchActivity.class, a -> true, 10000);
        ((androidx.appcompat.widget.SearchView) picker.findViewById(R.id.bus_searchview)).setQuery("Hyd", false);
        pass(host, 500);
        clickListRow(host, picker, "Hyderabad");
        host.runUntil(MainpageActivity.class, a -> a == home, 10000);
        assertEquals("DEL", text(home, R.id.from_button));
        assertEquals("HYD", text(home, R.id.to_button));
        home.findViewById(R.id.aplus_button).performClick();
        RecyclerView results = search(host, home);

        List<String> shown = Host.visibleTexts(home);
        assertTrue(shown.toString(), shown.contains("Delhi to Hyderabad"));
        String day = new SimpleDateFormat("MMM d").format(new Date());
        assertTrue(shown.toString(), shown.contains("One Way Trip | " + day + " | 2 Ticket(s)"));
        int count = results.getAdapter().getItemCount();
        assertTrue(count >= 4);
        assertEquals(count + " Flights Available", ShadowToast.getTextOfLatestToast());
        assertTrue(shown.toString(), shown.contains("DEL") && shown.contains("HYD") && shown.contains("Economy"));
        View row = results.getChildAt(0);   // the airline and the flight number apart: "IndiGo 6E 880"
        assertTrue(row.findViewById(R.id.flightno_label).getLeft() > row.findViewById(R.id.flightname_label).getRight());

        tap(host, home.findViewById(R.id.sort_fare_button));
        for (int id : new int[] {R.id.sort_dep_button, R.id.sort_time_button, R.id.sort_name_button, R.id.sort_fare_button}) {
            TextView sort = home.findViewById(id);   // each label whole on one line, the row inside the screen
            assertTrue(sort.getText() + " ends at " + sort.getRight(), sort.getRight() <= 360 && sort.getLineCount() == 1);
        }
        List<Integer> fares = fares(results);
        for (int i = 1; i < fares.size(); i++) assertTrue(fares.toString(), fares.get(i - 1) <= fares.get(i));
        tap(host, home.findViewById(R.id.sort_fare_button));
        fares = fares(results);
        for (int i = 1; i < fares.size(); i++) assertTrue(fares.toString(), fares.get(i - 1) >= fares.get(i));

        home.getOnBackPressedDispatcher().onBackPressed();   // Back: the form keeps the route among its recent searches
        pass(host, 500);
        RecyclerView recents = home.findViewById(R.id.recenttickets_recyclerview);
        assertTrue(recents.isShown());
        assertEquals(1, recents.getChildCount());
        assertEquals("Delhi", ((TextView) recents.getChildAt(0).findViewById(R.id.recents_from_text)).getText().toString());
        assertEquals("Hyderabad", ((TextView) recents.getChildAt(0).findViewById(R.id.recents_to_text)).getText().toString());
    }

    /**
     * A flight → itinerary and fare → passengers and contact → pricing → offers → payment by a
     * UPI collect request that nobody approves: the summary shows the payment failed.
     */
    @Test
    public void bookingAFlightThatIsNotPaidEndsFailed() {
        Host host = new Host();
        MainpageActivity home = openFlights(host, "9815000002", "Domestic Flights");
        home.findViewById(R.id.kplus_button).performClick();   // Chennai to Mumbai, 1 adult and 1 child
        search(host, home);
        FlightTickets3 itinerary = chooseFirstFlight(host, home);
        List<String> fare = Host.visibleTexts(itinerary);
        assertTrue(fare.toString(), fare.contains("Chennai to Mumbai") && fare.contains("Adults x (1)") && fare.contains("Children x (1)"));
        String total = text(itinerary, R.id.totalamount_text).replace(",", "");
        tap(host, itinerary.findViewById(R.id.airlineinfo_button));   // the airline's contacts, then the fare rules
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) info.findViewById(R.id.airlinephone_text)).getText().toString().startsWith("1800-180-"));
        info.findViewById(R.id.finish_button).performClick();
        tap(host, itinerary.findViewById(R.id.otherinfo_button));
        info = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) info.findViewById(R.id.cancellation_text)).getText().toString().startsWith("Cancellation: Rs 500"));
        info.findViewById(R.id.finish_button).performClick();
        assertFalse(itinerary.isFinishing());

        tap(host, itinerary.findViewById(R.id.confirmtickets_button));
        FlightTickets4 passengers = host.runUntil(FlightTickets4.class, a -> true, 10000);
        assertEquals("9815000002", field(passengers, R.id.usermobile_text).getEditText().getText().toString());
        List<TextInputLayout> names = fields(passengers.findViewById(R.id.adults_layout));
        names.get(0).getEditText().setText("Ravi Kumar");
        names.get(1).getEditText().setText("Sharma");
        names.get(3).getEditText().setText("Anu");
        names.get(4).getEditText().setText("Sharma");
        pickBirthDate(host, names.get(5), 2019, 4, 17);
        assertEquals("17-MAY-2019", names.get(5).getEditText().getText().toString());
        field(passengers, R.id.usermail_text).getEditText().setText("ravi@example.com");
        tap(host, passengers.findViewById(R.id.confirmtickets_button));

        OffersActivity2 offers = host.runUntil(OffersActivity2.class, a -> true, 10000);
        assertEquals("Flight", offers.getIntent().getStringExtra("subcategory"));
        assertTrue(offers.getIntent().getStringExtra("booking_request").contains("\"givenName\":\"Anu\""));
        tap(host, offers.findViewById(R.id.next_button));
        PaymentsActivity pay = host.runUntil(PaymentsActivity.class, a -> true, 10000);
        List<String> payShown = Host.visibleTexts(pay);
        assertTrue(payShown.toString(), payShown.contains("Pay ₹" + total + ".0 for Domestic"));
        // UPI collect request to the traveller's UPI id: no UPI app approves it, and after 200 s it is cancelled
        tap(host, pay.findViewById(R.id.text4));
        tap(host, pay.findViewById(R.id.upi2_radiobutton));
        field(pay, R.id.upi_autotext_layout).getEditText().setText("ravi@upi");
        tap(host, pay.findViewById(R.id.pay_button));
        host.runUntil(PaymentsActivity.class, a -> a.findViewById(R.id.upi_layout).isShown(), 10000);
        Host.pass(200000);
        SummaryActivity summary = host.runUntil(SummaryActivity.class, a -> true, 20000);
        List<String> result = Host.visibleTexts(summary);
        assertTrue(result.toString(), result.contains("Failed"));
        assertTrue(result.toString(), result.contains("Payment cancelled at the payment gateway"));
        assertTrue(result.toString(), result.contains("₹ " + total));
    }

    /** My Bookings → the flight ticket: itinerary and passengers; Send Mail and Send SMS; Cancel (then cancelling again is refused). */
    @Test
    public void aFlightTicketIsShownMailedTextedAndCancelled() {
        Host host = new Host();
        MainpageActivity home = logIn(host, "9815000003");
        backend.BackendServer.bookFlightTicket("9815000003", "ravi@example.com", "DEL", "BOM", 3,
                new String[][] {{"Mr.", "Ravi", "Sharma"}, {"Mrs.", "Meena", "Sharma"}});
        clickRow(host, home, "My Bookings");
        host.runUntil(MainpageActivity.class, a -> a.findViewById(R.id.history_recyclerview) != null
                && ((RecyclerView) a.findViewById(R.id.history_recyclerview)).getChildCount() > 0 && !busy(), 10000);
        List<String> rows = Host.visibleTexts(home);
        assertTrue(rows.toString(), rows.contains("DEL - BOM") && rows.contains("2 Passenger(s)"));
        clickRow(host, home, "DEL - BOM");

        Viewflighttickets_Activity ticket = host.runUntil(Viewflighttickets_Activity.class,
                a -> ((ViewGroup) a.findViewById(R.id.xx_layout)).getChildCount() == 2 && !busy(), 10000);
        List<String> shown = Host.visibleTexts(ticket);
        assertTrue(shown.toString(), shown.contains("Mr. Ravi Sharma") && shown.contains("Mrs. Meena Sharma"));
        String pnr = text(ticket, R.id.pnr_text);
        assertTrue(pnr, pnr.matches("[A-Z0-9]{6}"));
        assertEquals("Economy", text(ticket, R.id.class_text));
        assertTrue(ticket.findViewById(R.id.cnf_text).getLeft() > ticket.findViewById(R.id.pnr_text).getRight());
        assertTrue(ticket.findViewById(R.id.class_text).getLeft() > ticket.findViewById(R.id.cnf_text).getRight());
        assertTrue(text(ticket, R.id.s1_deptime_text), text(ticket, R.id.s1_deptime_text).startsWith("DEL "));

        tap(host, ticket.findViewById(R.id.sendmail_button));
        host.runUntil(Viewflighttickets_Activity.class, a -> !busy(), 10000);
        tap(host, ticket.findViewById(R.id.sendsms_button));
        host.runUntil(Viewflighttickets_Activity.class, a -> !busy(), 10000);
        List<String> sent = backend.BackendServer.ticketsSent();
        assertTrue(sent.toString(), sent.contains("Ticket " + pnr + " sent by mail to ravi@example.com"));
        assertTrue(sent.toString(), sent.contains("Ticket " + pnr + " sent by SMS to 9815000003"));

        cancel(host, ticket);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Booking cancelled. Refund of Rs "));
        cancel(host, ticket);
        assertEquals("Booking is already cancelled", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Search and booking, international: Mumbai to New York and back on chosen days; each result pairs an onward
     * and a return flight; the itinerary shows both legs and the fare from the fare breakup.
     */
    @Test
    public void internationalRoundTripPairsOnwardAndReturnFlights() {
        Host host = new Host();
        MainpageActivity home = openFlights(host, "9815000006", "International Flights");
        assertEquals("BOM", text(home, R.id.from_button));
        assertEquals("JFK", text(home, R.id.to_button));
        java.util.Calendar out = java.util.Calendar.getInstance();
        out.add(java.util.Calendar.DAY_OF_MONTH, 10);
        java.util.Calendar back = java.util.Calendar.getInstance();
        back.add(java.util.Calendar.DAY_OF_MONTH, 20);
        pickDay(host, home, R.id.operatorname_text, out);
        pickDay(host, home, R.id.returndate_text, back);
        assertEquals(new SimpleDateFormat("EEE, MMM d").format(back.getTime()), text(home, R.id.returndate_text));
        RecyclerView results = search(host, home);
        String days = new SimpleDateFormat("MMM d").format(out.getTime()) + " to " + new SimpleDateFormat("MMM d").format(back.getTime());
        assertTrue(Host.visibleTexts(home).toString(), Host.visibleTexts(home).contains("Round Trip | " + days + " | 1 Ticket(s)"));
        View first = results.getChildAt(0);
        assertEquals("BOM", ((TextView) first.findViewById(R.id.depcode_text)).getText().toString());
        assertEquals("JFK", ((TextView) first.findViewById(R.id.depcode_text_2)).getText().toString());
        assertTrue(first.findViewById(R.id.flightno_label).getLeft() > first.findViewById(R.id.flightname_label).getRight());
        assertTrue(first.findViewById(R.id.flightno_label_2).getLeft() > first.findViewById(R.id.flightname_label_2).getRight());

        FlightTickets3 itinerary = chooseFirstFlight(host, home);
        List<String> shown = Host.visibleTexts(itinerary);
        assertTrue(shown.toString(), shown.contains("Round Trip | " + days + " | 1 Ticket(s)") && shown.contains("Adults x (1)"));
        assertTrue(itinerary.findViewById(R.id.return_layout).isShown());
        assertTrue(text(itinerary, R.id.ret_s1_deptime_text), text(itinerary, R.id.ret_s1_deptime_text).startsWith("JFK "));
        assertTrue(Integer.parseInt(text(itinerary, R.id.totalamount_text).replace(",", "")) > 14000);
    }

    /**
     * The checks on the search form: at least one adult; at most nine travellers; no more infants
     * than adults (fewer adults take infants with them); the same city at both ends is refused.
     */
    @Test
    public void searchFormKeepsPassengerLimitsAndRefusesTheSameCityTwice() {
        Host host = new Host();
        MainpageActivity home = openFlights(host, "9815000004", "Domestic Flights");
        home.findViewById(R.id.aminus_button).performClick();
        assertEquals("1", text(home, R.id.adults_text));
        home.findViewById(R.id.iplus_button).performClick();
        home.findViewById(R.id.iplus_button).performClick();
        assertEquals("1", text(home, R.id.infants_text));   // one infant per adult
        for (int i = 0; i < 5; i++) home.findViewById(R.id.aplus_button).performClick();
        home.findViewById(R.id.iplus_button).performClick();
        home.findViewById(R.id.iplus_button).performClick();
        assertEquals("6", text(home, R.id.adults_text));
        assertEquals("3", text(home, R.id.infants_text));   // 9 travellers
        home.findViewById(R.id.kplus_button).performClick();
        home.findViewById(R.id.aplus_button).performClick();
        assertEquals("0", text(home, R.id.kids_text));
        assertEquals("6", text(home, R.id.adults_text));
        for (int i = 0; i < 4; i++) home.findViewById(R.id.aminus_button).performClick();
        assertEquals("2", text(home, R.id.adults_text));
        assertEquals("2", text(home, R.id.infants_text));
        home.findViewById(R.id.kplus_button).performClick();
        assertEquals("1", text(home, R.id.kids_text));   // room again below nine

        chooseAirport(host, home, R.id.from_button, "Mumbai");   // the route was Chennai to Mumbai
        tap(host, home.findViewById(R.id.show_button));
        assertTrue(Host.visibleTexts(home).contains(home.getString(R.string.msg_invalid_travel2)));
        assertNull(home.findViewById(R.id.bustickets_recyclerview));   // still on the form
    }

    /**
     * The checks on the passengers screen: a 10-digit mobile number, an email of at least 5
     * characters, names of 3 or more letters, a child's date of birth; nothing is priced until they pass.
     */
    @Test
    public void passengerDetailsAreCheckedBeforePricing() {
        Host host = new Host();
        MainpageActivity home = openFlights(host, "9815000005", "Domestic Flights");
        home.findViewById(R.id.kplus_button).performClick();
        search(host, home);
        FlightTickets3 itinerary = chooseFirstFlight(host, home);
        tap(host, itinerary.findViewById(R.id.confirmtickets_button));
        FlightTickets4 passengers = host.runUntil(FlightTickets4.class, a -> true, 10000);
        List<TextInputLayout> names = fields(passengers.findViewById(R.id.adults_layout));
        field(passengers, R.id.usermobile_text).getEditText().setText("98150");
        field(passengers, R.id.usermail_text).getEditText().setText("r@x");
        names.get(0).getEditText().setText("Ravi2");
        names.get(1).getEditText().setText("Sh");
        names.get(3).getEditText().setText("Anu");
        names.get(4).getEditText().setText("Sharma");
        tap(host, passengers.findViewById(R.id.confirmtickets_button));
        assertEquals("Invalid Mobile Number", String.valueOf(field(passengers, R.id.usermobile_text).getError()));
        assertEquals("Invalid Email ID", String.valueOf(field(passengers, R.id.usermail_text).getError()));
        assertEquals("Invalid Name", String.valueOf(names.get(0).getError()));
        assertEquals("Invalid Name", String.valueOf(names.get(1).getError()));
        assertNull(names.get(3).getError());
        assertEquals("Invalid Date Of Birth", String.valueOf(names.get(5).getError()));
        assertTrue(host.top() instanceof FlightTickets4);

        field(passengers, R.id.usermobile_text).getEditText().setText("9815000005");
        field(passengers, R.id.usermail_text).getEditText().setText("ravi@example.com");
        names.get(0).getEditText().setText("Ravi");
        names.get(1).getEditText().setText("Sharma");
        pickBirthDate(host, names.get(5), 2018, 0, 9);
        assertNull(field(passengers, R.id.usermobile_text).getError());
        tap(host, passengers.findViewById(R.id.confirmtickets_button));
        host.runUntil(OffersActivity2.class, a -> true, 10000);
    }

    // ---- the user's steps ----

    /** Lets the given time pass (taps are debounced by the device's clock), running what falls due. */
    private static void pass(Host host, long millis) {
        Host.pass(millis);
        host.step();
    }

    /** A tap a second after the last one (the screens ignore taps closer than that). */
    private static void tap(Host host, View button) {
        pass(host, 1000);
        button.performClick();
        host.step();
    }

    /** Logs in (Host.logIn) and waits until the home screen has synced its service catalogue and shows its tiles. */
    private static MainpageActivity logIn(Host host, String mobile) {
        Host.logIn(host, mobile);
        for (int i = 0; i < 3; i++) {
            host.runUntil(MainpageActivity.class, a -> tiles(a) != null && !busy(), 20000);
            pass(host, 500);
        }
        return host.runUntil(MainpageActivity.class, a -> tiles(a) != null && !busy(), 20000);
    }

    /** Logs in and opens the flight search form from its home tile. */
    private static MainpageActivity openFlights(Host host, String mobile, String tile) {
        MainpageActivity home = logIn(host, mobile);
        clickRow(host, home, tile);
        return host.runUntil(MainpageActivity.class, a -> a.findViewById(R.id.from_button) != null && a.findViewById(R.id.from_button).isShown(), 10000);
    }

    /** The airport button opens the picker; a popular city is tapped and the form shows it. */
    private static void chooseAirport(Host host, MainpageActivity home, int button, String city) {
        tap(host, home.findViewById(button));
        FlightsearchActivity picker = host.runUntil(FlightsearchActivity.class,
                a -> ((RecyclerView) a.findViewById(R.id.list22)).getChildCount() > 3, 10000);
        clickRow(host, picker, city);
        host.runUntil(MainpageActivity.class, a -> a == home, 10000);
    }

    /** Search Flights; the results list once it shows. */
    private static RecyclerView search(Host host, MainpageActivity home) {
        tap(host, home.findViewById(R.id.show_button));
        host.runUntil(MainpageActivity.class, a -> {
            RecyclerView list = a.findViewById(R.id.bustickets_recyclerview);
            return list != null && list.isShown() && list.getChildCount() > 0 && !busy();
        }, 15000);
        return home.findViewById(R.id.bustickets_recyclerview);
    }

    private static FlightTickets3 chooseFirstFlight(Host host, MainpageActivity home) {
        RecyclerView results = home.findViewById(R.id.bustickets_recyclerview);
        tap(host, results.getChildAt(0));
        return host.runUntil(FlightTickets3.class, a -> true, 10000);
    }

    /** Taps a child's birth date field and picks the day in the date picker. */
    private static void pickBirthDate(Host host, TextInputLayout dob, int year, int month, int day) {
        pass(host, 500);
        dob.getEditText().performClick();
        pass(host, 500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(year, month, day);
        dialog.findViewById(R.id.finish_button).performClick();
        pass(host, 500);
    }

    /** Taps a date field and the day in its calendar (the calendar reports the day tapped). */
    private static void pickDay(Host host, MainpageActivity home, int field, java.util.Calendar day) {
        tap(host, home.findViewById(field));
        android.widget.CalendarView calendar = ShadowDialog.getLatestDialog().findViewById(R.id.calender_view);
        calendar.setDate(day.getTimeInMillis());
        try {
            java.lang.reflect.Field delegate = android.widget.CalendarView.class.getDeclaredField("mDelegate");
            delegate.setAccessible(true);
            Object shown = delegate.get(calendar);   // the material or the legacy calendar
            java.lang.reflect.Field listener = shown.getClass().getDeclaredField("mOnDateChangeListener");
            listener.setAccessible(true);
            ((android.widget.CalendarView.OnDateChangeListener) listener.get(shown)).onSelectedDayChange(calendar,
                    day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        pass(host, 500);
    }

    /** Taps the row of a ListView that holds the text. */
    private static void clickListRow(Host host, Activity a, String text) {
        pass(host, 1000);
        View row = Host.find(a.getWindow().getDecorView(), text);
        if (row == null) throw new AssertionError("no " + text + " in " + Host.visibleTexts(a));
        while (!(row.getParent() instanceof android.widget.ListView)) row = (View) row.getParent();
        android.widget.ListView list = (android.widget.ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        host.step();
    }

    /** Cancel Tickets, Yes in the confirmation; waits for the answer. */
    private static void cancel(Host host, Viewflighttickets_Activity ticket) {
        tap(host, ticket.findViewById(R.id.canceltickets_button));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Yes", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        host.runUntil(Viewflighttickets_Activity.class, a -> !busy(), 10000);
    }

    /** A progress dialog shows. */
    private static boolean busy() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof ProgressDialog && d.isShowing();
    }

    private static RecyclerView tiles(Activity a) {
        RecyclerView grid = a.findViewById(R.id.mainpage_recyclerview);
        return grid != null && grid.isShown() && grid.getChildCount() > 3 ? grid : null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static TextInputLayout field(Activity a, int id) {
        return a.findViewById(id);
    }

    /** The fares of the result rows shown, top to bottom. */
    private static List<Integer> fares(RecyclerView results) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < results.getChildCount(); i++) {
            TextView fare = results.getChildAt(i).findViewById(R.id.ticketfare_label);
            out.add(Integer.parseInt(fare.getText().toString().replace(",", "")));
        }
        return out;
    }

    /** Taps the row of the shown list that holds the text (scrolling the home grid to it). */
    private static void clickRow(Host host, Activity a, String text) {
        pass(host, 1000);
        View row = Host.find(a.getWindow().getDecorView(), text);
        RecyclerView grid = a.findViewById(R.id.mainpage_recyclerview);
        long end = System.currentTimeMillis() + 10000;
        for (int i = 0; row == null && grid != null && grid.isShown() && System.currentTimeMillis() < end; i++) {   // the home grid, scrolled through
            int n = grid.getAdapter() == null ? 0 : grid.getAdapter().getItemCount();
            if (n > 0) grid.scrollToPosition(i % n);
            pass(host, 100);
            row = Host.find(a.getWindow().getDecorView(), text);
        }
        if (row == null) {
            RecyclerView g = a.findViewById(R.id.mainpage_recyclerview);
            throw new AssertionError("no " + text + " in " + Host.visibleTexts(a) + (g == null ? "" : " grid " + g.getAdapter().getItemCount() + "/" + g.getChildCount() + " h=" + g.getHeight() + " shown=" + g.isShown()));
        }
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
        host.step();
    }

    /** The text fields inside a view, in layout order. */
    private static List<TextInputLayout> fields(View v) {
        List<TextInputLayout> out = new ArrayList<>();
        if (v instanceof TextInputLayout) {
            out.add((TextInputLayout) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(fields(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

}
