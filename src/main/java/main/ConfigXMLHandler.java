/*
 * Reads configuration XML through SAX callbacks and copies attribute values straight into a
 * ClienteCCMF. A DATABASE element fills the database, query and format settings, and a TRANSMISION
 * element fills the destination address, port and name; element names match regardless of case.
 */
package main;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.XMLFilterImpl;

class ConfigXMLHandler extends XMLFilterImpl
{
    ClienteCCMF core= null;

    public ConfigXMLHandler(ClienteCCMF padre)
    {
        core = padre;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes)
    {
        if (localName.equalsIgnoreCase("DATABASE"))
        {
            core.dbUrl = attributes.getValue("BD_URL");
            core.dbDriver  = attributes.getValue("DRIVER_CLASS");
            core.user = attributes.getValue("USER");
            core.pass = attributes.getValue("PASSWORD");
            core.query = attributes.getValue("QUERY");
            core.track = attributes.getValue("TRACKING");
            core.dateFormat = attributes.getValue("DATE_FORMAT");
            // These two settings go into static fields of ClienteCCMF, not into the given
            // instance.
            ClienteCCMF.coorFormat = attributes.getValue("COOR_FORMAT");
            ClienteCCMF.panicValue = attributes.getValue("PANIC_VAL");
            core.jarRoute = attributes.getValue("DRIVER_LOCATION");
        }

        if (localName.equalsIgnoreCase("TRANSMISION"))
        {
            core.ip_ccmf = attributes.getValue("IP_CCMF");
            // An absent or non-numeric MSG_PORT makes parseInt throw NumberFormatException out of
            // the callback; other absent attributes leave their field null.
            core.msgPort = Integer.parseInt(attributes.getValue("MSG_PORT"));
            core.nombre = attributes.getValue("NOMBRE");
        }
    }
}
