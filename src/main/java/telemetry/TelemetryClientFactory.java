/*
 * Creates the TelemetryServiceClient for the API. It casts the options object to w_2, so any other
 * type throws ClassCastException before a client exists.
 */
package telemetry;

import Y2.h_2;

import Z2.w_2;

import android.content.Context;
import android.os.Looper;

final class TelemetryClientFactory extends X2.a_2.a_3 {
    @Override
    public final X2.a_2.f_2 b(Context  context,  Looper  looper,  Z2.d_2  settings,  Object  object, Y2.c_2 connectStreamCallbacks, h_2 fetchQuotaCallbacks){
        w_2 options = (w_2) object;
        return new TelemetryServiceClient( context,  looper,  settings,  options, connectStreamCallbacks, fetchQuotaCallbacks);
    }
}
