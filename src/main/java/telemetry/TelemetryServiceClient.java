/*
 * Service client for the telemetry API. It returns fixed values for f, I, v, the descriptor E and
 * the action F, and A supplies the bundle from the stored options. s() turns a binder into a
 * TelemetryService: it reuses a local TelemetryService when queryLocalInterface finds one, wraps
 * the binder in a new TelemetryService otherwise, and returns null for a null binder.
 */
package telemetry;

import Y2.h_2;

import Z2.g_2;
import Z2.w_2;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public final class TelemetryServiceClient extends g_2 {
        private final w_2 options;

        @Override
        public final int f(){
            // Fixed constant returned unchanged.
            return 203400000;
        }
        @Override
        protected final boolean I(){ return true; }
        @Override
        public final W2.d_2[] v(){
            return l3.d_2.b;
        }
        public TelemetryServiceClient(Context context, Looper looper, Z2.d_2 settings, w_2 options, Y2.c_2 connectStreamCallbacks, h_2 fetchQuotaCallbacks){
            // Passes the fixed value 270 with the settings and both callback sets to the
            // superclass.
            super( context,  looper,  270,  settings, connectStreamCallbacks, fetchQuotaCallbacks);
            this.options=options;
        }
        @Override
        protected final String E(){
            // The same string is the descriptor used in s() for queryLocalInterface, so the two
            // must stay identical.
            return "com.google.android.gms.common.internal.service.IClientTelemetryService";
        }
        @Override
        protected final String F(){
            return "com.google.android.gms.common.telemetry.service.START";
        }
        @Override
        protected final Bundle A(){
            return options.b();
        }
        @Override
        protected final IInterface s(IBinder iBinder){
            if(iBinder==null) {
                return null;
            } else {
                // A local interface that is not a TelemetryService falls through to a new
                // TelemetryService wrapping the binder.
                IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
                return queryLocalInterface instanceof TelemetryService ? (TelemetryService) queryLocalInterface :new TelemetryService(iBinder);
            }
        }
}
