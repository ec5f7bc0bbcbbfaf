/*
 * The link to the PC: opens the btspp connection of the service record that the search found,
 * hands its output stream to the parent and passes everything read to parent.receiveData.
 */
package TortaVia;

import java.io.IOException;
import java.io.InputStream;

import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

class TortaViaClient extends Thread {
    TortaVia parent;
    ServiceRecord record;

    TortaViaClient(TortaVia parent, ServiceRecord record) {
        this.parent = parent;
        this.record = record;
    }

    public void run() {
        try {
            String url = record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            StreamConnection conn = (StreamConnection) Connector.open(url);
            InputStream is = conn.openInputStream();
            parent.setConnectionOn(conn.openOutputStream());
            byte[] buf = new byte[255];
            int n;
            while ((n = is.read(buf)) > 0) {
                parent.receiveData(buf, n);
            }
            parent.printString("Connection closed");
        }
        catch (IOException e) {
            parent.printString("TortaViaClient: " + e);
        }
    }
}
