/*
 * Main screen that shows the door controls only when the device is close enough. A fused-location
 * callback recomputes distances to two fixed points about every 2 s. A one-second timer on the
 * main thread decides visibility: door buttons within 10 m, the verja button within 80 m, and VIP
 * users always. A button stores its function name, checks it against the Automata list and opens a
 * confirmation dialog, whose accept button sends the function, delay and key. Location updates
 * start only once fine-location permission is held.
 */
package es.quaroria.crw;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 999;
    Automata plc;
    Util utl;

    private LocationCallback mLocationCallback;
    private LocationRequest locationRequest;

    private FusedLocationProviderClient mFusedLocationClient;
    private Handler timerHandler;
    private boolean permisoLocation;


    /**
     * Set by each click handler before showDialog and read by the dialog's accept handler, so the
     * dialog always acts on the last button pressed.
     */
    String FuncionElegida = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The constructor calls the service and waits, so the user name and function list are
        // ready before the views below are filled.
        plc = new Automata(this);
        utl = new Util();

        TextView user = findViewById(R.id.txtUsuario);
        user.setText(plc.dameUsuario());

        final TextView txt_acercarsePuerta = findViewById(R.id.txtAcercarsePuerta);
        final TextView txt_acercarseVerja = findViewById(R.id.txtAcercarseVerja);
        final ImageView img_subir22 = findViewById(R.id.imgSubir22);
        final ImageView img_bajar22 = findViewById(R.id.imgBajar22);
        final ImageView img_subir23 = findViewById(R.id.imgSubir23);
        final ImageView img_bajar23 = findViewById(R.id.imgBajar23);
        final ImageView img_abrirVerja = findViewById(R.id.imgAbrirVerja);
        final ImageView img_abrir23 = findViewById(R.id.imgAbrir23);

        // Only the "come closer" hints show at start; the timer reveals the buttons once distances
        // allow.
        txt_acercarsePuerta.setVisibility(View.VISIBLE);
        txt_acercarseVerja.setVisibility(View.VISIBLE);
        img_subir22.setVisibility(View.INVISIBLE);
        img_bajar22.setVisibility(View.INVISIBLE);
        img_subir23.setVisibility(View.INVISIBLE);
        img_bajar23.setVisibility(View.INVISIBLE);
        img_abrirVerja.setVisibility(View.INVISIBLE);
        img_abrir23.setVisibility(View.INVISIBLE);


        final TextView txt_distPuerta = findViewById(R.id.txtDistPuerta);
        final TextView txt_distVerja = findViewById(R.id.txtDistVerja);

        // One-element arrays let the anonymous callback and runnable change values they capture as
        // final. Starting at 1000 m keeps both thresholds (10 and 80) unmet until the first fix.
        final double[] distPuerta = {1000};
        final double[] distVerja = {1000};
        final int[] segundos = {0};

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Every location in a batch overwrites the distances, so the last one wins.
                for (Location localizacion : locationResult.getLocations()) {

                    double longitud = localizacion.getLongitude();
                    double latitud  = localizacion.getLatitude();

                    distPuerta[0] = utl.getDistanceFromLatLonInMeter(latitud, longitud, 40.4543715, -3.4634122);
                    distVerja[0] = utl.getDistanceFromLatLonInMeter(latitud, longitud, 40.4542617, -3.4642458);

                    // Resets the staleness counter that the timer increments each second.
                    segundos[0] = 0;

                    txt_distPuerta.setText(Double.toString(distPuerta[0]));
                    txt_distVerja.setText(Double.toString(distVerja[0]));
                }
            }
        };

        timerHandler = new Handler();
        Runnable timerRunnable = new Runnable() {
            @Override
            public void run() {

                // Without a location update for more than 8 seconds the distances are unknown
                segundos[0]++;
                // With fixes every 2 s the counter stays near 2. After nine ticks with no fix it
                // reaches 9 > 8, the distances revert to 1000 and non-VIP controls hide.
                if (segundos[0] > 8) {
                    distPuerta[0] = 1000;
                    distVerja[0] = 1000;
                    txt_distPuerta.setText("???");
                    txt_distVerja.setText("???");
                }

                // For example, a non-VIP user at 12.5 m sees the hint, while at 8 m, or as a VIP
                // at any distance, sees the five door buttons.
                if ((distPuerta[0] > 10) && (! plc.esUserVIP())) {
                    txt_acercarsePuerta.setVisibility(View.VISIBLE);
                    img_subir22.setVisibility(View.INVISIBLE);
                    img_bajar22.setVisibility(View.INVISIBLE);
                    img_subir23.setVisibility(View.INVISIBLE);
                    img_bajar23.setVisibility(View.INVISIBLE);
                    img_abrir23.setVisibility(View.INVISIBLE);
                }else{
                    txt_acercarsePuerta.setVisibility(View.INVISIBLE);
                    img_subir22.setVisibility(View.VISIBLE);
                    img_bajar22.setVisibility(View.VISIBLE);
                    img_subir23.setVisibility(View.VISIBLE);
                    img_bajar23.setVisibility(View.VISIBLE);
                    img_abrir23.setVisibility(View.VISIBLE);

                }

                // Same rule for the verja with an 80 m threshold.
                if ((distVerja[0] > 80) && (! plc.esUserVIP())) {
                    txt_acercarseVerja.setVisibility(View.VISIBLE);
                    img_abrirVerja.setVisibility(View.INVISIBLE);
                }else{
                    txt_acercarseVerja.setVisibility(View.INVISIBLE);
                    img_abrirVerja.setVisibility(View.VISIBLE);
                }

                // Reschedules itself, so the check repeats every second until onDestroy removes
                // it.
                timerHandler.postDelayed(this, 1000);
            }
        };

        // Asks for high-accuracy fixes every 2000 ms, at most once every 2000 ms.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(2000);
        locationRequest.setFastestInterval(2000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Starts updates right away if permission is held, otherwise asks the user; updates then
        // start from onRequestPermissionsResult.
        checkLocationPermission();


        // A zero delay runs the first check immediately.
        timerHandler.postDelayed(timerRunnable, 0);
    }


    @Override
    protected void onDestroy() {
        // Release the location updates and the timer, which would keep the destroyed activity alive
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        // A null token removes every pending post of timerRunnable.
        timerHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void checkLocationPermission(){
        int localizar = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (localizar != PackageManager.PERMISSION_GRANTED){
            // Mostrar un cuadro de diálogo con una explicación
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)){
                new AlertDialog.Builder(this)
                        .setTitle("Permiso Localización.")
                        .setMessage("Necesitamos el permiso para asegurar que estás cerca de la puerta")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        })
                        .create()
                        .show();
            }else {
                // No explanation needed, we can request the permission.
                // Request the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
            }
        }else{
            // Permission has already been granted
            permisoLocation = true;
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
                // A null looper delivers the callbacks on the calling thread, here the main
                // thread, so the callback may update the TextViews directly.
                mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, null);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case MY_PERMISSIONS_REQUEST_LOCATION:
                // The flag is set whatever the answer; updates start only if the re-check finds
                // the permission granted.
                permisoLocation = true;
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, null);
                }
                break;
        }
    }

    /**
     * Linear search of the service's function list. Returns false when the list is empty or was
     * never loaded, since dameNumFunciones then returns 0.
     */
    private boolean permisoFuncion(String funcion){
        boolean res = false;

        for (int i = 0; i < plc.dameNumFunciones();i++)
            if (funcion.equals(plc.dameFuncion(i)))
                res = true;

        return res;
    }


    public void clickSubir22(View v){
        // The name must match an entry from the service exactly, leading dot included; the other
        // click handlers follow the same pattern.
        FuncionElegida = ".SUBIR_PORTON_22";

        if (permisoFuncion(FuncionElegida))
            showDialog(0);
        else
            Toast.makeText(getApplicationContext(),"No tiene autorización para esta función",Toast.LENGTH_SHORT).show();
    }

    public void clickBajar22(View v){
        FuncionElegida = ".BAJAR_PORTON_22";

        if (permisoFuncion(FuncionElegida))
            showDialog(0);
        else
            Toast.makeText(getApplicationContext(),"No tiene autorización para esta función",Toast.LENGTH_SHORT).show();
    }

    public void clickSubir23(View v){
        FuncionElegida = ".SUBIR_PORTON_23";

        if (permisoFuncion(FuncionElegida))
            showDialog(0);
        else
            Toast.makeText(getApplicationContext(),"No tiene autorización para esta función",Toast.LENGTH_SHORT).show();
    }

    public void clickBajar23(View v){
        FuncionElegida = ".BAJAR_PORTON_23";

        if (permisoFuncion(FuncionElegida))
            showDialog(0);
        else
            Toast.makeText(getApplicationContext(),"No tiene autorización para esta función",Toast.LENGTH_SHORT).show();
    }

    public void clickAbrir23(View v){
        FuncionElegida = ".ABRIR_PUERTA_23";

        if (permisoFuncion(FuncionElegida))
            showDialog(0);
        else
            Toast.makeText(getApplicationContext(),"No tiene autorización para esta función",Toast.LENGTH_SHORT).show();
    }

    public void clickAbrirVerja(View v){
        FuncionElegida = ".ABRIR_VERJA_POLIGON";

        if (permisoFuncion(FuncionElegida))
            showDialog(0);
        else
            Toast.makeText(getApplicationContext(),"No tiene autorización para esta función",Toast.LENGTH_SHORT).show();
    }

    /**
     * Managed dialogs create the dialog once per id and reuse it, so values typed earlier still
     * show when it opens again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = getLayoutInflater();

                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle("Confirme la acción");

                final View dialogView = inflater.inflate(R.layout.dialogo_pregunta, null);
                builder.setView(dialogView);

                builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        EditText edtRet = dialogView.findViewById(R.id.edtRetraso);
                        String retraso = edtRet.getText().toString();
                        EditText edtClave = dialogView.findViewById(R.id.edtClave);
                        String clave = edtClave.getText().toString();

                        // An empty delay is sent as "0".
                        if  (retraso.length() == 0)
                            retraso = "0";


                        // Runs the service call synchronously. Only "OK" counts as success; any
                        // other reply, including "", is shown as typed.
                        String res = plc.ActivarFuncion(FuncionElegida, retraso, clave);

                        if (res.equals("OK"))
                            Toast.makeText(getApplicationContext(),"Función ejecutada",Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getApplicationContext(),res,Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                return builder.create();
        }
        // Any id other than 0 yields no dialog.
        return null;
    }



}
