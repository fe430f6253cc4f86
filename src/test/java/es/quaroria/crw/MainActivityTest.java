/*
 * Tests MainActivity under Robolectric against a ServGrafito server on a free loopback port, which
 * the JVM's HTTP proxy settings make the app reach whatever host its URL names. abrir sets the
 * phone id and optionally the location permission before setup() starts the activity. posicion
 * feeds GPS fixes through the LocationManager shadow, and esperar moves the paused main looper and
 * its clock on. Assertions read the views shown, the latest toast and dialog, and ws.ultimaOrden,
 * the last order the server accepted.
 */
package es.quaroria.crw;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;

import servgrafito.ServGrafito;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // Android gives the id in lower case; telefonos.txt holds it upper-cased, as the app sends it
    static final String ANA = "9774d56d682e549c";
    /**
     * Expected toast both for a phone the server does not know and for a button whose function the
     * phone lacks.
     */
    static final String NO_AUTORIZADO = "No tiene autorización para esta función";

    /**
     * One server for the whole class, never stopped by this class; EjemploArranque reaches it too.
     */
    static ServGrafito ws;

    @BeforeClass
    public static void arrancarServicio() throws Exception {
        ws = new ServGrafito(0);
        // Port 0 lets the system choose a free port; plain HTTP requests of this JVM then go to
        // this server as their proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + ws.servidor.getAddress().getPort());
    }

    static MainActivity abrir(String telefono, boolean permiso) {
        Application app = RuntimeEnvironment.getApplication();
        // The app takes this as the phone's id, so it must be set before setup(): the user is
        // already shown when setup() returns.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, telefono);
        if (permiso)
            shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // setup() takes the activity through create, start, resume and visible, so its views are
        // attached and isShown is meaningful.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // A GPS fix, then the 2 s that the app waits between fixes
    private void posicion(double latitud, double longitud) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitud);
        fix.setLongitude(longitud);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation reaches listeners on the GPS provider, where
        // FusedLocationProviderClient registers its listener.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        esperar(2);
    }

    private void esperar(int segundos) {
        // The main looper is paused: posted and delayed work runs only when idleFor moves its
        // clock, which SystemClock follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
    }

    private String texto(MainActivity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /**
     * Door images must show exactly when puerta is true and the door's come-closer text exactly
     * when it is false; likewise the gate image and text with verja.
     */
    private void assertBotones(MainActivity act, boolean puerta, boolean verja) {
        for (int id : new int[]{R.id.imgSubir22, R.id.imgBajar22, R.id.imgSubir23, R.id.imgBajar23, R.id.imgAbrir23})
            assertEquals(puerta, act.findViewById(id).isShown());
        assertEquals(!puerta, act.findViewById(R.id.txtAcercarsePuerta).isShown());
        assertEquals(verja, act.findViewById(R.id.imgAbrirVerja).isShown());
        assertEquals(!verja, act.findViewById(R.id.txtAcercarseVerja).isShown());
    }

    @Test
    public void inicioMuestraElUsuarioDelTelefono() {
        assertEquals("Ana Martín", texto(abrir(ANA, false), R.id.txtUsuario));
    }

    @Test
    public void sinServicioOTelefonoDesconocidoNoHayUsuarioNiFunciones() throws Exception {
        MainActivity desconocido = abrir("0123456789abcdef", false);
        int cerrado;
        // A port just bound and released has no listener, so the app's call through that proxy
        // port fails as if the service were down.
        try (ServerSocket libre = new ServerSocket(0)) {
            cerrado = libre.getLocalPort();
        }
        System.setProperty("http.proxyPort", "" + cerrado);
        MainActivity sinServicio = abrir(ANA, false);
        System.setProperty("http.proxyPort", "" + ws.servidor.getAddress().getPort());

        for (MainActivity act : new MainActivity[]{desconocido, sinServicio}) {
            assertEquals("", texto(act, R.id.txtUsuario));
            ShadowToast.reset();
            act.clickSubir22(null);
            assertEquals(NO_AUTORIZADO, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void pidePermisoDeLocalizacionYLuegoSigueLaPosicion() {
        MainActivity act = abrir(ANA, false);
        // Opened without the permission, the activity has already asked for it during setup().
        ShadowActivity.PermissionsRequest pedido = shadowOf(act).getLastRequestedPermission();
        assertEquals(MainActivity.MY_PERMISSIONS_REQUEST_LOCATION, pedido.requestCode);
        assertEquals(ACCESS_FINE_LOCATION, pedido.requestedPermissions[0]);

        // Robolectric does not answer the request itself: the test grants the permission and
        // reports result 0, PERMISSION_GRANTED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        act.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[]{0});
        posicion(40.4543715, -3.4634122);
        assertEquals(0.0, Double.parseDouble(texto(act, R.id.txtDistPuerta)), 0.01);
    }

    @Test
    public void explicaElPermisoAntesDePedirlo() {
        // With a rationale due, the app shows a dialog and requests the permission only after its
        // positive button is pressed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        MainActivity act = abrir(ANA, false);
        assertNull(shadowOf(act).getLastRequestedPermission());

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog button's listener runs through a main-looper message, so time must pass
        // before checking.
        esperar(1);
        assertEquals(MainActivity.MY_PERMISSIONS_REQUEST_LOCATION, shadowOf(act).getLastRequestedPermission().requestCode);
    }

    @Test
    public void cercaDeLaPuertaMuestraLosBotonesYLaDistancia() {
        MainActivity act = abrir(ANA, true);
        assertBotones(act, false, false);

        // Math.toDegrees(5 / 6371000) is about 0.0000450 degrees of latitude; with the same
        // 6371000 m radius the haversine gives back 5.0 m.
        posicion(40.4543715 + Math.toDegrees(5.0 / 6371000), -3.4634122);   // 5 m north of the door
        assertEquals(5.0, Double.parseDouble(texto(act, R.id.txtDistPuerta)), 0.05);
        assertEquals(72.0, Double.parseDouble(texto(act, R.id.txtDistVerja)), 1.0);
        assertBotones(act, true, true);

        // Recreated (as on rotation), the old screen stops its timer and follows no more fixes
        act.recreate();
        // After 9 s a running timer would have set the distance to ???, and the far fix would
        // change it; 5 m staying shows the old screen reacts to neither.
        esperar(9);
        posicion(40.4600, -3.4634122);
        assertEquals(5.0, Double.parseDouble(texto(act, R.id.txtDistPuerta)), 0.05);
    }

    @Test
    public void lejosOSinPosicionPideAcercarse() {
        MainActivity act = abrir(ANA, true);
        posicion(40.4542617, -3.4642458);   // at the gate, 72 m from the door
        assertBotones(act, false, true);
        posicion(40.4600, -3.4634122);      // some 600 m away
        assertBotones(act, false, false);

        // Back at the door both buttons would show; then 2 + 8 = 10 s pass without a fix and they
        // must hide.
        posicion(40.4543715, -3.4634122);
        esperar(8);                         // no fix for more than 8 s
        assertEquals("???", texto(act, R.id.txtDistPuerta));
        assertEquals("???", texto(act, R.id.txtDistVerja));
        assertBotones(act, false, false);
    }

    @Test
    public void unVipVeTodosLosBotonesSinPosicion() {
        MainActivity act = abrir("5b1e6a0c3d2f4e71", true);
        esperar(1);
        assertBotones(act, true, true);
    }

    @Test
    public void cadaBotonPideConfirmacionSoloSiLaFuncionEstaEnLaLista() {
        MainActivity act = abrir(ANA, true);
        // Ana may raise and lower door 22 and open the gate, nothing of door 23
        int[] botones = {R.id.imgSubir22, R.id.imgBajar22, R.id.imgAbrirVerja, R.id.imgSubir23, R.id.imgBajar23, R.id.imgAbrir23};
        for (int i = 0; i < botones.length; i++) {
            ShadowToast.reset();
            ShadowAlertDialog.reset();
            act.findViewById(botones[i]).performClick();
            // botones lists the three allowed buttons first, so i < 3 expects a dialog and no
            // toast, and the rest the toast and no dialog.
            assertEquals(i < 3, ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(i < 3 ? null : NO_AUTORIZADO, ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Fills the latest dialog's delay and key fields, presses its positive button and gives the
     * resulting main-looper work 1 s.
     */
    private void confirmar(String retraso, String clave) {
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialogo.findViewById(R.id.edtRetraso)).setText(retraso);
        ((EditText) dialogo.findViewById(R.id.edtClave)).setText(clave);
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(1);
    }

    @Test
    public void confirmarActivaLaFuncionConRetrasoYClave() {
        MainActivity act = abrir(ANA, true);
        act.clickBajar22(null);
        // An empty delay reaches the server as 0 s, while 15 below passes unchanged.
        confirmar("", "1234");
        assertEquals("Función ejecutada", ShadowToast.getTextOfLatestToast());
        assertTrue(ws.ultimaOrden.startsWith(".BAJAR_PORTON_22 con 0 s"));

        act.clickAbrirVerja(null);
        confirmar("15", "1234");
        assertTrue(ws.ultimaOrden.startsWith(".ABRIR_VERJA_POLIGON con 15 s"));

        act.clickSubir22(null);
        // The server checks the key before recording an order, so ultimaOrden still holds the
        // earlier gate order.
        confirmar("", "9999");
        assertEquals("Clave incorrecta", ShadowToast.getTextOfLatestToast());
        assertTrue(ws.ultimaOrden.startsWith(".ABRIR_VERJA_POLIGON"));
    }
}
