/*
 * Runs a stored t_2 request against a connected TelemetryServiceClient. It sends the request
 * through the client's D() result cast to TelemetryService, then calls c(null) on the task source.
 * If the send throws, this code never reaches c.
 */
package telemetry;

import Y2.i_2;

import Z2.t_2;

import s3.h_2;

public final class TelemetryRequestConsumer implements i_2 {
    public final t_2 request;
    public TelemetryRequestConsumer(t_2 request){
        this.request=request;
    }
    @Override
    public final void accept(Object client, Object taskSource){
        int noFlag=TelemetryApi.NO_FLAGS;
        ((TelemetryService) ((TelemetryServiceClient) client).D()).sendRequest(request);
        ((h_2) taskSource).c(null);
    }

}
