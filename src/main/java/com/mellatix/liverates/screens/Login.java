/*
 * Runs a mobile live-rates client: it restores saved login and display settings from Storage,
 * shows a login form, and signs in on a background thread through LoginClient. After a successful
 * sign-in it shows RatesCanvas, starts its updates and an AlertPoller with the same credentials,
 * and saves the credentials for the next launch. commandAction is the single listener for every
 * form, the order list and the canvas, and moves between them by matching each command with the
 * screen it came from. The constructor builds the commands and fixed choice groups, and startApp
 * builds the fields and screens, so both must run before any command arrives. Static fields hold
 * the display, screens and selections so that showBuyAlert and other classes can reach them
 * without an instance.
 */
package com.mellatix.liverates.screens;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

import unnamed.LogoutClient;
import unnamed.Storage;

public class Login extends MIDlet implements CommandListener

{

	private TextField userNameField = null;
	private TextField  columnsField=null,  rowsField=null; 
	private TextField passwordField = null;
	/**
	 * Public and static so they can be reached without a Login instance; they stay null until
	 * startApp creates them.
	 */
	public static TextField goldField=null,silverField=null;

	private static TextField refreshIntervalField = null,serverIpField=null;
	/**
	 * True while the all-alerts form is showing, so that showBuyAlert does not replace that form
	 * with a buy alert.
	 */
	private static boolean alertsOpen=false;
	
	/**
	 * Created in startApp; commandAction compares the incoming Displayable against these by
	 * reference to pick a branch.
	 */
	private  static  Form loginForm, settingsForm, themeForm,columnsForm,itemsForm,castingForm;
	public static Form alertsForm;
	private static RatesCanvas mainCanvas;

	/**
	 * Each endpoint is taken from AppConfig.baseUrl when the instance is created; a login with the
	 * server checkbox ticked rewrites their host in place through replaceHost.
	 */
	private  String loginUrl = unnamed.AppConfig.baseUrl+ "Newclientlogin.aspx?";
	private  String logoutUrl = unnamed.AppConfig.baseUrl+ "Newlogout.aspx?";
	
	private  String viewInfoUrl = unnamed.AppConfig.baseUrl+ "NewMviewInfo.aspx?";
	private  String symbolsUrl = unnamed.AppConfig.baseUrl+ "NewGetSymbols.aspx?";
	private  String alertUrl = unnamed.AppConfig.baseUrl+ "Alerts/NewGetAlert.aspx?";
	private  String lastAlertIdUrl = unnamed.AppConfig.baseUrl+ "Alerts/NewLastAlertID.aspx?";
    
	private  String allAlertsUrl = unnamed.AppConfig.baseUrl+ "Alerts/NewGetAllAlerts.aspx?";
	
	/**
	 * Empty until a login attempt; the login thread fills it with the username, password and IMEI
	 * query string.
	 */
	private String loginQuery="";
	/**
	 * Package-level static accessors that expose these instance fields to other classes in the
	 * package.
	 */
	static String getLoginQuery(Login login){
		return login.loginQuery;
	}
	
   static String getAllAlertsUrl(Login login){
		return login.allAlertsUrl;
	}
	/**
	 * Static and set only in startApp; showBuyAlert depends on it, so startApp must have run
	 * first.
	 */
	private static Display display = null;
	private Storage store;

	private Command exitCommand, doneCommand, loginCommand, settingsCommand,
			logoutCommand, changeThemeCommand,columnSettingsCommand,rowSettingsCommand,orderItemsCommand,castingRateCommand,getAllAlertsCommand;
	private ChoiceGroup fontSizeChoice,themeChoice;
 	/**
 	 * Created empty in startApp; their entries decide what the Done branches copy into
 	 * RatesCanvas.visibleColumns and orderList.
 	 */
 	public static ChoiceGroup columnChoice=null,itemChoice=null,castingChoice;
 	private static ChoiceGroup serverChoice;
 	public static List orderList=null;
 	/**
 	 * Snapshot of the order list's strings, rebuilt when the items form or the order list is
 	 * confirmed.
 	 */
 	public static String[] 	selectedOrder=null;
 	private Alert alert=null;
	private Command moveUpCommand;
	private Command moveDownCommand;
	

	/**
	 * Command priorities set the menu order within each screen, for example Log-out at 7 sorts
	 * after the item commands 2 to 6 on the canvas.
	 */
	public Login() {
		store = new Storage();
		exitCommand = new Command("Exit", Command.EXIT, 1);
		doneCommand = new Command("Done", Command.BACK, 1);
		loginCommand = new Command("Login", Command.SCREEN, 1);
		settingsCommand = new Command("Settings", Command.SCREEN, 2);
		logoutCommand = new Command("Log-out", Command.SCREEN, 7);
		changeThemeCommand = new Command("Change Theme", Command.ITEM, 2);
		
		columnSettingsCommand = new Command("Column Settings", Command.ITEM, 3);
		rowSettingsCommand = new Command("Row Settings", Command.ITEM, 4);
		orderItemsCommand = new Command("Order Items", Command.ITEM, 5);
		castingRateCommand = new Command("Casting Rate Settings", Command.ITEM, 6);
		
		moveUpCommand = new Command("Move Up", Command.SCREEN, 1);
		moveDownCommand = new Command("Move Down", Command.SCREEN, 2);
		
		
		getAllAlertsCommand = new Command("GetAllAlerts", Command.SCREEN, 2);
		// The Small/Medium/Large indexes 0, 1 and 2 must match both font switches: the one in
		// startApp and the one in the settings Done branch.
		fontSizeChoice=new ChoiceGroup("Choose Font Size:",Choice.EXCLUSIVE);
		themeChoice=new ChoiceGroup("Choose Theme:",Choice.EXCLUSIVE);
		
		fontSizeChoice.append("Small", null);
		fontSizeChoice.append("Medium", null);
		fontSizeChoice.append("Large", null);
 
		
		// The six theme indexes 0 to 5 are mapped to colours by the theme Done branch, so their
		// order must stay in step with that switch.
		themeChoice.append("White-Black-Green-Red-White", null);
		themeChoice.append("White-Black-Blue-Red-White", null);
		themeChoice.append("Yellow-Black-Blue-Red-White", null);
		themeChoice.append("Yellow-Black-Green-Red-White", null);
		themeChoice.append("Black-White-Blue-Red-White", null);
		themeChoice.append("Black-White-Green-Red-White", null);
		
		// Each of these MULTIPLE groups holds a single checkbox, so only index 0 is ever tested.
		castingChoice=new ChoiceGroup("View Casting Rate",Choice.MULTIPLE);
		castingChoice.append("View", null);
		
		serverChoice=new ChoiceGroup("Use Server IP",Choice.MULTIPLE);
		serverChoice.append("Select", null);
		
		// These starting colours are the same as theme index 5: black background, white text and
		// green highlight.
		unnamed.AppConfig.backgroundColor=0;
		unnamed.AppConfig.textColor=unnamed.AppConfig.WHITE;
		unnamed.AppConfig.highlightColor = unnamed.AppConfig.onBlackGreen;
		
	}

	// Tries the vendor-specific system properties; the last one found wins.
	private static String  readImei(){
		
		// Stays null when no property is set; callers pass it on as is, and string concatenation
		// turns it into "null" in loginQuery.
		String imei=null;
		// If anything throws, the exception is logged and the value found so far is returned.
		try
		{
		    if(System.getProperty("phone.imei")!= null && !System.getProperty("phone.imei").equals(""))
		    	imei=System.getProperty("phone.imei");
		    if(System.getProperty("com.nokia.IMEI")!= null && !System.getProperty("com.nokia.IMEI").equals(""))
		    	imei=System.getProperty("com.nokia.IMEI");
		    if( System.getProperty("com.sonyericsson.imei")!= null && !System.getProperty("com.sonyericsson.imei").equals(""))
		    	imei=System.getProperty("com.sonyericsson.imei");
		    if( System.getProperty("IMEI")!= null && !System.getProperty("IMEI").equals(""))
		    	imei=System.getProperty("IMEI");
		    if( System.getProperty("com.motorola.IMEI")!= null && !System.getProperty("com.motorola.IMEI").equals(""))
		    	imei=System.getProperty("com.motorola.IMEI");
		    if( System.getProperty("com.samsung.imei")!= null && !System.getProperty("com.samsung.imei").equals(""))
		    	imei=System.getProperty("com.samsung.imei");
		    if( System.getProperty("com.siemens.imei")!= null && !System.getProperty("com.siemens.imei").equals(""))
		    	imei=System.getProperty("com.siemens.imei");
		    System.out.println("\n IMEI::"+imei);
		    	
		}
		catch(Exception ex)
		{
			System.out.println("\n error..::"+ex.getMessage());
			ex.printStackTrace();
		}
		return imei;
		
	}
	/**
	 * MIDP may call startApp again after pauseApp, and each call rebuilds every field, choice list
	 * and screen from the stored values.
	 */
	public void startApp() {

		
		display = Display.getDisplay(this);
		try {
			// The maximum lengths limit input: 8 characters for username and password, 4 digits
			// for the refresh interval, 2 digits for columns and rows.
			userNameField = new TextField("User Name:", "", 8, TextField.ANY);
			passwordField = new TextField("Password:", "", 8, TextField.PASSWORD);	
			refreshIntervalField = new TextField("Refresh Interval(in seconds):", "1", 4, TextField.NUMERIC);
			 serverIpField = new TextField("Server IP:", "127.0.0.1", 20, TextField.ANY);
			
			columnsField= new TextField("No Of Columns To Show:", "3", 2, TextField.NUMERIC);   
			rowsField= new TextField("No Of Rows To Show:", "8", 2, TextField.NUMERIC);   
			
			goldField= new TextField("Gold:", "0", 10, TextField.ANY);   
			silverField= new TextField("Silver:", "0", 10, TextField.ANY);   
			
			
			String tmp;
			// The record is "user|password", split at the first "|"; for example "abc|xy" gives
			// user "abc" and password "xy". The record must contain "|", as the login thread
			// always writes it, or substring throws and the outer catch ends setup.
			if ((tmp = Storage.read("mydatabase")) != null && tmp.length() > 0) {
				int indx1 = tmp.indexOf("|");
				userNameField.setString(tmp.substring(0, indx1));
				passwordField.setString(tmp.substring(indx1 + 1,
						tmp.length()));
				System.out.println("username:::"+userNameField.getString());
				
			}
			System.out.println("\n here in constructor");
			System.out.println("\nsize:l:16 m:0  s:8");
			// A stored IP replaces both AppConfig.serverIp and the default shown in the settings
			// field.
			if ((tmp=Storage.read("ipDb"))!= null &&tmp.length()>0)
			{
				unnamed.AppConfig.serverIp=tmp;
				serverIpField.setString(tmp);
			}
			// A stored value that is not numeric makes parseInt throw, which the outer catch
			// handles; when no record exists the interval falls back to 1 second.
			if ((tmp=Storage.read("refRateDb"))!= null &&tmp.length()>0)
			{
				String refRate=tmp;
				System.out.println("\n bbbbefore login: ref time::tmp:"+refRate);
				if (refRate != null && !refRate.equals(""))
					unnamed.AppConfig.refreshInterval=Integer.parseInt(refRate.trim());
				else
					unnamed.AppConfig.refreshInterval=1;
				System.out.println("\n before login: ref time:::"+unnamed.AppConfig.refreshInterval);
			}
			else{
				unnamed.AppConfig.refreshInterval=1;
			}
			// Shows the interval actually in effect, whether it was loaded or is the default.
			refreshIntervalField.setString(String.valueOf(unnamed.AppConfig.refreshInterval));
 			
			// Stored as "columns|rows"; for example "4|10" gives columnCount 4 and rowCount 10,
			// and with no record the counts are 3 and 8.
			if ((tmp=Storage.read("rowcolSettingDb"))!= null &&tmp.length()>0)
			{
				String rowcolSetting=tmp;
				System.out.println("\n bbbbefore login: row-cols- settings::tmp:"+rowcolSetting);
				if (rowcolSetting != null && !rowcolSetting.equals(""))
				{ int indx1 = rowcolSetting.indexOf("|");
				  columnsField.setString(rowcolSetting.substring(0, indx1));
				  rowsField.setString(rowcolSetting.substring(indx1 + 1,
							rowcolSetting.length()));
				  
				  unnamed.AppConfig.columnCount=Integer.parseInt(rowcolSetting.substring(0, indx1).trim());
				  unnamed.AppConfig.rowCount=Integer.parseInt(rowcolSetting.substring(indx1+1,rowcolSetting.length()).trim());
				}
				else
				{
					unnamed.AppConfig.columnCount=3;
					unnamed.AppConfig.rowCount=8;
				}
				
			}else{
				unnamed.AppConfig.columnCount=3;
				unnamed.AppConfig.rowCount=8;
			}
			// Rewrites both fields from the parsed integers, so trimmed or default values are what
			// the user sees.
			columnsField.setString(String.valueOf(unnamed.AppConfig.columnCount));
			rowsField.setString(String.valueOf(unnamed.AppConfig.rowCount));
			
			
			// The record holds the Font size constant as a decimal string, as written by the
			// settings Done branch.
			if ((tmp=Storage.read("fontSettingDb"))!= null &&tmp.length()>0)
			{
				String font=tmp;
				System.out.println("\n bbbbefore login: font::tmp:"+font);
				if (font != null && !font.equals(""))
					unnamed.AppConfig.fontSize=Integer.parseInt(font.trim());
				else
					unnamed.AppConfig.fontSize=Font.SIZE_MEDIUM;
				System.out.println("\n before login: ref time:::"+unnamed.AppConfig.refreshInterval);
			}
			else{
				unnamed.AppConfig.fontSize=Font.SIZE_MEDIUM;
			}
			  
			// Maps the Font constant back to a choice index; any unknown value selects Small.
			switch(unnamed.AppConfig.fontSize)
			{
			case Font.SIZE_MEDIUM:
				fontSizeChoice.setSelectedIndex(1, true);
				break;
				
			case Font.SIZE_SMALL:
				fontSizeChoice.setSelectedIndex(0, true);
				break;
				
			case Font.SIZE_LARGE:
				fontSizeChoice.setSelectedIndex(2, true);
				break;
				
			default:
				fontSizeChoice.setSelectedIndex(0, true);
			}
			// Built here rather than in the constructor, so each startApp starts them empty.
			columnChoice=new ChoiceGroup("View Selected Column:",Choice.MULTIPLE);
			itemChoice=new ChoiceGroup("View Selected Items:",Choice.MULTIPLE);
			loginForm = new Form("Login");
			loginForm.append(userNameField);
			loginForm.append(passwordField);
			loginForm.addCommand(exitCommand);
			loginForm.addCommand(loginCommand);
			loginForm.addCommand(settingsCommand);
			loginForm.setCommandListener(this);
			display.setCurrent(loginForm);
			
			// The canvas carries the in-session commands, and its Log-out command leads back to
			// loginForm.
			mainCanvas=new RatesCanvas();
			mainCanvas.addCommand(logoutCommand);
			mainCanvas.addCommand(changeThemeCommand);
			mainCanvas.addCommand(columnSettingsCommand);
			mainCanvas.addCommand(rowSettingsCommand);
			mainCanvas.addCommand(orderItemsCommand);
			mainCanvas.addCommand(castingRateCommand);
			mainCanvas.addCommand(getAllAlertsCommand);
			mainCanvas.setCommandListener(this);
			settingsForm = new Form("Settings");
			settingsForm.append(refreshIntervalField);
			settingsForm.append(serverIpField);
			settingsForm.append(serverChoice);
			settingsForm.append(columnsField);
			settingsForm.append(rowsField);
			settingsForm.append(fontSizeChoice);
			
			settingsForm.addCommand(doneCommand);
			settingsForm.setCommandListener(this);
			
			themeForm = new Form("Choose Theme");
			themeForm.append(themeChoice);
			themeForm.addCommand(doneCommand);
			themeForm.setCommandListener(this);
			
			columnsForm = new Form("Select Columns To View");
			columnsForm.append(columnChoice);
			columnsForm.addCommand(doneCommand);
			columnsForm.setCommandListener(this);
			
			itemsForm = new Form("Select Items To View");
			itemsForm.append(itemChoice);
			itemsForm.addCommand(doneCommand);
			itemsForm.setCommandListener(this);
 
			// IMPLICIT list whose order the Move Up/Move Down commands change; the items Done
			// branch replaces it with a new list.
			orderList=new List("Select Items Order",List.IMPLICIT); 
			orderList.addCommand(doneCommand);
			orderList.addCommand(moveUpCommand);
			orderList.addCommand(moveDownCommand);
			orderList.setCommandListener(this);
			
			castingForm = new Form("Casting Selection");
			castingForm.append(goldField);
			castingForm.append(silverField);
			castingForm.append(castingChoice);
			castingForm.addCommand(doneCommand);
			castingForm.setCommandListener(this);
		} 
		catch (Exception ex) {
			System.out.println("\nERROR::login constructor::" + ex.getMessage());
			ex.printStackTrace();
		}
		
	}

	public void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	// Swaps the host part between "//" and the next "/" for the given one.
	private static String replaceHost(String orig,String newRpl)
	{
		String replacement=orig;
		if(orig!=null&& newRpl!=null)
		{
		int firstIndx=orig.indexOf("//",0);
		int secondIndx=orig.indexOf("/",firstIndx+2);
		System.out.println(" firstIndx:"+firstIndx+"  secondIndx: "+secondIndx);
		replacement=orig.substring(0,firstIndx+2)+newRpl+orig.substring(secondIndx, orig.length());
		
		}
		System.out.println("Repalcement:"+replacement);
		return replacement;
	}
	
	/**
	 * Every branch is a separate if that matches one command on one screen; each form's Done leads
	 * back to the screen it came from.
	 */
	public void commandAction(Command c, Displayable d) {

		if (c == loginCommand && d == loginForm) {
             
			
			// An alert set without a next screen returns to the login form once it is dismissed.
			if (userNameField.getString().equals(""))
			{   alert=new Alert("Error","Please Enter UserName.",null,AlertType.ERROR);
			    alert.setTimeout(Alert.FOREVER);
			    display.setCurrent(alert);
			}
			else
			{
                // The host is rewritten on the event thread before the login thread starts, so
                // that thread sees the final URLs. Rewriting again with the same IP gives the same
                // result, and a changed IP takes effect on the next login.
                if(serverChoice.isSelected(0))
                {
                	 loginUrl = replaceHost(loginUrl,unnamed.AppConfig.serverIp);
                     logoutUrl = replaceHost(logoutUrl,unnamed.AppConfig.serverIp);
	                            
	                 viewInfoUrl= replaceHost(viewInfoUrl,unnamed.AppConfig.serverIp);
	                 symbolsUrl= replaceHost(symbolsUrl,unnamed.AppConfig.serverIp);
	                 allAlertsUrl = replaceHost(allAlertsUrl,unnamed.AppConfig.serverIp);
	                 lastAlertIdUrl = replaceHost(lastAlertIdUrl,unnamed.AppConfig.serverIp);
	                 alertUrl = replaceHost(alertUrl,unnamed.AppConfig.serverIp);
			    	
			     }
                
			// The network wait runs on its own thread so the event thread that delivered the
			// command is not blocked.
			new Thread() { public void run() {
			unnamed.LoginClient cli = new unnamed.LoginClient();

			loginQuery="username=" + userNameField.getString() + "&password="
			+ passwordField.getString()+"&imei="+readImei();
			cli.start();
			cli
					.login(loginUrl, 
					userNameField.getString(), 
					passwordField.getString(),
					readImei());

			// Polls cli.waiting once a second for at most 100 tries, about 100 seconds; if neither
			// flag below is set by then, the Server Error alert is shown.
			for (int i = 0; cli.waiting && i < 100; i++) {
				try {
					System.out.println("\nWaiting....");
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}

			// On success the canvas is shown, rate updates and alert polling start with the same
			// credentials, and only then are the trimmed credentials saved for startApp to
			// restore.
			if (cli.success) {
				display.setCurrent(mainCanvas);
				mainCanvas.startUpdates(viewInfoUrl, 
						symbolsUrl, 
						userNameField.getString(), 
						passwordField.getString(),
						readImei());
				
			    unnamed.AlertPoller poller=new unnamed.AlertPoller(
						alertUrl,
						lastAlertIdUrl,
						userNameField.getString(), 
					    passwordField.getString(),
					    readImei());
			    poller.start();
				try {
					Storage.write(
							"mydatabase", userNameField
							.getString().trim()
							+ "|"
							+ passwordField.getString().trim());
				} catch (Exception exp) {
					System.out.println("\nERRRRdb::" + exp.getMessage());
					exp.printStackTrace();
				}
			} else if (cli.invalidCredentials) {
				
				
				Alert alr = new Alert("Info",
						 "    Invalid UserName or Password.", null, AlertType.INFO);
				alr.setTimeout(4000);
				display.setCurrent(alr);
			
			} else
			{
				
				Alert alr = new Alert("ERROR:",
						 "    Server Error.", null, AlertType.ERROR);
				alr.setTimeout(4000);
				display.setCurrent(alr);
				
			}
			} }.start();
			}
		}

		if (c == exitCommand && d == mainCanvas) {
			mainCanvas.running = false;
			notifyDestroyed();
			
		}
		// Raises the static stop flags for the rate updates and the alert poller, then waits 5
		// seconds before sending the logout request.
		if (c == logoutCommand && d == mainCanvas) {
            try{
            		RatesCanvas.stopRequested=true;
            		unnamed.AlertPoller.stopped=true;
            		Thread.sleep(5000);
	            	LogoutClient logoutClient=new LogoutClient(logoutUrl, 
	                userNameField.getString(), 
					passwordField.getString(),
					readImei());
	    	
	    	logoutClient.start();
	    		
	    		
			// Waits with no cap for logoutClient.waiting to clear; on success the canvas is
			// stopped and the login form is shown, otherwise an alert appears and the canvas stays
			// current.
			while (logoutClient.waiting) {
				try {
					System.out.println("\nWaiting....");
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}

			if (logoutClient.success) {
	    
			 mainCanvas.running = false;
			 display.setCurrent(loginForm);
			}
			else
			{
				Alert alr = new Alert("Info",
						 "     Error Occured while log out.Please logout again.", null, AlertType.INFO);
				alr.setTimeout(4000);
				display.setCurrent(alr);
			}
            }catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (c == exitCommand && d == loginForm) {
			notifyDestroyed();
		}
		if (c == settingsCommand && d == loginForm) {
			display.setCurrent(settingsForm);
		}

		if (c == changeThemeCommand && d == mainCanvas) {
			display.setCurrent(themeForm);
		}
		if (c == columnSettingsCommand && d == mainCanvas) {
			display.setCurrent(columnsForm);
		}
		if (c == rowSettingsCommand && d == mainCanvas) {
			display.setCurrent(itemsForm);
		}
		if (c == orderItemsCommand && d == mainCanvas) {
			display.setCurrent(orderList);
		}
		// Copies the list into selectedOrder and saves it joined by commas; for example [Gold,
		// Silver] is stored as "Gold,Silver" once the trailing comma is removed.
		if (c == doneCommand && d== orderList) {
			
			System.out.println(" inside ordering........");
			int idx=0;
			selectedOrder=new String[orderList.size()];
			StringBuffer order=new StringBuffer();
			for (idx=0;idx<orderList.size();idx++)
			{
				selectedOrder[idx]=orderList.getString(idx);
				order.append(orderList.getString(idx));
				order.append(",");
			}
			if(order.length()>0)
				order.deleteCharAt(order.length()-1);
			System.out.println("String is:"+order);
			try {
				Storage.write("rowOrderSettingDb", order.toString());
			} catch (RecordStoreException recordEx) {
				recordEx.printStackTrace();
			}
			display.setCurrent(mainCanvas);
		}
		// Swaps the selected entry with the next one. For example [A,B,C] with A selected goes to
		// [A,A,C], then [B,A,C], and A stays selected at index 1; nothing happens on the last
		// entry or with no selection.
		if (c == moveDownCommand && d== orderList) {
			
			int selIndx=orderList.getSelectedIndex();
			if(selIndx>=0 && selIndx<orderList.size()-1)
			{
				String tmpSelStr=orderList.getString(selIndx),downStr;
				selIndx++;
				downStr=orderList.getString(selIndx);
				
				orderList.delete(selIndx);
				orderList.insert(selIndx,tmpSelStr, null);
				System.out.println("\n\n>>>>obj:"+orderList);
				orderList.delete(--selIndx);
				orderList.insert(selIndx, downStr, null);
				orderList.setSelectedIndex(++selIndx, true);
				
			}
			
		}
		// Mirror of Move Down. For example [A,B,C] with C selected goes to [A,C,C], then [A,C,B],
		// and C stays selected at index 1; nothing happens on the first entry.
		if (c == moveUpCommand && d== orderList) {
			int selIndx=orderList.getSelectedIndex();
			if(selIndx>0)
			{
				String sStr=orderList.getString(selIndx),uStr;
					selIndx--;
				uStr=orderList.getString(selIndx);
				
				orderList.delete(selIndx);
				orderList.insert(selIndx,sStr, null);
				System.out.println("\n\n>>>>obj:"+orderList);
				orderList.delete(++selIndx);
				orderList.insert(selIndx, uStr, null);
				orderList.setSelectedIndex(--selIndx, true);
			}
			
		}
		if (c == castingRateCommand && d == mainCanvas) {
			display.setCurrent(castingForm);
		}
		
		if (c == doneCommand && d == castingForm) {
			display.setCurrent(mainCanvas);
		}
		
	   // Replaces orderList with the items ticked in itemChoice, in itemChoice order, so any
	   // earlier manual ordering is dropped; this order is not written to rowOrderSettingDb here.
	   if (c == doneCommand && d == itemsForm) {
		   
		   int idx=0,selectedCount=0;
           System.out.println("\n\n>>>>here.....");
		    orderList=new List("Select Items Order",List.IMPLICIT); 
			orderList.addCommand(doneCommand);
			orderList.addCommand(moveUpCommand);
			orderList.addCommand(moveDownCommand);
			orderList.setCommandListener(this);
		   for(idx=0;idx<itemChoice.size();idx++)
		   {   
			   if(itemChoice.isSelected(idx))
				{  orderList.insert(selectedCount,itemChoice.getString(idx),null);
				   selectedCount++;
				}
		   }
		   selectedOrder=new String[selectedCount];
		   for(idx=0;idx<selectedCount;idx++)
		   {
			 selectedOrder[idx]=orderList.getString(idx);
			 
		   }
		  			
		   display.setCurrent(mainCanvas);
		}
		// Packs the ids of the ticked columns to the front of RatesCanvas.visibleColumns and
		// leaves 0 in the rest. For example, with three choices and a and c ticked the result is
		// [id a, id c, 0]. visibleColumns needs at least columnChoice.size() slots.
		if (c == doneCommand && d == columnsForm) {
			
	  		 
			int idx=0,selectedCount=0;
			for(idx=0;idx<columnChoice.size();idx++)
				 {
				  RatesCanvas.visibleColumns[idx]=0;
				  if(columnChoice.isSelected(idx))
				   {	  
					  RatesCanvas.visibleColumns[selectedCount]=RatesCanvas.columnIds[idx];
					  selectedCount++;
				   }
				  System.out.println(" "+columnChoice.getString(idx) + "  :"+columnChoice.isSelected(idx));
				 }
		    
           display.setCurrent(mainCanvas);
		}
		
		// Maps the theme index to background, text and highlight colours; the finally block
		// returns to the canvas even if the mapping throws.
		if (c == doneCommand && d == themeForm) {
			try{
			    switch(themeChoice.getSelectedIndex())
			    {
			      case 0:
			    	         unnamed.AppConfig.backgroundColor=unnamed.AppConfig.WHITE;
			    	         unnamed.AppConfig.textColor=0;
			                 unnamed.AppConfig.highlightColor = unnamed.AppConfig.onBlackGreen;
			                 break;   
			              
			      case 1:
			    	         unnamed.AppConfig.backgroundColor=unnamed.AppConfig.WHITE;
			    	         unnamed.AppConfig.textColor=0;
			  	             unnamed.AppConfig.highlightColor = unnamed.AppConfig.onBlackSky;
			  	             break;   
			      case 2:
			    	          unnamed.AppConfig.backgroundColor=unnamed.AppConfig.YELLOW;
			    	          unnamed.AppConfig.textColor=0;
			  	              unnamed.AppConfig.highlightColor = unnamed.AppConfig.onBlackSky;
			  	             break;     
			      case 3:
			    	             unnamed.AppConfig.backgroundColor=unnamed.AppConfig.YELLOW;
			    	             unnamed.AppConfig.textColor=0;
			 	 	              
			                 unnamed.AppConfig.highlightColor = unnamed.AppConfig.onBlackGreen;
			                 break;    
			      case 4:
			    	                unnamed.AppConfig.backgroundColor=0;
			    	                unnamed.AppConfig.textColor=unnamed.AppConfig.WHITE;
				                 unnamed.AppConfig.highlightColor = unnamed.AppConfig.onBlackSky;
				                 break;  
			      case 5:
			    	               unnamed.AppConfig.backgroundColor=0;
			    	               unnamed.AppConfig.textColor=unnamed.AppConfig.WHITE;
			                unnamed.AppConfig.highlightColor = unnamed.AppConfig.onBlackGreen;
			                break;     
			                 
			     default:
			    	     unnamed.AppConfig.backgroundColor=unnamed.AppConfig.WHITE;
			    	     unnamed.AppConfig.textColor=0;
			     	                 
				   	             unnamed.AppConfig.highlightColor = unnamed.AppConfig.onBlackSky;
				   	             break;   
			                 
			  }
				  
				}catch (Exception ex) {
				ex.printStackTrace();
			}
			finally
			{
				display.setCurrent(mainCanvas);
			}
		}
		// The steps run in order, so if a later step throws, the writes and assignments before it
		// stay in place; an empty numeric field, for example, makes parseInt throw, and the user
		// gets an alert and then the settings form.
		if (c == doneCommand && d == settingsForm) {
			try {
				Storage.write("refRateDb", refreshIntervalField.getString().trim());
				Storage.write("ipDb", serverIpField.getString().trim());
				unnamed.AppConfig.serverIp=serverIpField.getString().trim();
				
				System.out.println("\n in save settings: ref time:::"+unnamed.AppConfig.refreshInterval);
				
				unnamed.AppConfig.refreshInterval=Integer.parseInt(refreshIntervalField.getString().trim());
				
				
				switch(fontSizeChoice.getSelectedIndex())
				{
				case 0:
					unnamed.AppConfig.fontSize=Font.SIZE_SMALL;
					break;
				case 1:
					unnamed.AppConfig.fontSize=Font.SIZE_MEDIUM;
					break;	
				case 2:
					unnamed.AppConfig.fontSize=Font.SIZE_LARGE;
					break;
				default:
					 unnamed.AppConfig.fontSize= Font.SIZE_MEDIUM;
					break;
				}
				
				System.out.println("\n in save settings: font:::"+unnamed.AppConfig.fontSize);
				// Stores the Font constant rather than the choice index, which is the format
				// startApp parses.
				Storage.write("fontSettingDb", String.valueOf(unnamed.AppConfig.fontSize));
				
				unnamed.AppConfig.columnCount=Integer.parseInt(columnsField.getString().trim());
				unnamed.AppConfig.rowCount=Integer.parseInt(rowsField.getString().trim());
				Storage.write("rowcolSettingDb", columnsField.getString().trim()+"|"+rowsField.getString().trim());
				
			} catch (Exception recordEx) {
				System.out.println("ERROR22::"+recordEx.getMessage());
				
				alert=new Alert("Error","Settings Not Saved.",null,AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER);
				display.setCurrent(alert, settingsForm);
				return;
			}
			display.setCurrent(loginForm);
		}
		
		// Clearing the flag lets showBuyAlert display alerts again.
		if (c == doneCommand && d == alertsForm) {
			
			display.setCurrent(mainCanvas);
			alertsOpen=false;
		}

		// A new form is built on each request, and loading runs on a separate thread so the form
		// can be shown at once.
		if (c == getAllAlertsCommand && d == mainCanvas) {
			alertsOpen=true;
			alertsForm = new Form("All Alerts");
			alertsForm.addCommand(doneCommand);
			alertsForm.setCommandListener(this);
			Thread t=new Thread(new AllAlertsLoader(this));
			t.start();
			display.setCurrent(alertsForm);
		}


	}

	/**
	 * Does nothing while the all-alerts form is open; otherwise, when dismissed, the alert always
	 * returns to mainCanvas, whatever screen was showing before.
	 */
	public static void showBuyAlert(String message)
	{
		if(alertsOpen)return;
		Alert alr = new Alert("Buy Alert",
		message, null, AlertType.INFO);
		alr.setTimeout(Alert.FOREVER);
		display.setCurrent(alr, mainCanvas);
	}
	
 
	
}
