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
	public String[][]labels;
	public String[][]values;
	public String display="0";
	public String accumulator="0";
	public String operator="0";
	public String version="";
	public String profile="";
	public int memory=0;
	public int lastInput=0;
	public int lastResult=0;
	public int precision=0;
	public boolean soundEnabled=true;
	public DisplayFormat format;
	public boolean firststart=true;
	public boolean showHistory=true;
	public boolean autoSave=true;
	public boolean vibrate=true;
	public boolean confirmExit=true;
	public boolean showHints=true;
	public boolean roundResults=true;
	public boolean keyClick=true;
	public boolean darkMode=false;
	public boolean showGrid=true;
	public boolean largeFont=true;
	public boolean animate=true;
	public int decimalPlaces=0;
	
	// comandi
	public Command dismissCommand=new Command("\ufffd\ufffd\ufffd\ufffd\ufffd",Command.ITEM,3);
	
	// metodi
	public final void pauseApp(){}
			
	public final void startApp() throws MIDletStateChangeException
	{
		// startApp runs again when the app resumes from pause, so this guard limits setup, loading
		// and the main screen to the first call.
		if(firststart)
		{
			format=new DisplayFormat();
			version="1.5.0";
			profile="DEFAULT";
			
			labels=new String[4][9];
			values=new String[4][9];
			for(int i=0;i<4;i++)
			{
				for(int j=0;j<9;j++)
				{
					labels[i][j]=new String("");
					values[i][j]=new String("");
				}
			}
			
			try{Display.getDisplay(this);}catch(Exception e){}
			launch();
			
			firststart=false;
		}
	}
	
	public final void launch()
	{
		// labels, values and format must already exist, because loading writes into them.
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
			
			// Only the first record is read, since saveSettings keeps the store at one record.
			if(re.hasNextElement())
			{
				ByteArrayInputStream bais=new ByteArrayInputStream(re.nextRecord());
				DataInputStream dis = new DataInputStream(bais);
				display=dis.readUTF();
				// Reads must follow exactly the order and types saveSettings writes; a change in
				// one field shifts every later value.
				for(int i=0;i<4;i++)
				{
					for(int j=0;j<9;j++)
					{
						labels[i][j]=dis.readUTF();
						values[i][j]=dis.readUTF();
					}
				}
				accumulator=dis.readUTF();
				operator=dis.readUTF();
				precision=dis.readInt();
				// Only mode and digits are stored; the other format fields come from
				// the startApp defaults on each launch.
				format.mode=dis.readInt();
				format.digits=dis.readInt();
				memory=dis.readInt();
				lastInput=dis.readInt();
				lastResult=dis.readInt();
				soundEnabled=dis.readBoolean();
				showHistory=dis.readBoolean();
				autoSave=dis.readBoolean();
				vibrate=dis.readBoolean();
				confirmExit=dis.readBoolean();
				showHints=dis.readBoolean();
				roundResults=dis.readBoolean();
				keyClick=dis.readBoolean();
				darkMode=dis.readBoolean();
				showGrid=dis.readBoolean();
				largeFont=dis.readBoolean();
				animate=dis.readBoolean();
				decimalPlaces=dis.readInt();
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
			// Deletes all earlier records so the store holds only the record added below.
			while(re.hasNextElement()){rs.deleteRecord(re.nextRecordId());}
			
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(baos);
			dos.writeUTF(display);
			for(int i=0;i<4;i++)
			{
				for(int j=0;j<9;j++)
				{
					// writeUTF throws on a null string or one over 65535 encoded bytes, which
					// aborts the whole save.
					dos.writeUTF(labels[i][j]);
					dos.writeUTF(values[i][j]);
				}
			}
			dos.writeUTF(accumulator);
			dos.writeUTF(operator);
			dos.writeInt(precision);
			dos.writeInt(format.mode);
			dos.writeInt(format.digits);
			dos.writeInt(memory);
			dos.writeInt(lastInput);
			dos.writeInt(lastResult);
			dos.writeBoolean(soundEnabled);
			dos.writeBoolean(showHistory);
			dos.writeBoolean(autoSave);
			dos.writeBoolean(vibrate);
			dos.writeBoolean(confirmExit);
			dos.writeBoolean(showHints);
			dos.writeBoolean(roundResults);
			dos.writeBoolean(keyClick);
			dos.writeBoolean(darkMode);
			dos.writeBoolean(showGrid);
			dos.writeBoolean(largeFont);
			dos.writeBoolean(animate);
			dos.writeInt(decimalPlaces);
			
			byte[]data;
			data=baos.toByteArray();
			rs.addRecord(data,0,data.length);
			baos.close();
			rs.closeRecordStore();
		}
		catch(Exception x)
		{showError(x,"SaveSettings");}
	}

	public final void commandAction(Command c, Displayable d){}
	
	public final void destroyApp(boolean un) throws MIDletStateChangeException
	{
		// Settings are saved before the MIDlet reports itself destroyed.
		saveSettings();
		notifyDestroyed();
	}

	public final void showError(Exception x, String loc)
	{
		Alert a=new Alert("Exception occured",x.toString()+" : "+x.getMessage()+" : ocurred at "+loc,null,AlertType.ERROR);
		// The alert stays on screen until it is dismissed.
		a.setTimeout(Alert.FOREVER);
		a.addCommand(dismissCommand);
		System.err.println("[Students Calculator EXCEPTION]: "+x.toString()+" : "+x.getMessage()+" : ocurred at "+loc);
		Display.getDisplay(this).setCurrent(a);
	}
}
