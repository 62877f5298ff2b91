/*
 * Shows the driver's current order on a car screen. The constructor starts a background load, and
 * the callback moves to the main executor to store the result and invalidate, so the host asks for
 * a new template. onGetTemplate returns a message for the loading, failed, error and no-order
 * states. Otherwise it returns a pane with the route summary, the next point and actions to
 * navigate or list the points. Each message offers a refresh action that repeats the load.
 */
package com.belnovia.driver;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.Header;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Pane;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.core.content.ContextCompat;

final class ActiveOrderScreen extends Screen {
    private CarOrderRepository.LoadResult result;
    private boolean loading = true;

    ActiveOrderScreen(CarContext context) {
        super(context);
        refresh();
    }

    /**
     * Loading is set first so a refresh started from a message shows the loading text on the next
     * template request. The load callback arrives on the repository's worker thread, so fields are
     * written and invalidate is called only after posting to the main executor.
     */
    private void refresh() {
        loading = true;
        CarOrderRepository.load(getCarContext(), loaded -> ContextCompat.getMainExecutor(getCarContext())
            .execute(() -> {
                result = loaded;
                loading = false;
                invalidate();
            }));
    }

    @Override public Template onGetTemplate() {
        if (loading) return message("Pobieranie aktualnego zlecenia…");
        if (result == null) return message("Nie udało się odczytać zlecenia.");
        // An empty error string means no error, so only a non-empty one is shown, as it stands.
        if (!result.error.isEmpty()) return message(result.error);
        // No route and no error is the empty result. The offline flag picks between a hint to
        // reconnect and refresh, and a plain no-active-order message.
        if (result.route == null) return message(result.offline
            ? "Brak zlecenia w zapisanych danych. Połącz telefon z internetem i odśwież FoxDriver."
            : "Nie masz teraz aktywnego ani zaplanowanego zlecenia.");

        final CarOrderRepository.RouteData route = result.route;
        final CarOrderRepository.PointData next = route.nextPoint();
        final Pane.Builder pane = new Pane.Builder()
            .addRow(new Row.Builder()
                .setTitle(route.reference)
                .addText(route.start + " → " + route.end)
                .build());

        if (next != null) {
            final Row.Builder row = new Row.Builder().setTitle("Następny punkt: " + next.title());
            if (!next.address.isEmpty()) row.addText(next.address);
            if (!next.dateTime.isEmpty()) row.addText(next.dateTime);
            pane.addRow(row.build());
            // The navigate action appears only when the point has coordinates or a non-empty
            // address.
            if (next.canNavigate()) pane.addAction(new Action.Builder()
                .setTitle("Nawiguj")
                .setOnClickListener(() -> CarNavigation.start(getCarContext(), next))
                .build());
        }
        // Offered only for routes with two or more points, and it pushes RoutePointsScreen with
        // this same route data.
        if (route.points.size() > 1) pane.addAction(new Action.Builder()
            .setTitle("Punkty trasy")
            .setOnClickListener(() -> getScreenManager().push(new RoutePointsScreen(getCarContext(), route)))
            .build());

        return new PaneTemplate.Builder(pane.build())
            .setHeader(new Header.Builder()
                .setStartHeaderAction(Action.APP_ICON)
                .setTitle(result.offline ? "Aktualne zlecenie • offline" : "Aktualne zlecenie")
                .build())
            .build();
    }

    private Template message(String text) {
        return new MessageTemplate.Builder(text)
            .setHeader(new Header.Builder()
                .setStartHeaderAction(Action.APP_ICON)
                .setTitle("FoxDriver")
                .build())
            .addAction(new Action.Builder().setTitle("Odśwież").setOnClickListener(this::refresh).build())
            .build();
    }
}
