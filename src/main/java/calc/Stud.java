/*
 * Calculator MIDlet that keeps all user state in public fields and persists it as a single record
 * in the "calc_settings" record store. On the first startApp it builds empty 4x9 formula and entry
 * grids and a DisplayFormat, loads the saved record over those defaults, then opens MainScreen
 * with itself as owner. destroyApp writes the state back before exiting. saveSettings and
 * loadSettings use the same fixed field order, so any added or reordered field must change in
 * both.
 */
package calc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.DisplayFormat;
import unnamed.MainScreen;

public class Stud extends MIDlet implements CommandListener
{
	// variabili
	public String[][]formulas;
	/**
	 * Both grids are 4 rows by 9 columns; each cell is stored as a formula string followed by its
	 * entry string, row by row.
	 */
	public String[][]entries;
	public String answer="0";
	public String xValue="0";
	public String yValue="0";
	public String version="";
	public String profile="";
	public int dialRole=0;
	public int noDialRole=0;
	public int fireRole=0;
	public int angleUnit=0;
	public boolean rightAlign=true;
	public DisplayFormat format;
	public boolean firststart=true;
	public boolean showEquals=true;
	public boolean showDelete=true;
	public boolean showStoreX=true;
	public boolean showStoreY=true;
	public boolean showConstants=true;
	public boolean showNumberFormat=true;
	public boolean showConvertAns=true;
	public boolean showAnsToMixed=false;
	public boolean showAnsToFraction=true;
	public boolean showClear=true;
	public boolean showPastAns=true;
	public int baseMode=0;
	
	// comandi
	public Command dismissCommand=new Command("\ufffd\ufffd\ufffd\ufffd\ufffd",Command.ITEM,3);
	
	// metodi
	public final void pauseApp(){}
			
	public final void startApp() throws MIDletStateChangeException
	{
		// The guard keeps later startApp calls, such as a resume after pauseApp, from resetting
		// the grids and reloading settings.
		if(firststart)
		{
			format=new DisplayFormat();
			version="1.5.0";
			profile="DEFAULT";
			
			formulas=new String[4][9];
			entries=new String[4][9];
			// Cells start as empty strings rather than null, because writeUTF in saveSettings
			// throws NullPointerException on null.
			for(int i=0;i<4;i++)
			{
				for(int j=0;j<9;j++)
				{
					formulas[i][j]="";
					entries[i][j]="";
				}
			}
			
			// The returned Display is discarded and any exception from the call is ignored.
			try{Display.getDisplay(this);}catch(Exception e){}
			launch();
			
			// The flag is cleared only after launch returns, so if MainScreen's constructor
			// throws, the next startApp repeats the whole setup.
			firststart=false;
		}
	}
	
	public final void launch()
	{
		// formulas, entries and format must already exist, because loading writes into them.
		loadSettings();
		new MainScreen(Display.getDisplay(this),this);
	}

	public final void loadSettings()
	{
		RecordStore rs=null;
		try
		{
			rs=RecordStore.openRecordStore("calc_settings",true);
			RecordEnumeration re=rs.enumerateRecords(null,null,false);
			
			// Only the first enumerated record is read. saveSettings leaves exactly one record, so
			// the unspecified enumeration order does not matter.
			if(re.hasNextElement())
			{
				// The layout is answer, 72 grid strings, x, y, six ints, twelve booleans, then
				// baseMode.
				ByteArrayInputStream bais=new ByteArrayInputStream(re.nextRecord());
				DataInputStream dis = new DataInputStream(bais);
				answer=dis.readUTF();
				for(int i=0;i<4;i++)
				{
					for(int j=0;j<9;j++)
					{
						formulas[i][j]=dis.readUTF();
						entries[i][j]=dis.readUTF();
					}
				}
				xValue=dis.readUTF();
				yValue=dis.readUTF();
				angleUnit=dis.readInt();
				// Only mode and digits are stored; the other format fields come from
				// the startApp defaults on each launch.
				format.mode=dis.readInt();
				format.digits=dis.readInt();
				dialRole=dis.readInt();
				noDialRole=dis.readInt();
				fireRole=dis.readInt();
				rightAlign=dis.readBoolean();
				showEquals=dis.readBoolean();
				showDelete=dis.readBoolean();
				showStoreX=dis.readBoolean();
				showStoreY=dis.readBoolean();
				showConstants=dis.readBoolean();
				showNumberFormat=dis.readBoolean();
				showConvertAns=dis.readBoolean();
				showAnsToMixed=dis.readBoolean();
				showAnsToFraction=dis.readBoolean();
				showClear=dis.readBoolean();
				showPastAns=dis.readBoolean();
				baseMode=dis.readInt();
			}
			
			rs.closeRecordStore();
		}
		catch(Exception e)
		{
			// A record shorter than this layout ends in EOFException. Fields read before that
			// point take the stored values, the rest keep their defaults, no alert is shown, and
			// the store is closed.
			if(e instanceof EOFException){try{rs.closeRecordStore();}catch(Exception x){}}
			else{showError(e,"LoadSettings");}
		}
	}
	
	public final void saveSettings()
	{
		try
		{
			RecordStore rs=RecordStore.openRecordStore("calc_settings",true);
			RecordEnumeration re=rs.enumerateRecords(null,null,false);
			// All old records are removed before the new one is added. If a later step fails, the
			// store may be left empty, and the next load keeps the defaults.
			while(re.hasNextElement()){rs.deleteRecord(re.nextRecordId());}
			
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(baos);
			// Each writeUTF adds a 2-byte length prefix. With default values this gives 3 (answer
			// "0") + 144 (72 empty cells) + 3 + 3 for the strings, plus 40 fixed bytes (7 ints and
			// 12 booleans), which is 193 bytes.
			dos.writeUTF(answer);
			for(int i=0;i<4;i++)
			{
				for(int j=0;j<9;j++)
				{
					dos.writeUTF(formulas[i][j]);
					dos.writeUTF(entries[i][j]);
				}
			}
			dos.writeUTF(xValue);
			dos.writeUTF(yValue);
			dos.writeInt(angleUnit);
			dos.writeInt(format.mode);
			dos.writeInt(format.digits);
			dos.writeInt(dialRole);
			dos.writeInt(noDialRole);
			dos.writeInt(fireRole);
			dos.writeBoolean(rightAlign);
			dos.writeBoolean(showEquals);
			dos.writeBoolean(showDelete);
			dos.writeBoolean(showStoreX);
			dos.writeBoolean(showStoreY);
			dos.writeBoolean(showConstants);
			dos.writeBoolean(showNumberFormat);
			dos.writeBoolean(showConvertAns);
			dos.writeBoolean(showAnsToMixed);
			dos.writeBoolean(showAnsToFraction);
			dos.writeBoolean(showClear);
			dos.writeBoolean(showPastAns);
			dos.writeInt(baseMode);
			
			byte[]data=baos.toByteArray();
			rs.addRecord(data,0,data.length);
			baos.close();
			rs.closeRecordStore();
		}
		catch(Exception x)
		{showError(x,"SaveSettings");}
	}

	public final void commandAction(Command c, Displayable d){}
	
	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		// In this class, settings are saved only on this path, so state from a session that ends
		// without destroyApp is not stored.
		saveSettings();
		notifyDestroyed();
	}

	public final void showError(Exception x, String loc)
	{
		// The alert text joins the exception's toString, its message and the caller's location
		// label.
		Alert a=new Alert("Exception occured",x.toString()+" : "+x.getMessage()+" : ocurred at "+loc,null,AlertType.ERROR);
		a.setTimeout(Alert.FOREVER);
		a.addCommand(dismissCommand);
		System.err.println("[Students Calculator EXCEPTION]: "+x.toString()+" : "+x.getMessage()+" : ocurred at "+loc);
		// The alert replaces whatever screen is current, and its FOREVER timeout means it does not
		// close by itself.
		Display.getDisplay(this).setCurrent(a);
	}
}
