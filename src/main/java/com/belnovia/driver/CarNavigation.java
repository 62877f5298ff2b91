/*
 * Builds a geo URI for a route point and starts it with the car navigate action. It uses
 * coordinates with a label when they exist, or the address as a search query. Any exception shows
 * a toast instead.
 */
package com.belnovia.driver;

import android.content.Intent;
import android.net.Uri;

import androidx.car.app.CarContext;
import androidx.car.app.CarToast;

final class CarNavigation {
    static void start(CarContext context, CarOrderRepository.PointData point) {
        try {
            final Uri uri;
            if (point.hasCoordinates()) {
                final String label = point.company.isEmpty() ? point.address : point.company;
                final String coordinates = point.latitude + "," + point.longitude;
                // Example: lat 52.2, lng 21.0 and company "Depot" give
                // geo:52.2,21.0?q=52.2,21.0(Depot). With no company, the address is the label.
                uri = Uri.parse("geo:" + coordinates + "?q=" + coordinates + "(" + Uri.encode(label) + ")");
            } else {
                uri = Uri.parse("geo:0,0?q=" + Uri.encode(point.address));
            }
            context.startCarApp(new Intent(CarContext.ACTION_NAVIGATE, uri));
        } catch (Exception ignored) {
            CarToast.makeText(context, "Nie udało się uruchomić nawigacji", CarToast.LENGTH_LONG).show();
        }
    }

    private CarNavigation() {}
}
