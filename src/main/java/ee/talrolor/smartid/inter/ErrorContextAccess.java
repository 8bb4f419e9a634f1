/*
 * Hands error building the Android context, the wall clock and the technical error code manager.
 * ServiceAccess extends this interface, so getAccounts can pass ServiceAccess straight to
 * SmartIdError.from.
 */
package ee.talrolor.smartid.inter;

import android.content.Context;

import ee.talrolor.smartid.manager.inter.TechnicalErrorCodeManager;
import ee.talrolor.smartid.tse.inter.WallClock;

/**
 * What SmartIdError needs to build an error: texts, the time and the technical error code.
 */

public interface ErrorContextAccess {

    Context getApplicationContext();

    WallClock getClockAccess();

    TechnicalErrorCodeManager getTechnicalErrorCodeManager();
}
