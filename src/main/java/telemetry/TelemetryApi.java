/*
 * Client for the API named "ClientTelemetry.API". Its static API definition pairs
 * TelemetryClientFactory with default client settings. a() wraps the t_2 request in a TaskApiCall
 * that runs a TelemetryRequestConsumer against the connected client, and passes the call to the
 * inherited d().
 */
package telemetry;

import Z2.t_2;
import Z2.v_2;
import Z2.w_2;

import android.content.Context;

import com.google.android.gms.common.api.internal.TaskApiCall;

import s3.g_2;

public final class TelemetryApi extends X2.e_2 implements v_2 {
    public static final int NO_FLAGS=0;
    private static final X2.a_2.g_2 clientSettings=new X2.a_2.g_2();
    private static final X2.a_2.a_3 clientFactory=new TelemetryClientFactory();
    /**
     * Built once and shared by every instance.
     */
    private static final X2.a_2 API=new X2.a_2("ClientTelemetry.API",clientFactory, clientSettings);
    public TelemetryApi(Context context,w_2 options){
        super(context,API,options, X2.e_2.a_2.c);
    }
    @Override
    public final g_2 a(t_2 request){
        TaskApiCall.Builder builder = TaskApiCall.builder();
        // The call declares the l3.d_2.a features and does not resolve missing features
        // automatically.
        builder.setFeatures(l3.d_2.a);
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryRequestConsumer(request));
        return d(builder.build());
    }
}
