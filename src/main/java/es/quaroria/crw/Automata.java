/*
 * Fetches the user name, VIP flag, allowed functions and their descriptions once, at construction,
 * and forwards activation requests. Both service replies are XML whose MSG element is read with
 * Util. FUNCIONES and DESC are '#'-separated lists that match by position. If construction throws,
 * the lists stay null and the VIP flag keeps its default.
 */
package es.quaroria.crw;

import android.content.Context;

import org.w3c.dom.Element;

public class Automata {

    private Boolean[] valoresEstados;
    private String[] listaEstados;
    private String[] listaFunciones;
    private String[] listaDescripciones;
    private String userName;
    /**
     * "N" is the default when the reply never arrives; esUserVIP accepts only exactly "S".
     */
    private String userVIP = "N";

    Util utl = new Util();

    AccesoWS accWS;

    public Automata(Context con){
        accWS = new AccesoWS(con);

        try {

            String xml = accWS.ws_dameFunciones();
            Element msg = utl.dameElemento("MSG", xml);


            userName = utl.getTagValue("USUARIO", msg);
            userVIP = utl.getTagValue("VIP", msg);
            // For example, "A#B" gives {"A", "B"}, and index 0 of the descriptions belongs to "A".
            listaFunciones = utl.getTagValue("FUNCIONES", msg).split("#");
            listaDescripciones = utl.getTagValue("DESC", msg).split("#");

        }catch (Exception e){};

    }


    /**
     * Returns the RES tag of the reply, or "" when the call or the parsing throws.
     */
    public String ActivarFuncion(String funcion, String retraso, String clave){
        String res = "";

        try{
            String xml = accWS.ws_activaFuncion(funcion, retraso, clave);
            Element msg = utl.dameElemento("MSG", xml);

            res = utl.getTagValue("RES",msg);

        }catch (Exception e){}

        return res;
    }

    public int dameNumFunciones(){
        // The list stays unset when the web service call failed
        if (listaFunciones == null)
            return 0;

        return listaFunciones.length;
    }

    /**
     * pos must be below dameNumFunciones(); the array index is not checked.
     */
    public String dameFuncion(int pos){
        return listaFunciones[pos];
    }

    public String dameDescripcion(int pos){
        return listaDescripciones[pos];
    }

    public String dameUsuario(){
        return userName;
    }


    public boolean esUserVIP(){
        boolean res = false;

        if (userVIP.equals("S"))
            res = true;

        return res;
    }



}
