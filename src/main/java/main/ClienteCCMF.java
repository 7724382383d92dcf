package main;

import com.almworks.sqlite4java.SQLiteStatement;

import de.javawi.jstun.test.DiscoveryInfo;
import de.javawi.jstun.test.DiscoveryTest;

import gui.ExternalUI;
import gui.Interfaz;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This class implements the Messages protocol between the CCMF system and this client
 * 
 */
public class ClienteCCMF extends Thread {
    // parametres loaded from the XML ConfFile 
    public volatile boolean terminar = false;
    public String jarRoute = null;
    public String dbDriver = null;
    public String dbUrl = null;
    public String user = null;
    public String pass = null;
    public String query = null;
    public String track = null;
    public String dateFormat = null;
    /**
     * Static because the static getOutMsg() reads them. coorFormat must be set before any row is
     * converted, because it is dereferenced outside that method's try.
     */
    public static String coorFormat = null;
    public static String panicValue = null;
    public String ip_ccmf;
    public int msgPort;
    public int frecuenciaSegundos;
    public String nombre = null;
    private Connection conn = null;
    private Statement stm = null;
    private ResultSet rs = null;
    public SimpleDateFormat dateFormatDB = null;
    private SimpleDateFormat dateFormatCCMF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat dateFormatsoloFechaCCMF = new SimpleDateFormat("yyyy-MM-dd");
    private Socket socket = null;
    private DataInputStream in = null;
    private DataOutputStream out = null;
    public boolean continuar = true;
    private String publicIP = "";
    private SqliteWrapper sqliteLog = new SqliteWrapper();
    public static ExternalUI gui;
    public String[] stunServers = {"stun.callwithus.com", "stun1.voiceeclipse.net",
        "provserver.televolution.net", "sip1.lakedestiny.cordiaip.com"};
    private int stunIdx = 0;
    public static String lastFecDesde, lastFecHasta,lastPlacaReq;// ultima fecha desde-hasta consultada 

    static {//Elimina el handler de log de consola
        // Removing every handler also removes the console output. The constructor then adds a file
        // handler to the root logger.
        LogManager.getLogManager().reset();
        Logger globalLogger = Logger.getLogger("global");
        globalLogger.setLevel(Level.OFF);
    }

    public ClienteCCMF(ExternalUI g) {
    	Handler handler = null;
		try {
			// A single file limited to 1 MiB, so once full it is reused rather than rotated.
			handler = new FileHandler("test.log", 1024 * 1024, 1);
		} catch (final IOException ex) {
			Logger.getLogger(ClienteCCMF.class.getName()).log(Level.SEVERE, null, ex);
		} catch (final SecurityException ex) {
			Logger.getLogger(ClienteCCMF.class.getName()).log(Level.SEVERE, null, ex);
		}
		if (handler != null) Logger.getLogger("").addHandler(handler);

        // gui is static and is replaced by each new instance. The static methods
        // cerrarRecursosBD() and getOutMsg() report through whichever instance came last.
        ClienteCCMF.gui = g;
        setName("CoreCliente");
    }

    /**
     * Tests database connection and returns message indicating result
     * of the test execution
     * @return string with result of the test query execution
     */
    public String testDataBase() {
        String ans = "\n";
        // Its own connection, so a test from the console does not close the one run() is using.
        Connection conn = null;
        Statement stm = null;
        ResultSet rs = null;
        Calendar cal = Calendar.getInstance();
        try {
            URL u = new URL("jar:file:" + jarRoute + "!/");
            URLClassLoader ucl = new URLClassLoader(new URL[]{u}, ClassLoader.getSystemClassLoader());
            // The driver class comes from the configured JAR through its own class loader.
            // DriverManager ignores drivers whose class the caller's loader can't see, which is
            // why the driver is wrapped in DriverShim.
            Driver d = (Driver) Class.forName(dbDriver, true, ucl).newInstance();
            //Register the JDBC driver loaded from the configured JAR.
            DriverManager.registerDriver(new DriverShim(d));
            conn = DriverManager.getConnection(dbUrl, user, pass);
            conn.setAutoCommit(true);
            stm = conn.createStatement();
            dateFormatsoloFechaCCMF.format(new Date());
            cal.setTime(new Date());
            // The test window is the last five minutes up to now.
            cal.add(Calendar.MINUTE, -5);
            ans += "Test Query: "+getConsulta(dateFormatCCMF.format(cal.getTime()),dateFormatCCMF.format(new Date()))+"\n";
            // Runs of four or more spaces become line breaks, so an indented multi-line template
            // prints one clause per line.
            ans=ans.replaceAll("    +", "\n");
            // The query is built again with a fresh end time, so it may end a moment later than
            // the text shown above.
            rs = stm.executeQuery(getConsulta(dateFormatCCMF.format(cal.getTime()),dateFormatCCMF.format(new Date())));
            if (rs.next()) {
                ans += "****Consulta Exitosa, mostrando 1er registro Resultado\n"+
                       "****PLACA;LONGUITUD;LATITUD;RUMBO;VELOCIDAD;FECHA;PANICO?\n"+
                       "****" + getOutMsg(rs);
                return ans;
            } else {
                ans += "****No hay ningun registro resultado";
                return ans;
            }
        } catch (NullPointerException ex) {
            ans += "No todos los parametros han sido configurados \n" + ex.getMessage() +"\n";
            return ans;
        } catch (MalformedURLException ex) {
            ans += "URL no esta bien formada \n" + ex.getMessage() +"\n";
            return ans;
        } catch (InstantiationException | IllegalAccessException ex) {
            ans += "No se puedo cargar el driver de conexion\n" + ex.getMessage() +"\n";
            return ans;
        } catch (ClassNotFoundException ex) {
            ans += "No se puedo cargar: " + ex.getMessage() + "\n\tde el JAR en: " + jarRoute +"\n";
            return ans;
        } catch (SQLException ex) {
            ans += "Error SQL: " + ex.getMessage() +"\n";
            return ans;
        } finally {
            // The finally block runs after ans has been built, so getOutMsg() has already read the
            // row before rs is closed.
            cerrarRecursosBD(conn, stm, rs, "testDataBase");
        }
    }

    /**
     * loads Parameters from the XML ConfFile
     * @return an string indicating result of ConfFile processing
     */
    public synchronized String loadParametros() {
        String ans = "\n";
        // The configuration path depends on the working directory, not on where the JAR is.
        String confPath = System.getProperty("user.dir") + File.separator + "conf" + File.separator + "Parametros.xml";
        try (FileInputStream instream = new FileInputStream(confPath)) {
            InputSource is = new InputSource(instream);
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            // external entities are not resolved
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            XMLReader xmlReader = spf.newSAXParser().getXMLReader();
            xmlReader.setContentHandler(new ConfigXMLHandler(this));
            xmlReader.parse(is);
            // Doubling every single quote makes SimpleDateFormat print quotes literally. A
            // configured 'yyyy-MM-dd' then prints the date wrapped in quote marks, ready to be
            // used as an SQL literal. If dateFormat is null, a NullPointerException is thrown
            // here, and none of the catches below handle it.
            dateFormatDB = new SimpleDateFormat(dateFormat.replaceAll("'", "''"));
            ans += "==parametros cargados correctamente== \n" +
                   "Database URL : " + dbUrl + "\n" +
                   "JDBC Driver: " + dbDriver + "\n" +
                   "IP: " + ip_ccmf + "\n"+
                   "Formato Coordenadas: "+coorFormat+"\n"+
                   "Puerto de Mensajes: " + msgPort + "\n" +
                   "Formato de Fechas: " + dateFormat +"\n"+   
                   "Valor de Panico: " + panicValue +"\n"+
                   "Conectado desde: " + getPublicIP() ;
        } catch (IOException ex) {
            if (ex instanceof FileNotFoundException) {
                ans += "No se encuentra el archivo " + confPath +"\n";
            }
            ans += "error de entrada/salida\n";
        } catch (SAXException ex) {
            ans += "error al parsear Parametros.xml ( xml no valido)" + ex.getMessage() +"\n";
        } catch (ParserConfigurationException ex) {
            ans += "error de configuracion del parseador SAX parser XML\n" + ex.getMessage() +"\n";
        }
        return ans;
    }

    public static void cerrarRecursosBD(Connection conn, Statement stm, ResultSet rs, String trackname) {
        boolean huboError = false;
        String errores = "";
        // Each close has its own try, so a failure on rs or stm still lets the rest close.
        // Messages are joined with newlines and shown once at the end.
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception e) {
            huboError = true;
            errores += (errores.length() > 0 ? "\n" : "") + e.getMessage();

        }
        try {
            if (stm != null) {
                stm.close();
            }
        } catch (Exception e) {
            huboError = true;
            errores += (errores.length() > 0 ? "\n" : "") + e.getMessage();
        }
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
            huboError = true;
            errores += (errores.length() > 0 ? "\n" : "") + e.getMessage();
        }
        if (huboError) {
            gui.showMsg("Al cerrar recursos de BD: " + errores);
        }

    }
    /**
     * Waits for the main server orders to send a message or a set of messages
     * if an exception occurs during the procesing it try to reconect after some
     * seconds
     */
    @Override
    public void run() {
        gui.showMsg(loadParametros());
        gui.showMsg(testDataBase());
        while (!terminar) {
            gui.showMsg("Directorio de ejecucion:" + (new File(".")).getAbsolutePath());
            sqliteLog.setPanicVal(panicValue);
            try {
                socket = new Socket(ip_ccmf, msgPort);                
                // Reads block for at most 122 s. After that a timeout reaches the outer catch and
                // the client reconnects, so the server must send something within that window.
                socket.setSoTimeout(122000);
                in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
                gui.showMsg("\n============= Conexion exitosa con CCMF ===============");
                // The first frame after connecting is always the client name in angle brackets.
                out.writeBytes("<" + nombre + ">");
                gui.showMsg("SENT => <" + nombre + ">");//client SENT-->
                LinkedList<MsgCCMF> bufferTramas;
                LinkedList<MsgErroneo> listaFallas;
                while (true) {
                    try {
                        String msg = leerEntrada();
                        System.gc();// hack deliberado ... liberando algo de memoria
                        String[] args = msg.split(";");
                        gui.showMsg("RECV <= " + msg);//client RECV <--
                        if (msg.equalsIgnoreCase("Bye")) {
                            gui.showMsg("conection reset by host");
                            break;
                        } else if (msg.equalsIgnoreCase("getId")) {
                            out.writeBytes("<" + getPublicIP() + ">");
                            gui.showMsg("SENT => <" + getPublicIP() + ">");//client SENT-->
                        } else if (args[0].equalsIgnoreCase("ack")) {// el servidor central me confirma algun mensaje ya enviado
                            sqliteLog.ack(args);
                        } else if (args.length == 2 || args.length==3) {// me pide un lote o un cierto vehiculo durante cierto periodo de dias
                            // The driver used here was registered by testDataBase(), which run()
                            // calls before this loop. If that test failed before registration,
                            // this throws SQLException and the connection cycle restarts.
                            conn = DriverManager.getConnection(dbUrl, user, pass);
                            stm = conn.createStatement();
                            if(args.length==2){
                            rs = stm.executeQuery(getConsulta(args[0], args[1]));
                            lastPlacaReq="";
                            lastFecDesde=args[0];
                            lastFecHasta=args[1];
                            }else{//se esta solicitando el trackeo de un vehiculo especifico en el periodo
                                lastPlacaReq=args[0];
                                lastFecDesde=args[1];
                                lastFecHasta=args[2];
                                System.out.println(args[0]+" SpecialQuery:"+args[1]+"-"+args[2]);
                                // The plate keeps only letters and digits. The dates must parse as
                                // yyyy-MM-dd HH:mm:ss, otherwise a ParseException ends this
                                // connection. The track template gets three %s values in the order
                                // plate, from, to, all in the CCMF date format rather than
                                // dateFormatDB.
                                String uQuery = String.format(track, args[0].replaceAll("[^A-Za-z0-9]", ""),
                                        normalizarFecha(args[1]), normalizarFecha(args[2]));
                                System.out.println(uQuery);
                                rs = stm.executeQuery(uQuery);
                            }
                            // rs is closed right after this, so nothing further on may read from
                            // it.
                            sqliteLog.cargarTmpQuery(rs);
                            rs.close();
                            sqliteLog.validarTmpLog();
                            sqliteLog.insertarMsgValidados();
                            bufferTramas = sqliteLog.getTramasValidas();
                            listaFallas = sqliteLog.getTramasErradas();
                            if (listaFallas.size() > 0) {
                                gui.showMsg("WARNING:: Los siguientes mensajes son invalidos por la razon mostrada >>>");
                                for (int i = 0; i < listaFallas.size(); i++) {
                                    gui.showMsg(">>> INVALID => " + listaFallas.get(i));
                                }
                            }
                            for (int i = 0; i < bufferTramas.size(); i++) {
                                MsgCCMF trama = bufferTramas.get(i);
                                if (trama != null) {
                                    // Locale.US keeps the decimal point whatever the default locale.
                                    // Seven decimals of a degree is roughly a centimetre.
                                    String outMsg = String.format(Locale.US, "<%s;%.7f;%.7f;%d;%d;%s;%s>", trama.placa, trama.lon, trama.lat, trama.dir, trama.vel,
                                        dateFormatCCMF.format(trama.fec), trama.evento);
                                    out.writeBytes(outMsg);
                                    gui.showMsg("SENT => " + outMsg);//client SENT-->      
                                }
                            }
                            // The trailer reports the list size, which counts any null entries
                            // skipped above.
                            out.writeBytes("<#" + bufferTramas.size() + ">");
                            gui.showMsg("SENT => <#" + bufferTramas.size() + ">");//client SENT-->
                        }
                        // A reset is only seen after the next message arrives or the read times
                        // out. It is not seen while leerChar() is blocked.
                        if (!continuar) {
                            gui.showMsg("***Desconectando...\n");
                            cerrar();
                            continuar = true;
                            break;
                        }
                    } catch (SQLException ex) {
                        gui.showError("error sql: ", ex);
                        break;
                    } catch (ParseException ex) {
                        gui.showError("fechas No parseables: ", ex);
                        break;
                    } finally {
                        // This runs after every received message, including getId and ack. In
                        // those cases the fields still point to the previous request's objects,
                        // and closing an already closed JDBC object has no effect.
                        cerrarRecursosBD(conn, stm, rs, "ClienteCCMF.run");
                    }
                }
                // After a clean break this sleep adds to the 10 s in finally, giving 20 s before
                // reconnecting. After an exception the wait is only 10 s.
                Thread.sleep(10000);
            } catch (Throwable ex) {
                try {//something wrong, maybe internet connection
                    if(ex instanceof SocketException)
                        gui.showMsg("Error de transmision por Red");
                    gui.showMsg("Ciclo principal interrumpido : "+ex.getClass().getName()+" msg: "+ex.getMessage());
                } catch (Throwable ex2) {
                    // the failure could not be reported; the retry below still runs
                }
            } finally {
                try {
                    gui.showMsg("Se reintentara en 10 segundos");
                    Thread.sleep(10000);
                    cerrar();
                } catch (Throwable ex1) {
                    gui.showMsg("Error Intentando cerrar Socket: " + ex1.getMessage());
                }
            }
        }//fin de while
    }

    /**
     * Query formatter filling the range values "#" and "!" in the
     * query template
     * @param ini start of the range as yyyy-MM-dd HH:mm:ss
     * @param fin end of the range as yyyy-MM-dd HH:mm:ss
     * @return query string convertion
     */
    private String getConsulta(String ini, String fin) {
        String sql = "";
        try {
            // Only the first "#" is replaced, but every "!" is. Both dates arrive as yyyy-MM-dd
            // HH:mm:ss and are rewritten in the database date format. If parsing fails, the
            // message is shown and the string built so far is returned: empty if ini failed, still
            // holding "!" if fin failed.
            sql = query.replaceFirst("#", dateFormatDB.format(dateFormatCCMF.parse(ini)));
            sql = sql.replaceAll("!", dateFormatDB.format(dateFormatCCMF.parse(fin)));
        } catch (ParseException ex) {
            gui.showMsg("fechas No parseables: " + ini + " y/o " + fin + "@Explicacion del parser: " + ex.getMessage());
        }
        return sql;

    }

    /**
     * Rewrites a date received as yyyy-MM-dd HH:mm:ss in that same format
     * @param fecha the received date
     * @return the date formatted as yyyy-MM-dd HH:mm:ss
     * @throws ParseException if the date can not be parsed
     */
    private String normalizarFecha(String fecha) throws ParseException {
        return dateFormatCCMF.format(dateFormatCCMF.parse(fecha));
    }

    /**
     * release socket resources
     * @throws IOException 
     */
    private void cerrar() throws IOException {
        if (socket != null && !socket.isClosed()) {
            socket.close();
        }
    }

    /**
     * reads all characters between the first "<" and the first ">" of the 
     * incoming stream, for that it is used unbuffered I/O. Warning this
     * function is non-blocking if and only if there is data on the stream 
     * @return the string extracted from the current stream
     * @throws IOException 
     */
    private String leerEntrada() throws IOException {
        String msg = "";
        try {
            // Everything before the first '<' is discarded. There is no escaping, so a payload can
            // never contain '>'.
            while (leerChar() != '<') {
                //wait for an initial delimiter
            }
            char next;
            while ((next = leerChar()) != '>') {
                msg += next;
            }
            return msg;
        } catch (IOException ex) {
            // A timeout and an end of stream both arrive as a plain IOException carrying only the
            // message.
            throw new IOException(ex.getMessage());
        }
    }

    /** 
     * reads exact one character from the incoming stream using NON-buffered I/O   
     * @return the character returned
     * @throws IOException  
     */
    private char leerChar() throws IOException {
        int caract = in.read();//blocking here
        if (caract == -1) {
            throw new IOException("Fin de Stream detectado!");
        }
        // Each read returns one byte, 0 to 255, cast directly to char. This matches writeBytes,
        // which sends only the low byte of each char.
        return (char) caract;
    }

    /**
     * Uses the jSTUN client from the first non-loopback, non-link-local IPv4
     * address to discover the public IP; the result is cached for later calls
     * @return the public IP address of this host using STUN protocol
     */
    private String getPublicIP() {
        // An empty string means no address has been found yet. Only a successful STUN answer is
        // cached.
        if (!publicIP.equals("")) {
            return publicIP;
        }
        // Rotates through stunServers on every uncached call. With four servers, calls 1 to 5 use
        // indexes 0, 1, 2, 3, 0. A failed lookup leaves publicIP empty, so the next call tries the
        // next server.
        int stunSrvIdx = stunIdx++ % stunServers.length;
        try {
            gui.showMsg("...STUN Request...");
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            NetworkInterface iface;
            while (ifaces.hasMoreElements()) {// one interface has many IP!!
                iface = ifaces.nextElement();
                Enumeration<InetAddress> iaddresses = iface.getInetAddresses();
                InetAddress iaddress;
                while (iaddresses.hasMoreElements()) {
                    iaddress = iaddresses.nextElement();
                    if (iaddress instanceof Inet4Address) {
                        if (iaddress.isLoopbackAddress() || iaddress.isLinkLocalAddress()) {
                            continue;
                        } else {
                            // 3478 is the standard STUN port. Only the first non-loopback,
                            // non-link-local IPv4 address is used, and success returns
                            // immediately.
                            DiscoveryTest test = new DiscoveryTest(iaddress, 0, stunServers[stunSrvIdx], 3478);
                            DiscoveryInfo info = test.test();
                            publicIP = info.getPublicIP().toString();// test public IP and close STUN socket
                            // Removes the slash that InetAddress.toString() puts before the
                            // address literal.
                            publicIP = publicIP.replaceAll("/", "");
                            return publicIP;
                        }
                    }
                }
            }
        } catch (Exception e) {
            return "Unknow_" + nombre;
        }
        // Reached when no interface has a suitable IPv4 address. This text has no underscore,
        // unlike the exception case above.
        return "Unknow" + nombre;
    }

    /**
     * Process each row of the SQL response and takes information to 
     * generate a new MsgCCMF
     * @param rs the row iterator (SQL response)
     * @return the new MsgCCMF object filled with row data
     */
    public static MsgCCMF getOutMsg(ResultSet rs) {
        int idx = 1;
        boolean gms = coorFormat.equalsIgnoreCase("GMS");
        try {
            MsgCCMF msg = new MsgCCMF(
                    rs.getString(idx++).replaceAll("[^A-Za-z0-9]", "").trim(), // gets alphanumeric plate
                    gms ? (rs.getInt(idx++) + rs.getDouble(idx++) / 60.0 + rs.getDouble(idx++) / 3600.0) : rs.getDouble(idx++),// lon
                    gms ? (rs.getInt(idx++) + rs.getDouble(idx++) / 60.0 + rs.getDouble(idx++) / 3600.0) : rs.getDouble(idx++),//lat
                    rs.getInt(idx++), // angle
                    rs.getInt(idx++), // velocity
                    rs.getTimestamp(idx++), // date
                    rs.getString(idx).equalsIgnoreCase(panicValue) ? "P" : "N");// event
            return msg;
        } catch (Exception ex) {
            gui.showError("getOutMsg", ex);
            return null;
        }
    }

    /**
     * Returns a MsgCCMF extracted from the current ROW of a sqlite query
     * response
     * @param rs the sqlite prepared statement with a currently loaded row
     * @return the MsgCCMF instance extracted from rs
     */
    public static MsgCCMF getOutMsg(SQLiteStatement rs) {
        // SQLite columns are 0-based here, while the JDBC overload counts from 1. tmpPos holds
        // decimal degrees in either COOR_FORMAT.
        int idx = 0;
        try {
            MsgCCMF msg = new MsgCCMF(
                    rs.columnString(idx++).replaceAll("[^A-Za-z0-9]", "").trim(), // gets alphanumeric plate
                    rs.columnDouble(idx++),// lon
                    rs.columnDouble(idx++),//lat
                    rs.columnInt(idx++), // angle
                    rs.columnInt(idx++), // velocity
                    new Date(rs.columnInt(idx++) * 1000l), // date
                    rs.columnString(idx));// event
            return msg;
        } catch (Exception ex) {
            gui.showError("getOutMsg", ex);
            Logger.getLogger(ClienteCCMF.class.getName()).log(Level.SEVERE, "", ex);
            return null;
        }
    }

    /**
     * Aplication main entry:
     * - If there are no arguments it initialize GUI,
     * - otherwise it initialize a console based Interface
     * @param args manage interface 
     */
    public static void main(String[] args) {
        // Any argument at all selects the console interface.
        if (args.length == 0) {
            try {
                //Schedule a job for the event-dispatching thread:
                //adding an icon and creating and showing this application's GUI.
                SwingUtilities.invokeAndWait(new Runnable() {

                    public void run() {
                        //Turn off metal's use of bold fonts
                        UIManager.put("swing.boldMetal", Boolean.FALSE);
                        createAndShowGUI();
                    }

                    private void createAndShowGUI() {
                        final Interfaz ui = new Interfaz();
                        ui.pack();
                        ui.setVisible(true);
                        //Check the SystemTray support
                        if (!SystemTray.isSupported()) {
                            JOptionPane.showMessageDialog(null, "No se soporta poner un icono de estado en su plataforma \n tiene jdk 1.6+ instalado?");
                        } else {
                            final PopupMenu popup = new PopupMenu();
                            final TrayIcon trayIcon = new TrayIcon(createImage("/img/icon.png", "icono"));
                            final SystemTray tray = SystemTray.getSystemTray();

                            // Create a pop-up menu components
                            trayIcon.setImageAutoSize(true);
                            trayIcon.setToolTip("Cliente Comunicaciones");
                            MenuItem aboutItem = new MenuItem("Acerca de");
                            MenuItem showItem = new MenuItem("Mostrar");
                            MenuItem exitItem = new MenuItem("Salir");


                            //Add components to pop-up menu
                            popup.add(aboutItem);
                            popup.addSeparator();
                            popup.add(showItem);
                            popup.addSeparator();
                            popup.add(exitItem);

                            // config trayIcon
                            trayIcon.setPopupMenu(popup);
                            // add trayIcon to SystemTray.
                            try {
                                tray.add(trayIcon);
                            } catch (AWTException e) {
                                JOptionPane.showMessageDialog(null, "No se pudo añadir icono a la barra de notificación");
                                return;
                            }

                            trayIcon.addActionListener(new ActionListener() {

                                public void actionPerformed(ActionEvent e) {
                                    // double click para mostrar interfaz
                                    ui.setVisible(true);
                                }
                            });

                            aboutItem.addActionListener(new ActionListener() {

                                public void actionPerformed(ActionEvent e) {
                                    JOptionPane.showMessageDialog(null, "Implementacion de Transmision desde JDBC\nVersion 2.4", "Acerca de ...", JOptionPane.INFORMATION_MESSAGE);
                                }
                            });

                            showItem.addActionListener(new ActionListener() {

                                public void actionPerformed(ActionEvent e) {
                                    ui.setVisible(true);
                                }
                            });

                            exitItem.addActionListener(new ActionListener() {

                                public void actionPerformed(ActionEvent e) {
                                    // quits when user presses "salir" in the POP-UP menu
                                    tray.remove(trayIcon);
                                    System.exit(0);
                                }
                            });
                        }
                    }
                });
            } catch (InterruptedException ex) {
                Logger.getLogger(ClienteCCMF.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InvocationTargetException ex) {
                Logger.getLogger(ClienteCCMF.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            BufferedReader bf = new BufferedReader(new InputStreamReader(System.in));
            final SimpleDateFormat sdf = new SimpleDateFormat("ddMMM HH:mm:ss");
            String ident = "\n";
            // One dash per character of the timestamp, so 14 for a three-letter month. Lines
            // continued after '@' then line up under the message.
            for (int i = 0; i < sdf.format(new Date()).length(); i++) {
                ident += "-";
            }
            final String identacion = ident;
            ClienteCCMF app = new ClienteCCMF(new ExternalUI() {

                @Override
                public void showMsg(String msg) {
                    Date d = new Date();
                    // The '@' marks a line break, as in the parse error text built in
                    // getConsulta().
                    System.out.println(sdf.format(d).toUpperCase() + " " + msg.replaceAll("@", identacion + "> "));
                }

                @Override
                public void showError(String msg, Exception e) {
                    Date d = new Date();
                    System.out.println(sdf.format(d) + " " + msg
                            + " exc:" + e.getClass().getName()
                            + " desc:" + e.getMessage()
                            + " linea: " + e.getStackTrace()[0].toString());
                }
            });
            app.start();
            String opt = "?";
            while (true) {
                try {
                    // opt starts as "?" so the menu prints before the first read.
                    if (opt.equals("help") || opt.equals("?") || opt.equals("4")) {
                        System.out.println("*********************************************\n*   ___________OPCIONES________________     *\n* 1 (reset) :- Intenta reconectarse al ccmf *\n* 2 (test)  :- Consulta de prueba de a la BD*\n* 3 (about) :- Acerca de este software      *\n* 4 (help)  :- Muestra este Menu            *\n* 5 (quit)  :- Termina la aplicacion        *\n*********************************************\n");
                    } else if (opt.equals("reset") || opt.equals("1")) {
                        // Handled by run() after the next received message. The connection then
                        // closes and reconnects.
                        app.continuar = false;
                    } else if (opt.equals("test") || opt.equals("2")) {
                        gui.showMsg("\n" + app.loadParametros() + "\n" + app.testDataBase() + "\n\n");
                    } else if (opt.equals("about") || opt.equals("3")) {
                        System.out.println("*************************************************\n"
                                + "* ____________CLIENTE DE COMUNICACIONES_________*\n"
                                + "*       Implementacion del Protocolo de         *\n"
                                + "*  Transferencia de Informacion Georeferenciada *\n"
                                + "*             Version 2.5  - 2011               *\n"
                                + "*************************************************\n");
                    } else if (opt.equals("quit") || opt.equals("q") || opt.equals("5")) {
                        System.out.println("Adios!");
                        System.exit(0);
                    } else {
                        System.out.println("Opcion no valida!");
                    }
                    opt = bf.readLine();
                } catch (IOException ex) {
                    System.out.println("Expcion E/S de la consola: " + ex.getMessage());
                }
            }

        }
    }

    /**
     * gets a resource image from the srouces
     * @param path    The file path.
     * @param description The image's description.
     */
    protected static Image createImage(String path, String description) {
        URL imageURL = ClienteCCMF.class.getResource(path);
        if (imageURL == null) {
            JOptionPane.showMessageDialog(null, "Imagen no hallada: " + path, "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
            return null;
        } else {
            return (new ImageIcon(imageURL, description)).getImage();
        }
    }
}
