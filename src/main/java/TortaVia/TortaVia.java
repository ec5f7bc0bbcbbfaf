/*
 * Runs a MIDlet that moves finance data between the phone's record stores and a peer over a
 * Bluetooth serial-port link. startApp loads preferences and indices and starts device discovery
 * on a thread; the user picks a device, the service search keeps the first btspp record,
 * TortaViaClient makes the link and setConnectionOn starts one reader and one sender thread.
 * Outgoing messages are framed as a '|' byte, a code byte and for some codes a two-byte length and
 * payload, and queued in sndDataStack for the sender. Received chunks queue in rcvDataStack, where
 * read blocks for bytes; handleReceiveData starts a QIF import or a full data restore when the
 * peer announces one. Long jobs run on fresh threads through run, chosen by runMode, which must be
 * set just before each start.
 */
package TortaVia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

public class TortaVia extends MIDlet implements CommandListener, DiscoveryListener, Runnable {

	Display display = null;
	
	Calendar cal;
	Date todayDate;
	Date genericDate;
	/**
	 * Today's date as a day count from Utilities.longToDays, set once in startApp.
	 */
	long todayDays;
	Account account;
	boolean includeOpeningBalance;
	String exportAccount;
	
	ChoiceGroup cgDevice, cgOption, cgAccount, cgDateType, cgOpeningBalance, cgSeparateSplits, cgExportType, cgPreferences;
	DateField fromDateField, toDateField;
	IndexStore ixs;
	/**
	 * Index tables shared with the store classes through this object; importData replaces each
	 * with an empty table before it refills the stores, and the stores built afterwards pick up
	 * the new ones.
	 */
	Hashtable accountHt, categoryHt, investmentHt, currencyHt, standingOrderHt, regularHt;
	/**
	 * Keyed by account name; each value is a Hashtable from Short positions 0..size-1 to LongId
	 * entries, the layout sort relies on.
	 */
	Hashtable transactionHt;
	Form qifForm, timeOffsetForm, passwordForm, about;
	
	String homeCurrency = "";
	String password = "";
	String lastAccount = "";
	/**
	 * The CSV or TAB row under construction; writeStartLine resets it and addString appends one
	 * field at a time.
	 */
	String textLine = "";

	int colorHeading, colorCursor, colorBackground;
	/**
	 * 0 writes quoted comma-separated fields, 1 tab-separated ones; exportCSV sets it from the
	 * export type before any row is built.
	 */
	int fontAdjustment, heightAdjustment, widthAdjustment, dateFormat, exportFileType;

	boolean numericEntry;
	boolean reuseForm = false;
	boolean createFormsInBackground = true;
	boolean showFullCanvas = false;
	boolean loadDataInBackground = false;
	boolean quickStart = false;
	boolean overwritePreferences = false;
	boolean changedKeys = false;
	boolean runningTotal = true;
	boolean isEuropeanNumberFormat = false;
	boolean isGroupingUsed = false;
	boolean passwordMode, mediumSize;
	boolean start = true;
	
	/**
	 * Selects the job run performs: 0 discovery, 1 sort, 2 processExport, 3 exportData, 4
	 * processImport.
	 */
	int runMode;
	
	/**
	 * Milliseconds added to every imported date; commandAction sets it from a number of hours
	 * times 3600000.
	 */
	long hoursOffset = 0;
	
	/**
	 * Label of the last command; processExport reads it to tell Import from Export, since both
	 * reach it through the same form.
	 */
	String label;
    TextField hoursField, passwordField;
    int passwordError = 0;

    Form optionForm = null;
	Form deviceForm = null;
	List monitorConn = null;
	
	static final Command exitCommand = new Command("Exit", Command.EXIT, 1);
	static final Command okCommand = new Command("OK", Command.SCREEN, 0);
	static final Command backCommand = new Command("Back", Command.BACK, 2);
	static final Command actionCommand = new Command("Action", Command.SCREEN, 2);
	static final Command connectCommand = new Command("Connect", Command.SCREEN, 2);
	static final Command importCommand = new Command("Import", Command.SCREEN, 2);
	static final Command exportCommand = new Command("Export", Command.SCREEN, 2);
	static final Command aboutCommand = new Command("About", Command.HELP, 5);	
	
    TortaViaClient client = null;

    /**
     * 0x0003 is the short UUID of the RFCOMM protocol, the one searchForServices asks for.
     */
    private static long UUID_RFCOMM		= 0x0003L;

    private DiscoveryAgent discoveryAgent;

    /**
     * Keyed by friendly name, so two devices with the same name keep only the last one put.
     */
    private Hashtable bluetoothDevices = new Hashtable();

    private ServiceRecord record;
    private boolean foundService = false;

    
    /**
     * Chunk read is consuming and the next position in it; null means read must take the next
     * chunk from rcvDataStack.
     */
    private byte [] currentRcvBuf = null;
    private int currentRcvIdx = 0;
    
    /**
     * FIFO of received chunks; it is also the monitor read waits on and receiveData notifies.
     */
    private Vector rcvDataStack = new Vector();
    /**
     * FIFO of whole framed messages; only sendDataIfNecessary removes from it.
     */
    private Vector sndDataStack = new Vector();
    /**
     * Byte 0 is reserved for the length written by sendXmtBuf, so at most 254 payload bytes fit
     * before it is sent.
     */
    private byte [] xmtPhysicalBuffer = new byte[255];
    private int xmtIndex;
    private OutputStream os = null;
    Timer checkXmtTimer = null;
    
    /**
     * Link states; only DISCONNECT and CONNECT are assigned in this class, and setConnectionOff
     * returns at once while state is DISCONNECT.
     */
    static int DISCONNECT=1;	// Connection OFF
	static int CONNECTING=2;	// Connection in process
    static int CONNECT=3; 	// Connection ON
    
    private int state = DISCONNECT;
    
    private int idxPage = 1;
    
    /**
     * Codes sent after a '|' byte; the peer must use the same values.
     */
    private static byte SND_CONNECTED = 1;
    private static byte SND_DISCONNECTED = 2;
    private static byte SND_TEXT = 3;
    private static byte SND_EXPORT = 4;
    private static byte SND_DATAFILES = 5;
    private static byte SND_FINISH = 6;
    private static byte SND_FILENAME = 7;
    private static byte SND_SEPARATOR = 8;
    private static byte SND_RECORD = 9;
    private static byte SND_NUMBER = 10;
    private static byte SND_REQUEST_QIF = 11;
    private static byte SND_REQUEST_DATA = 20;
    
    /**
     * Codes expected after a '|' byte from the peer; read paths match them against raw bytes.
     */
    private static byte RCV_TEXT = 12;    
    private static byte RCV_QIFSTART = 13;
    private static byte RCV_QIFFINISH = 14;
    private static byte RCV_RECORD = 15;
    private static byte RCV_SEPARATOR = 16;
    private static byte RCV_NUMBER = 17;
    private static byte RCV_DATASTART = 18;
    private static byte RCV_DATAFINISH = 19;
    

	/**
	 * Builds the three fixed screens: the option form, the device list form and the connection
	 * monitor list that show writes to.
	 */
	public TortaVia(){
		
		System.out.println(System.getProperty("microedition.platform"));

		accountHt = new Hashtable();
		categoryHt = new Hashtable();
		investmentHt = new Hashtable();
		currencyHt = new Hashtable();
		standingOrderHt = new Hashtable();
		regularHt = new Hashtable();
		transactionHt = new Hashtable();

		display = Display.getDisplay(this);
		
	    optionForm = new Form("TortaVia options");
	    optionForm.append("\nSelect Connect to start");
	    optionForm.addCommand(exitCommand);
	    optionForm.addCommand(connectCommand);
	    optionForm.addCommand(aboutCommand);
	    optionForm.setCommandListener(this);		
	
	    deviceForm = new Form("Available Devices");
	    deviceForm.addCommand(exitCommand);
	    deviceForm.addCommand(okCommand);
	    deviceForm.setCommandListener(this);
	    
	    monitorConn = new List("Monitor Connection", Choice.IMPLICIT);
	    monitorConn.addCommand(exitCommand);
	    monitorConn.setCommandListener(this);

	}

	public void startApp() throws MIDletStateChangeException{

		// startApp is called again after a pause, so the start flag keeps loading and discovery to
		// the first call.
		if (start){
			System.out.println("TortaVia started");
			start = false;
		
			List loadList = new List("TortaVia is starting", Choice.IMPLICIT);
			display.setCurrent(loadList);
			loadList.append("Loading data", null);
	
	   		// Checked before any loading so the MIDlet can exit when no Bluetooth stack exists.
	   		testForBluetooth();

	 		PreferenceStore ps = new PreferenceStore(this);
			ps.getPreferences();
			ps.closePreferenceStore();
		
			cal = Calendar.getInstance();
			todayDate = new Date();
			genericDate = new Date();
			todayDays = Utilities.longToDays(todayDate.getTime());
		
			// Indices are loaded once here and written back only in destroyApp, so changes in
			// between live in the Hashtable fields.
			ixs = new IndexStore(this);
			ixs.getIndices();
			ixs.closeIndexStore();

			if(passwordMode){
		  		checkPassword();
			}
			else{
			    display.setCurrent(optionForm);
			}
			
			// Must be set before the thread starts because run reads it when it begins.
			runMode = 0;
			Thread t1 = new Thread (this);
			t1.start ();
		}
	}

	/**
	 * One job per thread; a job started while another still runs shares the same fields, since
	 * each branch reads the same runMode value set by the caller.
	 */
	public void run (){
		if (runMode == 0){bluetoothDiscovery();}
		if (runMode == 1){sort();}
		if (runMode == 2){processExport();}
		if (runMode == 3){exportData();}
		if (runMode == 4){processImport();}
	}	

	public void pauseApp(){

	}

	/**
	 * Tells the peer the link is closing, writes the index tables back to the index store, then
	 * ends the MIDlet.
	 */
	public void destroyApp(boolean unconditional){
    	
    	setConnectionOff();
    	
    	ixs = new IndexStore(this);
    	ixs.saveIndices();
    	ixs.closeIndexStore();
    	
		notifyDestroyed(); 


	}

	/**
	 * LocalDevice.getLocalDevice throws when the Bluetooth stack cannot start; the alert is shown
	 * for three seconds before the MIDlet ends.
	 */
	void testForBluetooth(){
	   	try {
	   	   	LocalDevice.getLocalDevice(); 
	   	}			   	
	    catch(Exception e) {
	   		// we have no local device available - cannot run
	   		Alert alert = new Alert("User Information");
	   		alert.setString("No Bluetooth available\nThe program will terminate");
	   		alert.setType(AlertType.ERROR);
	   		alert.setTimeout(3000);
	   		display.setCurrent (alert, optionForm);
	   		// cannot continue...
	   		try {
	   			Thread.sleep(3000);	
	   		}
	   		catch(InterruptedException ie) {
		   		;
	   		}
	   		notifyDestroyed();
	   	}
	}

	/**
	 * Shows a password prompt in place of the option form; commandAction compares the entry with
	 * the stored password.
	 */
	void checkPassword(){

    		passwordForm = new Form("Check Password");
    		passwordForm.addCommand(okCommand);
    	    passwordForm.addCommand(exitCommand);
    		passwordForm.setCommandListener(this);

    		passwordField = new TextField("Password","",20, TextField.PASSWORD);
    		passwordForm.append(passwordField);	

    		display.setCurrent(passwordForm);
		}

	/**
	 * Frames a binary record as '|', code, high length byte, low length byte and the payload. A
	 * 300-byte record gives length bytes 1 and 44, which readNumber on the other side turns back
	 * into 1*256+44.
	 */
	private void sndRecord(byte [] data) {
		printString("Sending record");
		int len = data.length;
		byte [] tmp = new byte[len+4];
		tmp[0] = '|';
		tmp[1] = SND_RECORD;
		int b1 = len/256;
		int b2 = len-b1*256;
		tmp[2] = (byte)b1;
		tmp[3] = (byte)b2;
		for (int i=0; i < len; i++) {
			tmp[i+4] = data[i];
		}
		sndDataStack.addElement(tmp);
	}

	/**
	 * The two-byte frames below carry only a code and no length or payload.
	 */
	private void sndConnecting() {
		printString("Connecting");
		byte [] tmp = new byte[2];
		tmp[0] = '|';
		tmp[1] = SND_CONNECTED;
		sndDataStack.addElement(tmp);
	}

	private void sndDataStart() {
		printString("Data start");
		byte [] tmp = new byte[2];
		tmp[0] = '|';
		tmp[1] = SND_DATAFILES;
		sndDataStack.addElement(tmp);
	}
	
	private void sndSeparator() {
		printString("Data separator");
		byte [] tmp = new byte[2];
		tmp[0] = '|';
		tmp[1] = SND_SEPARATOR;
		sndDataStack.addElement(tmp);
	}
	private void sndRequestQIF() {
		printString("Requesting QIF");
		byte [] tmp = new byte[2];
		tmp[0] = '|';
		tmp[1] = SND_REQUEST_QIF;
		sndDataStack.addElement(tmp);
	}
	
	private void sndRequestData() {
		printString("Requesting Data");
		byte [] tmp = new byte[2];
		tmp[0] = '|';
		tmp[1] = SND_REQUEST_DATA;
		sndDataStack.addElement(tmp);
	}
	
	/**
	 * The payload is writeUTF output, which starts with its own two-byte length, so a peer reads
	 * the frame length first and then decodes the payload with readUTF. "Hi" gives a 4-byte
	 * payload, 0 2 'H' 'i', in the frame '|' 3 0 4.
	 */
	private void sndText(String str) {
		printString("Sending: "+str);
		byte [] bytes = toByteArray(str);
		int len = bytes.length;
		byte [] tmp = new byte[len+4];
		tmp[0] = '|';
		tmp[1] = SND_TEXT;
		int b1 = len/256;
		int b2 = len-b1*256;
		tmp[2] = (byte)b1;
		tmp[3] = (byte)b2;
		for (int i=0; i < len; i++) {
			tmp[i+4] = bytes[i];
		}
		sndDataStack.addElement(tmp);
	}

	/**
	 * DataOutputStream.writeUTF prefixes the modified UTF-8 bytes with their two-byte length.
	 */
	private byte [] toByteArray(String utfString){
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bo);

        try {
            dos.writeUTF(utfString);
            dos.close();
        }
        catch (java.io.IOException ignored) {}
        return bo.toByteArray();
    }
	
	/**
	 * Sends only two bytes, so the count travels as an unsigned 16-bit value: 1000 goes as 3 and
	 * 232.
	 */
	private void sndNumber(int nr) {
		printString("Sending: "+nr);
		byte [] tmp = new byte[4];
		tmp[0] = '|';
		tmp[1] = SND_NUMBER;
		int b1 = nr/256;
		int b2 = nr-b1*256;
		tmp[2] = (byte)b1;
		tmp[3] = (byte)b2;
		sndDataStack.addElement(tmp);
	}
	
	/**
	 * Same framing as sndText; the peer takes the text as the name of the file that the following
	 * lines fill.
	 */
	private void sndFilename(String str) {
		printString("Sending: "+str);
		byte [] bytes = toByteArray(str);
		int len = bytes.length;
		byte [] tmp = new byte[len+4];
		tmp[0] = '|';
		tmp[1] = SND_FILENAME;
		int b1 = len/256;
		int b2 = len-b1*256;
		tmp[2] = (byte)b1;
		tmp[3] = (byte)b2;
		for (int i=0; i < len; i++) {
			tmp[i+4] = bytes[i];
		}
		sndDataStack.addElement(tmp);
	}
	
	/**
	 * Ends the current file or data transfer on the peer side.
	 */
	private void sndFinish() {
		printString("Finish");
		byte [] tmp = new byte[2];
		tmp[0] = '|';
		tmp[1] = SND_FINISH;
		sndDataStack.addElement(tmp);
	}
	
	// effectively import only
	void importQIF(String account, int dateFormat, boolean importOpeningBalance){
		
		// An empty account name ends the import before any store is opened.
		if (account.equals("")) return;	
	    
	    String s, data, day, month;
	    byte b;
	    int count = 0;
	    int index1, index2;
	    boolean finished;
	    boolean hasSplitAmount, hasSplitEnd, hasSplitCategory;
	    
	    show("Importing " + account);
	    finished = false;
	    
	    AccountStore as = new AccountStore(this);	
	    
	    Account qifAccount = as.getAccountFromName(account);

	    // An account named in the request but not stored yet is created as a Bank account in the
	    // home currency, so the import always has a target.
	    if (qifAccount==null) {

			qifAccount = new Account();
			qifAccount.name = account;
			qifAccount.currency = homeCurrency;
			qifAccount.type = "Bank";
	    		    		
			qifAccount.id = as.saveNewAccount(qifAccount);
	    }

		CategoryStore cs = new CategoryStore(this);
	 	TransactionStore ts = new TransactionStore (this,qifAccount); 		 
	 	
	    // Scans frames until a non-empty text line arrives; a QIF finish frame here ends the
	    // import, and frames with other codes are skipped.
	    do{
	    	if (read() == '|'){
	    		b = read();
	    		if (b == RCV_QIFFINISH) break;
	    		if (b != RCV_TEXT) continue;
		    	s = readText();
		    	if (s.length() == 0) continue;
		    	// The first text line must be a QIF header beginning with '!'; anything else
		    	// closes all three stores and returns without importing.
		    	if (!s.substring(0,1).equals("!")){
		    		ts.closeTransactionStore();
		    		cs.closeCategoryStore();
		    		as.closeAccountStore();
		    		return;
		    	}
	    		finished = false;
			    // One pass of this loop builds one transaction; the inner loop reads its field
			    // lines until a '^' line or the finish frame.
			    do{
			    	Transaction t1 = new Transaction();
			    	t1.account = qifAccount.name;
			    		
			    	Split s1 = new Split();
			    	hasSplitAmount = false;
			    	hasSplitEnd = false;
			    	hasSplitCategory = false;
			    		
			    	do{
			    		b = read();
			    		// The finish code sets finished so both the record loop and the outer loop
			    		// stop after this partial record, which is dropped.
			    		if (b == RCV_QIFFINISH){
			    			finished = true;
			    			break;
			    		}
			    		// The byte after each field frame's '|' is the one tested as the code
			    		// here.
			    		if (b != RCV_TEXT) continue;
			    		data = readText();
				    	if (data.length() == 0) continue;
				    	// The first character is the QIF field code and the rest is its value.
				    	s = data.substring(0,1);
				    	String t = data.substring(1,data.length());
				    	if (s.equals("^")){break;}
				    	if (s.equals("P")){t1.description = t;}
				    	if (s.equals("M")){t1.reference = t;}
				    	if (s.equals("T")){t1.amount = Utilities.stringToNumber(t, 0, false, isEuropeanNumberFormat);}
				    	if (s.equals("L")){
				    		// A category in square brackets names the transfer account; the stored
				    		// account's name is used instead of the raw text.
				    		if (t.startsWith("[")){
				    			Account a1 = as.getAccountFromName(t.substring(1,t.length()-1));
				    			t1.transferAccount = a1.name;
					    		t1.transferFlag = true;
					    		}
				    		else{
				    			Category c1 = cs.getCategoryFromName(t);
				    			t1.category = c1.name;
				    			}
				    		}
				    	// Normalises the date before parsing: spaces become '0' and dots become
				    	// slashes. For formats below 6 the first part runs up to the first '/',
				    	// the second up to the last apostrophe or else the last '/', each padded
				    	// to two digits.
				    	if (s.equals("D")){
				            day = "";
				            month = "";
				            index2 = 0;
				    		t = t.replace(' ','0');
				    		t = t.replace('.','/');

				    		if (dateFormat < 6){
				    			index1 = t.indexOf("/");
				    			index2 = lastIndexOf(t,"\'");
				    			if (index2 == -1){index2 = lastIndexOf(t,"/");}
				    			if ((index1 == -1) | (index2 == -1) | (index1 == index2)){
				        			System.out.println("Bad date in import file: " + t);
				        			ts.closeTransactionStore();
				        			cs.closeCategoryStore();
				        			as.closeAccountStore();
				        			return;
				    			}
				    			month = t.substring(0,index1);
				    			if (index1 == 1){month = "0" + t.substring(0,index1);}
				    			day = t.substring(index1+1,index2);
				    			if (index2-index1 == 2){day = "0" + t.substring(index1+1,index2);}
				    		}
				    		// Rebuilds the text with fixed positions, keeping the day and month
				    		// order the file had. Format 0 with " 5/ 3'07" becomes "05/03'07",
				    		// then "05/03/07", and is read as 5 March 2007.
				    		if (dateFormat < 4){t = month + "/" + day + "/" + t.substring(index2+1,index2+3);}
				    		if ((dateFormat > 3) & (dateFormat < 6)){t = month + "/" + day + "/" + t.substring(index2+1,index2+5);}

							// Calendar.getInstance starts from the current moment and only the
							// date fields are set, so the stored time of day is the time of the
							// import.
							Calendar cal = Calendar.getInstance();
			    			if ((dateFormat == 0) || (dateFormat == 2)){
			    				cal.set(Calendar.DATE,getInt(t.substring(0,2)));
			    				cal.set(Calendar.MONTH,getInt(t.substring(3,5))-1);
			    				// Two-digit years are read as 20yy.
			    				cal.set(Calendar.YEAR,getInt("20"+t.substring(6,8)));
			    				}
			    			if ((dateFormat == 1) || (dateFormat == 3)){
			    				cal.set(Calendar.MONTH,getInt(t.substring(0,2))-1);
			    				cal.set(Calendar.DATE,getInt(t.substring(3,5)));
			    				cal.set(Calendar.YEAR,getInt("20"+t.substring(6,8)));
			    				}
			    			if (dateFormat == 4){
			    				cal.set(Calendar.DATE,getInt(t.substring(0,2)));
			    				cal.set(Calendar.MONTH,getInt(t.substring(3,5))-1);
			    				cal.set(Calendar.YEAR,getInt(t.substring(6,10)));
			    				}
			    			if (dateFormat == 5){
			    				cal.set(Calendar.MONTH,getInt(t.substring(0,2))-1);
			    				cal.set(Calendar.DATE,getInt(t.substring(3,5)));
			    				cal.set(Calendar.YEAR,getInt(t.substring(6,10)));
			    				}
			    			// Format 6 is the yyyy-mm-dd layout and is parsed straight from fixed
			    			// positions without rewriting.
			    			if (dateFormat == 6){
			    				cal.set(Calendar.YEAR,getInt(t.substring(0,4)));
			    				cal.set(Calendar.MONTH,getInt(t.substring(5,7))-1);
			    				cal.set(Calendar.DATE,getInt(t.substring(8,10)));
			    				}

				    		t1.longDate = cal.getTime().getTime();
							}
				    	if (s.equals("C")){
				    		// Any non-empty cleared flag marks the transaction reconciled.
				    		if (!t.equals("")){t1.reconciled = true;}
				    		}
				    	if(s.equals("S")){
				    		// A split into another account is stored under the category named
				    		// SplitTransfer; the account lookup's result is not kept.
				    		if ( t.startsWith("[")){
				    			as.getAccountFromName(t.substring(1,t.length()-1));
								s1.category = cs.getCategoryFromName("SplitTransfer").name;
				    		}
							else{
								s1.category = cs.getCategoryFromName(t).name;
				    		}	
				    		hasSplitCategory = true;
				    	}
				    	if (s.equals("E")){hasSplitEnd = true;}
				    	if (s.equals("$")){
				    		s1.amount = Utilities.stringToNumber(t, 0, false, isEuropeanNumberFormat);	
				    		hasSplitAmount = true;
				    	}
				    	// A split is complete once its category, memo and amount have all been
				    	// seen, in any order; it is then added and the flags reset for the next
				    	// split.
				    	if (hasSplitCategory && hasSplitEnd && hasSplitAmount){	    		
				    		t1.splitFlag = true;
				    		if (t1.ss == null) t1.ss = new SplitStore();
							t1.ss.addSplit(s1);
							s1 = new Split();
		    	    		hasSplitAmount = false;
		    	    		hasSplitEnd = false;
		    	    		hasSplitCategory = false;
		    		    	}
					}while (true);
					if (finished){break;}
					
					// An opening-balance record is never stored as a transaction. When allowed,
					// each balance moves by the difference: open 100 and an imported 250 add 150
					// to current, today and reconciled before open becomes 250.
					if (t1.description.startsWith("Opening Balance")){
						if (importOpeningBalance){
							qifAccount.current += t1.amount - qifAccount.open;
							qifAccount.today += t1.amount - qifAccount.open;
							qifAccount.reconciled += t1.amount - qifAccount.open;
							qifAccount.open = t1.amount;
							as.saveExistingAccount(qifAccount);
							}
						continue;
						}
					
					// A plain transaction without category, transfer or split gets the category
					// named None so it always has one.
					if (t1.category.equals("") & !t1.transferFlag & !t1.splitFlag){
						Category c1 = cs.getCategoryFromName("None");
						t1.category = c1.name;
					}
					
					// Each split's category balance is raised by its amount before the transaction
					// is saved.
					if (t1.splitFlag){
						for (int i=0; i < t1.ss.size(); i++){
							Split s2 = t1.ss.getSplit(i);
							Category sc1 = cs.getCategoryFromName(s2.category);
							sc1.updateBalance(s2,null);
							cs.saveExistingCategory(sc1);
						}
					}					
					if (t1.transferFlag &t1.description.equals("")){t1.description = t1.transferAccount + " (transfer)";}
					// Skips a transfer that isDuplicateTransfer reports, before it is counted or
					// saved.
					if (ts.isDuplicateTransfer(t1)){continue;}
					t1.id = ts.saveNewTransaction(t1);
					count++;
					// Reports progress every 50 transactions, since count equals count/50*50 only
					// for multiples of 50.
					if (count == count/50*50){show( count + " transactions" );}
					qifAccount.updateBalance(t1,null);
					
					as.saveExistingAccount(qifAccount);
					
					if (!t1.splitFlag &	!t1.transferFlag){
						Category cc1 = cs.getCategoryFromName(t1.category);
						cc1.updateBalance(t1,null);
						cs.saveExistingCategory(cc1);
						}

					// Builds the other side of a transfer in the target account with the amount
					// negated. t1 is saved first to get its id, t2 is saved carrying that id, and
					// then t1 is saved again with t2's id so the two records point at each other.
					if (t1.transferFlag){
						Transaction t2 = new Transaction().clone(t1);

						t2.amount = -t1.amount;
						t2.transferAccount = qifAccount.name;
						t2.transferAccountId = t1.id;
						t2.transferFlag = true;
						t2.account = t1.transferAccount;
						if (t2.description.equals("")){t2.description = t2.transferAccount+" (transfer)";}
						Account a3 = as.getAccountFromName(t2.account);				
						TransactionStore ts2 = new TransactionStore(this,a3);
						t2.id = ts2.saveNewTransaction(t2);
						t1.transferAccountId = t2.id;
						ts2.closeTransactionStore();
						ts2 = null;
						ts.saveExistingTransaction(t1);
						a3.updateBalance(t2,null);
						as.saveExistingAccount(a3);

					}
					
				}while (true);
	    	}
	    	if (finished){break;}
	    } while (true);

	    	// Reached only through the finish frame in the outer loop; the early returns above
	    	// close the same three stores themselves.
	    	ts.closeTransactionStore();
	    	cs.closeCategoryStore();
	    	as.closeAccountStore();

		show("Finished importing file");
		// Returns to the option form from the reader thread this import runs on.
		display.setCurrent(optionForm);

		}

	// sort only
	void sort(){

		show("Sorting");

		// Sorts each account's index in place: its entries at Short keys 0..size-1 are copied out,
		// sorted by Sort.sortLongId, and written back to the same keys. The keys must run
		// contiguously from 0, or missing positions end up as null elements.
		Enumeration e1 = transactionHt.keys();
		while (e1.hasMoreElements()){
			String s = (String) e1.nextElement();
			show(s);
			Hashtable tmpHt = (Hashtable) transactionHt.get(s);
			
			int len = tmpHt.size();
			Vector v = new Vector(len);
			
			for (int j=0; j < len; j++){
				v.addElement(tmpHt.get(new Short((short) j)));
			}
			
			Sort.sortLongId(v, 0, v.size()-1,true);
			
			for (int k=0; k < len; k++){
				tmpHt.put(new Short((short) k),v.elementAt(k));
			}
			v = null;
			transactionHt.put(s,tmpHt);
		}
		show("Finished sort");
		display.setCurrent(optionForm);
	}
						
	
	/**
	 * Sends one account as a QIF file: the filename frame, the type header, an optional opening
	 * balance, then each transaction inside the date range as field lines closed by '^', and
	 * finally a finish frame.
	 */
	void exportQIF(Account account, int dateFormat, Date startDate, Date endDate, boolean includeOpeningBalance){
		    	    		    	    		    	

		int count = 0;
		
		show("Exporting " + account.name);
		
	 	sndFilename(account.name+".qif");

		TransactionStore ts = new TransactionStore(this,account);
	    int max = ts.getNumTransactions();
	    
   	   	// Maps the stored account type to a QIF type name; other types such as Bank are sent
   	   	// unchanged.
   	   	String qifType = account.type;
   	   	if (account.type.equals("Credit Card")) qifType = "CCard";
   	   	if (account.type.equals("Asset")) qifType = "Oth A";
   	   	if (account.type.equals("Liability")) qifType = "Oth L";

	 	exportLine("!Type:" + qifType);

		// The opening-balance record is dated with the transaction at the last index position, or
		// today when the account has none.
		if (includeOpeningBalance){
			Transaction t1 = new Transaction();
			
			if (max > 0){
				t1 = ts.getTransactionFromIndex(max-1);
			}
			else{
				t1.longDate = todayDate.getTime();
			}
			 
			genericDate.setTime(t1.longDate);
	    		exportLine("D" + setQIFDate(genericDate,dateFormat));
	    		exportLine("POpening Balance");
	    		exportLine("T" + Utilities.numberToString(account.open,false, isEuropeanNumberFormat, false));
			exportLine("Cx");
	    		exportLine("^");
	    	}
   		// Whole days are compared so a transaction on the start or end date is included whatever
   		// its time of day.
   		long startDays = Utilities.longToDays(startDate.getTime());
   	   	long endDays = Utilities.longToDays(endDate.getTime());
   	   	
   	   	// Walks the index from its last position down to 0.
   	   	for (int k=max-1; k>=0; k--){
   	   		Transaction t1 = ts.getTransactionFromIndex(k);
   	   		long transDays = Utilities.longToDays(t1.longDate);
	   		if  ((transDays < startDays) || (transDays > endDays)){continue;}
   	   	    	    
   		    genericDate.setTime(t1.longDate);
   			exportLine("D" + setQIFDate(genericDate,dateFormat));
   			exportLine("P" + t1.description);
   			exportLine("T" + Utilities.numberToString(t1.amount,false, isEuropeanNumberFormat, false));
   			if (!t1.reference.equals("")){exportLine("M" + t1.reference);}
   			// A transfer writes only its bracketed account, even when it also has splits.
   			if (t1.transferFlag){
   				exportLine("L[" + t1.transferAccount + "]");
   			}
   			else{
   				if (t1.splitFlag){
   					// Each split writes its memo, amount and category lines; the memo repeats the
   					// transaction description.
   					for (int l=0; l < t1.ss.size(); l++){
   						Split s1 = t1.ss.getSplit(l);
   						exportLine("E" + t1.description);
   						exportLine("$" + Utilities.numberToString(s1.amount,false, isEuropeanNumberFormat, false));
   						exportLine("S" + s1.category);
   					}
   				}
   				else{
   					exportLine("L" + t1.category);
   				}
   			}
   			if (t1.reconciled){exportLine("Cx");}
   			exportLine("^");
   			count++;
    	    if (count == count/50*50){show( count + " transactions" );}
   		}
	    ts.closeTransactionStore();
	    ts = null;
		sndFinish();
	    show("Finished exporting file");

	    return;
	}


	// effectively export only
	void exportCSV(Account account, int dateFormat, Date startDate, Date endDate, boolean includeOpeningBalance, boolean separateSplits, int exportType){
	    	
		// The caller passes the export-type choice index, where 0 is QIF, so 1 (CSV) becomes 0 and
		// 2 (TAB) becomes 1.
		exportFileType = exportType-1;
		
		int count = 0;
		// Running total in hundredths; it starts from the opening balance when that row is
		// included and otherwise from 0.
		int balance = 0;
		
		show("Exporting " + account.name);
		
		if (exportFileType==0){
			sndFilename(account.name+".csv");
		 	}
		 	
		if (exportFileType==1){
			sndFilename(account.name+".tab");
		 	}
		 	

		TransactionStore ts = new TransactionStore(this,account);
	    int max = ts.getNumTransactions();
	    
	    writeStartLine();
	    addString("Date", true);
	    addString("Description", true);
	    addString("Reference", true);
	    addString("Category", true);
	    addString("Amount", true);
	    addString("Running Total", true);
	    addString("Account", false);
	    exportLine(textLine);
	    
		if (includeOpeningBalance){
			Transaction t1 = new Transaction();
			
			if (max > 0){
				t1 = ts.getTransactionFromIndex(max-1);
			}
			else{
				t1.longDate = todayDate.getTime();
			}

	    	writeStartLine();
	    	
			genericDate.setTime(t1.longDate);
	    		addString(setQIFDate(genericDate,dateFormat), true);

	    		addString("Opening Balance", true);
	    		addString("", true);
	    		addString("", true);
	    		addString(Utilities.numberToString(account.open,false, isEuropeanNumberFormat, false), true);
	    		balance += account.open;
	    		addString(Utilities.numberToString(balance,false, isEuropeanNumberFormat, false), true);
	    		addString(account.name,false);
	    	    exportLine(textLine);
	    	}
   		long startDays = Utilities.longToDays(startDate.getTime());
   	   	long endDays = Utilities.longToDays(endDate.getTime());
   	   	
   	   	for (int k=max-1; k >=0; k--){
   	   		Transaction t1 = ts.getTransactionFromIndex(k);
   	   		long transDays = Utilities.longToDays(t1.longDate);
	   		if ((transDays < startDays) || (transDays > endDays)){continue;}
   	   		// Each split gets its own row with its own category and amount, and the running total
   	   		// moves by the split amount.
   	   		if (separateSplits & t1.splitFlag){
   				for (int l=0; l < t1.ss.size(); l++){
   					Split s1 = t1.ss.getSplit(l);
   					writeStartLine();
   					
   				    genericDate.setTime(t1.longDate);
   					addString(setQIFDate(genericDate,dateFormat), true);

   					addString(t1.description, true);
   					addString(t1.reference, true);
   					addString(s1.category, true);
   					addString(Utilities.numberToString(s1.amount,false, isEuropeanNumberFormat, false), true);
   					balance += s1.amount;
   					addString(Utilities.numberToString(balance,false, isEuropeanNumberFormat, false), true);
   					addString(account.name, false);
   					exportLine(textLine);
   					count++;
   					if (count == count/50*50){show( count + " transactions" );}
   				}
   			}
   			else{
   				writeStartLine();
   				
   			    genericDate.setTime(t1.longDate);
   				addString(setQIFDate(genericDate,dateFormat), true);

   				addString(t1.description, true);
   				addString(t1.reference, true);
   				if (t1.transferFlag){
   					// Transfers show the other account in brackets and unseparated splits show
   					// (Split), mirroring the QIF category field.
   					addString("[" + t1.transferAccount + "]",true);
   				}
   				else{
   					if (t1.splitFlag){
   	   					addString("(Split)",true);
   					}
   					else{
   	   					addString(t1.category, true);
   					}
   				}
	   			addString(Utilities.numberToString(t1.amount,false, isEuropeanNumberFormat, false), true);
	   			balance += t1.amount;
	   			addString(Utilities.numberToString(balance,false, isEuropeanNumberFormat, false), true);
	   			addString(account.name, false);
	   	   	    exportLine(textLine);
   	   			count++;
    	   	    if (count == count/50*50){show( count + " transactions" );}
   				}
   			}
	    ts.closeTransactionStore();
	    ts = null;
		sndFinish();
	    show("Finished exporting file");
	}
	
	/**
	 * In CSV mode writeStartLine opens the first quote, each field but the last is followed by ","
	 * and an opening quote, and the last closes with a quote, so "a" then "b" gives "a","b". In
	 * TAB mode fields are joined by tabs with no trailing tab.
	 */
	void addString(String s, boolean addTab){
		textLine += s;
		if (exportFileType==0){
			if (addTab){
					textLine += "\",\"";
			}
			else{
				textLine += "\"";
			}	    				
		}
		else{
			if (addTab){
				textLine += "\t";
				}			
			}
	}
	
	
	void writeStartLine(){
		textLine = "";
		if (exportFileType==0){
			textLine += "\"";
		}
	}
	
	/**
	 * Returns the start of the last occurrence of s2 in s1 by testing positions from the end
	 * backwards, or -1 when none is found from position 1 onwards.
	 */
	int lastIndexOf(String s1, String s2){
			
		for (int i=s1.length()-s2.length(); i>0; i--){
		   if (s1.substring(i,i+s2.length()).equals(s2)){return i;}  
		} 	
		return -1;
	}

	/**
	 * Integer.parseInt throws NumberFormatException on a non-digit date part, and nothing in
	 * importQIF catches it.
	 */
	int getInt(String s1){
		return Integer.parseInt(s1);
	}

	/**
	 * Each export line travels as one text frame.
	 */
	void exportLine(String s){		
		sndText(s);		
	}

	/**
	 * Formats a date for export in the same layouts the import accepts: formats 0 to 3 use a
	 * two-digit year, 4 and 5 a four-digit year, 2 and 3 a dot, and the year follows an
	 * apostrophe. 5 March 2007 gives "05/03'07" for format 0, "03.05'07" for format 3 and
	 * "2007-03-05" for format 6.
	 */
	String setQIFDate(Date d1, int dateFormat){

		String s1;
		String separator = "/";
		
		if ((dateFormat == 2) || (dateFormat == 3)){separator = ".";}

		Calendar cal1 = Calendar.getInstance();

		cal1.setTime(d1);
		
 	    s1 = "" + cal1.get(Calendar.DATE);
 	    if (s1.length() < 2){s1 = "0" + s1;}
	    int x = cal1.get(Calendar.MONTH) + 1;  	     	    	    	
	    String s2 = "" + x;
	    if (s2.length() < 2){s2 = "0" + s2;}
	    // Takes the last two digits of a four-digit year; formats above 3 replace it with the full
	    // year.
	    String s3 = ("" +cal1.get(Calendar.YEAR)).substring(2,4);

	    if (dateFormat > 3){
	    	s3 = "" + cal1.get(Calendar.YEAR);
	    }
	    
	 	if (dateFormat == 6){
	 		return s3+"-"+s2+"-"+s1;
	 	}

	 	if ((dateFormat == 0) || (dateFormat == 2)){
			return s1+separator+s2+"'"+s3;
	 	}
		else{
			return s2+separator+s1+"'"+s3;
		}
	}
	
	/**
	 * Builds the QIF import and export form. Its choice indexes carry meaning elsewhere: the date
	 * types are listed in the order of the dateFormat codes 0 to 6, export type 0 is QIF, and All
	 * Accounts is appended last so its index equals the account count, which processExport tests.
	 */
	void getExportQifOptions(){

		qifForm = new Form("Import/Export QIF");

		cgAccount = new ChoiceGroup("Account", ChoiceGroup.EXCLUSIVE);
		AccountStore as = new AccountStore(this);
		int accountCount = as.getNumAccounts();
		Account account;
		for (int i=0; i < accountCount; i++){
			account = as.getAccountFromIndex(i);
			cgAccount.append(account.name,null);
		}
		cgAccount.append("All Accounts (export only)",null);
		qifForm.append(cgAccount);
		
		as.closeAccountStore();
		as = null;
		
		fromDateField = new DateField("From Date", DateField.DATE);
		// The start date defaults to the epoch, so every transaction up to today is in range by
		// default.
		fromDateField.setDate(new Date(0));
		qifForm.append(fromDateField);
		toDateField = new DateField("To Date", DateField.DATE);
		toDateField.setDate(new Date());
		qifForm.append(toDateField);
		

		cgDateType = new ChoiceGroup("Date Type", ChoiceGroup.EXCLUSIVE);
		cgDateType.append("dd/mm'yy",null);
		cgDateType.append("mm/dd'yy",null);
		cgDateType.append("dd.mm'yy",null);
		cgDateType.append("mm.dd'yy",null);
		cgDateType.append("dd/mm'yyyy",null);
		cgDateType.append("mm/dd'yyyy",null);
		cgDateType.append("yyyy-mm-dd",null);
		qifForm.append(cgDateType);

		cgOpeningBalance = new ChoiceGroup("Include opening balance", ChoiceGroup.EXCLUSIVE);
		cgOpeningBalance.append("Yes",null);
		cgOpeningBalance.append("No",null);
		qifForm.append(cgOpeningBalance);

		cgSeparateSplits = new ChoiceGroup("Separate splits", ChoiceGroup.EXCLUSIVE);
		cgSeparateSplits.append("Yes",null);
		cgSeparateSplits.append("No",null);
		qifForm.append(cgSeparateSplits);

		cgExportType = new ChoiceGroup("Export type", ChoiceGroup.EXCLUSIVE);
		cgExportType.append("QIF",null);
		cgExportType.append("CSV",null);
		cgExportType.append("TAB",null);
		qifForm.append(cgExportType);
		
		qifForm.addCommand(importCommand);
		qifForm.addCommand(exportCommand);
		qifForm.setCommandListener(this);

		display.setCurrent(qifForm);
		
	}
	
	/**
	 * Only asks the peer for its data; the restore itself runs in importData on the reader thread
	 * once the peer's data-start frame arrives.
	 */
	void processImport(){
	    	
	    display.setCurrent(monitorConn);
	    
	    sndRequestData();
	    

	}

	
	/**
	 * Replaces every store's contents with the peer's data. The sections come in a fixed order,
	 * accounts, categories, currencies, standing orders, regulars, investments, transactions and
	 * preferences, the same order exportData sends. Each section is a title, then all local
	 * records are deleted, then a count and that many records are saved as new. Transfers are
	 * linked afterwards by matching day and negated amount.
	 */
	void importData(){
	  
    	// Per account name, a table of that account's transfers, filled while transactions arrive
    	// and used by the linking pass.
    	Hashtable dateLinkHt;
    	dateLinkHt = new Hashtable();
    	
    	accountHt = new Hashtable();
    	categoryHt = new Hashtable();
    	investmentHt = new Hashtable();
    	currencyHt = new Hashtable();
    	standingOrderHt = new Hashtable();
    	regularHt = new Hashtable();
    	transactionHt = new Hashtable();
    	
	    String s2 = receiveText();
	    show("Deleting Previous " + s2);
	    AccountStore as = new AccountStore(this);	    
	    RecordEnumeration re1 = as.getAccounts();
	    Account a1;
	    // A record whose id cannot be read is skipped; the rest are still deleted.
	    while (re1.hasNextElement()) {
	    	try{
	    		a1 = as.getAccount(re1.nextRecordId());	    		
				as.deleteAccount(a1);
	    	}
	    	catch (RecordStoreException e){
	    	}
		}
   		re1.destroy();
   		re1 = null;

	    show("Receiving " + s2);
		// The count comes first so exactly that many record frames are read.
		int count = receiveNumber();
		int index;
		for (index=0; index < count; index++) {
			byte [] buffer = receiveRecord();
			Account account = as.fromByteArray(buffer);
			as.saveNewAccount(account);
		}
		as.closeAccountStore();
		as = null;
	    
	    receiveSeparator();
	    
	    s2 = receiveText();
	    show("Deleting Previous " + s2);
		    CategoryStore cs = new CategoryStore(this);
		    RecordEnumeration re2 = cs.getCategories();
		    Category c1;
		    while (re2.hasNextElement()) {
		    	try{
		    		c1 = cs.getCategory(re2.nextRecordId());	    		
		    		cs.deleteCategory(c1);
		    	}
		    	catch (RecordStoreException e){
		    	}
			}
	   	re2.destroy();
	   	re2 = null;
	    show("Receiving " + s2);
		count = receiveNumber();
		for (index=0; index < count; index++) {
			byte [] buffer = receiveRecord();
			Category category = cs.fromByteArray(buffer);
			cs.saveNewCategory(category);
		}
		cs.closeCategoryStore();
		cs = null;
	    
	    receiveSeparator();
	    
	    s2 = receiveText();
	    show("Deleting Previous " + s2);
		    CurrencyStore crs = new CurrencyStore(this);
		    RecordEnumeration re7 = crs.getCurrencies();
		    Currency crr1;
		    while (re7.hasNextElement()) {
		    	try{
		    		crr1 = crs.getCurrency(re7.nextRecordId());	    		
		    		crs.deleteCurrency(crr1);
		    	}
		    	catch (RecordStoreException e){
		    	}
			}
	   	re7.destroy();
	   	re7 = null;
	    show("Receiving " + s2);
		count = receiveNumber();
		for (index=0; index < count; index++) {
			byte [] buffer = receiveRecord();
			Currency currency = crs.fromByteArray(buffer);
			crs.saveNewCurrency(currency);
		}
		crs.closeCurrencyStore();
		crs = null;
		
	    receiveSeparator();
		
	    s2 = receiveText();
	    show("Deleting Previous " + s2);
		    StandingOrderStore sos = new StandingOrderStore(this);
		    RecordEnumeration re3 = sos.getStandingOrders();
		    StandingOrder s1;
		    while (re3.hasNextElement()) {
		    	try{
		    		s1 = sos.getStandingOrder(re3.nextRecordId());	    		
		    		sos.deleteStandingOrder(s1);
		    	}
		    	catch (RecordStoreException e){
		    	}
			}
	   	re3.destroy();
	   	re3 = null;
	    show("Receiving " + s2);
		count = receiveNumber();
		for (index=0; index < count;index++) {
			byte [] buffer = receiveRecord();
			StandingOrder standingOrder = sos.fromByteArray(buffer);
			// Shifts the dates by the chosen offset so the peer's times line up with the phone's.
			standingOrder.longProcessingDate += hoursOffset;
			standingOrder.longStartDate += hoursOffset;
			standingOrder.longEndDate += hoursOffset;
			sos.saveNewStandingOrder(standingOrder);
		}
		sos.closeStandingOrderStore();
		sos = null;
	    
	    receiveSeparator();
		
	    s2 = receiveText();
	    show("Deleting Previous " + s2);
		    RegularStore rs = new RegularStore(this);
		    RecordEnumeration re4 = rs.getRegulars();
		    Regular r1;
		    while (re4.hasNextElement()) {
		    	try{
		    		r1 = rs.getRegular(re4.nextRecordId());	    		
		    		rs.deleteRegular(r1);
		    	}
		    	catch (RecordStoreException e){
		    	}
			}
	   	re4.destroy();
	   	re4 = null;
	    show("Receiving " + s2);
		count = receiveNumber();
		for (index=0; index < count; index++) {
			byte [] buffer = receiveRecord();
			Regular regular = rs.fromByteArray(buffer);
			rs.saveNewRegular(regular);
		}
		rs.closeRegularStore();
		rs = null;
	    
	    receiveSeparator();
		
	    s2 = receiveText();
	    show("Deleting Previous " + s2);
		    InvestmentStore iits = new InvestmentStore (this);
		    RecordEnumeration re5 = iits.getInvestments();
		    Investment iit1;
		    while (re5.hasNextElement()) {
		    	try{
		    		iit1 = iits.getInvestment(re5.nextRecordId());
		    		iits.deleteInvestment(iit1);
		    	}
		    	catch (RecordStoreException e){
		    	}
			}
	   	re5.destroy();
	   	re5 = null;
	    show("Receiving " + s2);
		count = receiveNumber();
		for (index=0; index < count; index++) {
			byte [] buffer = receiveRecord();
			Investment investment = iits.fromByteArray(buffer);
			investment.priceLongDate += hoursOffset;
			iits.saveNewInvestment(investment);
		}
		iits.closeInvestmentStore();
		iits = null;
	    
	    // No separator is read after the investments, but waitForCode skips bytes until a '|' and
	    // text-code pair, so the separator frame the peer sends is passed over.
	    s2 = receiveText();
	    show("Deleting Previous " + s2);
	    // A blank Account gives a store handle over all transactions rather than one account's.
	    TransactionStore ts = new TransactionStore(this,new Account());
	    RecordEnumeration re6 = ts.getTransactions();
	    Transaction t1;
	    while (re6.hasNextElement()) {
	    	try{
	    		t1 = ts.getTransaction(re6.nextRecordId());
	    		ts.deleteTransaction(t1);
	    	}
	    	catch (RecordStoreException e){
	    	}
		}
   		re6.destroy();
   		re6 = null;
	    
	    show("Receiving " + s2);
		count = receiveNumber();

		for (index=0; index < count; index++) {
			byte [] buffer = receiveRecord();
			Transaction transaction = ts.fromByteArray(buffer);

			transaction.longDate += hoursOffset;
			Account tmpAccount1 = new Account();
			tmpAccount1.name = transaction.account;
			// Each save is bracketed by getIndex and setIndex for an account object carrying only
			// the transaction's account name.
			ts.getIndex(tmpAccount1);
			ts.saveNewTransaction(transaction);
			ts.setIndex(tmpAccount1);
			
			// Transfers are also indexed into a per-account table in dateLinkHt through ts.ht,
			// which is swapped in and out for each one.
			if (transaction.transferFlag){
				  if (dateLinkHt.containsKey(transaction.account)){
					  ts.ht = (Hashtable) dateLinkHt.get(transaction.account);
				  }
				  else{
					  ts.ht = new Hashtable();				    	
				  }				
				ts.addIndex(transaction);
				dateLinkHt.put(transaction.account,ts.ht);

				}
			
				// Progress every 100 records, counted from 1.
				if ((index+1) ==(index+1)/100*100){show(""+(index+1) + " transactions");}
			
		}
		ts.closeTransactionStore();
		ts = null;
	    
	    receiveSeparator();

	    s2 = receiveText();
	    show("Receiving " + s2);
		    PreferenceStore ps = new PreferenceStore(this);
	    	ps.getPreferences();
			byte [] buffer = receiveRecord();
			// The received preferences replace the local ones only when Overwrite was chosen;
			// otherwise only the password is taken from them.
			if (overwritePreferences){
	    		ps.fromByteArray(buffer);
	    	}
	    	else{
	    		ps.getPasswordOnly(buffer);
	    	}
		    ps.savePreferences();
		    ps.closePreferenceStore();
		ps = null;
		
		// The data-finish frame must arrive before linking starts, so any remaining frames are
		// consumed first.
		waitForCode('|',RCV_DATAFINISH);
    	
		// Link transfers
		
		show("Linking Transfers");

		TransactionStore ts2 = new TransactionStore(this, new Account());		

		long transDays, origTransDays;
	   	
		AccountStore as2 = new AccountStore(this);
	    Account linkAccount;
	    int accountNumber = as2.getNumAccounts();
	   	for (int j=0; j < accountNumber; j++){
			linkAccount = as2.getAccountFromIndex(j);
	    	show(linkAccount.name);

			// Only accounts that received transfers are walked.
			if (dateLinkHt.containsKey(linkAccount.name)){
				
				ts2.getIndex(linkAccount);

				int maxj = ts2.ht.size();
        	   	
		   	   	for (int k=0; k < maxj; k++){
		   	   		Transaction t2 = ts2.getTransactionFromIndex(k);

					// A transfer to its own account is skipped.
					if(t2.account.equals(t2.transferAccount)){continue;}
	
					if (dateLinkHt.containsKey(t2.transferAccount)){
						
						Hashtable tmpHt = (Hashtable) dateLinkHt.get(t2.transferAccount);
					
						int maxl = tmpHt.size();
						long checkDays;

						origTransDays = Utilities.longToDays(t2.longDate);

						// Scans the transfer account's table from position 0 for an entry on the
						// same day whose transaction has the negated amount, and links the first
						// one found. The loop stops at the first entry dated before t2's day, so
						// the table must run from later to earlier days for later entries to be
						// reached.
						for (int l=0; l < maxl; l++){
							
							LongId li = (LongId) tmpHt.get(new Short((short) l));
							checkDays = Utilities.longToDays(li.key);
							transDays = Utilities.longToDays(t2.longDate);
						    
							if (transDays == checkDays){
					    		Transaction t3 = ts2.getTransaction(li.id);
					    		if (t2.amount == -t3.amount){
	   		    		  			// Only t2's side is written here; the matching record gets its
	   		    		  			// own link when its account is walked.
	   		    		  			t2.transferAccountId = t3.id;
	   		    		  			ts2.saveExistingTransaction(t2);
	   		    		  			break;
					    	    }

							}
							
							if (origTransDays > checkDays){break;}
							
					    }
							
					}
				}
			
			}
	    	
		}
		
		as2.closeAccountStore();
  		as2 = null;
  		
		ts2.closeTransactionStore();
		ts2 = null;

	    show("Finished importing data");
	    
	    display.setCurrent(optionForm);

	}
	
	/**
	 * Sends every store to the peer in the order importData reads them: a data-start frame, then
	 * for each store a title, a record count and each record, separated by separator frames, and
	 * finally the preferences record and a finish frame.
	 */
	void exportData(){
		show("Started exporting data");
		
		sndDataStart();
		sndText("Accounts");

	    show("Sending Accounts");
	    AccountStore as = new AccountStore(this);
	    
	    int max = as.getNumAccounts();
	    // The count sent must equal the number of records the enumeration yields, since the peer
	    // reads exactly that many.
	    sndNumber(as.getNumAccounts());
	   	int recId=0;

	    	RecordEnumeration re6 = as.getAccounts();
	    				    					
	   		while (re6.hasNextElement()) {
	    	    try {
				    recId = re6.nextRecordId();
	     		}
	    		catch (RecordStoreException e) {
					System.err.println(e + " in6");
	    			}

	    		sndRecord(as.toByteArray(as.getAccount(recId)));			
			}
	    re6.destroy();
	    re6 = null;
	    
	    as.closeAccountStore();
		as = null;

		sndSeparator();
		sndText("Categories");
		
	    show("Sending Categories");
	    CategoryStore cs = new CategoryStore(this);

	    max = cs.getNumCategories();
	    sndNumber(max);
		recId = 0;
	    
	    	RecordEnumeration re5 = cs.getCategories();
	    
	   		while (re5.hasNextElement()) {
	    	    try {
				    recId = re5.nextRecordId();
	     		}
	    		catch (RecordStoreException e) {
					System.err.println(e + " in6a");
	    			}

	    		sndRecord(cs.toByteArray(cs.getCategory(recId)));
			}
		re5.destroy();
		re5 = null;
	    
	    cs.closeCategoryStore();
		cs = null;

		sndSeparator();
		sndText("Currencies");
		
	    show("Sending Currencies");
	    CurrencyStore crs = new CurrencyStore(this);

		max = crs.getNumCurrencies();
		sndNumber(max);
		recId = 0;
	    
	    	RecordEnumeration re9 = crs.getCurrencies();
	    
	   		while (re9.hasNextElement()) {
	    	    try {
				    recId = re9.nextRecordId();
	     		}
	    		catch (RecordStoreException e) {
					System.err.println(e + " in6b");
	    			}

	    		sndRecord(crs.toByteArray(crs.getCurrency(recId)));
			}
	    re9.destroy();
	    re9 = null;
	    
		crs.closeCurrencyStore();
		crs = null;
		
		sndSeparator();
		sndText("Standing Orders");
		
	    show("Sending Standing Orders");
	    StandingOrderStore sos = new StandingOrderStore(this);

	    max = sos.getNumStandingOrders();
	    sndNumber(max);
		recId = 0;
	    
	    	RecordEnumeration re8 = sos.getStandingOrders();
	    	
	   		while (re8.hasNextElement()) {
	    	    try {
				    recId = re8.nextRecordId();
	     		}
	    		catch (RecordStoreException e) {
					System.err.println(e + " in6c");
	    			}

	    		sndRecord(sos.toByteArray(sos.getStandingOrder(recId)));
			}
	    re8.destroy();
	    re8 = null;
	    
		sos.closeStandingOrderStore();
		sos = null;
		
		sndSeparator();
		sndText("Regulars");
		
	    show("Sending Regulars");
	    RegularStore rs = new RegularStore(this);

		max = rs.getNumRegulars();
		sndNumber(max);
		recId = 0;

	    	RecordEnumeration re7 = rs.getRegulars();
	    	
	   		while (re7.hasNextElement()) {
	    	    try {
				    recId = re7.nextRecordId();
	     		}
	    		catch (RecordStoreException e) {
					System.err.println(e + " in6d");
	    			}

	    		sndRecord(rs.toByteArray(rs.getRegular(recId)));
			}

	   	re7.destroy();
	   	re7 = null;
	    
		rs.closeRegularStore();
		rs = null;
		
		sndSeparator();
		sndText("Investments");
		
	    show("Sending Investments");
	    InvestmentStore iits = new InvestmentStore (this);

		max = iits.getNumInvestments();
		sndNumber(max);
		recId = 0;

	    	RecordEnumeration re11 = iits.getInvestments();
	    				    					
	   		while (re11.hasNextElement()) {
	    	    try {
				    recId = re11.nextRecordId();
	     		}
	    		catch (RecordStoreException e) {
					System.err.println(e + " in6d");
	    			}

	    		sndRecord(iits.toByteArray(iits.getInvestment(recId)));			
			}
	   	re11.destroy();
	   	re11 = null;
	    
	    iits.closeInvestmentStore();
	    iits = null;

		sndSeparator();
		sndText("Transactions");
		
	    show("Sending Transactions");

	    TransactionStore ts = new TransactionStore(this,new Account());
	    
	    // Counts transactions of all accounts, matching the enumeration over every record below.
	    max = ts.getNumAllTransactions();
    	sndNumber(max);
	    
   		recId=0;
    	
	    RecordEnumeration re10 = ts.getTransactions();
	    
	    int count = 0;
	    while (re10.hasNextElement()) {
		   	try {
		   		recId = re10.nextRecordId();
     		}
    		catch (RecordStoreException e) {
				System.err.println(e + " in6c");
    			}
		    	    
   			sndRecord(ts.toByteArray(ts.getTransaction(recId)));
   			count++;
   			if (count == count/100*100){show(count + " transactions");}
   			
		}
		re10.destroy();
		re10 = null;
	    
	    ts.closeTransactionStore();
		ts = null;
		
		sndSeparator();
		sndText("Preferences");
		
	    show("Sending Preferences");
	    PreferenceStore ps = new PreferenceStore(this);
	    ps.getPreferences();
   		// Preferences go as one record after getPreferences has loaded them.
   		sndRecord(ps.toByteArray());
   		ps.closePreferenceStore();
		ps = null;
		
		sndFinish();
		show("Finished exporting data");
	    
	    display.setCurrent(optionForm);
	}
			
	/**
	 * Handles both commands of the QIF form, told apart by label. A choice below the account count
	 * picks one account; the last choice, All Accounts, exports each account in turn and does
	 * nothing for Import.
	 */
	void processExport(){
    	
    	display.setCurrent(monitorConn);
	    
	    
    	// Kept in a field because importQIF later reads it as its opening-balance flag when the
    	// peer's QIF arrives.
    	includeOpeningBalance = true;
    	boolean separateSplits = true;
    	
    	// Index 1 in both choice groups is No.
    	if (cgOpeningBalance.getSelectedIndex() == 1){includeOpeningBalance = false;}
    	if (cgSeparateSplits.getSelectedIndex() == 1){separateSplits = false;}
    	
    	// 0 means QIF; 1 and 2 go to exportCSV, which subtracts one.
    	int exportType = cgExportType.getSelectedIndex();

	    AccountStore as = new AccountStore(this);
	    int pos = cgAccount.getSelectedIndex();
	    int max = as.getNumAccounts();
	    
	    if (pos < max){
	    	
	    	account = as.getAccountFromIndex(pos);
	    	
	    	if (label.equals("Export")){
	    		
	    		if (exportType == 0){	    		
	    		exportQIF(account, cgDateType.getSelectedIndex(), fromDateField.getDate(), toDateField.getDate(), includeOpeningBalance);	    	
	    		}

	    		else{
	    		exportCSV(account, cgDateType.getSelectedIndex(), fromDateField.getDate(), toDateField.getDate(), includeOpeningBalance, separateSplits, exportType);	    	
	    		}
	    		
	    		}
	    	
	    	if (label.equals("Import")){
				
	    		// The account name is remembered so handleReceiveData can pass it to importQIF;
	    		// the request carries the file name the peer should send, and the import runs when
	    		// the peer's QIF start frame arrives.
	    		exportAccount = account.name;	    		
	    		sndRequestQIF();
	        	sndText(exportAccount+".qif");
	    		as.closeAccountStore();
	    		as = null;	    		
	    		return;
	    		}
	    	}
	    		
	    else if (!label.equals("Import")){
	    	for (int j=0; j<max; j++){
		    	account = as.getAccountFromIndex(j);
	    		if (exportType == 0){	    		
		    		exportQIF(account, cgDateType.getSelectedIndex(), fromDateField.getDate(), toDateField.getDate(), includeOpeningBalance);	    	
		    		}
				
		
		    		else{
	    			exportCSV(account, cgDateType.getSelectedIndex(), fromDateField.getDate(), toDateField.getDate(), includeOpeningBalance, separateSplits, exportType);	    	
		    		}
			    }
	    		}
	    
	    as.closeAccountStore();
		as = null;
	    
	    display.setCurrent(optionForm);
	}

	
	/**
	 * Dispatches on the command label and the screen it came from. The label is kept in a field
	 * for processExport; background jobs start on new threads with runMode set first.
	 */
	public void commandAction(Command c, Displayable d){

		label = c.getLabel();
		System.out.println(c.getLabel());
		
		if (label.equals("Exit")) {
		   	destroyApp(true);
		   	return;
		   }
		   
		if(d == optionForm){
	
			if (label.equals("Action")) {
		
				// The option choices are, in order, QIF form, data import, data export and sort,
				// matching the list built under Connect.
				if (cgOption.getSelectedIndex() == 0){
					getExportQifOptions();
				}
			    if (cgOption.getSelectedIndex() == 1){
			    	timeOffsetForm = new Form("Time Offset");
			    	hoursField = new TextField("Hours","0",3,TextField.NUMERIC);
			    	timeOffsetForm.append(hoursField);
			    	
			    	cgPreferences = new ChoiceGroup("Preferences", ChoiceGroup.EXCLUSIVE);
			    	cgPreferences.append("Keep",null);
			    	cgPreferences.append("Overwrite",null);
			    	timeOffsetForm.append(cgPreferences);
			    	
			    	timeOffsetForm.addCommand(okCommand);
			    	timeOffsetForm.setCommandListener(this);
			    	display.setCurrent(timeOffsetForm);
			    }
			    if (cgOption.getSelectedIndex() == 2){
			    	display.setCurrent(monitorConn);
			    	runMode = 3;
			    	Thread t2 = new Thread (this);
					t2.start ();

			    }
			    if (cgOption.getSelectedIndex() == 3){
			    	display.setCurrent(monitorConn);
			    	runMode = 1;
			    	Thread t3 = new Thread (this);
					t3.start ();
			    }
				
		    }
			if (label.equals("Connect")) {
				display.setCurrent(deviceForm);				
				// Removes the start prompt appended in the constructor and puts the option choices
				// in its place.
				optionForm.delete(0);
				
			    cgOption = new ChoiceGroup("Options",ChoiceGroup.EXCLUSIVE);
			    cgOption.append("Import/Export QIF",null);
			    cgOption.append("Import Data",null);
			    cgOption.append("Export Data",null);
			    cgOption.append("Sort",null);
			    optionForm.append(cgOption);
	
			    return;
			
			}
		    
			if (label.equals("About")){
	
			    about = new Form("About TortaVia");
		
				about.append("\nTortaVia Version 1.38");
				about.append("\n\n(c) Sam Taylor & Example Software, 2004-2007");
				about.append("\nwww.software.example");
				about.append("\ninfo@software.example");
			    
			    about.addCommand(okCommand);
			    about.setCommandListener(this);
			    display.setCurrent(about);
			}
	
		} // END OPTIONS
		   
	    // Any command on the device form starts the service search for the selected device.
	    if (d == deviceForm) {
	    
	    	searchForServices();
	    	return;
	    }
	    
	    if (d == qifForm){
	    	runMode = 2;
	    	Thread t4 = new Thread (this);
			t4.start ();
	    }

		if (d == timeOffsetForm){	    	
	    	try {
	    		// Non-numeric input means no offset; 2 hours becomes 7,200,000 milliseconds.
	    		hoursOffset = Integer.parseInt(hoursField.getString());
	    	} catch (NumberFormatException e) {
	    		hoursOffset = 0;
	    	}
	    	hoursOffset *= 3600000;
	    	if (cgPreferences.getSelectedIndex() > 0){overwritePreferences = true;}
	    	display.setCurrent(monitorConn);
	    	runMode = 4;
	    	Thread t6 = new Thread (this);
			t6.start ();
		}
	    	
	    if (d == passwordForm){
	    	if(passwordField.getString().equals(password)){
			    display.setCurrent(optionForm);
			}
	    	else{
	    		Alert alert = new Alert("Password error");
	    		alert.setTimeout(1500);
	    		alert.setType(AlertType.ERROR);
	    		display.setCurrent(alert,passwordForm);
	    		passwordError++;
	    		// The third wrong password ends the MIDlet.
	    		if (passwordError == 3){destroyApp(true);}
			    }
		}
		if (d == about) {
			display.setCurrent(optionForm);
			}
		
	}
       
    /**
     * Runs on the thread started in startApp. Fills bluetoothDevices from the cached and pre-known
     * devices, then starts a general inquiry whose results arrive through deviceDiscovered and
     * inquiryCompleted.
     */
    private void bluetoothDiscovery() {
    	printString("DISCOVER START");
    	deviceForm.setTitle("Searching Devices");
        LocalDevice local = null;

        try {
        	printString("getLocalDevice");
            local = LocalDevice.getLocalDevice();
        } 
        catch (BluetoothStateException e) {
        	printString("BluetoothStateException: " + e);
        	return;
        }

        printString("getDiscoveryAgent");
        discoveryAgent = local.getDiscoveryAgent();

        try {
        	printString("retrieveDevices(DiscoveryAgent.CACHED)");
            RemoteDevice[] btDevices = discoveryAgent.retrieveDevices(
                            DiscoveryAgent.CACHED);

            if (btDevices != null) {
                for (int i = 0; i < btDevices.length; i++) {
                    bluetoothDevices.put(btDevices[i].
                                        getFriendlyName(false),
                                        btDevices[i]);
                    printString("Device (cached): " + 
                            (btDevices[i].getFriendlyName(false)) + 
                            " " + btDevices[i].getBluetoothAddress());
                }
            }

            printString("retrieveDevices(DiscoveryAgent.PREKNOWN)");
            btDevices = discoveryAgent.retrieveDevices(
                            DiscoveryAgent.PREKNOWN);

            if (btDevices != null) {
                for (int i = 0; i < btDevices.length; i++) {
                    bluetoothDevices.put(btDevices[i].
                                        getFriendlyName(false),
                                        btDevices[i]);
                    printString("Device (cached): " + 
                            (btDevices[i].getFriendlyName(false)) + 
                            " " + btDevices[i].getBluetoothAddress());
                }
            }

        }
        catch (IOException e) {
            printString("Exception (b2): " + e);
        }
          
        try {
        	printString("startInquiry(DiscoveryAgent.GIAC, this)");
            discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
        } 
        catch (BluetoothStateException e) {
        	printString("Exception (b3): " + e);
        }
        printString("return from bluetoothDiscovery()");
    }

    /**
     * Called by the discovery agent for each device the inquiry finds; a failure to read the name
     * only logs.
     */
    public void deviceDiscovered(
        RemoteDevice btDevice,
        DeviceClass arg1) {
        try {
        	printString("ADD : " + btDevice.getFriendlyName(false));
            bluetoothDevices.put(btDevice.getFriendlyName(false), btDevice);
        }
        catch (Exception e) {
        	printString("Exception (b4): " + e);
        }
    }

    /**
     * The device form is rebuilt only after the inquiry ends, so it lists every device collected
     * so far.
     */
    public void inquiryCompleted(int reason) {
    	printString("inquiryCompleted! " + reason);
        bluetoothCopyDeviceTableToList();
 		deviceForm.setTitle("DEVICES LIST");
    }

    private void bluetoothCopyDeviceTableToList() {
        int i = deviceForm.size();
        // Deletes from the last item down because deleting shifts the later items' indexes.
        for (;i > 0; i--) {
        	deviceForm.delete(i-1);
        }
        cgDevice = new ChoiceGroup("Devices", ChoiceGroup.EXCLUSIVE);
        Enumeration keys = bluetoothDevices.keys();
        String s;
        while (keys.hasMoreElements()) {
            try {
                s = (String) keys.nextElement();
                cgDevice.append(s,null);
            }
            catch (Exception e) {
            }
        }
        deviceForm.append(cgDevice);
    }
    
    /**
     * Looks up the selected name in bluetoothDevices and searches that device for RFCOMM services;
     * results come through servicesDiscovered and serviceSearchCompleted. Unless no device is
     * selected or found, the option form then offers Action instead of Connect.
     */
    private void searchForServices() {
        foundService = false;
        int n = (cgDevice == null) ? -1 : cgDevice.getSelectedIndex();
        if(n == -1) {
        	printString("Nothing selected!");
        	return;
        }

        try {
            String key = cgDevice.getString(n);
 			
        	printString(key);
            RemoteDevice remoteDevice = (RemoteDevice) bluetoothDevices.get(key);
            if(remoteDevice == null) {
            	printString("No remote device!");
            	return;
            }
            

 			display.setCurrent(monitorConn);
            show("Connecting, please wait...");

            UUID[] uuidSet = new UUID[1];
            uuidSet[0] = new UUID(UUID_RFCOMM);

           	try {
        		// A null attribute set asks only for the default attributes.
        		discoveryAgent.searchServices(null, uuidSet,
                      remoteDevice, this);
            }
           	catch (BluetoothStateException e) {
	                	printString("Exception (b6): " + e);
            }
        }
        catch (Exception e) {
        	printString("Exception (b7): " + e);
        }
        optionForm.removeCommand(connectCommand);
        optionForm.addCommand(actionCommand);
    }

    /**
     * Keeps the first record whose connection URL uses the btspp protocol; foundService stops
     * later callbacks from replacing it.
     */
    public void servicesDiscovered(
    int transId, ServiceRecord[] servRecord) {
        if(foundService) return;
        for (int i=0; i<servRecord.length; i++) {
            try {
                int [] attrIDs = servRecord[i].getAttributeIDs();
                for (int k=0; k<attrIDs.length; k++) {
                	printString(" " + attrIDs[k]);
                }
                String url = servRecord[i].getConnectionURL(
                                ServiceRecord.NOAUTHENTICATE_NOENCRYPT,
                                false);
                // The protocol is the URL text before the first colon.
                String protocol = 
                    url.substring(0,url.indexOf(':'));
                printString("fnd "+protocol);
                if (protocol.equals("btspp")) {
                    record = servRecord[i];
                	printString("record URL=" + url);
                    foundService = true;
                    return;
                }
            }
            catch (Exception e) {
            	printString("Exception (b5): " + e);
            }
        }
    }

    public void serviceSearchCompleted(int transId, int respCode) {
    	printString("serviceSearchComplete! " 
        + transId + " " + respCode);
        // The connection itself is made by TortaViaClient from the kept record.
        if(foundService) {
            client = new TortaViaClient(this, record);
            client.start();
        }
    }

    /**
     * Sends a two-byte disconnect message straight to the stream, bypassing the send queue, then
     * marks the link down and shows the device list.
     */
    public void setConnectionOff() {

       	if(state==DISCONNECT) return;
       	byte [] tmp = new byte[2];
       	tmp[0] = 2;
		tmp[1] = SND_DISCONNECTED;
		try {
        	os.write(tmp);
    	    os.flush();
		} catch (IOException e) {
			printString("conn.send exception: " + e);
		}
     	state=DISCONNECT;
    	display.setCurrent(deviceForm); 		
     }

    
    /**
     * Marks the link up, removes the first monitor line, and stores the stream. xmtIndex restarts
     * at 1 because byte 0 of the transmit buffer holds the length. The connected frame is queued
     * before the sender thread starts, so it is the first message sent.
     */
    public void setConnectionOn(OutputStream os) { 	
    	state=CONNECT; 
    	monitorConn.delete(0);
    	show("Connected");
    	display.setCurrent(optionForm); 
    	xmtIndex=1;
		this.os = os;
    	sndConnecting();
    	ReaderThread readerThread = new ReaderThread(this);
    	readerThread.start();
    	SendThread sendThread = new SendThread(this);
    	sendThread.start();
     }

    /**
     * Runs handleReceiveData, which never returns, so this thread reads for the rest of the
     * MIDlet's life.
     */
    static class ReaderThread extends Thread {
    	
    	private final TortaVia owner;
    	
    	ReaderThread(TortaVia owner) {
    		this.owner = owner;
    	}
    	
    	public void run() {
    		owner.handleReceiveData ();
    	}
    }
    
    /**
     * Runs the sender loop, which ends only on a write error.
     */
    static class SendThread extends Thread {
    	
    	private final TortaVia owner;
    	
    	SendThread(TortaVia owner) {
    		this.owner = owner;
    	}
    	
    	public void run() {
    		owner.sendDataIfNecessary ();
    	}
    }
    
    /**
     * Drains the queue in order, one message at a time, writing byte by byte and pausing 50 ms at
     * bytes 0, 100, 200 and so on; a 300-byte frame gets three pauses. After each drain it flushes
     * and polls again every 100 ms.
     */
    public void sendDataIfNecessary() {
    	while (true) {
    		try {
    			while (sndDataStack.size() > 0) {
	    			byte [] tmp = (byte [])sndDataStack.elementAt(0);
	    			sndDataStack.removeElementAt(0);
		    		for (int i=0; i < tmp.length; i++) {
			    		os.write(tmp[i]);
		    			if (i == (i/100)*100) {
		    				Thread.sleep(50);
		    			}
	    			}
    			}
	    		os.flush();
	    		Thread.sleep(100);
    		}	
   			catch(EmptyStackException e) {
    		}
	    	catch (IOException e) {
	    		printString("conn.send exception: " + e);
	    		return;
    		}
    		catch(InterruptedException ie) {
    		}
    	}
    }

	// Buffers outgoing bytes; byte 0 of the physical buffer carries the length
    public void write(byte [] b, int len) {
    
		// Copies bytes after the length slot and sends the buffer whenever it fills, so long input
		// goes out as full 255-byte blocks.
		synchronized(xmtPhysicalBuffer) {
			for (int i=0;i<len;i++) {
				xmtPhysicalBuffer[xmtIndex++] = b[i];
				if (xmtIndex>=xmtPhysicalBuffer.length) {
					sendXmtBuf();
				}
			}
		}
	}

    public void flush() {
		synchronized(xmtPhysicalBuffer) {
			// Sends only when at least one payload byte is waiting.
			if (xmtIndex>1) {
				sendXmtBuf();
			}
		}
	}
	

	private void sendXmtBuf() {
		if (os==null) return;
		try {
			// The length byte counts itself: 10 payload bytes leave xmtIndex at 11, so 11 bytes go
			// out with byte 0 set to 11, and a full buffer says 255.
			xmtPhysicalBuffer[0] = (byte)(xmtIndex&0xFF);
			if (xmtIndex >= xmtPhysicalBuffer.length) {
				os.write(xmtPhysicalBuffer);
			} else {
				os.write(xmtPhysicalBuffer,0,xmtIndex);			
			}
			xmtIndex=1;
		} catch (IOException e) {
	    	printString("conn.send exception: " + e);
		}
	}
	
    /**
     * Copies the first len bytes so the caller may reuse its buffer, queues the copy and wakes a
     * read waiting for data. A non-positive length is reported and dropped.
     */
    public void receiveData(byte data [], int len) {
		if (len<=0) {
			show("bad len= " + len);
			return;
		}
		byte [] tmp = new byte[len];
		for (int i=0;i<len;i++) {
			tmp[i] = data[i];
		}
		synchronized(rcvDataStack) {
    		rcvDataStack.addElement(tmp);
    		rcvDataStack.notify();
		}		
    }

 	/**
 	 * Loops on the reader thread. Only a '|' followed by a QIF start or data start code starts a
 	 * job, and that job runs on this thread, reading its own frames through read until it returns;
 	 * other bytes are discarded.
 	 */
 	private int handleReceiveData(){
	    byte b;
	    do{
	    	b = read();
	    	if (b == '|'){
	    		b = read();
	    		if (b == RCV_QIFSTART){
	    	    	importQIF(exportAccount, cgDateType.getSelectedIndex(), includeOpeningBalance);
	    	    	}
	    		if (b == RCV_DATASTART){
	    	    	importData();
	    	    	}
				}
	    	} while (true);
	    }
    
    /**
     * Discards bytes until r is followed at once by s.
     */
    void waitForCode(int r, int s){
    	byte b;
    	do{
    		b = read();
    		if (r != b){continue;}
    		b = read();
    		if (s == b){break;}
    	} while (true);    			
    	}
    
    String receiveText(){  	
    	waitForCode('|',RCV_TEXT);
    	return readText();
	}
	
	/**
	 * Reads a two-byte length and that many bytes, then decodes them with readUTF, which expects
	 * its own two-byte length inside the payload, as sndText builds it.
	 */
	String readText(){  	
		byte b;
		int i, j;
    	j = readNumber();
    	byte [] ba = new byte[j];
    	for (i=0; i < j; i++) {
    		b = read();
			ba[i] = b;
	    }
		return fromByteArray(ba);

	}
	
    /**
     * Returns an empty string when the bytes are not valid writeUTF output.
     */
    String fromByteArray(byte[] bb){
    	String utfString;
    	utfString = "";
    	try{   		   		
    	DataInputStream di = new DataInputStream(new ByteArrayInputStream(bb));
		utfString = di.readUTF();
		di.close();
    	}
    	catch (java.io.IOException e){
			System.err.println(e.toString());
	    }

	    return utfString;
    }
	
	/**
	 * Returns the payload undecoded, for the stores' own fromByteArray methods.
	 */
	byte[] receiveRecord(){
		byte b;
		int i;
		waitForCode('|',RCV_RECORD);
    	
    	int j = readNumber();
    	
    	byte [] ba = new byte[j];
    	for (i=0; i < j; i++) {
    		b = read();
			ba[i] = b;
			}

		return ba;
	
	}	
	
	int receiveNumber(){
	    waitForCode('|',RCV_NUMBER);
	    return readNumber();
	}

	/**
	 * Reads an unsigned 16-bit big-endian number; Java bytes are signed, so negative values gain
	 * 256. Bytes 1 and -12 give 1*256+244 = 500.
	 */
	int readNumber(){
		byte b;
		int i;
		int j;
		int k;
		b = read();
	    i = b;
	    if (i < 0){i = 256 + i;}
	    b = read();
	    j = b;
	    if (j < 0){j = 256 + j;}
	    k = i * 256 + j;
	    return k;
	}
	
	void receiveSeparator(){
		waitForCode('|',RCV_SEPARATOR);
		return;
	}
    
 	/**
 	 * Blocks until a byte is available: it takes the next byte of the current chunk and, when that
 	 * chunk is used up, waits on rcvDataStack for the next one. Every caller runs on the reader
 	 * thread, so the chunk position has a single consumer.
 	 */
 	private byte read(){

 		byte b;

		while (true) {
			if (currentRcvBuf!=null) {
				b = currentRcvBuf[currentRcvIdx++];
				if (currentRcvIdx>=currentRcvBuf.length) currentRcvBuf = null;
				return b;
			} else {
				synchronized(rcvDataStack) {
					while (rcvDataStack.size()==0) {
		    			try {
							rcvDataStack.wait();
						} catch (InterruptedException ie) {
						}
					}
					currentRcvBuf = (byte [])rcvDataStack.elementAt(0);
					rcvDataStack.removeElementAt(0);
					currentRcvIdx=0;
				}
			}
		}
	}

	/**
	 * Selecting the new last line keeps the latest message in view.
	 */
	void show(String s1) {
		monitorConn.append(s1,null);
		monitorConn.setSelectedIndex(monitorConn.size()-1,true);
	}
	
    /**
     * Writes to the console only; the monitor screen is updated by show.
     */
    public void printString(String msg) {
		System.out.println(msg);
    }
}
