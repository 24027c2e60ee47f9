package com.privenex.appshut.logic;

import com.privenex.appshut.ad.AdHelper;

/**
 * Hooks the app supplies: a constraint check and its ad helper.
 */
public interface AppController {
    boolean checkConstraints();

    AdHelper adHelper();
}
