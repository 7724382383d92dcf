/*
 * Holds one position report (plate, coordinates, direction, speed, timestamp and event code) in
 * public fields that callers read and set directly.
 */
package main;

import java.util.Date;

class MsgCCMF
{
	public String placa;
	public double lat;
	public double lon;
	public int vel;
	public int dir;
        public Date fec;
        public String evento;

        /**
         * Arguments come lon before lat and dir before vel, unlike the field order.
         */
        public MsgCCMF(String placa, double lon,double lat, int dir, int vel, Date fec, String evento)
	{
		this.placa = placa;
		this.lat = lat;
		this.lon = lon;
		this.vel = vel;
		this.dir = dir;
                this.fec = fec;
                this.evento = evento;
	}
	public String toString()
	{
		 return placa + " lat="+lat+" lon="+lon+" dir="+dir+" vel="+vel+" fec="+fec+" evt="+evento;
	}
}
