/*
 * Car app session whose first screen is ActiveOrderScreen, built on this session's car context.
 */
package com.belnovia.driver;

import android.content.Intent;

import androidx.car.app.Screen;
import androidx.car.app.Session;

final class FoxDriverCarSession extends Session {
    @Override
    public Screen onCreateScreen(Intent intent) {
        return new ActiveOrderScreen(getCarContext());
    }
}
