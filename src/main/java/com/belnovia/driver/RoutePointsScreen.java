/*
 * Shows a car-screen list of one route's points, with a back action and the route reference in the
 * header. Tapping a row starts navigation to that point, but only for points that report they can
 * be navigated to.
 */
package com.belnovia.driver;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.Header;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;

final class RoutePointsScreen extends Screen {
    private final CarOrderRepository.RouteData route;

    RoutePointsScreen(final CarContext context, final CarOrderRepository.RouteData route) {
        super(context);
        this.route = route;
    }

    @Override
    public Template onGetTemplate() {
        ItemList.Builder builder = new ItemList.Builder();
        for (CarOrderRepository.PointData point : route.points) {
            Row.Builder row = new Row.Builder().setTitle(point.title());
            // Empty address or date values add no text line, so each row shows only what the point
            // has.
            if (!point.address.isEmpty()) row.addText(point.address);
            if (!point.dateTime.isEmpty()) row.addText(point.dateTime);
            if (point.canNavigate()) {
                // Points that cannot be navigated to get no click handler and appear as plain
                // rows.
                row.setOnClickListener(() -> CarNavigation.start(getCarContext(), point));
            }
            builder.addItem(row.build());
        }
        return new ListTemplate.Builder()
            .setHeader(new Header.Builder()
                .setStartHeaderAction(Action.BACK)
                .setTitle(route.reference + " • wybierz punkt")
                .build())
            .setSingleList(builder.build())
            .build();
    }
}
