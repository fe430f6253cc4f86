/*
 * Calls two SOAP 1.2 operations on a .NET-style web service and returns each raw reply as a
 * string. Each public method builds a request with the app's version code, the upper-cased Android
 * ID and its own arguments. It stores the request, envelope and transport in instance fields, then
 * runs AsyncCallWS and waits for its result. The inner task reads those same fields, so one call's
 * setup must finish before another call replaces them.
 */
package es.quaroria.crw;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.provider.Settings;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class AccesoWS {

    /**
     * Prefixed to every operation name to form the SOAP action, so "g5_DameFunciones" is sent as
     * NAMESPACE + "g5_DameFunciones".
     */
    private static final String NAMESPACE = "http://tempuri.org/";

    private Context contexto;

    /**
     * Set by each ws_ method and read by AsyncCallWS.doInBackground, so whatever the latest call
     * stored here is what gets sent.
     */
    SoapObject request;
    SoapSerializationEnvelope envelope;
    HttpTransportSE androidHttpTransport;


    public AccesoWS(Context con){
        contexto = con;

    }

    /**
     * Asks the service for this device's functions and returns the reply text. Returns the task's
     * exception message if the call fails, or "" if building the request or waiting throws.
     */
    public String ws_dameFunciones(){
        String res = "";

        try {
            String METHOD_NAME = "g5_DameFunciones";
            String SOAP_ACTION = NAMESPACE + "g5_DameFunciones";

            request = new SoapObject(NAMESPACE, METHOD_NAME);
            PackageInfo pInfo = contexto.getPackageManager().getPackageInfo("es.quaroria.crw",0);
            int version = pInfo.versionCode;
            // The device identifier is always sent upper-cased, in both operations.
            String deviceID = Settings.Secure.getString(contexto.getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();

            request.addProperty("version", version);
            request.addProperty("device_id", deviceID);

            envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
            // With dotNet set, ksoap2 writes parameters namespace-qualified, the form ASMX
            // services read.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            String wsUrl = "http://ws.example:86/ServGrafito.asmx";
            // The second argument is the HTTP timeout in milliseconds.
            androidHttpTransport = new HttpTransportSE(wsUrl, 5000);

            //this is the actual part that will call the webservice
            AsyncCallWS task = new AsyncCallWS();
            task.execute(SOAP_ACTION);
            // get() blocks the calling thread until doInBackground returns, which is what makes
            // this method return the reply directly.
            res = task.get();

        } catch (final Exception e) {

        }

        return res;
    }


    /**
     * Requests a run of one function, adding funcion, segundosRetraso (taken from retraso) and
     * clave as strings to the same version and device fields.
     */
    public String ws_activaFuncion(String funcion, String retraso, String clave){
        String res = "";

        try {
            String METHOD_NAME = "g5_ActivaFuncion";
            String SOAP_ACTION = NAMESPACE + "g5_ActivaFuncion";

            request = new SoapObject(NAMESPACE, METHOD_NAME);
            String deviceID = Settings.Secure.getString(contexto.getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();
            PackageInfo pInfo = contexto.getPackageManager().getPackageInfo("es.quaroria.crw",0);
            int version = pInfo.versionCode;

            request.addProperty("version", version);
            request.addProperty("device_id", deviceID);
            request.addProperty("funcion", funcion);
            request.addProperty("segundosRetraso", retraso);
            request.addProperty("clave", clave);


            envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            String wsUrl = "http://ws.example:86/ServGrafito.asmx";
            androidHttpTransport = new HttpTransportSE(wsUrl, 5000);

            //this is the actual part that will call the webservice
            AsyncCallWS task = new AsyncCallWS();
            task.execute(SOAP_ACTION);
            res = task.get();

        } catch (final Exception e) {

        }

        return res;
    }



    /**
     * Sends params[0] as the SOAP action through the shared transport and envelope, then returns
     * the reply's single primitive value as text.
     */
    private class AsyncCallWS extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String res = "";

            try {
                androidHttpTransport.call(params[0], envelope);
                // A reply that is not a single primitive makes this cast throw, and the catch
                // below then returns the exception message.
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                res = response.toString();

            }catch (Exception e){
                // Failures come back as the message text, so callers see it like any other reply.
                // A null message makes the whole call return null.
                res = e.getMessage();
            }


            return res;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

}
