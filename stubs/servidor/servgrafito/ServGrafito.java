// Stand-in for the gate web service ServGrafito.asmx, which commands the gates: on 127.0.0.1, with
// the phones of telefonos.txt; it prints the command that it would send to the gates.
// From the project's root: java stubs/servidor/servgrafito/ServGrafito.java 8086
package servgrafito;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class ServGrafito {

    public final HttpServer servidor;
    /** La última orden que se habría enviado a las puertas. */
    public volatile String ultimaOrden;

    // id del teléfono -> id;usuario;VIP;clave;funciones;descripciones
    private final Map<String, String[]> telefonos = new HashMap<>();

    public ServGrafito(int puerto) throws IOException {
        for (String linea : Files.readAllLines(Paths.get("stubs/servidor/servgrafito/telefonos.txt"))) {
            String[] campos = linea.split(";");
            if (!linea.startsWith("#"))
                telefonos.put(campos[0], campos);
        }
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        servidor.createContext("/ServGrafito.asmx", this::atender);
        servidor.start();
    }

    public static void main(String[] args) throws IOException {
        ServGrafito ws = new ServGrafito(Integer.parseInt(args[0]));
        System.out.println("ServGrafito.asmx en 127.0.0.1:" + ws.servidor.getAddress().getPort());
    }

    private void atender(HttpExchange ex) throws IOException {
        try {
            DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
            fabrica.setNamespaceAware(true);
            Document doc = fabrica.newDocumentBuilder().parse(ex.getRequestBody());
            String soap = doc.getDocumentElement().getNamespaceURI();
            Node llamada = doc.getElementsByTagNameNS(soap, "Body").item(0).getFirstChild();
            while (llamada.getLocalName() == null)
                llamada = llamada.getNextSibling();
            Map<String, String> param = new HashMap<>();
            for (Node n = llamada.getFirstChild(); n != null; n = n.getNextSibling())
                param.put(n.getLocalName(), n.getTextContent());

            String metodo = llamada.getLocalName();
            String[] tel = telefonos.get(param.get("device_id"));
            String msg;
            if (metodo.equals("g5_ActivaFuncion"))
                msg = "<RES>" + activar(tel, param.get("funcion"), param.get("segundosRetraso"), param.get("clave")) + "</RES>";
            else if (!metodo.equals("g5_DameFunciones"))
                throw new IllegalArgumentException(metodo);
            else if (tel == null)
                msg = "<RES>Teléfono no registrado</RES>";
            else
                msg = "<USUARIO>" + tel[1] + "</USUARIO><VIP>" + tel[2] + "</VIP><FUNCIONES>" + tel[4] + "</FUNCIONES><DESC>" + tel[5] + "</DESC>";

            byte[] respuesta = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + soap + "\"><soap:Body><"
                    + metodo + "Response xmlns=\"http://tempuri.org/\"><" + metodo + "Result>"
                    + ("<MSG>" + msg + "</MSG>").replace("&", "&amp;").replace("<", "&lt;")
                    + "</" + metodo + "Result></" + metodo + "Response></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", (soap.contains("2003") ? "application/soap+xml" : "text/xml") + "; charset=utf-8");
            ex.sendResponseHeaders(200, respuesta.length);
            ex.getResponseBody().write(respuesta);
        } catch (Exception e) {
            ex.sendResponseHeaders(500, -1);
        }
        ex.close();
    }

    private String activar(String[] tel, String funcion, String retraso, String clave) {
        if (tel == null)
            return "Teléfono no registrado";
        if (!Arrays.asList(tel[4].split("#")).contains(funcion))
            return "Función no autorizada";
        if (!tel[3].equals(clave))
            return "Clave incorrecta";

        ultimaOrden = funcion + " con " + retraso + " s de retraso (" + tel[1] + ")";
        System.out.println("Orden a las puertas: " + ultimaOrden);
        return "OK";
    }
}
