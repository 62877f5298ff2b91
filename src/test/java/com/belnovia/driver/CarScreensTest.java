/*
 * Drives the car-app screens under Robolectric with the host test context. Each test sets its
 * sign-in state, resumes a screen, waits for the order repository to finish a load, and reads the
 * newest template the screen returned. The first test covers the prompt shown before sign-in, the
 * loaded order pane, and the offline pane after the backend address changes. The second follows
 * the route-points action into a list and checks the navigation intent that a tapped point starts.
 */
package com.belnovia.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.car.app.AppManager;
import androidx.car.app.CarContext;
import androidx.car.app.OnDoneCallback;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.lifecycle.Lifecycle;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CarScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TestCarContext car;

    @Before
    public void setUp() throws Exception {
        // The car context is rebuilt before each test, so started intents and the screen stack
        // from one test never reach the next.
        TestSupport.backend();
        car = TestCarContext.createCarContext(app);
    }

    @Test
    public void orderScreenAsksForActivationThenShowsTheOrderAndFallsBackOffline() throws Exception {
        ScreenController screen = new ScreenController(new ActiveOrderScreen(car)).moveToState(Lifecycle.State.RESUMED);
        // With no sign-in yet the screen offers only a message; clicking its first action after
        // signIn makes it load again and switch to the order pane.
        MessageTemplate message = (MessageTemplate) loaded(screen);
        assertEquals("Aktywuj FoxDriver na telefonie, aby zobaczyć zlecenia.", message.getMessage().toString());

        TestSupport.signIn(app);
        click(message.getActions().get(0));
        PaneTemplate pane = (PaneTemplate) loaded(screen);
        assertEquals("Aktualne zlecenie", pane.getHeader().getTitle().toString());
        List<Row> rows = pane.getPane().getRows();
        assertEquals("ZL/2026/0501", rows.get(0).getTitle().toString());
        assertEquals("Pruszków → Gdańsk", rows.get(0).getTexts().get(0).toString());
        assertEquals("Następny punkt: Załadunek 1 • Mleczarnia Mazowsze", rows.get(1).getTitle().toString());

        // After the base URL changes, a new screen's load cannot reach the backend, yet it still
        // shows the same order number, so the order comes from data kept by the earlier load and
        // the header gains the offline suffix.
        System.setProperty(ApiClient.BASE_PROPERTY, "http://127.0.0.1:1/");
        pane = (PaneTemplate) loaded(new ScreenController(new ActiveOrderScreen(car)).moveToState(Lifecycle.State.RESUMED));
        assertEquals("Aktualne zlecenie • offline", pane.getHeader().getTitle().toString());
        assertEquals("ZL/2026/0501", pane.getPane().getRows().get(0).getTitle().toString());
    }

    @Test
    public void routePointsAreListedAndATappedPointStartsNavigation() throws Exception {
        TestSupport.signIn(app);
        PaneTemplate pane = (PaneTemplate) loaded(new ScreenController(new ActiveOrderScreen(car)).moveToState(Lifecycle.State.RESUMED));
        // Action 1 of the pane is the route-points action; its click pushes a screen that is then
        // read back as the top of the test screen manager.
        click(pane.getPane().getActions().get(1));
        assertEquals("Punkty trasy", pane.getPane().getActions().get(1).getTitle().toString());
        Screen points = car.getCarService(TestScreenManager.class).getTop();
        assertTrue(points instanceof RoutePointsScreen);

        ListTemplate list = (ListTemplate) loaded(new ScreenController(points));
        assertEquals("ZL/2026/0501 • wybierz punkt", list.getHeader().getTitle().toString());
        // Item 1 is the second stop, an unloading point; its row title joins the stop label and
        // place name with a bullet.
        Row unloading = (Row) list.getSingleList().getItems().get(1);
        assertEquals("Rozładunek 2 • Hurtownia Pomorze", unloading.getTitle().toString());
        // The tapped row must start navigation through the car context: the intent data is a geo
        // URI whose query repeats the coordinates and adds the place name percent-encoded, with a
        // space as %20.
        unloading.getOnClickDelegate().sendClick(new OnDoneCallback() { });
        shadowOf(Looper.getMainLooper()).idle();
        Intent navigation = car.getStartCarAppIntents().get(0);
        assertEquals(CarContext.ACTION_NAVIGATE, navigation.getAction());
        assertEquals("geo:54.391,18.669?q=54.391,18.669(Hurtownia%20Pomorze)", navigation.getDataString());
    }

    /**
     * Sends the click through the action's delegate and idles the main looper so that work posted
     * by the click has run before the test continues.
     */
    private void click(Action action) {
        action.getOnClickDelegate().sendClick(new OnDoneCallback() { });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the repository's own thread (loads run in order), then asks the host to redraw. */
    private Template loaded(ScreenController screen) throws Exception {
        // This extra load runs after the screen's own load on the repository thread, so its
        // callback means that load is done; the ten-second bound turns a hang into a failure.
        CountDownLatch done = new CountDownLatch(1);
        CarOrderRepository.load(app, result -> done.countDown());
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Idling the main looper lets posted results reach the screen before invalidate asks the
        // host for a fresh template.
        shadowOf(Looper.getMainLooper()).idle();
        car.getCarService(AppManager.class).invalidate();
        // Only the newest returned template reflects the finished load; earlier entries were built
        // before it.
        List<Template> templates = screen.getTemplatesReturned();
        return templates.get(templates.size() - 1);
    }
}
