/*
 * Runs the app once on the JVM and keeps a picture of it. It starts the ServGrafito server with
 * its proxy settings and opens MainActivity with location granted, using the telefono property's
 * id or, without it, the VIP id that unVipVeTodosLosBotonesSinPosicion uses. It then runs the main
 * looper for 3 s, renders the window into target/pantalla.png, prints the user shown and stops the
 * server.
 */
package es.quaroria.crw;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

// Starts the app with Robolectric as its host: mvn -B test -Dtest=EjemploArranque [-Dtelefono=ANDROID_ID]
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EjemploArranque {

    @Test
    public void arrancar() throws Exception {
        // The web service stand-in, the phone's id, and the location permission granted as its user would
        MainActivityTest.arrancarServicio();
        MainActivity act = MainActivityTest.abrir(System.getProperty("telefono", "5b1e6a0c3d2f4e71"), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        View pantalla = act.getWindow().getDecorView();
        Bitmap imagen = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode, set on the class, is what makes draw paint real pixels into the
        // bitmap.
        pantalla.draw(new Canvas(imagen));
        try (FileOutputStream png = new FileOutputStream("target/pantalla.png")) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Usuario: " + ((TextView) act.findViewById(R.id.txtUsuario)).getText());
        // arrancarServicio is called directly here, not as this class's @BeforeClass, so this test
        // stops the server itself.
        MainActivityTest.ws.servidor.stop(0);
    }
}
