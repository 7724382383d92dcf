/*
 * Stores vehicle position reports in one SQLite file per day and keeps an audit trail in audit.db.
 * cargarTmpQuery stages rows from an external JDBC query in tmpPos. validarTmpLog then keeps only
 * rows not yet in positions, range-checks them and splits them into okMsg and faultyMsg.
 * insertarMsgValidados writes okMsg into positions and records its SHA-256 and date bounds through
 * insertarAudit, and ack later marks stored rows as confirmed. Each method first asks
 * getTodaysDbName for the file, which switches files when the day changes, then opens its own
 * connection in the shared static db field and disposes it in finally.
 */
package main;

import com.almworks.sqlite4java.SQLite;
import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteStatement;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import util.Coder;
import util.Vehiculo;

public class SqliteWrapper
{

        /**
         * ymd supplies today's date in ack; logSufix names the daily file from the month
         * abbreviation and day of month in the default locale.
         */
        private static SimpleDateFormat ymd= new SimpleDateFormat("yyyy-MM-dd");
        private static SimpleDateFormat logSufix = new SimpleDateFormat("MMMdd");
        private SimpleDateFormat dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Both lists are replaced, not cleared, on each validarTmpLog run, so lists returned earlier
	 * by the getters keep the previous run's results.
	 */
	private LinkedList<MsgErroneo> faultyMsg = new LinkedList<MsgErroneo>();
	private LinkedList<MsgCCMF> okMsg = new LinkedList<MsgCCMF>();
        private SimpleDateFormat dateFormatCCMF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        private String panicVal = "";

        /**
         * Base path of the current day's file without the .db suffix; it is empty until the first
         * call to getTodaysDbName.
         */
        static String dbToday = "";
        /**
         * Plates of accepted reports, kept sorted and without duplicates by the binary-search
         * insert in validarTmpLog; it is reset to empty whenever iniSqlite runs.
         */
        private static LinkedList<Vehiculo> units = null;
        private static Coder lzma = new Coder();
        /**
         * Shared by all methods and instances; each method overwrites it with a fresh connection
         * and disposes it before returning.
         */
        static SQLiteConnection db = null;

    static{
    	// The native SQLite library is loaded from the working directory, and the library's own
    	// logging is turned off.
    	SQLite.setLibraryPath(System.getProperty("user.dir"));
  	Logger.getLogger("com.almworks.sqlite4java").setLevel(Level.OFF);
    }
        /**
         * Creates the daily tables and view and the audit table if they don't exist, then closes
         * both connections, so it only prepares the files and leaves no connection open.
         */
        static void iniSqlite()
        {           
        units= new LinkedList<Vehiculo>();
        SQLiteConnection audit = null;
          try
          {

            // getTodaysDbName is called here while dbToday already holds the new upper-cased name,
            // so its case-insensitive comparison matches and it does not call iniSqlite again.
            db = new SQLiteConnection(new File(getTodaysDbName()));
            db.open();

            // The primary key makes inserting a report whose placa, fec and evento are already
            // stored throw, which makes insertarMsgValidados roll back its whole batch.
            db.exec("create table if not exists positions (placa, lat, lon, dir, vel, fec, evento , ack , PRIMARY KEY (placa,fec,evento) );");
            db.exec("create table if not exists tmpPos (placa, lat, lon, dir, vel, fec, evento);");
            // vLog shows fec, stored as unix seconds, as a local date and time.
            db.exec(" CREATE VIEW IF NOT EXISTS vLog as "
                  + " select  placa, lat, lon, dir,vel,  datetime(fec,'unixepoch', 'localtime') as fecLoc , evento,ack"
                  + "  from positions ;");
            
	        audit = new SQLiteConnection(new File("audit.db"));
	        audit.open();
	        audit.exec("create table if not exists audit ("
	        		+ "  id, fecMin, fecMax, "
        			+ "nroRes ,reqPlac ,reqFecFrom ,reqFecTo ,sha , PRIMARY KEY (id) "
        			+ ");");
        	}
        catch (SQLiteException ex)
        {         	
                // A message starting with [-91] is treated as the native library being absent: the
                // text goes to the console and a dialog, and the program exits. Any other error is
                // only logged.
                if(ex.getMessage().startsWith("[-91]"))
                {
                	String msj="No se encuentran libreria Sqlite (ej: sqlite4java-win32-x86.dll ) en :" + 
                    		System.getProperty("user.dir") + "\n" 
                        	+ " debe copiar el archivo para su plataforma del zip original distribuido";
                	System.out.println(msj);
                	JOptionPane.showMessageDialog(null, msj);
                	System.exit(0);                	
                }                      
        		Logger.getLogger(SqliteWrapper.class.getName()).log(Level.SEVERE, "", ex);   		
	} finally{
        safeDispose(db);
        safeDispose(audit);
	  }
    }

    public SqliteWrapper()
	{
                // Creates today's file, or switches to it, as soon as an instance is built.
                getTodaysDbName();
        }
        /**
         * Returns the path of today's file, such as <user.dir>/logMAR05.db in an English locale,
         * because thisDir ends in "log" with no separator after it. When the computed name differs
         * from dbToday, the previous day's file, if any, is passed to lzma.compress. dbToday then
         * takes the upper-cased new name, and iniSqlite creates the new file's tables.
         */
        private static String getTodaysDbName()
        {
            String thisDir = System.getProperty("user.dir") + File.separator + "log";

            String nameNow = thisDir+logSufix.format(new Date());
            if(!nameNow.equalsIgnoreCase(dbToday))
            {
                if(dbToday.length() > 0)
                {
                    try
                    {
                        System.out.println("Comprimiendo log"  + dbToday);
                            lzma.compress(dbToday + ".db");
                    } catch (FileNotFoundException ex)
                    {
                        // A missing previous file is only reported in a dialog; the switch to the
                        // new day still goes ahead.
                        JOptionPane.showMessageDialog(null, dbToday + ".db no encontrado" + "\n" + ex.getMessage());
                    }
                }
                dbToday = thisDir + logSufix.format(new Date()).toUpperCase();
                iniSqlite();
            }

            return dbToday + ".db";
        }

	public void setPanicVal(String pv)
        {
            panicVal = pv;
         }

	/**
	 * Runs any SQL read-only against today's file and returns each row as a Vector of its column
	 * values in column order. It returns an empty Vector when no rows match and null when SQLite
	 * reports an error.
	 */
	public Vector<Vector> getResultSet(String query)
	{
            try{
                db = new SQLiteConnection(new File(getTodaysDbName()));
                db.openReadonly();
                SQLiteStatement st = db.prepare(query);
                Vector<Vector> ansSet = new Vector<Vector>();
                while (st.step())
                {
                    Vector fila = new Vector(7);
                    for (int i = 0; i < st.columnCount();i++)
                    {
                        fila.add(i,st.columnValue(i));                       
                    }
                    ansSet.addElement(fila);

                }

            return ansSet;
        }catch (SQLiteException ex)
        {
                Logger.getLogger(SqliteWrapper.class.getName()).log(Level.SEVERE, "Error ejecutando Query "
                                + query, ex);
                return null;
        } finally{
            safeDispose(db);
        }
	}

	/**
	 * Replaces tmpPos with the rows of rs. The columns are read in the order placa, lon, lat, dir,
	 * vel, fec, evento; with COOR_FORMAT GMS, lon and lat take three columns each.
	 */
	public boolean cargarTmpQuery(ResultSet rs)
        {
          try
          {

            db = new SQLiteConnection(new File(getTodaysDbName()));

            db.open();
            // The delete runs before BEGIN and commits on its own, so tmpPos stays empty even when
            // the load below fails and its transaction is never committed.
            db.exec("delete from tmpPos;");
            db.exec("BEGIN;");
                   SQLiteStatement prep = db.prepare(
                    "insert into tmpPos (placa,lon,lat,dir,vel,fec,evento) values (?, ?, ?, ?, ?, ?, ?); ");
            while (rs.next())
            {
                // getOutMsg gives the alphanumeric plate, as positions keeps it, lon and lat in
                // decimal degrees, and evento reduced to "P" for the panic value and "N" otherwise
                MsgCCMF pos = ClienteCCMF.getOutMsg(rs);
                prep.bind(1, pos.placa);
                prep.bind(2, pos.lon);
                prep.bind(3, pos.lat);
                prep.bind(4, pos.dir);
                prep.bind(5, pos.vel);
                // Time is stored as whole unix seconds.
                prep.bind(6, (int) (pos.fec.getTime() / 1000));
                prep.bind(7, pos.evento);
                prep.step();
                prep.reset();
            }
          db.exec("COMMIT;");
          return true;
        } catch (SQLException ex)
        {
            Logger.getLogger(SqliteWrapper.class.getName()).log(Level.SEVERE, "Error Cargando tabla tmpPos", ex);
            return false;
        } catch (SQLiteException ex)
        {
            Logger.getLogger(SqliteWrapper.class.getName()).log(Level.SEVERE, "Error Cargando tabla tmpPos", ex);
            return false;
        } finally{
            safeDispose(db);
        }
        }

	/**
	 * Returns the live list rather than a copy; insertarMsgValidados and insertarAudit read this
	 * same list.
	 */
	public LinkedList<MsgCCMF> getTramasValidas()
	{
		return okMsg;
	}

	public LinkedList<MsgErroneo> getTramasErradas()
	{
		return faultyMsg;
	}

    /**
     * Must run after cargarTmpQuery, because it reads tmpPos, and before insertarMsgValidados,
     * which stores okMsg. It returns false only on a SQLite error; rows rejected by the checks
     * still give true.
     */
    public boolean validarTmpLog()
    {
        faultyMsg = new  LinkedList<MsgErroneo> ();
        okMsg     = new  LinkedList<MsgCCMF> ();
        Date hoy = null;
        try
        {
            db = new SQLiteConnection(new File(getTodaysDbName()));
            db.openReadonly();

                // The left join with the null test keeps only tmpPos rows whose placa, fec and
                // evento are not yet in positions. Grouping on that key merges repeated tmpPos
                // rows into one, with max or min choosing a value for each other column. Ordering
                // by evento puts "N" rows before "P" rows.
                SQLiteStatement st = db.prepare(
                 " select tmpPos.placa, max(tmpPos.lon), "
               + "     min(tmpPos.lat) ,min(tmpPos.dir), min(tmpPos.vel), "
                + "          tmpPos.fec, tmpPos.evento "
                + " from tmpPos left join positions "
                + "     on tmpPos.placa = positions.placa and "
                + "         tmpPos.fec = positions.fec "
                + "             and tmpPos.evento = positions.evento "
                + " where positions.placa is null "
                + " group by tmpPos.placa, tmpPos.fec, tmpPos.evento "
                + " order by tmpPos.evento ");

                 while (st.step())
                 {
                    MsgCCMF trama = ClienteCCMF.getOutMsg(st);


                    hoy = new Date();
                    // 50 hours is 180,000,000 ms, so a report 51 hours old is rejected here. Only
                    // the first failing check gives the reason.
                    if(hoy.getTime()  - trama.fec.getTime() > 50*60*60*1000)
                    {
                    		faultyMsg.add(new MsgErroneo(trama
                                    ,"Warning :: FECHA "+  trama.fec + " es demasiado antiguo"));
                    }
                    else if (trama.lat >= 0 || trama.lat < -19)
                    {
                                faultyMsg.add(new MsgErroneo(trama, "Warning :: LATITUD " +
                                            trama.lat + " fuera de rangos"));
                    }
                    else if (trama.lon <= -82.0 || trama.lon > -68)
                    {
                                faultyMsg.add(new MsgErroneo(trama, "Warning :: LONGITUD " +
                                            trama.lon + " fuera de rangos"));
                    }
                    else if (trama.dir < 0 || trama.dir > 360)
                    {
                                faultyMsg.add(new MsgErroneo(trama, "Warning :: DIRECCION " +
                                            trama.dir + " fuera de rangos"));
                    }
                    else
                    {
                        if( trama != null)
                        {
                            okMsg.add(trama);
                            Vehiculo unidad = new Vehiculo(trama.placa);
                            // binarySearch returns -(insertion point) - 1 for a plate not in the
                            // list, so idx -3 inserts at index 2 and keeps units sorted; a plate
                            // already present is not added again.
                            int idx= Collections.binarySearch(units,unidad);
                            if (idx < 0) units.add((idx + 1) *-1  , unidad);
                        }
                    }

                 }

                 return true;
         } catch (SQLiteException ex)
         {
         Logger.getLogger(SqliteWrapper.class.getName()).log(Level.SEVERE, "Error Cargando tabla tmpPos", ex);
         return false;
         } finally{
            safeDispose(db);
        }

    }
    /**
     * Writes one audit row for the batch just stored: its date bounds, okMsg.size(), the last
     * requested plate and date range from ClienteCCMF, and the SHA-256 bytes.
     */
    public boolean insertarAudit(Date dMin, Date dMax, byte[] sha)
    {
    	SQLiteConnection audit = new SQLiteConnection(new File("audit.db"));
    	try
    	{
	        audit.open();
	        int ahorita = (int) (new Date().getTime()/1000);

	        SQLiteStatement prep=null;
	        // The id is a unix second. Each pass checks whether the current id exists, waits 250
	        // ms and re-reads the clock; the loop ends after a pass finds no row and keeps the
	        // re-read value. Every call therefore waits at least 250 ms.
	        do
	        {
	        	prep = audit.prepare("select * from audit where id = " + ahorita);
	        	try {Thread.sleep(250);} catch (InterruptedException ex) {}
	        	ahorita = (int) (new Date().getTime()/1000);
	        }
	        while(prep.step());
	        
	        prep = audit.prepare("insert into audit  "
	        		+ "(id, fecMin, fecMax, "
	        		+ "nroRes ,reqPlac ,reqFecFrom ,reqFecTo ,sha) "
	        		+ "values (?, ?, ?, ?, ?, ?, ? ,?); ");            	
	        audit.exec("BEGIN;");
	        prep.bind(1,ahorita);
	    	prep.bind(2,(int) (dMin.getTime()/1000) );
	    	prep.bind(3,(int) (dMax.getTime()/1000) );
            prep.bind(4, okMsg.size());
            prep.bind(5, ClienteCCMF.lastPlacaReq);
            
            try
            {
            // Both parses share one try, so if the first fails neither parameter is bound, and
            // SQLite stores unbound parameters as NULL.
            prep.bind(6,(int) (dateFormatCCMF.parse(ClienteCCMF.lastFecDesde).getTime()/1000) );
            prep.bind(7,(int) (dateFormatCCMF.parse(ClienteCCMF.lastFecHasta).getTime()/1000) );
            } catch (ParseException ex){}
            prep.bind(8, sha);
            prep.step();
	        prep.reset();
	        audit.exec("COMMIT;");
    		return true;
    	} catch (SQLiteException ex){
           try
            {
            	audit.exec("ROLLBACK;");
            } catch (SQLiteException ex1){}
            Logger.getLogger(SqliteWrapper.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        } finally {
        	safeDispose(audit);
        }
       }

    /**
     * Shared SHA-256 digest used by insertarMsgValidados; it stays null if the algorithm is
     * unavailable.
     */
    static MessageDigest md = null;
    static
	{
    	try {
				md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();		
		}
    }
    /**
     * Stores okMsg from the last validarTmpLog run in one transaction, hashes the concatenated
     * frames, and then writes the audit row.
     */
    public boolean insertarMsgValidados()
    {
    	MsgCCMF trama = null;
        try
        {
        	db = new SQLiteConnection(new File(getTodaysDbName()));
        	db.open();           
            db.exec("BEGIN;");
            
            SQLiteStatement prep = db.prepare(
                               "insert into positions  (placa,lon,lat,dir,vel,fec,evento) "
             					 + "values (?, ?, ?, ?, ?, ?, ?); ");

            String okRaw = "";
            // dMin starts about 1000 s ahead of now and dMax just after the epoch, so the first
            // report replaces both; with an empty okMsg the audit row gets these starting values.
            Date dMin = new Date(new Date().getTime() + 999999);
            Date dMax = new Date(1);
            for (int ind = 0; ind < okMsg.size(); ind++)
            {	            	
            	
               // The plate enters the frame upper-cased with every character outside A-Z and 0-9
               // removed, so "abc-12" becomes "ABC12", while positions stores the plate unchanged.
               trama = okMsg.get(ind);
            	
               // The frame is "<placa;lon;lat;dir;vel;fecha;evento>", so -77.0428 prints as
               // "-77.0428000", with a decimal point in any default locale, as ClienteCCMF sends it.
               String outMsg = String.format(Locale.US, "<%s;%.7f;%.7f;%d;%d;%s;%s>",
                                trama.placa.toUpperCase().replaceAll("[^A-Z0-9]", ""),
                                trama.lon,
                                trama.lat,
                                trama.dir,
                                trama.vel,
                                dateFormatCCMF.format(trama.fec),
                                trama.evento);
               	okRaw += outMsg;
               	
               	prep.bind(1, trama.placa);
                prep.bind(2, trama.lon);
                prep.bind(3, trama.lat);
                prep.bind(4, trama.dir);
                prep.bind(5, trama.vel);
                prep.bind(6, (int) (trama.fec.getTime() / 1000));
                prep.bind(7, trama.evento);
                prep.step();
                prep.reset(); 

                if( trama.fec.compareTo(dMin) < 0 ) dMin = trama.fec;
                if( trama.fec.compareTo(dMax) > 0 ) dMax = trama.fec;
            } 
            
            byte[] sha2 = null;

            try
            {
            	 // The hash covers every frame in okMsg order; getBytes with US-ASCII replaces
            	 // each non-ASCII character with '?'.
            	 sha2 = md.digest(okRaw.getBytes("US-ASCII"));
            }
            catch (UnsupportedEncodingException ex)
            {
            	Logger.getLogger(SqliteWrapper.class.getName()).log(Level.SEVERE, null, ex);
            }           
            // The commit comes before the audit insert, and insertarAudit's result is ignored, so
            // an audit failure leaves the positions stored and the method still returns true.
            db.exec("COMMIT;");
            insertarAudit(dMin, dMax, sha2);
           return true;
        } catch (SQLiteException ex)
        {

            // Any SQLite error, such as a report whose key is already in positions, rolls back the
            // whole batch and then prints every report in it.
            try
            {
                    db.exec("ROLLBACK;");
            } catch (SQLiteException ex1)
            {
                    Logger.getLogger(SqliteWrapper.class.getName()).log(Level.SEVERE, null, ex1);
            }
// imprimir toda la trama.
            System.out.println("Curr Pkg");
            for (int i = 0; i < okMsg.size(); i++)
            {
            	MsgCCMF aMsg = okMsg.get(i);
            	 // Pads the index to three characters: 5 prints as "[  5]", 42 as "[ 42]" and 123
            	 // as "[123]".
            	 System.out.println("[" + (i > 9 ? "" : " ") + (i > 99 ? "" : " ")
                                 + i + "] " + aMsg);
            }

            Logger.getLogger(SqliteWrapper.class.getName()).log(Level.SEVERE, "Error Cargando tabla positions", ex);
            return false;
        } finally{
                safeDispose(db);
        }
    }
    /**
     * Accepts null, since a connection variable may still be unassigned when an earlier step
     * throws.
     */
    public static void safeDispose(SQLiteConnection db)
    {
    	if (db != null) db.dispose();
    }

    /**
     * Marks stored reports as confirmed. args[0] is skipped, and each later entry is
     * "placa|HHmmss" or "placa|HHmmss|ack", with the time taken on today's date and ack defaulting
     * to "Y". For example, "ABC12|143005" sets ack Y on rows for ABC12 at today's 14:30:05,
     * whatever their evento.
     */
    public void ack(String[] args)
    {
        String trama= null;
    	try
    	{
            db = new SQLiteConnection(new File(getTodaysDbName()));
        	db.open();
            SQLiteStatement prep = db.prepare( " update positions set ack = ? where placa = ? and fec = ? ");
            db.exec("BEGIN;");

            Date hoy = new Date();

            for (int ind= 1; ind < args.length; ind++)
            {
                try
                {

                     trama = args[ind];
                    // split takes a regex, so the pipe is bracketed to match it literally.
                    String[] vals = args[ind].split("[|]");
                    long segs = dateFormatCCMF.parse(ymd.format(new Date())
                                    + " " + vals[1].substring(0, 2) + ":"
                                    + vals[1].substring(2, 4) + ":"
                                    + vals[1].substring(4, 6)).getTime();

// placa | hora (HHmmss) | [ack]
//   0          1            2
                        
                        prep.bind(1,vals.length<3? "Y" : vals[2]);
                        prep.bind(2,vals[0]);
                        prep.bind(3,(int)(segs/1000));

                        prep.step();
                        prep.reset();
                }
                catch (Exception ex)
                {
                    // A malformed entry, such as a time shorter than six digits, is reported and
                    // skipped without stopping the other updates.
                    System.out.println("No se puede confirmar  " + trama);
                }

            }
            db.exec("COMMIT;");
        } catch (SQLiteException ex)
        {
            System.out.println("Msg :" + trama);
            Logger.getLogger(SqliteWrapper.class.getName()).log(Level.SEVERE, "Error Cargando tabla positions", ex);
        } finally{
            safeDispose(db);
        }
    }
}
