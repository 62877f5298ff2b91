package com.belnovia.driver;

import android.content.pm.ApplicationInfo;

import androidx.car.app.CarAppService;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;

/** The service the car host binds; every session it creates is a FoxDriverCarSession. */
public final class FoxDriverCarAppService extends CarAppService {
    /**
     * Any host is accepted only in a debuggable build; otherwise only the hosts of the car
     * library's known host list.
     */
    @Override
    public HostValidator createHostValidator() {
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
        }
        return new HostValidator.Builder(getApplicationContext())
            .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
            .build();
    }

    @Override
    public Session onCreateSession() {
        return new FoxDriverCarSession();
    }
}
