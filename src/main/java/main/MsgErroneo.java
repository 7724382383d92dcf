/*
 * Extends a position report with the reason it was rejected, which toString appends after the
 * report's own text.
 */
package main;

import java.util.Date;

class MsgErroneo extends MsgCCMF
{
	public String causaRechazo = "";

        public MsgErroneo(MsgCCMF msg, String causa)
        {
        	// Copies each field of msg, so fec refers to the same Date object as the source.
        	super(msg.placa, msg.lon, msg.lat, msg.dir ,msg.vel, msg.fec,msg.evento  );
                causaRechazo = causa;
        }

	public MsgErroneo(String placa, double lon,double lat, int dir, int vel, Date fec,String evento, String causa)
	{
		super(placa, lon, lat, dir ,vel, fec,evento );
		causaRechazo = causa;
	}

	public String toString()
	{
		 return super.toString() + " causa=" + causaRechazo;
	}
}
